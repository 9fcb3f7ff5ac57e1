/*
 * Builds the Swing settings pages for a VIC-20 host and links them to its `VIC20Config`.
 * `createSettingsUI` resets the shared settings tree and adds cards for model, ROM, speed,
 * cassette, drives and controllers, then syncs the buttons from the config. Button groups for
 * memory blocks and video standard write status bits straight into the config. Control port radio
 * buttons set `controlPort` and queue `UPDATE_PORTS`, so the device is swapped on the next
 * `applyAction`.
 */
package model.vic20.config;

import app.Application;

import config.CBMConfig;
import config.CBMConfigUI;
import config.Config;
import config.ConfigConstants;
import config.SettingsUI;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import rom.ROMConfiguration;

import ui.Components;
import ui.GroupedButtons;

public class VIC20ConfigUI extends CBMConfigUI {

    /**
     * Array positions are the `controlPort` values that `VIC20Config.getDevice` switches on.
     */
    private static final String[] cpNames = new String[] { "None", "Numpad + RCtrl", "Gamepad", "Custom" };

    final VIC20Config vicConfig;

    public VIC20ConfigUI(CBMConfig cbmConfig) {
        super(cbmConfig);
        vicConfig = (VIC20Config) cbmConfig;
        // Caches this host's badge image under the key hostId + "_badge".
        Components.saveIcon(hostId + "_badge", Application.getImage("assets/images/" + hostId + "_badge.png"));
    }

    @Override
    public Config getConfig() {
        return vicConfig;
    }

    @Override
    protected JComponent createPanel(String name) {
        return switch (name) {

        case "modelSettings" -> modelSettings();

        case "ports" -> joystickPort();

            case "rom" -> romPanel();

            default ->  super.createPanel(name);

        };
    }

    private JPanel joystickPort() {
        JPanel port = new JPanel();
        port.setLayout(new BoxLayout(port, BoxLayout.PAGE_AXIS));
        port.setBorder(BorderFactory.createTitledBorder("Control Port"));

        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < cpNames.length; i++) {
            JRadioButton button = getJoy(i);
            group.add(button);
            port.add(button);
            // The gamepad entry is shown but cannot be selected by the user.
            if (i == 2) {
                button.setEnabled(false);
            }
        }

        port.add(vicConfig.customJoystick.createPanel("Custom Joystick"));

        return port;
    }

    private JRadioButton getJoy(int number) {
        JRadioButton radiobutton = new JRadioButton(cpNames[number]);
        // The starting selection is set before the listener is added, so building the panel queues
        // no port update.
        if (number == vicConfig.controlPort) {
            radiobutton.setSelected(true);
        }
        // The listener does not check whether the event is a selection or a deselection.
        ItemListener listener = e -> {
            vicConfig.controlPort = number;
            vicConfig.setActionFlagMask(ConfigConstants.UPDATE_PORTS);
        };
        radiobutton.addItemListener(listener);
        return radiobutton;
    }

    public void createSettingsUI(boolean full) {
        // The settings tree is shared, so it is cleared before this host's nodes are added.
        SettingsUI.resetTree();

        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "machinesettings"));

        SettingsUI.addCard(getJComponent("modelSettings"), SettingsUI.getTreeNode(hostId, "defaultnode"));

        SettingsUI.addCard(getJComponent("rom"), SettingsUI.getTreeNode(hostId, "rom"));
        SettingsUI.addCard(getJComponent("speed"), SettingsUI.getTreeNode(hostId, "speed"));

        if (full) {
            // Display options are added only for the full settings view.
            SettingsUI.createDisplayOptions(new String[] { "VIC" });
        }

        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "peripheral"));

        SettingsUI.addCard(getJComponent("cassettePort"), SettingsUI.getTreeNode(hostId, "cassetteport"));

        SettingsUI.addCard(getSerialUI(), SettingsUI.getTreeNode(hostId, "drivecontrols"));

        SettingsUI.addCard(getJComponent("ports"), SettingsUI.getTreeNode(hostId, "controllers"));
        SettingsUI.createGlobalOptions();

        // Selects the default node's card first, then `updateUI` sets the button states from the
        // config's requested status.
        SettingsUI.applyChanges(SettingsUI.getTreeNode(hostId, "defaultnode"));

        updateUI();
    }

    protected JPanel modelSettings() {
        JPanel chips = new JPanel(new GridLayout(1, 3));
        chips.add(memory());
        chips.add(vic());
        return chips;
    }

    private static final String[] configString = { "none", "3k", "8k", "16k", "24k", "all" };
    /**
     * Indexed by the `memoryblocks` button position and kept in step with the masks in
     * `VIC20Config.command` and `updateUIState`, for example button 4 (`24k`) to 0b01110, or 14.
     */
    private static final int[] blocks = { 0b00000, 0b00001, 0b00010, 0b00110, 0b01110, 0b11111 };

    private JPanel memory() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        getGroupedButtons("memoryblocks").populate(panel);
        return panel;
    }

    private JPanel vic() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        getGroupedButtons("vic").populate(panel);
        return panel;
    }

    protected JPanel romPanel() {
        JPanel container = new JPanel(new BorderLayout());

        JPanel romPanel = Application.getBox();
        romPanel.add(row("Rom Set", ROMConfiguration.getSelectAllComboBox(hostId)));
        romPanel.add(vic20Roms());
        romPanel.add(drives());

        container.add(romPanel, BorderLayout.NORTH);
        return container;
    }

    protected JPanel vic20Roms() {
        JPanel panel = Application.getBox("VIC20");
        panel.add(row("BASIC",
                ROMConfiguration.getComboBoxWithListener(hostId, "vic20", "basic")));
        panel.add(row("CHAR",
                ROMConfiguration.getComboBoxWithListener(hostId, "vic20", "chargen")));
        panel.add(row("KERNAL (PAL)",
                ROMConfiguration.getComboBoxWithListener(hostId, "vic20", "kernalpal")));
        panel.add(row("KERNAL (NTSC)",
                ROMConfiguration.getComboBoxWithListener(hostId, "vic20", "kernalntsc")));
        return panel;

    }

    @Override
    protected GroupedButtons createGroupedButtons(String name) {
        return switch (name) {
            case "memoryblocks" -> new GroupedButtons(
                    new String[] { "No Extra Ram", "3k", "8k", "16k", "24k", "Full" }) {

                @Override
                public void execute() {
                    // Replaces only the five block bits, leaving the video standard bit alone.
                    vicConfig.clearAndSetConfigFlagMask(31, blocks[selected]);
                }

            };
            case "vic" -> new GroupedButtons(new String[] { "NTSC", "PAL" }) {

                @Override
                public void execute() {
                    // Index 0 is NTSC, which sets bit 32 (0x20); PAL clears it, as
                    // `VIC20Config.applyState` expects.
                    if (selected == 0) {
                        vicConfig.setConfigFlagMask(32);
                    } else {
                        vicConfig.clearConfigFlagMask(32);
                    }
                }

            };
            default -> super.createGroupedButtons(name);
        };
    }

    @Override
    public void updateUI() {
        // Button states come from the config's requested status, not from the last selection in
        // the UI.
        vicConfig.updateUIState();
    }

}
