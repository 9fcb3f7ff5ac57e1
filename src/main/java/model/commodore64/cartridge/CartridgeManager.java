/*
 * Tracks which emulated cartridge type owns each of four Commodore 64 expansion-port resources:
 * D7xx, DExx, DFxx and the cartridge (CRT) slot. It builds the Swing panels where the user
 * switches these owners and pushes the chosen state into the cartridgePort of a C64PLA. Each type
 * gets a lock object from getLock that claims or frees slots in requestedOwner, disabling the
 * previous holder, and then redraws the IO-bank panels through updateUI. UI actions change only
 * requestedOwner and the pending flags, under the shared lock object. apply(pla) later compares
 * them with the port's owner array, ejects and inserts cartridges, runs any pending CRT command
 * and clears the flags.
 */
package model.commodore64.cartridge;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;

import model.commodore64.C64PLA;

public class CartridgeManager {
    /**
     * Type number of the last image given to updateCRT(CartridgeImage); CRTLocks reads it to
     * decide which slots a generic CRT claims, so it must be set before that lock is enabled.
     */
    private int CRTImageType;
    /**
     * Index 0 to 7 into the size labels of getREUSlider, from 128KB up to 16MB; the default 2
     * means 512KB. It is handed to setREUSize as this index.
     */
    public volatile int reuSize = 2;
    /**
     * Set when the slider changes and cleared by apply once it has passed reuSize to the port.
     */
    private boolean updateREUSize = false;
    /**
     * Pending image load; while true, apply rebuilds the CRT slot from image even if the slot
     * owner is unchanged.
     */
    private boolean loadCRT = false;
    public CartridgeImage image;

    /**
     * Raised by each UI change that apply still has to carry into the port, and cleared at the end
     * of apply.
     */
    public boolean updateRequired = false;
    /**
     * Pending command code for the cartridge in slot 3; 0 means none, and apply sends any other
     * value once and then resets it to 0.
     */
    public int crtAction;

    /**
     * Column titles of the tab grid; entry 0 heads the name column, and entries 2 to 4 also serve
     * as the IO-bank names for slots 0 to 2 in updateUI.
     */
    private static final String[] headerString = {"", "Enable", "D7xx", "DExx", "DFxx"};
    /**
     * Cartridge types listed in the tab, one row each, in this order.
     */
    private static final int[] c64CRTTypes = {1, 4, 2, 9, 6, 3, 8, 11, 5, 7};

    /**
     * Guards the pending flags and the panel rebuild in updateUI between the Swing listeners and
     * apply.
     */
    private final Object lock = new Object();

    // Owner per slot: 0 = D7xx, 1 = DExx, 2 = DFxx, 3 = CRT
    private final int[] requestedOwner = new int[4];
    /**
     * One lock object per cartridge type, filled lazily by getLock; type 1 maps to a CRTLocks,
     * every other type to a CartridgeLock from cartridgeTypes. Owner values in requestedOwner are
     * these type keys, with 0 for a free slot.
     */
    private final Map<Integer, CartridgeLocks> cartridge = new TreeMap<>();
    /**
     * Cache so getLocks builds each CartridgeLock once.
     */
    private final Map<Integer, CartridgeLock> cartridgeTypes = new TreeMap<>();

    /**
     * Widgets built on demand, keyed by name with prefixes such as cartinfo_, iopanel+ and ab_, so
     * each getter hands back the same instance on later calls.
     */
    protected final Map<String, JComponent> component = new HashMap<>();

    /**
     * Returns the cached lock for a type or creates it: type 1 gets a CRTLocks whose slots depend
     * on the loaded image, any other type a CartridgeLock with a fixed slot mask.
     */
    private CartridgeLocks getLock(int type) {
        if (cartridge.containsKey(type))
            return cartridge.get(type);

        CartridgeLocks cartridgeLock;

        switch (type) {
            case 1:
                cartridgeLock = new CRTLocks();
                break;
            default:
                cartridgeLock = getLocks(type);
        }

        cartridge.put(type, cartridgeLock);

        return cartridgeLock;
    }

