/*
 * Builds the cassette deck's Swing controls and stores the pressed command as a number in
 * cassetteAction: 1 record, 2 play, 3 rewind, 4 fast forward, 5 stop, 6 eject, 7 counter reset.
 * CBM1530 also writes 5 there when the tape runs out. Actions and toggle buttons are created on
 * first request and cached by id, so the toolbar and the tape menu share the same instances. The
 * pressed state of the toggle buttons follows a four-bit mask.
 */
package peripheral;

import config.ConfigManager;
import config.ConfigUI;

import files.FileLoader;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class Datasette {
    /**
     * Caches actions under "cassette_" plus the action number, and toggle buttons under "tb_" plus
     * the button name.
     */
    private final Map<String, Object> component = new HashMap<>();
    private final String hostID;
    /**
     * The last mask applied to the toggle buttons: bit 0 record, bit 1 play, bit 2 rewind, bit 3
     * fast forward.
     */
    private int cassetteMask = 0;
    public int cassetteAction = 0;

    public Datasette(String hostID) {
        // Starts the bar at its maximum of 2000. Field initializers run before the constructor
        // body, so progressBar already exists here.
        progressBar.setValue(2000);
        this.hostID = hostID;
    }

    public JPanel createCassetteUI() {
        ConfigUI configUI = ConfigManager.getConfigUI(hostID);
        JPanel cassette = new JPanel(new BorderLayout());
        JToolBar fileOptions = new JToolBar();
        fileOptions.setFloatable(false);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // These come from the shared cache, so updateCassetteButtons later selects and disables
        // these very button objects.
        JToggleButton record = getToggleButton("taperecord");
        JToggleButton play = getToggleButton("tapeplay");
        JToggleButton rewind = getToggleButton("taperewind");
        JToggleButton ffwd = getToggleButton("tapeffwd");
        JButton stop = new JButton(" STOP ");
        JButton eject = new JButton(" EJECT");
        toolBar.add(record);
        toolBar.add(play);
        toolBar.add(rewind);
        toolBar.add(ffwd);
        toolBar.add(stop);
        toolBar.add(eject);

        // Each button only applies its mask and stores its action number; nothing here drives the
        // deck directly.
        record.addActionListener(getCassetteAction(1));
        play.addActionListener(getCassetteAction(2));
        rewind.addActionListener(getCassetteAction(3));
        ffwd.addActionListener(getCassetteAction(4));
        stop.addActionListener(getCassetteAction(5));
        eject.addActionListener(getCassetteAction(6));

        JPanel container = new JPanel();
        container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));
        JPanel progress = new JPanel(new BorderLayout());
        progress.add(progressBar, BorderLayout.CENTER);
        progress.add(configUI.getLabel("progress"), BorderLayout.EAST);
        container.add(progress);
        container.add(toolBar);

        JPanel toolbarContainer = new JPanel(new BorderLayout());
        toolbarContainer.add(container, BorderLayout.NORTH);
        cassette.add(toolbarContainer, BorderLayout.CENTER);


        // ------------------------------ RIGHT SIDE ----------------------------//
        JPanel rightContainer = new JPanel(new BorderLayout());
        JPanel right = new JPanel();
        right.setLayout(new BoxLayout(right, BoxLayout.PAGE_AXIS));
        JPanel count = new JPanel();
        count.add(configUI.getLabel("tapecounter"));
        JButton resetCount = new JButton();
        // Counter reset bypasses getCassetteAction and leaves the button mask unchanged.
        resetCount.addActionListener(e -> cassetteAction = 7);
        count.add(resetCount);
        right.add(count);
        JPanel countContainer = new JPanel();
        countContainer.setLayout(new BoxLayout(countContainer, BoxLayout.PAGE_AXIS));
        countContainer.add(count);
        JLabel l = new JLabel("Counter");
        l.setEnabled(false);
        countContainer.add(l);
        right.add(countContainer);
        countContainer.setBorder(BorderFactory.createRaisedSoftBevelBorder());
        JRadioButton s = new JRadioButton("Save");
        s.setEnabled(false);
        right.add(s);
        rightContainer.add(right, BorderLayout.NORTH);
        cassette.add(rightContainer, BorderLayout.EAST);
        return cassette;
    }

    public JMenu tapeMenu(FileLoader file_loader) {
        JMenu menu = new JMenu("Datasette");
        menu.add(file_loader.getAction(0));
        menu.add(file_loader.getAction(1));
        menu.add(file_loader.getAction(3));
        menu.add(getCassetteAction(1));
        menu.add(getCassetteAction(2));
        menu.add(getCassetteAction(5));
        menu.add(getCassetteAction(3));
        return menu;
    }

    public AbstractAction getCassetteAction(int number) {
        String id = "cassette_" + number;
        // Returns the cached action, so each number maps to a single instance shared by the
        // toolbar and the menu.
        if (component.containsKey(id)) return (AbstractAction) component.get(id);
        int mask;
        String title;
        switch (number) {
            case 1 -> {
                // Record selects both record and play, because 0x0f without 0x0c leaves 0x03.
                mask = 0x0f & ~0x0c;
                title = "Record";
            }
            case 2 -> {
                // Play alone: 0x0f & ~0x0d gives 0x02.
                mask = 0x0f & ~0x0d;
                title = "Play";
            }
            case 3 -> {
                mask = 0x4;
                title = "Rewind";
            }
            case 4 -> {
                mask = 0x8;
                title = "F. FWD";
            }
            case 5 -> {
                // Stop and eject use mask 0, which releases every toggle button.
                mask = 0;
                title = "Stop";
            }
            case 6 -> {
                mask = 0;
                title = "Eject";
            }
            default -> {
                // Unknown numbers get an untitled action that clears the buttons but still stores
                // its number.
                mask = 0;
                title = "";
            }
        }
        var action = new AbstractAction(title) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Datasette.this.updateCassetteButtons(mask);
                Datasette.this.cassetteAction = number;
            }
        };
        component.put(id, action);
        return action;
    }

    public void updateCassetteButtons(int mask) {
        // Does nothing when the mask is unchanged. Selected buttons are also disabled, so a
        // pressed mode stays pressed until another mask releases it.
        if (cassetteMask != mask) {
            cassetteMask = mask;
            enableSelectToggleButton("taperecord", (mask & 1) != 0);
            enableSelectToggleButton("tapeplay", (mask & 2) != 0);
            enableSelectToggleButton("taperewind", (mask & 4) != 0);
            enableSelectToggleButton("tapeffwd", (mask & 8) != 0);
        }
    }

    private void enableSelectToggleButton(String name, boolean set) {
        JToggleButton button = getToggleButton(name);
        button.setSelected(set);
        button.setEnabled(!set);
    }

    public JToggleButton getToggleButton(String name) {
        String id = "tb_" + name;
        if (component.containsKey(id)) return (JToggleButton) component.get(id);
        // Maps the four known ids to display labels; any other name is used as its own label.
        switch (name) {
            case "taperecord" -> name = "RECORD";
            case "tapeplay" -> name = "PLAY";
            case "taperewind" -> name = "REWIND";
            case "tapeffwd" -> name = "F. FWD";
        }
        javax.swing.JToggleButton tb;
        tb = new javax.swing.JToggleButton(name);
        tb.setFocusable(false);
        component.put(id, tb);
        return tb;
    }

    /**
     * Shared tape progress bar with a range of 0 to 2000.
     */
    public final JProgressBar progressBar = new JProgressBar(0, 2000);

    public int timer;
}
