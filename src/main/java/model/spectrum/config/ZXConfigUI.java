/*
 * Builds the Swing settings panels for the Spectrum and wires each control to a bit of the
 * ZXConfig flag word or to its control port. Controls are built by id in the create* overrides and
 * looked up again by the same ids, and ZXConfig.updateUIState uses those ids to set the controls
 * from the stored bits. createSettingsUI assembles the machine, cassette and controller cards into
 * the shared settings tree. The public tapePreview is shared with ZXConfig, which refreshes it
 * after tape loads and ejects.
 */
package model.spectrum.config;

import app.Application;

import config.Config;
import config.ConfigManager;
import config.ConfigUI;
import config.SettingsUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import model.spectrum.files.TapePreview;

import ui.Components;
import ui.GroupedButtons;

public class ZXConfigUI extends ConfigUI {
    final ZXConfig zxConfig;

    /**
     * The index of each name is the model code written into config bits 0x1f, and the AY checkbox
     * is enabled only for indexes below 3.
     */
    static final String[] models = {"Spectrum 16K", "Spectrum 48K", "Spectrum 48K (NTSC)", "Spectrum 128K", "Spectrum +2", "Spectrum +2A (WIP)"};

    /**
     * Shared with ZXConfig, which rebuilds it after tape loads and ejects and highlights the
     * current header block.
     */
    public final TapePreview tapePreview = new TapePreview(1);

    /**
     * The index of each name equals the controlPort value used by ZXConfig.
     */
    private static final String[] cpNames = {"None", "Numpad + RCtrl", "Gamepad", "Custom"};

    public ZXConfigUI(String hostID) {
        super(hostID);
        zxConfig = (ZXConfig) ConfigManager.getConfig(hostID);

        // Registers the badge image under the key hostID + "_badge".
        Components.saveIcon(hostID + "_badge", Application.getImage("assets/images/" + hostID + "_badge.png"));
    }

    @Override
    protected GroupedButtons createGroupedButtons(String id) {
        switch (id) {
            case "model":
                return new GroupedButtons(models) {
                    @Override
                    public void execute() {
                        // Bits 0x1f are cleared before the new index is set, so model codes do not
                        // merge: switching from 4 to 3 gives 3, not 7.
                        zxConfig.clearConfigFlagMask(31);
                        zxConfig.setConfigFlagMask(selected);
                        // Mirrors applyState, which only touches AY for models 0 to 2.
                        getToggleButton("ay").setEnabled(selected < 3);
                    }
                };
            case "sid":
                return new GroupedButtons(new String[]{"6581", "8580"}) {
                    @Override
                    public void execute() {
                        // Index 1 (8580) sets bit 0x1000, and index 0 clears it.
                        zxConfig.setConfigFlagMask(4096, selected != 0);
                    }
                };
        }
        return null;
    }

    @Override
    public Config getConfig() {
        return zxConfig;
    }

    /** 8bit like model settings */
    protected JPanel modelSettings() {
        JPanel container = new JPanel(new BorderLayout());
        GroupedButtons modelButtons = getGroupedButtons("model");

        JPanel model1 = Application.getBox("Model");
        modelButtons.populate(model1);

        JPanel panel = Application.getBox();

        panel.add(getToggleButton("ay"));

        JPanel sid = Application.getBox("Spectrum SID");

        sid.add(getToggleButton("sid"));

        JPanel sidmodel = new JPanel();

        getGroupedButtons("sid").populate(sidmodel);
        sid.add(sidmodel);

        panel.add(getToggleButton("stereo"));
        panel.add(getToggleButton("snow"));

        container.add(model1, BorderLayout.WEST);
        container.add(panel, BorderLayout.CENTER);
        container.add(sid, BorderLayout.EAST);
        return container;
    }

    @Override
    protected JToggleButton createToggleButton(String id) {
        switch (id) {
            case "fasttape":  {
                    JCheckBox fastLoad = new JCheckBox("Fast load");
                    // Each checkbox writes its own config bit on every change event: 64 fast load,
                    // 256 traps, 512 auto stop, 128 snow, 32 AY, 2048 SID.
                    fastLoad.addChangeListener(e -> zxConfig.setConfigFlagMask(64, fastLoad.isSelected()));
                    return fastLoad;
                }
            case "traps": {
                    JCheckBox traps = new JCheckBox("Use traps");
                    traps.addChangeListener(e -> zxConfig.setConfigFlagMask(256, traps.isSelected()));
                    return traps;
                }
            case "stop": {
                    JCheckBox stop = new JCheckBox("Auto stop");
                    stop.addChangeListener(e -> zxConfig.setConfigFlagMask(512, stop.isSelected()));
                    return stop;
                }
            case "snow": {
                    JCheckBox snow = new JCheckBox("Let it snow!", true);
                    snow.addChangeListener(e -> zxConfig.setConfigFlagMask(128, snow.isSelected()));
                    return snow;
                }
            case "ay": {
                    JCheckBox ay = new JCheckBox("Enable AY");
                    ay.addChangeListener(e -> zxConfig.setConfigFlagMask(32, ay.isSelected()));
                    return ay;
                }
            case "sid": {
                    JCheckBox sid = new JCheckBox("Enable SID");
                    sid.addChangeListener(e -> zxConfig.setConfigFlagMask(2048, sid.isSelected()));
                    return sid;
                }
            case "stereo": {
                    JCheckBox st = new JCheckBox("Mono output");

                    st.setSelected(true);
                    // The bit is inverted: a ticked Mono box clears 0x400 and an unticked one sets
                    // it. The box starts ticked.
                    st.addChangeListener(e -> zxConfig.setConfigFlagMask(1024, !st.isSelected()));
                    return st;
                }
        }
        // Ids not handled here are passed to the base class.
        return super.createToggleButton(id);
    }