    /**
     * Slot masks use bit 0 for D7xx, bit 1 for DExx, bit 2 for DFxx and bit 3 for the CRT slot.
     * Required types take all their slots at once; the others let the user pick one IO page by
     * radio button. For example, type 3 gets 0b110 (DExx and DFxx together), while type 2 gets
     * 0b111 and can sit at any one of the three pages.
     */
    private CartridgeLock getLocks(int type) {
        if (cartridgeTypes.containsKey(type))
            return cartridgeTypes.get(type);

        int slots = 0;
        boolean required = false;

        switch (type) {
            case 1:
            case 9:
                slots = 0b1110;
                required = true;
                break;
            case 2:
            case 7:
            case 8:
                slots = 0b111;
                break;
            case 3:
                slots = 0b110;
                required = true;
                break;
            case 4:
            case 13:
                slots = 0b10;
                required = true;
                break;
            case 5:
            case 14:
                slots = 0b100;
                required = true;
                break;
            case 6:
            case 11:
                slots = 0b1010;
                required = true;
                break;
            // Any other type keeps a mask of 0 and so becomes a selectable lock with no buttons.
            default:
        }

        CartridgeLock cartridgeLock;

        if (required)
            cartridgeLock = new CartridgeLockRequired(type, slots);
        else
            cartridgeLock = new CartridgeLockSelectable(type, slots);

        cartridgeTypes.put(type, cartridgeLock);

        return cartridgeLock;
    }

    /**
     * A cartridge type's slot behaviour: enable claims or frees its slots and sets its checkbox,
     * requestOwnerShip and release act on a slot bit mask, and createPanel builds its row in the
     * tab.
     */
    private interface CartridgeLocks {
        void enable(boolean set);

        void requestOwnerShip(int mask);

        void release(int mask);

        JPanel createPanel();
    }

    /**
     * Lock for a generic CRT image: its slots come from the resources of the current image type
     * rather than a fixed mask, and its DExx and DFxx checkboxes are disabled and only show that
     * use.
     */
    private class CRTLocks implements CartridgeLocks {
        /**
         * Image type whose resources are held now; release frees by this value, so it can differ
         * from CRTImageType once a new image arrives.
         */
        int currentImageType = 0;

        final JCheckBox enable = new JCheckBox();
        final JCheckBox dexx = new JCheckBox();
        final JCheckBox dfxx = new JCheckBox();

        private CRTLocks() {
            dexx.setEnabled(false);
            dfxx.setEnabled(false);
            // Unchecking frees the slots, and the panels are redrawn here because release does not
            // call updateUI; enabling redraws through requestOwnerShip.
            enable.addActionListener(e -> {
                enable(enable.isSelected());
                if (!enable.isSelected())
                    updateUI();
            });
            // Hidden until an image is loaded, so the row offers no way to enable a CRT without
            // one.
            enable.setVisible(false);
        }

        @Override
        public void enable(boolean set) {
            if (set)
                requestOwnerShip(0);
            else
                release(0);
            enable.setVisible(set);
            enable.setSelected(set);
        }

        @Override
        public void requestOwnerShip(int mask) {
            // The mask argument is replaced; the claim follows the resources of CRTImageType.
            mask = C64CartridgeConstants.getResources(CRTImageType);

            dexx.setSelected((mask & 2) != 0);
            dfxx.setSelected((mask & 4) != 0);

            // release other resources
            if ((mask & 0b0010) != 0) {
                // Disabling the previous owner frees all of its slots first. If that owner is this
                // CRT lock, its release uses the old currentImageType, which is why
                // currentImageType is updated only after these steps.
                if (requestedOwner[1] != 0)
                    getLock(requestedOwner[1]).enable(false);
                requestedOwner[1] = 1;
            }

            if ((mask & 0b0100) != 0) {
                if (requestedOwner[2] != 0)
                    getLock(requestedOwner[2]).enable(false);
                requestedOwner[2] = 1;
            }

            if ((mask & 0b1000) != 0) {
                if (requestedOwner[3] != 0)
                    getLock(requestedOwner[3]).enable(false);
                requestedOwner[3] = 1;
            }

            currentImageType = CRTImageType;

            updateUI();
        }

        @Override
        public void release(int mask) {
            // Frees by the type recorded at claim time, because CRTImageType may already hold the
            // next image.
            mask = C64CartridgeConstants.getResources(currentImageType);

            dexx.setSelected(false);
            dfxx.setSelected(false);

            if ((mask & 0b0010) != 0)
                requestedOwner[1] = 0;
            if ((mask & 0b0100) != 0)
                requestedOwner[2] = 0;

            // The CRT slot is cleared whatever the resources say; D7xx is left alone because
            // requestOwnerShip only claims bits 1 to 3.
            requestedOwner[3] = 0;

            currentImageType = 0;
        }

