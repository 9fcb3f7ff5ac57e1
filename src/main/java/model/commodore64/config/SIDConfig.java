/*
 * Lets the user choose how many SID chips are emulated and which I/O address each extra chip uses,
 * then passes that choice to a C64Core's SID controller. The combo boxes and updateSIDAddress
 * write a bank number for each slot into requestedSIDAddress. If another editable slot already
 * holds that bank, the two slots swap, so no two editable slots share a bank. Each change sets the
 * STEREOSID action on the Config. apply copies the requested banks into SIDAddress and assigns
 * each bank a chip. Slot 0 stays on bank 0, shown as the disabled $D400 row.
 */
package model.commodore64.config;

import app.Application;

import config.Config;
import config.ConfigConstants;

import debug.DebugUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import model.commodore64.C64Core;

import ui.JLabelGroup;

public class SIDConfig {
    /**
     * Guards the combo listeners so that the setSelectedIndex call inside update does not re-enter
     * update and swap the pair straight back.
     */
    private volatile boolean lock = false;

    private final Map<Integer, JComboBox<String>> sidAddressComboBox = new HashMap<>();
    /**
     * Selectable base addresses, one every 0x20 bytes: 31 from $D420 to $D7E0 and 16 from $DE00 to
     * $DFE0, 47 in all. Combo index k is bank k+1.
     */
    private static final int[] register_locations = new int[47];

    static {
        int pos = 0;
        for (int l = 0xd420; l < 0xd800; l += 0x20) {
            register_locations[pos++] = l;
        }
        for (int l = 0xde00; l < 0xe000; l += 0x20) {
            register_locations[pos++] = l;
        }
    }

    /**
     * Bank number wanted for each of the eight chips. Slot 0 keeps bank 0, and slot n starts at
     * bank n, which is $D420 for slot 1, $D440 for slot 2 and so on.
     */
    private final int[] requestedSIDAddress = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Bank each chip currently has in the controller. It is -1 until the first apply.
     */
    private final int[] SIDAddress = new int[8];
    private int activeSIDs = 1;

    private final Config config;
    private final JLabelGroup labels = new JLabelGroup();
    final JComboBox<Integer> numberOfSIDs = new JComboBox<>(new Integer[]{1, 2, 3, 4, 5, 6, 7, 8});

    public SIDConfig(Config config) {
        this.config = config;
        Arrays.fill(SIDAddress, -1);
        numberOfSIDs.addActionListener(e -> {
            // Selected index 0..7 becomes 1..8 active chips.
            activeSIDs = numberOfSIDs.getSelectedIndex() + 1;
            config.setActionFlagMask(ConfigConstants.STEREOSID);

        });
    }

    /**
     * A slot whose requested bank changed first has its old bank assigned to chip 0 and then takes
     * the new bank. Next, every slot's bank is assigned its own index if the slot is active, or 0
     * otherwise. For example, with 2 active chips, slot 1's bank maps to chip 1 and slots 2 to 7
     * map to 0.
     */
    public void apply(final C64Core pla) {
        for (int i = 0; i < SIDAddress.length; i++) {
            if (requestedSIDAddress[i] != SIDAddress[i]) {
                pla.sidController.assign(SIDAddress[i], 0);
                SIDAddress[i] = requestedSIDAddress[i];
            }
        }
        for (int i = 0; i < SIDAddress.length; i++) {
            pla.sidController.assign(SIDAddress[i], i < activeSIDs ? i : 0);
        }

        pla.sidController.setExtraSIDS(activeSIDs - 1);
    }

    public JPanel getPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel top = new JPanel(new FlowLayout());
        top.add(new JLabel("Number of SID chips:"));
        top.add(numberOfSIDs);
        topPanel.add(top, BorderLayout.WEST);
        panel.add(topPanel, BorderLayout.NORTH);

        JPanel sidAddress = new JPanel(new BorderLayout());
        JPanel sidContainer = new JPanel(new GridLayout(1, 2));

