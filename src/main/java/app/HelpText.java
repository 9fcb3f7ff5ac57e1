/*
 * Builds a hotkey help dialog for each emulated host. Fixed {hotkey, action} pairs are grouped
 * into per-host row tables. getHotKeys picks a table by host id and builds a read-only JTable
 * whose first column is pinned to its widest entry. It returns an ActionListener that shows that
 * table in a plain JOptionPane message dialog each time it fires. The table and scroll pane are
 * built once per getHotKeys call and shared by every firing of that listener.
 */
package app;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class HelpText {

    /**
     * Each pair fills one table row; host tables share these arrays, so changing one changes every
     * host list that includes it.
     */
    private static final String[] softReset = {"Alt + R", "Soft reset"};
    private static final String[] hardReset = {"Control + Alt + R", "Hard Reset"};

    private static final String[] fs = {"Alt + Enter", "Toggle Fullscreen"};
    private static final String[] swapDevices = {"Alt + J", "Swap Userport Devices"};
    private static final String[] toggleMouse = {"Alt + M", "Toggle Mouse Grab"};
    private static final String[] warpMode = {"Alt + W", "Toggle Warp Mode"};
    private static final String[] pause = {"Alt + P", "Toggle Pause"};
    private static final String[] dualscreen = {"Alt + 2", "Toggle Dual Screen"};
    private static final String[] swapscreen = {"Alt + V", "Swap VIC/VDC Display"};
    private static final String[] skipFrame = {"Control + Alt + P", "Advance one frame (pauses emulator if not already paused)"};
    private static final String[] copy = {"Alt + DELETE", "Copy From Screen"};
    private static final String[] paste = {"Alt + INSERT", "Paste From Clipboard"};

    private static final String[] colorBw = {"F2", "Color - B+W"};
    private static final String[] difficulty1 = {"F3", "Player 1 Difficulty A - B"};
    private static final String[] difficulty2 = {"F6", "Player 2 Difficulty A - B"};
    private static final String[] select = {"F7", "GAME SELECT"};
    private static final String[] reset = {"F8", "GAME RESET"};

    /**
     * Row order in each host table is the row order shown in the dialog.
     */
    private static final Object[][] c64 = { softReset, hardReset, fs, swapDevices, toggleMouse, pause, skipFrame, warpMode, copy, paste };
    private static final Object[][] c128 = {softReset, hardReset, fs, swapDevices, toggleMouse, pause, skipFrame, warpMode, dualscreen, swapscreen, copy, paste };
    private static final Object[][] vic20 = { softReset, hardReset, fs, pause, skipFrame, warpMode, paste };
    private static final Object[][] atari2600 = { softReset, hardReset, fs, swapDevices, pause, skipFrame, warpMode, colorBw, difficulty1, difficulty2, select, reset };

    /**
     * returns an action that shows a dialogue listing the hotkeys of the given host
     */
    public static ActionListener getHotKeys(final JFrame frame, String hostId) {

        Object[][] hotKeys;
        switch(hostId) {
            case "atari2600":
                hotKeys = atari2600;
                break;
            case "c64":
                hotKeys = c64;
                break;
            case "c128":
                hotKeys = c128;
                break;
            case "vic20":
                hotKeys = vic20;
                break;
            // Any id not listed above falls back to the c64 hotkeys.
            default:
                hotKeys = c64;
        }

        DefaultTableModel tableModel = new DefaultTableModel()
        {
            // Always returning false makes every cell read-only, so double-clicking a row does not
            // start an editor.
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };

        // The host table's rows are handed to the model along with the two column names; the first
        // element of each row fills Hotkey and the second fills Action.
        tableModel.setDataVector(hotKeys, new String[]{"Hotkey", "Action"});
        JTable table = new JTable(tableModel);
        table.getTableHeader().setReorderingAllowed(false);
        table.setShowGrid(false);

        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
            {
                // Passing false for hasFocus stops the focus border from being drawn on the
                // clicked cell, while selection colouring still applies.
                return super.getTableCellRendererComponent(table, value, isSelected, false, row, col);
            }
        });
        table.setIntercellSpacing(new Dimension(0, 0));
        table.getTableHeader().setResizingAllowed(false);

        // JOptionPane dialogs start non-resizable; once the table sits inside a Dialog, this
        // listener switches that dialog to resizable.
        table.addHierarchyListener(e -> {
            Window window = SwingUtilities.getWindowAncestor(table);
            if (window instanceof Dialog) {
                Dialog dialog = (Dialog)window;
                if (!dialog.isResizable()) {
                    dialog.setResizable(true);
                }
            }
        });

        // make first column just wide enough to show content
        int width = 2;
        // Starting from a floor of 2, each row's rendered key width plus one is compared; for
        // example, widths of 60 and 110 give 111.
        for (int row = 0; row < table.getRowCount(); row++) {
            TableCellRenderer renderer = table.getCellRenderer(row, 0);
            Component comp = table.prepareRenderer(renderer, row, 0);
            width = Math.max (comp.getPreferredSize().width +1 , width);
        }
        TableColumnModel columnModel = table.getColumnModel();
        // Setting preferred, max and min to the same width pins the Hotkey column, so resizing
        // only changes the Action column.
        columnModel.getColumn(0).setPreferredWidth(width);
        columnModel.getColumn(0).setMaxWidth(width);
        columnModel.getColumn(0).setMinWidth(width);

        JScrollPane scrollPane = new JScrollPane(table);

        // Each firing opens a dialog showing the same scroll pane, so every opening shows the same
        // table.
        return e -> JOptionPane.showMessageDialog(frame, scrollPane, "Hotkeys", JOptionPane.PLAIN_MESSAGE);
    }
}