        @Override
        public JPanel createPanel() {
            // Five cells in headerString order: name, enable, an empty D7xx cell, then DExx and
            // DFxx.
            JPanel panel = new JPanel(new GridLayout(1, 5));

            panel.add(new JLabel(C64CartridgeConstants.getCRTType(1)));
            panel.add(enable);
            panel.add(new JLabel(""));
            panel.add(dexx);
            panel.add(dfxx);

            return panel;
        }
    }

    /**
     * Lock with a fixed slot mask; the subclasses decide whether all slots are taken together or
     * one is chosen by the user.
     */
    private abstract class CartridgeLock implements CartridgeLocks {
        int selected;  // used by CartridgeLockSelectable

        /**
         * One button per IO page in the mask, in slot order D7xx, DExx, DFxx; the CRT bit gets no
         * button.
         */
        final AbstractButton[] buttons;
        final JCheckBox enable;

        /**
         * Slot mask from getLocks; for type 11 it stays without the DFxx bit even though a DFxx
         * button is made.
         */
        final int available;
        final int type;

        public CartridgeLock(int type, int available) {
            this.available = available;
            this.type = type;

            // type 11 also gets a DFxx button
            if (type == 11)
                available |= 0b100;

            // Counts only the three IO bits after widening: type 6 with 0b1010 gets one button,
            // type 11 widened to 0b1110 gets two.
            buttons = new AbstractButton[Integer.bitCount(available & 7)];

            enable = new JCheckBox();
            // As in CRTLocks, only unchecking needs its own updateUI call.
            enable.addActionListener(e -> {
                enable(enable.isSelected());
                if (!enable.isSelected())
                    updateUI();
            });
        }

        /**
         * Builds a lock for another type that shares the mask, buttons and enable checkbox of an
         * existing lock, so both drive the same widgets.
         */
        public CartridgeLock(int type, CartridgeLock lock) {
            this.available = lock.available;
            this.type = type;

            this.buttons = lock.buttons;
            this.enable = lock.enable;
        }

        /**
         * Walks the four slot bits from D7xx to CRT. Each claimed slot held by another type first
         * disables that type, which frees all of its slots. The panels are redrawn once at the
         * end.
         */
        @Override
        public void requestOwnerShip(int mask) {
            for (int i = 0; i < 4; i++) {
                if ((mask & 1) != 0) {
                    if (requestedOwner[i] != 0 && requestedOwner[i] != type)
                        getLock(requestedOwner[i]).enable(false);
                    // type 11 never keeps ownership of DFxx
                    if (i == 2) {
                        // The earlier DFxx owner has already been disabled above, so for type 11
                        // the slot ends up empty rather than held.
                        if (type == 11)
                            requestedOwner[i] = 0;
                        else {
                            // Eject type 11 when another cartridge claims DFxx
                            if (requestedOwner[1] == 11 && type != 5) {
                                // Example: type 14 claims only DFxx. Finding type 11 on DExx, it
                                // disables that type and clears slots 1 and 3. Type 5 is let
                                // through instead, so it and type 11 can share the port.
                                getLock(11).enable(false);
                                requestedOwner[3] = 0;
                                requestedOwner[1] = 0;
                            }
                            requestedOwner[i] = type;
                        }
                    } else
                        requestedOwner[i] = type;
                }
                mask >>= 1;
            }

            updateUI();
        }

        @Override
        public void release(int mask) {
            // Clears each slot named in the mask, one bit per slot from D7xx upward.
            for (int i = 0; i < 4; i++) {
                if ((mask & 1) != 0)
                    requestedOwner[i] = 0;
                mask >>= 1;
            }
        }

        @Override
        public JPanel createPanel() {
            JPanel panel = new JPanel(new GridLayout(1, 5));

            panel.add(new JLabel(C64CartridgeConstants.getCRTType(type)));
            panel.add(enable);

            int avail = available;

            // type 11 also shows DFxx. Note: not in 'available'
            if (type == 11)
                avail |= 0b100;

            // p advances only over buttons that exist while i walks the three columns, so a
            // missing slot becomes a blank label and the cells stay under their headers.
            int p = 0;
            for (int i = 0; i < 3; i++) {
                if ((avail & 1) != 0)
                    panel.add(buttons[p++]);
                else
                    panel.add(new JLabel(""));
                avail >>= 1;
            }

            return panel;
        }
    }