        JPanel sidAddressContainerRight = Application.getBox("Right");
        JPanel sidAddressContainerLeft = Application.getBox("Left");
        sidContainer.add(sidAddressContainerLeft);
        sidContainer.add(sidAddressContainerRight);

        // Slot 0 cannot be edited, so its row uses a disabled placeholder. Its id of -1 makes the
        // label read "SID 1".
        JComboBox<String> dummy = new JComboBox<>(new String[]{"$D400"});
        dummy.setEnabled(false);
        sidAddressContainerLeft.add(getRow(-1, dummy));

        // Odd i goes to the left column and even i to the right. With SID 1 on the left, the rows
        // read SID 1 and 2, then 3 and 4, then 5 and 6, then 7 and 8.
        for (int i = 0; i < 7; i++) {
            JComboBox<String> address = getComboBox(i);

            if ((i & 1) == 1) {
                sidAddressContainerLeft.add(getRow(i, address));
            } else {
                sidAddressContainerRight.add(getRow(i, address));
            }
        }

        sidAddress.add(sidContainer, BorderLayout.NORTH);
        panel.add(sidAddress, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Each combo box is built once per number and cached, so the panel, updateSIDAddress and swaps
     * all work on the same instance. Box number n edits slot n+1.
     */
    public JComboBox<String> getComboBox(final int number) {
        if (sidAddressComboBox.containsKey(number)) {
            return sidAddressComboBox.get(number);
        }

        final int pos = number + 1;

        JComboBox<String> address = new JComboBox<>();

        for (int register_location : register_locations) {
            address.addItem("$" + DebugUtils.hex(4, register_location).toUpperCase());
        }

        // The selection is set before the listener is attached, so the initial selection does not
        // call update.
        address.setSelectedIndex(requestedSIDAddress[pos] - 1);
        address.addActionListener(e -> {
            if (!lock) {
                lock = true;
                update(pos, address.getSelectedIndex() + 1);
                config.setActionFlagMask(ConfigConstants.STEREOSID);
                lock = false;
            }
        });

        sidAddressComboBox.put(number, address);
        return address;
    }

    private JPanel getRow(final int id, final JComboBox<String> comboBox) {
        JPanel rowContainer = new JPanel(new BorderLayout());
        JPanel row = new JPanel(new FlowLayout());
        row.add(labels.getLabel("SID " + (id + 2)));
        row.add(comboBox);
        rowContainer.add(row, BorderLayout.EAST);
        return rowContainer;
    }

    /**
     * Maps a base address to its bank and selects that bank, which runs the listener and any swap.
     * For example, 0xD420>>5 is 0x6A1, and masking with 31 gives bank 1. For 0xDE20, >>5 gives
     * 0x6F1, and masking with 47 (0x2F) drops bit 4 but keeps bit 5, giving 33, the bank of $DE20.
     * Addresses outside the two ranges are ignored.
     */
    public void updateSIDAddress(final int number, final int address) {
        if (address < 0xd420 || address > 0xdfe0 || (address > 0xd7e0 && address < 0xde00))
            return;

        int bank = address >> 5;
        bank &= address < 0xd800 ? 31 : 47;
        getComboBox(number).setSelectedIndex(bank - 1);
    }

    /**
     * If another editable slot already holds the wanted bank, that slot takes this slot's old bank
     * and its box is updated to match. For example, with slot 1 on bank 1 and slot 2 on bank 2,
     * asking slot 1 for bank 2 leaves slot 1 on 2 and slot 2 on 1. Slot 0 is never searched.
     */
    private void update(final int number, final int bank) {
        for (int i = 1; i < requestedSIDAddress.length; i++) {
            if (requestedSIDAddress[i] == bank) {
                requestedSIDAddress[i] = requestedSIDAddress[number];
                getComboBox(i - 1).setSelectedIndex(requestedSIDAddress[i] - 1);
                break;
            }
        }

        requestedSIDAddress[number] = bank;
    }
}
