/*
 * Previews a cartridge or REU file in a file chooser and loads the chosen one into the C64
 * configuration. Two file formats are registered. The crt one hands the buffer to the shared
 * static image and sets mode 0, and the reu one records the file length and sets mode 1. preview
 * and the hand-painted header panel read that static mode, image and size, and disablePreview
 * resets the mode to -1 and hides the chip table. load, by contrast, populates a fresh
 * CartridgeImage for a .crt name and passes that to the configuration, or arms the REU load for a
 * .reu name.
 */
package model.commodore64.cartridge;

import app.Application;

import config.ConfigConstants;

import files.FileFormat;
import files.PreviewFileLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import model.commodore64.config.C64Config;

public class C64CartridgeFileLoader extends PreviewFileLoader {

    /**
     * Text label above the painted header; preview sets it and disablePreview clears it.
     */
    private final JLabel                        header = new JLabel();
    final static DefaultTableCellRenderer       centerRenderer = new DefaultTableCellRenderer();
    private static final String[]               columnNames = {"type", "load", "size", "bank"};
    /**
     * Read-only model for the chip table: isCellEditable returns false for every cell, so the
     * preview is display-only.
     */
    private final DefaultTableModel             tableModel = new DefaultTableModel(columnNames, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    /**
     * Static, so the value set by either format's prepareFileBuffer is seen by every loader
     * instance: -1 for none, 0 for CRT, 1 for REU.
     */
    private static int mode = -1;
    private static int reuSize = 0;

    /**
     * Preview-only image, reused on each CRT preview and shared by all instances, like mode.
     */
    final static CartridgeImage                 image = new CartridgeImage();

    static {
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    }

    C64Config                                   config;

    @Override
    public void load() {
        // The test is on the lowercased ending alone, without a dot, so "GAME.CRT" matches, and a
        // name matching neither suffix loads nothing.
        if (filename.toLowerCase().endsWith("crt")) {
            CartridgeImage newImage = new CartridgeImage();
            newImage.populate(Application.readFile(new File(filename)));
            config.loadCartridge(newImage);
        } else if (filename.toLowerCase().endsWith("reu")) {
            // For REU files the configuration's own reu format receives the file name, the action
            // mask combines LOAD_REU and ENABLE_REU, and the cartridge manager is switched to
            // device type REU (5).
            config.getFileFormat("reu").prepareFileBuffer(filename);
            config.setActionFlagMask(ConfigConstants.LOAD_REU | ConfigConstants.ENABLE_REU);
            config.cartridgeManager.updateCRT(C64CartridgeConstants.REU);
        }
    }

    public C64CartridgeFileLoader(String fileDescription, File defaultHomeDir, C64Config config) {
        super(new FileFormat[] { 
            new FileFormat("crt") {
                @Override
                public void prepareFileBuffer(byte[] buffer) {
                    dataBuffer = buffer;
                    // removeALL is called before prepareBuffer on the shared image, and mode 0
                    // then tells preview and paint to show the CRT fields.
                    C64CartridgeFileLoader.image.removeALL();
                    C64CartridgeFileLoader.image.prepareBuffer(dataBuffer);
                    mode = 0;
                }
            },
            new FileFormat("reu") {
                @Override
                public void prepareFileBuffer(File file) {
                    // Only the file length is kept for an REU preview; it is cast to int, so the
                    // painted size is exact only for files under 2 GB.
                    mode = 1;
                    reuSize = (int)file.length();
                }
            }
        }
        ,fileDescription,defaultHomeDir);
        this.config = config;
    }

    @Override
    protected void disablePreview() {
        // Mode -1 makes the painted panel draw no fields; the chip table is hidden and the header
        // label is cleared as well.
        mode = -1;
        crtPanel.setVisible(false);
        header.setText("");
        panel.repaint();
    }

    private final JPanel    previewPanel = new JPanel(new BorderLayout());
    private final JPanel    crtPanel = new JPanel(new BorderLayout());

    @Override
    protected JComponent getPreviewPanel() {
        // preview panel is header box on top, CHIP packet table below
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.add(header, BorderLayout.WEST);
        
        JPanel h = new JPanel(new BorderLayout());
        h.add(headerPanel, BorderLayout.NORTH);
        h.add(panel, BorderLayout.CENTER);
        previewPanel.add(h, BorderLayout.NORTH);
        
        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.add(new javax.swing.JLabel("CHIP packets"), BorderLayout.WEST);
        
        crtPanel.add(labelPanel, BorderLayout.NORTH);
        
        // Fixed widths are applied here once and again in preview, because replacing the model's
        // data rebuilds the columns.
        updateTableWidths();
        table.setPreferredScrollableViewportSize(new Dimension(240, 300));
        crtPanel.add(new javax.swing.JScrollPane(table), BorderLayout.CENTER);
        
        previewPanel.add(crtPanel, BorderLayout.CENTER);
        
        crtPanel.setVisible(false);
        // return header panel and table.
        return previewPanel;       
    }

    @Override
    protected void preview(File file) {
        if (mode == 0) {
            header.setText("CRT Header:");
            // setDataVector with column names makes the JTable recreate its columns and drop
            // earlier renderers and widths, so the three numeric columns get the centred renderer
            // again and the widths are reapplied; the type column keeps the default renderer.
            tableModel.setDataVector(image.getChipInfo(),columnNames);
            table.getColumnModel().getColumn(1).setCellRenderer( centerRenderer );
            table.getColumnModel().getColumn(2).setCellRenderer( centerRenderer );
            table.getColumnModel().getColumn(3).setCellRenderer( centerRenderer );
            updateTableWidths();
            crtPanel.setVisible(true);
        } else {
            // Mode 1 shows an REU header, with the size painted in the panel; mode -1 clears the
            // header; both hide the chip table.
            if (mode == 1) {
                header.setText("REU:");
            } else {
                header.setText("");
            }
            crtPanel.setVisible(false);
        }
        panel.repaint();
    }

    /**
     * Pins each column to 60 pixels by setting the minimum, maximum and preferred width to the
     * same value; the model must have at least as many columns as the array has entries, and
     * columnNames supplies four.
     */
    private void updateTableWidths() {
        int i = 0;
        int texSizes[] = {60,60,60,60};
        for (int width:texSizes) {
            TableColumn column = table.getColumnModel().getColumn(i++);
            column.setMinWidth(width);
            column.setMaxWidth(width);
            column.setPreferredWidth(width);
        }
    }

    /**
     * An instance initializer on an anonymous JTable subclass stops columns from being dragged
     * into a new order and removes grid lines and cell spacing.
     */
    JTable table = new JTable(tableModel) {
        {
            getTableHeader().setReorderingAllowed(false);
            setShowGrid(false);
            setIntercellSpacing(new Dimension(0, 0));
            setFillsViewportHeight(true);
        }
    };

    /**
     * Header panel drawn by hand; y and height are reset at the start of every paint, so rows do
     * not drift across repaints.
     */
    final JComponent panel = new JComponent() {
        
        private int y;
        private int height;

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            FontMetrics fm = g.getFontMetrics();
            // The first baseline sits one font height down, and each updateText moves the next row
            // down by that same height.
            y = fm.getHeight();
            height = y;
            if (mode == 0) {
                updateText(g,"Type:",image.type + " - " + C64CartridgeConstants.getCRTName(image.type));
                updateText(g,"Name:",image.name);
                // A true flag means the line is high and is shown as inactive; a header byte of 1
                // yields true.
                updateText(g,"EXROM:",image.EXROM ? "inactive (hi)" : "active (lo)");
                updateText(g,"GAME:",image.GAME ? "inactive (hi)" : "active (lo)");
            } else if (mode == 1) {
                updateText(g,"Size:",""+reuSize);
            }
        }

        private void updateText(Graphics g, String column1, String column2) {
            g.drawString(column1, 0, y);
            // Labels are drawn at x 0 and values at a fixed x of 50 pixels.
            g.drawString(column2, 50, y);
            y += height;
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(260,100);
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
    };

}