    /**
     * Builds the REU size slider once and caches it. Moving it flags a size change for apply and
     * rewrites the REU info text; for example, value 4 shows REU Size: 2MB.
     */
    public JSlider getREUSlider() {
        if (component.containsKey("reuslider"))
            return (JSlider) component.get("reuslider");

        CartridgeInfo reuInfo = getCartInfo(5);
        JSlider reuSlider = new JSlider(0, 7, reuSize);

        String[] reuSizes = {"128KB", "256KB", "512KB", "1MB", "2MB", "4MB", "8MB", "16MB"};

        reuSlider.addChangeListener((ChangeEvent e) -> {
            // Only a real change raises the flags; the status text is refreshed on every event.
            if (reuSize != reuSlider.getValue()) {
                synchronized (lock) {
                    updateREUSize = true;
                    updateRequired = true;
                    reuSize = reuSlider.getValue();
                }
            }
            reuInfo.updateStatus(new String[]{"REU Size: " + reuSizes[reuSize]});
        });

        // Setting the value the slider already has raises no change event, so the initial label is
        // written directly on the next line.
        reuSlider.setValue(reuSize);
        reuInfo.updateStatus(new String[]{"REU Size: " + reuSizes[reuSize]});

        component.put("reuslider", reuSlider);
        return reuSlider;

    }


    /**
     * Lock for a type that needs all its slots at once; its buttons are disabled checkboxes that
     * only show which pages it holds.
     */
    private class CartridgeLockRequired extends CartridgeLock {

        public CartridgeLockRequired(int type, int available) {
            super(type, available);

            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = new JCheckBox();
                buttons[i].setEnabled(false);
            }

            if (type == 1) {
                enable.setVisible(false);
            }
        }

        public CartridgeLockRequired(int type, CartridgeLock lock) {
            super(type, lock);
        }

