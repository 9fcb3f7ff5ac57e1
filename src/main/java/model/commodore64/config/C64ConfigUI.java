/*
 * Builds the Swing settings pages for the C64 machine and ties each control to a flag or field on
 * the shared C64Config. createSettingsUI registers the pages in the SettingsUI tree by name, and
 * this class overrides the factories that build the panels, toggles, sliders, progress bars and
 * button groups for those names. Listeners write lasting options with setConfigFlagMask or
 * clearConfigFlagMask and request work from the emulator through setActionFlagMask (UPDATE_PORTS,
 * FILTER, RSBAUD). Shared state in config includes the two-slot controlPort array and the
 * passband, gain and bias arrays, whose slot 0 is the 6581 and slot 1 the 8580.
 */
package model.commodore64.config;

import app.Application;

import config.CBMConfigUI;
import config.Config;
import config.ConfigConstants;
import config.ConfigManager;
import config.SettingsUI;

import input.Joystick;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import mos.resid.FilterResources;

import rom.ROMConfiguration;

import ui.Components;
import ui.GroupedButtons;
import ui.JLabelGroup;

public class C64ConfigUI extends CBMConfigUI {

    /**
     * The index into this array is the device code stored in config.controlPort and the number
     * used for each port's radio buttons, so 2 always means Gamepad and 4 means Custom; the order
     * must not change.
     */
    private static final String[]
            cpNames = {"None", "Numpad + RCtrl", "Gamepad", "Mouse", "Custom"};

    protected final C64Config config;

    public C64ConfigUI(C64Config config) {
        super(config);
        this.config = config;
        // Registers the machine badge under hostId + "_badge", loaded from the image of the same
        // name.
        Components.saveIcon(hostId + "_badge", Application.getImage("assets/images/" + hostId + "_badge.png"));
    }