    @Override
    protected JComponent createPanel(String id) {
        switch (id) {
            case "ports": return joystickPort();
            case "modelSettings": {
                JPanel container = new JPanel(new BorderLayout());

                container.add(modelSettings(), BorderLayout.NORTH);

                JPanel savePanel = new JPanel();
                JButton save = new JButton("save");
                // 1215 is 0x4BF, which covers the model (0x1f), AY, snow and stereo bits, so only
                // those are stored.
                save.addActionListener(e -> zxConfig.save(1215));
                savePanel.add(save);

                container.add(savePanel, BorderLayout.SOUTH);
                return container;
            }
            case "cassettePort": {
                JPanel container = new JPanel(new BorderLayout());

                JPanel datasette = new JPanel(new BorderLayout());

                JPanel optionsContainer = new JPanel(new BorderLayout());
                JPanel options = new JPanel(new FlowLayout());
                options.add(getToggleButton("traps"));
                options.add(getToggleButton("fasttape"));
                options.add(getToggleButton("stop"));

                JButton save = new JButton("save");
                // 832 is 0x340, which covers the fast load, traps and auto stop bits, matching the
                // three boxes above.
                save.addActionListener(e -> zxConfig.save(832));
                options.add(save);

                optionsContainer.add(options, BorderLayout.WEST);
                datasette.add(optionsContainer, BorderLayout.NORTH);

                datasette.add(zxConfig.datasette.createCassetteUI(), BorderLayout.CENTER);

                container.add(datasette, BorderLayout.NORTH);
                container.add(tapePreview.scrollPane, BorderLayout.CENTER);

                return container;
            }
        }
        // Unknown ids get an empty panel.
        return new JPanel();
    }

    public void createSettingsUI(boolean fullCompatibility) {
        // The tree is rebuilt from scratch on each call, and cards are added under nodes looked up
        // by host id.
        SettingsUI.resetTree();

        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "machinesettings"));
        SettingsUI.addCard(getJComponent("modelSettings"),
                SettingsUI.getTreeNode(hostId, "defaultnode"));
        if (fullCompatibility) {
            // Display options are added only in full compatibility mode.
            SettingsUI.createDisplayOptions(new String[]{"ULA"});
        }
        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "peripheral"));
        SettingsUI.addCard(getJComponent("cassettePort"),
                SettingsUI.getTreeNode(hostId, "cassetteport"));

        SettingsUI.addCard(getJComponent("ports"),
                SettingsUI.getTreeNode(hostId, "controllers"));

        SettingsUI.createGlobalOptions();

        // Opens the machine card first, then syncs every widget to the requested bits.
        SettingsUI.applyChanges(SettingsUI.getTreeNode(hostId, "defaultnode"));
        zxConfig.updateUIState();
    }

    private JPanel joystickPort() {
        JPanel port = new JPanel();
        port.setLayout(new BoxLayout(port, BoxLayout.PAGE_AXIS));
        port.setBorder(BorderFactory.createTitledBorder("Control Port"));
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < cpNames.length; i++) {
            // Button i is built for port i and added in order, so each component's index matches
            // its port number.
            JRadioButton button = getJoy(i);
            group.add(button);
            port.add(button);
        }
        // The "Gamepad" entry is shown but cannot be chosen. The third component added to the
        // panel is that button, so it is disabled in place.
        port.getComponent(2).setEnabled(false);

        // The custom joystick panel is added after the four buttons, so their indexes stay 0 to 3.
        port.add(zxConfig.customJoystick.createPanel("Custom Joystick"));
        return port;
    }

    private JRadioButton getJoy(int number) {
        JRadioButton radiobutton = new JRadioButton(cpNames[number]);
        // Preselects the stored port; the default of 1 ticks "Numpad + RCtrl".
        if (number == zxConfig.controlPort) {
            radiobutton.setSelected(true);
        }
        // Swing fires item events on both selection and deselection, and this listener does not
        // check which, so controlPort is written each time. Bit 0x80000 makes ZXConfig reconnect
        // the joystick on its next pass.
        java.awt.event.ItemListener listener = (l) -> {
            zxConfig.controlPort = number;
            zxConfig.setActionFlagMask(524288);
        };
        radiobutton.addItemListener(listener);
        return radiobutton;
    }
}