        /**
         * Claims or frees the whole mask together, then ticks or clears every slot checkbox to
         * match.
         */
        @Override
        public void enable(boolean set) {
            if (set) {
                // special case; type 11 also claims DFxx unless type 5 holds it
                if (type == 11 && requestedOwner[2] != 5) {
                    // Example: with type 5 on DFxx, type 11 claims only 0b1010 and the REU stays.
                    // Otherwise 0b1110 also ejects whatever sits at DFxx.
                    requestOwnerShip(available | 4);
                } else
                    requestOwnerShip(available);
            } else {
                // Frees the unwidened mask, which matches what type 11 recorded, since it never
                // keeps DFxx.
                release(available);
                if (type == 1)
                    enable.setVisible(false);
            }

            for (AbstractButton b : buttons)
                b.setSelected(set);

            enable.setSelected(set);
        }
    }


    /**
     * Lock for a type placed at one IO page chosen by radio button; selected holds that page's
     * single bit, or 0 when off.
     */
    private class CartridgeLockSelectable extends CartridgeLock {
        private final ButtonGroup group = new ButtonGroup();

        public CartridgeLockSelectable(int type, int available) {
            super(type, available);

            // The enable checkbox appears only after a page is picked, and unchecking it takes the
            // cartridge out.
            enable.setVisible(false);

            int p = 0;
            int test = 1;
            // i is the slot bit and p the button index, so the listener stores the slot position:
            // the second radio of type 2 selects DExx as 1 << 1.
            for (int i = 0; i < 4; i++) {
                if ((test & available) != 0) {
                    AbstractButton button = buttons[p++] = new JRadioButton();
                    int pos = i;
                    button.addItemListener(e -> {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            // The old page is freed before selected changes, since release works
                            // from that value; deselect events are ignored.
                            release(selected);
                            selected = 1 << pos;
                            enable(true);
                        }
                    });
                    group.add(button);
                }

                test <<= 1;
            }
        }

        @Override
        public void enable(boolean set) {
            enable.setSelected(set);
            if (set)
                requestOwnerShip(selected);
            else {
                // selected is already 0 when the group is cleared, and clearing fires no SELECTED
                // event, so the item listener does not enable the lock again.
                release(selected);
                selected = 0;
                group.clearSelection();
            }
            enable.setVisible(set);
        }
    }

    /**
     * Builds the selection grid: a header row from headerString, then one five-cell row per type
     * in c64CRTTypes, creating each lock on first use.
     */
    private JPanel getTab() {
        JPanel cartridgeTypePanel = new JPanel(new BorderLayout());
        JPanel cartridgeTypeContainer = new JPanel();
        cartridgeTypeContainer.setLayout(new BoxLayout(cartridgeTypeContainer, BoxLayout.PAGE_AXIS));
        cartridgeTypePanel.add(cartridgeTypeContainer, BorderLayout.NORTH);

        JPanel header = new JPanel(new GridLayout(1, 5));
        for (String h : headerString)
            header.add(new JLabel(h));

        cartridgeTypeContainer.add(header);

        for (int type : c64CRTTypes)
            cartridgeTypeContainer.add(getLock(type).createPanel());

        return cartridgeTypePanel;
    }

    /**
     * Returns the cached info panel for a type, first showing its getDefaultMessage text;
     * updateCRT(CartridgeImage) later overwrites it with image details.
     */
    CartridgeInfo getCartInfo(int type) {
        String id = "cartinfo_" + type;

        if (component.containsKey(id))
            return (CartridgeInfo) component.get(id);

        CartridgeInfo cartridgeInfo = new CartridgeInfo(new String[]{});
        cartridgeInfo.updateStatus(getDefaultMessage(type));

        component.put(id, cartridgeInfo);

        return cartridgeInfo;
    }

    /**
     * Types without a case, such as 1 and 11, start with an empty message until an image fills it.
     */
    public String[] getDefaultMessage(int type) {
        switch (type) {
            case 2:
                return new String[]{"DIGIMAX"};
            case 3:
                return new String[]{
                        "GeoRAM"
                };
            case 6:
                return new String[]{
                        "Expert Cartridge",
                        "Under Construction"
                };
            case 7:
                return new String[]{
                        "SwiftLink",
                        "Under Construction"
                };
            case 8:
                return new String[]{
                        "PIA"
                };
            case 4:
                return new String[]{
                        "CP/M"
                };
            case 5:
                return new String[]{
                        "REU"
                };
            case 9:
                return new String[]{
                        "EasyFlash"
                };
            default:
                return new String[] {};
        }
    }

    /**
     * Builds and caches named panels. updateUI asks for cartridgeinfo plus an owner type, so each
     * type that can own a slot needs a case here. Unknown names, including the lower-cased bank
     * names from getIOBank, get an empty JPanel.
     */
    JComponent getComponent(String name) {
        if (component.containsKey(name))
            return component.get(name);

        JComponent newComponent;

        switch (name) {
            case "cartRow2":
                newComponent = new JPanel(new BorderLayout());
                newComponent.add((getComponent("dexxdfxx")), BorderLayout.CENTER);
                break;

            case "dexxdfxx":
                newComponent = new JPanel();
                newComponent.setLayout(new GridLayout(1, 2));
                newComponent.add(getIOBank("DExx"));
                newComponent.add(getIOBank("DFxx"));
                break;

            case "cartridgeinfo1":
                newComponent = getCartInfo(1);
                break;
            case "cartridgeinfo9":
                JPanel efPanel = new JPanel(new BorderLayout());
                efPanel.add(getCartInfo(9), BorderLayout.CENTER);
                JToolBar efToolBar = new JToolBar();
                efToolBar.setFloatable(false);
                efToolBar.add(getBankOwnerCartridgeActionButton("efboot"));
                efPanel.add(efToolBar, BorderLayout.SOUTH);
                newComponent = efPanel;
                break;
            case "cartridgeinfo3":
                newComponent = getCartInfo(3);
                break;
            case "cartridgeinfo4":
                newComponent = getCartInfo(4);
                break;
            case "cartridgeinfo2":
                newComponent = getCartInfo(2);
                break;
            case "cartridgeinfo8":
                JPanel piaPanel = new JPanel(new BorderLayout());
                piaPanel.add(getCartInfo(8), BorderLayout.CENTER);
                JToolBar piaControls = new JToolBar();
                piaControls.setFloatable(false);
                AbstractButton dump = getBankOwnerCartridgeActionButton("piadump");
                // Left disabled; piadump also gets no listener, since its action is -1.
                dump.setEnabled(false);
                piaControls.add(dump);
                piaPanel.add(piaControls, BorderLayout.SOUTH);
                newComponent = piaPanel;
                break;
            case "cartridgeinfo7":
                newComponent = getCartInfo(7);
                break;
            case "cartridgeinfo5":
                JPanel reuPanel = new JPanel(new BorderLayout());
                reuPanel.add(getCartInfo(5), BorderLayout.CENTER);
                reuPanel.add(getREUSlider(), BorderLayout.NORTH);
                newComponent = reuPanel;
                break;
            case "cartridgeinfo6":
                JPanel expertPanel = new JPanel(new BorderLayout());
                expertPanel.add(getCartInfo(6), BorderLayout.CENTER);

                AbstractButton prg = getBankOwnerCartridgeActionButton("expertprg");
                AbstractButton off = getBankOwnerCartridgeActionButton("expertoff");
                AbstractButton on = getBankOwnerCartridgeActionButton("experton");

                ButtonGroup buttonGroup = new ButtonGroup();
                buttonGroup.add(prg);
                buttonGroup.add(off);
                buttonGroup.add(on);

                JToolBar controls = new JToolBar();
                controls.setFloatable(false);
                controls.add(getBankOwnerCartridgeActionButton("expertreset"));
                controls.add(prg);
                controls.add(off);
                controls.add(on);
                controls.add(getBankOwnerCartridgeActionButton("expertesm"));

                // setSelected fires no action event, so starting on OFF sends no command to the
                // cartridge.
                off.setSelected(true);

                expertPanel.add(controls, BorderLayout.SOUTH);
                newComponent = expertPanel;
                break;
            case "cartridgeinfo11":
                JPanel rrPanel = new JPanel(new BorderLayout());
                rrPanel.add(getCartInfo(11), BorderLayout.CENTER);
                JToolBar rfToolBar = new JToolBar();
                rfToolBar.setFloatable(false);
                rfToolBar.add(getBankOwnerCartridgeActionButton("rrflash"));
                rfToolBar.add(getBankOwnerCartridgeActionButton("freezeRR"));
                rrPanel.add(rfToolBar, BorderLayout.SOUTH);
                newComponent = rrPanel;
                break;
            case "freezecontrols":
                JPanel freezeControls = new JPanel();
                freezeControls.add(getBankOwnerCartridgeActionButton("freeze"));
                newComponent = freezeControls;
                break;
            default:
                newComponent = new JPanel();
        }

        component.put(name, newComponent);
        return newComponent;
    }

    /**
     * Returns the titled panel for an IO bank, cached by name, first holding whatever getComponent
     * returns for the lower-cased name; updateUI empties and refills it.
     */
    public JPanel getIOBank(String name) {
        String id = "iopanel+" + name;

        if (component.containsKey(id))
            return (JPanel) component.get(id);

        JPanel ioBank = borderedPanel(name);

        name = name.toLowerCase();
        ioBank.add(getComponent(name), BorderLayout.CENTER);

        component.put(id, ioBank);
        return ioBank;
    }

    /**
     * Only the CRT panel uses BorderLayout, because updateUI places cartridge info at CENTER and
     * freeze controls at SOUTH; the others stack their content vertically.
     */
    private JPanel borderedPanel(String name) {
        JPanel borderedPanel = new JPanel();

        if (name.equals("cartIO")) {
            name = "DExx-DFxx IO locked to cartridge";
            borderedPanel.setLayout(new BorderLayout());
            borderedPanel.add(getComponent("cartridgeinfo1"), BorderLayout.CENTER);
        }

        if (name.equals("CRT"))
            borderedPanel.setLayout(new BorderLayout());
        else
            borderedPanel.setLayout(new BoxLayout(borderedPanel, BoxLayout.PAGE_AXIS));

        borderedPanel.setBorder(BorderFactory.createTitledBorder(name));

        return borderedPanel;
    }

    /**
     * Rebuilds the CRT panel and the three IO-bank panels from requestedOwner, then flags the
     * change for apply.
     */
    private void updateUI() {
        synchronized (lock) {
            // Map/remove CartridgePort cartridge
            JComponent jComponent = getIOBank("CRT");

            jComponent.removeAll();

            if (requestedOwner[3] != 0) {
                jComponent.add(getComponent("cartridgeinfo"+ requestedOwner[3]), BorderLayout.CENTER);
                // image must already be set here; updateCRT(CartridgeImage) stores it before
                // enabling type 1.
                if (requestedOwner[3] == 1) {
                    if (C64CartridgeConstants.isFreezer(image.type))
                        jComponent.add(getComponent("freezecontrols"), BorderLayout.SOUTH);
                }
            }

            jComponent.revalidate();
            jComponent.repaint();

            // Map/remove CartridgePort remapped IO
            for (int i = 0; i < 3; i++) {
                // headerString entries 2 to 4 give the bank names for slots 0 to 2. A type that
                // also owns the CRT slot appears only in the CRT panel, and a type holding both
                // DExx and DFxx, such as type 3 with 0b110, appears once under DExx.
                jComponent = getIOBank(headerString[i+2]);
                jComponent.removeAll();
                // Only map if owned by a cartridge other than the CRT owner
                if ( requestedOwner[i] != 0 && requestedOwner[i] != requestedOwner[3]) {

                    // skip DFxx when both are owned by the same cartridge (shown under DExx)
                    if ( (i != 2 || requestedOwner[1] != requestedOwner[2]) )

                        jComponent.add(getComponent("cartridgeinfo"+ requestedOwner[i]));
                }

                jComponent.revalidate();
                jComponent.repaint();
            }
            updateRequired = true;
        }
    }

    /**
     * Disables every owning lock. The enhanced for reads each array element when it reaches it, so
     * slots freed by an earlier disable are skipped rather than disabled twice.
     */
    public void clearALL() {
            for (int lock : requestedOwner)
            if (lock != 0)
                getLock(lock).enable(false);
        updateUI();
    }

    /**
     * Enables the lock for a cartridge type, claiming its slots and evicting their earlier owners.
     */
    public void updateCRT(int type) {
        CartridgeLocks lock = getLock(type);
        lock.enable(true);
    }

    /**
     * Creates or returns a cached control button. Plain buttons store a fixed command code in
     * crtAction for apply to send to the slot-3 cartridge. Action -1 means the button sets its own
     * code or none, and the default code 0 is never sent because apply skips 0.
     */
    public AbstractButton getBankOwnerCartridgeActionButton (String name) {
        String id = "ab_" + name;

        if (component.containsKey(id))
            return (AbstractButton) component.get(id);

        AbstractButton button;

        int action;

        switch(name) {
            case "efboot":
                button = new JToggleButton("BOOT");
                button.setSelected(false);
                button.addActionListener(e -> {
                    synchronized (lock) {
                        // The toggle state picks the code: 3 when BOOT is down, 2 when released.
                        crtAction = button.isSelected()? 3: 2;
                        updateRequired = true;
                    }
                });
                action = -1;
                break;
            case "rrflash":
                button = new JToggleButton("Flash");
                button.setSelected(true);
                button.addActionListener(e -> {
                    synchronized (lock) {
                        // Flash down sends 4, up sends 3.
                        crtAction = button.isSelected()? 4: 3;
                        updateRequired = true;
                    }
                });
                action = -1;
                break;
            case "freeze":
            case "freezeRR":
                button = new JButton("Freeze");
                action = 2;
                break;
            case "expertprg":
                button = new JRadioButton("PRG");
                action = 3;
                break;
            case "expertoff":
                button = new JRadioButton("OFF");
                action = 4;
                break;
            case "experton":
                button = new JRadioButton("ON");
                action = 5;
                break;
            case "expertreset":
                button = new JButton("RESET");
                action = 2;
                break;
            case "expertesm":
                button = new JButton("ESM");
                action = 6;
                break;
            case "piadump":
                button = new JButton("Dump to .bin");
                action = -1;
                break;
            default:
                button = new JButton(name);
                action = 0;
        }

        if (action >= 0) {
            button.addActionListener(e -> {
                synchronized (lock) {
                    crtAction = action;
                    updateRequired = true;
                }
            });
        }

        component.put(id, button);

        return button;
    }

    /**
     * Carries requestedOwner into the port under the lock. The CRT slot is handled first so pages
     * it shares are set up before the per-slot checks. The pending command runs last so it reaches
     * the cartridge just placed in slot 3.
     */
    public void apply(C64PLA pla) {
        synchronized (lock) {
            // Eject/load cartridgePort.c64Cartridge[3]
            if (requestedOwner[3] != pla.cartridgePort.owner[3] || loadCRT) {

                pla.cartridgePort.c64Cartridge[3].eject();

                 // Some cartridges require IO1 or IO2: as these are already mapped, they need to be remapped
                 if (requestedOwner[1] == requestedOwner[3]) {
                    // The shared page is emptied with type 0 and recorded as matching, so the
                    // per-slot checks below leave it alone.
                    pla.cartridgePort.c64Cartridge[1].eject();
                    pla.cartridgePort.insert(0, 1);
                    pla.cartridgePort.owner[1] = requestedOwner[1];
                }

                if (requestedOwner[2] == requestedOwner[3]) {
                    pla.cartridgePort.c64Cartridge[2].eject();
                    pla.cartridgePort.insert(0, 2);
                    pla.cartridgePort.owner[2] = requestedOwner[2];
                }

                pla.cartridgePort.owner[3] = requestedOwner[3];

                // With an image pending, slot 3 is filled by createCartridge(image) alone, and the
                // shared pages keep the type 0 put in above.
                if (loadCRT) {
                    // Load cartridge from image
                    loadCRT = false;
                    pla.cartridgePort.createCartridge(image);
                } else {
                    // Load 'default' cartridge (also, hidden CRT cartridge)
                    if (requestedOwner[1] == requestedOwner[3]) {
                        pla.cartridgePort.insert(requestedOwner[1], 1);
                    }

                    if (requestedOwner[2] == requestedOwner[3]) {
                        pla.cartridgePort.insert(requestedOwner[2], 2);
                    }

                    pla.cartridgePort.insert(requestedOwner[3], 3);
                }
                pla.cartridgePort.owner[3] = requestedOwner[3];
            }

            // Eject/load cartridgePort.c64Cartridge[0]
            if (requestedOwner[0] != pla.cartridgePort.owner[0]) {
                pla.cartridgePort.c64Cartridge[0].eject();
                pla.cartridgePort.insert(requestedOwner[0], 0);
                pla.cartridgePort.owner[0] = requestedOwner[0];
            }

            // Eject/load cartridgePort.c64Cartridge[1]
            if (requestedOwner[1] != pla.cartridgePort.owner[1]) {
                pla.cartridgePort.c64Cartridge[1].eject();
                pla.cartridgePort.insert(requestedOwner[1], 1);
                pla.cartridgePort.owner[1] = requestedOwner[1];
            }

            // Eject/load cartridgePort.c64Cartridge[2]
            if (requestedOwner[2] != pla.cartridgePort.owner[2]) {
                pla.cartridgePort.c64Cartridge[2].eject();
                pla.cartridgePort.insert(requestedOwner[2], 2);
                pla.cartridgePort.owner[2] = requestedOwner[2];
            }

            // Execute any requested action on the CRT cartridge
            if (crtAction != 0) {
                // Example: after an image of type 32, updateCRT sets crtAction 3 and loadCRT, so
                // one apply builds the cartridge and then sends it command 3.
                pla.cartridgePort.c64Cartridge[3].command(crtAction);
                crtAction = 0;
            }

            if (updateREUSize) {
                pla.cartridgePort.setREUSize(reuSize);
                updateREUSize = false;
            }

            updateRequired = false;
        }
    }

    /**
     * Stores the image, builds its three-line status text and enables the lock that fits its type
     * before the load is asked for.
     */
    public void updateCRT(CartridgeImage image) {
        this.image = image;
        // Must precede updateCRT(1) below, since CRTLocks reads CRTImageType to pick its slots.
        CRTImageType = image.type;

        // The type is padded to one width: 5 gives two spaces then 5, and 32 gives one space then
        // 32.
        String[] status = new String[]{
                " " + image.getVersion(),
                ((image.type < 10) ? "  " : " ") + image.type + " - " + C64CartridgeConstants.getCRTName(image.type),
                " " + image.name
        };

        switch (image.type) {
            case 6:
                getCartInfo(6).updateStatus(status);
                updateCRT(6);
                break;
            // Type 32 is run by the type 9 lock; the BOOT toggle is pressed and crtAction 3
            // matches what pressing it sends.
            case 32:
                getCartInfo(9).updateStatus(status);
                updateCRT(9);
                getBankOwnerCartridgeActionButton("efboot").setSelected(true);
                crtAction = 3;
                break;
            // Type 36 goes to the type 11 lock with Flash released, so crtAction 3 matches the
            // toggle's up state.
            case 36:
                getCartInfo(11).updateStatus(status);
                updateCRT(11);
                getBankOwnerCartridgeActionButton("rrflash").setSelected(false);
                crtAction = 3;
                break;
            default:
                getCartInfo(1).updateStatus(status);
                updateCRT(1);
        }
        // Asked for last, so the machine never loads the image before its owners are set (it
        // would take the default cartridge in place of the image).
        synchronized (lock) {
            updateRequired = true;
            loadCRT = true;
        }
    }

    /**
     * Assembles the full tab: the selection grid on top, then the CRT, D7xx, DExx and DFxx bank
     * panels in a 2 by 2 grid.
     */
    public JPanel getUIPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getTab(), BorderLayout.NORTH);

        JPanel cartIO = new JPanel(new GridLayout(2, 2));
        cartIO.add(getIOBank("CRT"));
        cartIO.add(getIOBank("D7xx"));
        cartIO.add(getIOBank("DExx"));
        cartIO.add(getIOBank("DFxx"));
        panel.add(cartIO, BorderLayout.CENTER);

        return panel;
    }
}