    public void createSettingsUI(boolean full) {
        // The tree is reset before any node or card is added. Display options are added only when
        // full is true, and the last two steps select the default node and refresh the joystick
        // buttons.
        SettingsUI.resetTree();
        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "machinesettings"));
        SettingsUI.addCard(getJComponent("modelSettings"), SettingsUI.getTreeNode(hostId, "defaultnode"));
        SettingsUI.addCard(getJComponent("rom"), SettingsUI.getTreeNode(hostId, "rom"));

        SettingsUI.addCard(getJComponent("speed"), SettingsUI.getTreeNode(hostId, "speed"));
        if (full) {
            SettingsUI.createDisplayOptions(displayOptions());
        }
        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "audio"));
        SettingsUI.addCard(getJComponent("reSID"), SettingsUI.getTreeNode(hostId, "reSID"));

        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "peripheral"));
        SettingsUI.addCard(getJComponent("cassettePort"), SettingsUI.getTreeNode(hostId, "cassetteport"));
        SettingsUI.addCard(getJComponent("cartridgeUI"), SettingsUI.getTreeNode(hostId, "expansion"));
        SettingsUI.addCard(getSerialUI(), SettingsUI.getTreeNode(hostId, "drivecontrols"));
        SettingsUI.addCard(getJComponent("ports"), SettingsUI.getTreeNode(hostId, "controllers"));
        SettingsUI.addCard(getJComponent("userport"), SettingsUI.getTreeNode(hostId, "userport"));
        SettingsUI.createGlobalOptions();
        SettingsUI.applyChanges(SettingsUI.getTreeNode(hostId, "defaultnode"));
        updateUI();
    }

    protected String[] displayOptions() {
        // Names handed to SettingsUI.createDisplayOptions; protected so a subclass can return its
        // own list.
        return new String[]{"VICII"};
    }

    @Override
    public void updateUI() {
        // Only the Gamepad buttons, number 2 on each port, depend on the joystick state;
        // joystickPort creates them disabled, and this call re-enables them when the joystick
        // reports enabled.
        Joystick j = Components.getJoystick();
        getRadioButton("joy0", 2).setEnabled(j.enabled);
        getRadioButton("joy1", 2).setEnabled(j.enabled);
        config.updateUIState();
    }

    protected JPanel modelSettings() {
        JPanel modelSettings = Application.getBox();
        // Holds one row per CIA, each with its own model selector from createCIAPanel.
        JPanel ciaPanel = borderedPanel("CIA");
        ciaPanel.add(createCIAPanel(1));
        ciaPanel.add(createCIAPanel(2));
        modelSettings.add(ciaPanel);
        JPanel vicPanel = borderedPanel("VICII");

        getGroupedButtons("vicii").populate(vicPanel);
        vicPanel.add(new JSeparator());
        JToggleButton syncScreen = getToggleButton("syncscreen");
        // The action listener runs only on user clicks and sets or clears SYNCSCREEN to match the
        // box.
        syncScreen.addActionListener(e -> {
            if (syncScreen.isSelected())
                config.setConfigFlagMask(ConfigConstants.SYNCSCREEN);
            else
                config.clearConfigFlagMask(ConfigConstants.SYNCSCREEN);
        });
        JToggleButton icGlueLogic = getToggleButton("icglue");
        // A ChangeListener also fires on rollover and press, so CUSTOMICLOGIC is rewritten with
        // the same value several times per click; the boolean overload keeps that harmless.
        icGlueLogic.addChangeListener(e -> config.setConfigFlagMask(ConfigConstants.CUSTOMICLOGIC, icGlueLogic.isSelected()));

        vicPanel.add(icGlueLogic);
        vicPanel.add(syncScreen);

        JToggleButton driveGPU = getToggleButton("drivegpu");

        driveGPU.addChangeListener(e -> {
            config.setConfigFlagMask(ConfigConstants.DRIVEGPU, driveGPU.isSelected());
        });

        vicPanel.add(driveGPU);

        JPanel centre = new JPanel(new GridLayout(1, 2));
        centre.add(vicPanel);
        JPanel sidPanel = new JPanel();
        sidPanel.setLayout(new BoxLayout(sidPanel, BoxLayout.PAGE_AXIS));
        sidPanel.setBorder(BorderFactory.createTitledBorder("SID"));
        JPanel sidModel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sidModel.add(new JLabel("Model:"));

        JPanel container = new JPanel(new BorderLayout());
        container.add(sidModel);

        sidPanel.add(container);
        // The SID panel shows the model row above the panel that config.sidConfig supplies; the
        // model buttons are placed into the row next to the "Model:" label.
        sidPanel.add(config.sidConfig.getPanel());
        getGroupedButtons("sid").populate(sidModel);

        centre.add(sidPanel);
        modelSettings.add(centre);
        return modelSettings;
    }

    private JRadioButton getRadioButton(String name, int number) {
        // Buttons are cached in component under "rb_" + name + "_" + number, so each port/device
        // pair is built once; any name other than joy0 or joy1 prints an error and yields null.
        JRadioButton rb;
        String id = "rb_" + name + "_" + number;
        if (component.containsKey(id))
            return (JRadioButton) component.get(id);
        switch (name) {
            case "joy0": // control port 1 buttons
            case "joy1": // control port 2 buttons
                rb = getJoy(name, number);
                break;
            default:
                System.out.println("RadioButton Error:" + name);
                rb = null;
        }
        component.put(id, rb);
        return rb;
    }

    @Override
    protected JToggleButton createToggleButton(String name) {
        switch (name) {
            case "mouse":
                return new JCheckBox("Capture mouse (ALT-M)");
            case "mmuextra":
                return new JCheckBox("Enable RAM banks 2 & 3");
            case "resid":
                return new JCheckBox("Enable reSID");
            case "filter":
                return new JCheckBox("Enable SID filter emulation");
            case "icglue":
                return new JCheckBox("Custom IC Glue Logic");
            case "syncscreen":
                return new JCheckBox("50HZ PAL / 60HZ NTSC");
            case "drivegpu":
                return new JCheckBox("Drive GPU");
            case "modem":
                return new JCheckBox("Enable Internal Modem");
            case "echo":
                return new JToggleButton("E", false);
            case "quiet":
                return new JToggleButton("Q", false);
            case "verbose":
                return new JToggleButton("V", true);
        }
        return super.createToggleButton(name);
    }

    @Override
    protected JSlider createSlider(String name) {
        // A bare JSlider starts at 0..100 with value 50; setting the range then clamps that value.
        // For gain, the minimum of 90 pushes the value from 50 up to 90, whereas passband (0..90)
        // and bias (-5000..5000) keep 50. Other names keep the 0..100 default.
        JSlider slider = new JSlider();
        switch (name) {
            case "passband":
                slider.setMaximum(90);
                slider.setMinimum(0);
                break;
            case "gain":
                slider.setMaximum(100);
                slider.setMinimum(90);
                break;
            case "bias":
                slider.setMaximum(5000);
                slider.setMinimum(-5000);
                break;
        }
        return slider;
    }

    @Override
    protected JProgressBar createProgressBar(String name) {
        // Only rs232UPBuffer gets a range (0..511) and painted text; any other name gets a default
        // JProgressBar.
        JProgressBar pb = new JProgressBar();
        switch (name) {
            case "rs232UPBuffer":
                pb.setMinimum(0);
                pb.setMaximum(511);
                pb.setString("262144 bytes free");
                pb.setStringPainted(true);
                break;
        }
        return pb;
    }

    public void swap_ports() {
        // Example: port 1 holds 3 (Mouse) and port 2 holds 1 (Numpad); after the swap port 1 holds
        // 1 and port 2 holds 3. The array is written before the buttons are selected, so when the
        // new selection fires joy0's listener for device 1, controlPort[1] is already 3, no second
        // swap happens and it just stores 1.
        int one = config.controlPort[0], two = config.controlPort[1];
        config.controlPort[0] = two;
        config.controlPort[1] = one;
        getRadioButton("joy0", two).setSelected(true);
        getRadioButton("joy1", one).setSelected(true);
        config.setActionFlagMask(ConfigConstants.UPDATE_PORTS);
    }

    private JRadioButton getJoy(String name, int number) {
        // None (0) and Custom (4) are stored without looking at the other port, so both ports may
        // hold them at once; the three real devices may sit on only one port.
        int port = name.equals("joy0") ? 0 : 1;
        JRadioButton radiobutton = new JRadioButton(cpNames[number]);
        ItemListener listener;
        if ((number == 0) || (number == 4)) {
            listener = e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    config.controlPort[port] = number;
                    config.setActionFlagMask(ConfigConstants.UPDATE_PORTS);
                }
            };
        } else {
            // a device already used by the other port swaps the two ports
            listener = e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // port ^ 1 flips 0 and 1, giving the other port's slot.
                    if (config.controlPort[port ^ 1] == number) {
                        swap_ports();
                    } else {
                        config.controlPort[port] = number;
                        config.setActionFlagMask(ConfigConstants.UPDATE_PORTS);
                    }
                }
            };
        }
        radiobutton.addItemListener(listener);
        return radiobutton;
    }

    private JPanel createCIAPanel(int number) {
        JPanel cia = new JPanel(new FlowLayout(FlowLayout.LEFT));
        cia.add(new JLabel("CIA" + number));
        // Selects the "cia1" or "cia2" group, built by createCIAModelSelector.
        getGroupedButtons("cia" + number).populate(cia);
        return cia;
    }

    protected JPanel borderedPanel(String name) {
        JPanel p = new JPanel();
        // "cartIO" is the one name that gets a replacement title and a BorderLayout holding the
        // crtinfo component; every other name gets a titled vertical box.
        if (name.equals("cartIO")) {
            name = "DExx-DFxx IO locked to cartridge";
            p.setLayout(new BorderLayout());
            p.add(getJComponent("crtinfo"));
        } else
            p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
        p.setBorder(BorderFactory.createTitledBorder(name));
        return p;
    }

    private JPanel joystickPort(int joy) {
        JPanel port = new JPanel();
        port.setLayout(new BoxLayout(port, BoxLayout.PAGE_AXIS));
        port.setBorder(BorderFactory.createTitledBorder("Control Port " + (joy + 1)));
        // One ButtonGroup per port keeps the five choices exclusive within that port only;
        // exclusion between the ports is handled by getJoy's swap.
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < cpNames.length; i++) {
            JRadioButton button = getRadioButton("joy" + joy, i);
            group.add(button);
            port.add(button);
        }
        getRadioButton("joy" + joy, 2).setEnabled(false);
        return port;
    }

    private JPanel getPorts() {
        JPanel control_ports = new JPanel();
        control_ports.setLayout(new BoxLayout(control_ports, BoxLayout.PAGE_AXIS));
        control_ports.setBorder(BorderFactory.createTitledBorder("Control Ports "));
        JPanel ports = new JPanel(new GridLayout(1, 2));
        ports.add(joystickPort(0));
        ports.add(joystickPort(1));
        // Defaults are Mouse on port 1 and Numpad on port 2. Selecting them fires the item
        // listeners, so this also writes config.controlPort and raises UPDATE_PORTS.
        getRadioButton("joy0", 3).setSelected(true);
        getRadioButton("joy1", 1).setSelected(true);
        control_ports.add(ports);
        JToggleButton mouse = getToggleButton("mouse");
        // An item listener, so MOUSE follows the box whether the change comes from a click or from
        // code.
        mouse.addItemListener(e -> config.setConfigFlagMask(ConfigConstants.MOUSE, mouse.isSelected()));

        JPanel customContainer = new JPanel(new GridLayout(1, 2));
        customContainer.add(config.customJoystick[0].createPanel("Custom Joystick 1"));
        customContainer.add(config.customJoystick[1].createPanel("Custom Joystick 2"));
        control_ports.add(customContainer);
        control_ports.add(mouse);
        return control_ports;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    protected GroupedButtons createGroupedButtons(String name) {
        // The sid and resid groups describe the same chip. sid index 0 or 1 maps straight onto
        // resid, and resid index 2 (8580 + digi boost) maps back to sid 1.
        switch (name) {
            case "cia1":
                return createCIAModelSelector(1);
            case "cia2":
                return createCIAModelSelector(2);
            case "sid":
                return new GroupedButtons(new String[]{"6581", "8580"}) {
                    @Override
                    public void execute() {
                        // SID is set for the 8580 (index 1) and cleared for the 6581.
                        config.setConfigFlagMask(ConfigConstants.SID, selected != 0);
                        getGroupedButtons("resid").setButton(selected);
                    }
                };
            case "vdc":
                return new GroupedButtons(new String[]{"16KB", "64KB"}) {
                    @Override
                    public void execute() {
                        config.setConfigFlagMask(ConfigConstants.VDC64, selected != 0);
                    }
                };
            case "vicii":
                return getVicButtons();
            case "resid":
                GroupedButtons reSID = new GroupedButtons(new String[]{"6581 (ReSID)", "8580 (ReSID)", "8580 + digi boost (ReSID)"}) {
                    @Override
                    public void execute() {
                        // Math.min folds the digi boost entry onto slot 1, so the labels, sliders
                        // and arrays only ever use slot 0 (6581) or slot 1 (8580); any index other
                        // than 0 is labelled 8580.
                        getGroupedButtons("sid").setButton(Math.min(selected, 1));
                        passbandLabel.setText((selected == 0 ? "6581" : "8580") + " passband");
                        gainLabel.setText((selected == 0 ? "6581" : "8580") + " gain");
                        biasLabel.setText((selected == 0 ? "6581" : "8580" ) + " filter bias");
                        getSlider("passband").setValue(config.passband[Math.min(selected, 1)]);
                        getSlider("gain").setValue(config.gain[Math.min(selected, 1)]);
                        getSlider("bias").setValue(config.bias[Math.min(selected, 1)]);
                    }
                };
                // The third model is shown but cannot be chosen.
                reSID.items[2].setEnabled(false);
                return reSID;
        }
        return super.createGroupedButtons(name);
    }

    protected GroupedButtons getVicButtons() {
        return new GroupedButtons(new String[]{"6567 (NTSC)", "6567R56A (old NTSC)", "8562 (NTSC)", "6569 (PAL)", "8565 (PAL)"}) {
            @Override
            public void execute() {
                // GREYDOT is set for the 8562 and 8565 (indexes 2 and 4) and cleared for the rest;
                // OLDNTSCMask is set only for the 6567R56A; NTSCMask is set only by cases 0 and 2.
                switch (selected) {
                    case 0: // 6567 (NTSC)
                        config.clearConfigFlagMask(ConfigConstants.OLDNTSCMask);
                        config.setConfigFlagMask(ConfigConstants.NTSCMask);
                        config.clearConfigFlagMask(ConfigConstants.GREYDOT);
                        break;
                    case 1: // 6567R56A (old NTSC)
                        config.setConfigFlagMask(ConfigConstants.OLDNTSCMask);
                        config.clearConfigFlagMask(ConfigConstants.GREYDOT);
                        break;
                    case 2: // 8562 (NTSC)
                        config.clearConfigFlagMask(ConfigConstants.OLDNTSCMask);
                        config.setConfigFlagMask(ConfigConstants.NTSCMask);
                        config.setConfigFlagMask(ConfigConstants.GREYDOT);
                        break;
                    case 3: // 6569 (PAL)
                        config.clearConfigFlagMask(ConfigConstants.OLDNTSCMask);
                        config.clearConfigFlagMask(ConfigConstants.GREYDOT);
                        break;
                    case 4: // 8565 (PAL)
                        config.clearConfigFlagMask(ConfigConstants.OLDNTSCMask);
                        config.setConfigFlagMask(ConfigConstants.GREYDOT);
                        break;
                }
            }
        };
    }

    private GroupedButtons createCIAModelSelector(int mask) {
        return new GroupedButtons(new String[]{"6526 (old)", "6526a (new)"}) {
            @Override
            public void execute() {
                // The CIA number itself, 1 or 2, is passed as the flag mask; choosing "6526a
                // (new)" (index 1) sets it.
                config.setConfigFlagMask(mask, selected != 0);
            }
        };
    }

    @Override
    protected JComponent createPanel(String name) {
        switch (name) {
            case "modelSettings":
                // The model page is pinned to the top, with its save button below it, which calls
                // config.save().
                JPanel container = new JPanel(new BorderLayout());
                container.add(modelSettings(), BorderLayout.NORTH);
                JPanel savePanel = new JPanel();
                JButton save = new JButton("save");
                save.addActionListener(e -> {
                    config.save();
                });
                savePanel.add(save);
                container.add(savePanel, BorderLayout.SOUTH);
                return container;
            case "ports":
                return getPorts();
            case "rom":
                return romPanel();
            case "userport":
                return rs232();
            case "cartridgeUI":
                return config.cartridgeManager.getUIPanel();
            case "reSID":
                JPanel resid = new JPanel(new BorderLayout());
                JPanel filterPanel = Application.getBox();
                JPanel sidModel = Application.getBox("SID Engine and Model");
                filterPanel.add(sidModel);
                GroupedButtons reSIDButtons = getGroupedButtons("resid");
                reSIDButtons.populate(sidModel);
                JToggleButton enableReSID = getToggleButton("resid");
                // Runs on every click, whether checking or clearing. Adding the global progress
                // panel to CENTER again replaces what BorderLayout held there, and
                // FilterResources.dummyAccess runs on a new thread so the UI thread is not held.
                enableReSID.addActionListener(e -> {
                    config.setConfigFlagMask(ConfigConstants.ENABLERESID, enableReSID.isSelected());
                    resid.add(ConfigManager.getGlobalComponent("reSIDProgressPanel"), BorderLayout.CENTER);
                    new Thread(FilterResources::dummyAccess).start();
                });
                JToggleButton filter = getToggleButton("filter");
                // The box shows "enabled" while the flag is DISABLERESIDFILTER, so checking it
                // clears the flag.
                filter.addActionListener(e -> config.setConfigFlagMask(ConfigConstants.DISABLERESIDFILTER, !filter.isSelected()));
                filterPanel.add(enableReSID);
                filterPanel.add(filter);
                filterPanel.add(new JLabel("ReSID 8580 filter settings"));
                // The sliders start disabled, and createFilterPanel also disables each row's text
                // field and buttons.
                getSlider("passband").setEnabled(false);
                getSlider("gain").setEnabled(false);
                getSlider("bias").setEnabled(false);
                // The numbers 90, 97 and 0 are the values each row's reset button restores.
                filterPanel.add(createFilterPanel(passbandLabel, getSlider("passband"),
                        90, config.passband));
                filterPanel.add(createFilterPanel(gainLabel, getSlider("gain"),
                        97, config.gain));
                filterPanel.add(createFilterPanel(biasLabel, getSlider("bias"),
                        0, config.bias));
                resid.add(filterPanel, BorderLayout.NORTH);
                return resid;
        }
        return super.createPanel(name);
    }

    /**
     * The three labels start empty; the resid group's execute gives them their model-specific
     * text.
     */
    JLabelGroup filterLabels = new JLabelGroup();

    final JLabel passbandLabel = filterLabels.getLabel("");
    final JLabel gainLabel = filterLabels.getLabel("");
    final JLabel biasLabel = filterLabels.getLabel("");

    private int maxLabelWidth, maxLabelHeight;

    private JPanel createFilterPanel(JLabel label, JSlider slider,
                                     int defaultValue, int[] value) {

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(label, BorderLayout.WEST);
        panel.add(slider, BorderLayout.CENTER);

        JToolBar bufferControl = new JToolBar();
        bufferControl.setFloatable(false);

        Font debuggerFont = new Font("Monospaced", Font.BOLD, 14);

        // The field starts at the slider's value when the row is built, and the change listener
        // below keeps it in step.
        JTextField bufferSizeLabel = new JTextField(slider.getValue() + "", 5);
        bufferSizeLabel.setFont(debuggerFont);

        JButton
                decrease = new JButton(Application.getAppIcon("assets/images/size16/decrease.png")),
                increase = new JButton(Application.getAppIcon("assets/images/size16/increase.png"));

        bufferControl.add(bufferSizeLabel);

        decrease.addActionListener(e -> {
            // Both step buttons check the bounds first, so stepping never asks the slider for a
            // value outside its range.
            if (slider.getValue() > slider.getMinimum())
                slider.setValue(slider.getValue() - 1);
        });

        increase.addActionListener(e -> {
            if (slider.getValue() < slider.getMaximum())
                slider.setValue(slider.getValue() + 1);
        });

        bufferControl.add(decrease);
        bufferControl.add(increase);
        panel.add(bufferControl, BorderLayout.EAST);

        JButton reset = new JButton("reset");
        reset.addActionListener(e -> slider.setValue(defaultValue));

        slider.addChangeListener(e -> {
            int v = slider.getValue();
            bufferSizeLabel.setText(v + "");
            value[Math.min(getGroupedButtons("resid").selected, 1)] = v;
            config.setActionFlagMask(ConfigConstants.FILTER);
        });

        bufferControl.add(reset);
        bufferSizeLabel.setEnabled(false);
        decrease.setEnabled(false);
        increase.setEnabled(false);
        reset.setEnabled(false);
        return panel;
    }

    protected JPanel romPanel() {
        // The ROM page stacks the whole-set selector, the three C64 ROM choosers and the drive
        // ROMs, pinned to the top.
        JPanel container = new JPanel(new BorderLayout());
        JPanel romPanel = Application.getBox();
        romPanel.add(row("Rom Set", ROMConfiguration.getSelectAllComboBox(hostId)));
        romPanel.add(c64Roms());
        romPanel.add(drives());
        container.add(romPanel, BorderLayout.NORTH);
        return container;
    }

    protected JPanel c64Roms() {
        JPanel panel = Application.getBox("C64");
        // Each combo box is tied to hostId, the "c64" group and one ROM kind: basic, chargen or
        // kernal.
        panel.add(row("BASIC", ROMConfiguration.getComboBoxWithListener(hostId, "c64", "basic")));
        panel.add(row("CHAR", ROMConfiguration.getComboBoxWithListener(hostId, "c64", "chargen")));
        panel.add(row("KERNAL", ROMConfiguration.getComboBoxWithListener(hostId, "c64", "kernal")));
        return panel;
    }

    /**
     * Public so other code can read the address typed here; it starts as a local host and port.
     */
    public JTextField rs232Address = new JTextField("127.0.0.1:" + "25232", 30);
    public JLabel rs232Status = new JLabel("STATUS: OFF");

    private JPanel rs232() {
        JPanel container = new JPanel(new BorderLayout());
        JToggleButton enableModel = getToggleButton("modem");
        // Inverted like the filter box: MODEMOFF is set while the modem box is unchecked.
        enableModel.addActionListener(e -> config.setConfigFlagMask(ConfigConstants.MODEMOFF, !enableModel.isSelected()));
        JCheckBox connectAtStart = new JCheckBox("Connect to address on power up");
        // A plain field rather than a flag, read as the power-up connect choice.
        connectAtStart.addActionListener(e -> config.connectRS232 = connectAtStart.isSelected());
        rs232Status.setText("STATUS: OFF");
        JCheckBox enableRS232 = new JCheckBox("Enable Userport RS232 emulation");
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(getToggleButton("echo"));
        tb.add(getToggleButton("quiet"));
        tb.add(getToggleButton("verbose"));

        JPanel tp = new JPanel(new BorderLayout());
        tp.add(rs232Status, BorderLayout.CENTER);
        tp.add(tb, BorderLayout.EAST);
        tp.add(getProgressBar("rs232UPBuffer"), BorderLayout.SOUTH);
        JPanel rs232Panel = new JPanel(new BorderLayout());
        rs232Panel.add(tp, BorderLayout.NORTH);
        rs232Panel.setBorder(BorderFactory.createTitledBorder("RS232"));

        JPanel rs232 = new JPanel();
        rs232.setLayout(new BoxLayout(rs232, BoxLayout.PAGE_AXIS));
        rs232Panel.add(rs232, BorderLayout.CENTER);

        enableRS232.addItemListener(e -> {
            // Raising RSBAUD along with RS232USER requests the baud work whenever the userport
            // RS232 is turned on or off.
            config.setConfigFlagMask(ConfigConstants.RS232USER, enableRS232.isSelected());
            config.setActionFlagMask(ConfigConstants.RSBAUD);
        });

        rs232.add(enableRS232);
        JComboBox<String> baud = new JComboBox<>();
        // 134.5 is the only fractional rate. Its label is built as (int) 134.5 = 134 plus ".5",
        // giving "134.5", while 9600.0 shows as "9600".
        double[] baudRates = {50, 75, 110, 134.5, 150, 300, 600, 1200,
                1800, 2400, 3600, 4800, 7200, 9600, 19200, 57600};
        for (double baudRate : baudRates)
            baud.addItem(((int) baudRate) + (baudRate == 134.5 ? ".5" : ""));

        baud.addActionListener(e -> {
            // The combo items were added in array order, so the selected index reads the matching
            // rate directly.
            config.rsuserbaud = baudRates[baud.getSelectedIndex()];
            config.setActionFlagMask(ConfigConstants.RSBAUD);
        });

        // Index 9 is 2400 baud. Changing the selection fires the action listener, so
        // config.rsuserbaud is set and RSBAUD raised while the panel is still being built.
        baud.setSelectedIndex(9);
        JPanel br = new JPanel();
        br.add(new JLabel("Baud Rate:"));
        br.add(baud);
        rs232.add(br);
        rs232.add(enableModel);
        rs232.add(connectAtStart);
        JPanel addressPanel = new JPanel();
        addressPanel.add(new JLabel("Address"));
        addressPanel.add(rs232Address);
        rs232.add(addressPanel);

        JCheckBox dac = new JCheckBox("8 bit DAC");
        dac.addActionListener(e -> {
            // DACUSER follows the box, set when checked and cleared otherwise.
            if (dac.isSelected())
                config.setConfigFlagMask(ConfigConstants.DACUSER);
            else
                config.clearConfigFlagMask(ConfigConstants.DACUSER);
        });

        JPanel userPort = new JPanel(new BorderLayout());
        container.add(rs232Panel, BorderLayout.CENTER);
        container.add(dac, BorderLayout.SOUTH);
        // Wrapping in NORTH of a BorderLayout keeps the RS232 group and the DAC box at their
        // preferred height at the top of the page.
        userPort.add(container, BorderLayout.NORTH);
        return userPort;
    }
}
