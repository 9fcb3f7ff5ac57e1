/*
 * Builds rows of labelled, read-only path fields with browse and eject buttons, keeps them in a
 * map by id, and saves or restores the chosen files as text. Rows are made through createRow or
 * createGroup, and each row shows either full paths or bare file names depending on the group's
 * directory mode. The state is "id\rpath" lines joined by "\n" and is kept outside the snapshot
 * data itself, since include is false and the snapshot size is 0.
 */
package ui;

import app.Application;

import config.Snapshot;

import files.FileLoader;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FileSelectGroup extends JPanel implements Snapshot {

    /**
     * Starts empty and changes only through saveState or restoreState, never when a row is edited.
     */
    private byte[] savedState = new byte[0];

    public final Map<String, FileSelector> files = new HashMap<>();
    protected final JFileChooser fileChooser = new FileLoader.JFileChooserWithSystemLookAndFeel();
    private static final ImageIcon ejectIcon = Application.getAppIcon("assets/images/size16/cross.png");
    private static final ImageIcon selectIcon = Application.getAppIcon("assets/images/size16/fileexplorer.png");
    private static final Dimension browseButtonDimensions = new Dimension(22, 22);
    private final Dimension maxDimensions = new Dimension(1, 1);
    private final int textFieldSize;
    private final boolean directoriesOnly;

    public FileSelectGroup(int textFieldSize, boolean directoryOnly) {
        super();
        this.textFieldSize = textFieldSize;
        this.directoriesOnly = directoryOnly;
        if (directoryOnly) {
            // In directory mode the chooser offers folders only, and the rows show full paths
            // instead of bare names.
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
    }

    public byte[] getState() {
        return savedState;
    }

    public void saveState() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, FileSelector> entry : files.entrySet()) {
            File file = entry.getValue().selected;
            if (file != null) {
                // Writes one line per row that has a file, e.g. "disk_A\r/tmp/a.bin\n"; empty rows
                // are left out, so restoring leaves them as they are rather than clearing them.
                out.append(entry.getKey()).append("\r").append(file.getAbsolutePath()).append("\n");
            }
        }
        savedState = out.toString().getBytes();
    }

    public void restoreState(byte[] state) {
        this.savedState = state;
        // Decodes with the default charset, matching the String.getBytes() used in saveState.
        final String fileContents = new String(state, Charset.defaultCharset());
        final String[] lines = fileContents.split("\n");
        for (String line : lines) {
            String[] option = line.split("\r");
            // Lines that do not split into exactly an id and a path, paths that no longer exist
            // and ids that match no row are skipped without error.
            if (option.length == 2) {
                final File file = new File(option[1]);
                if (file.exists() && files.containsKey(option[0])) {
                    files.get(option[0]).populate(file);
                }
            }
        }
    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public int getSnapshotSize() {
        return 0;
    }

    public class FileSelector extends JPanel {
        public final String id;
        public File selected;
        public final JTextField textField;
        private final JButton eject;

        FileSelector(String labelTitle, String id) {
            super();
            this.id = id;
            final FileSelector thisRow = this;
            this.setLayout(new FlowLayout());

            // Fixed-size buttons keep the eject and browse icons at 22x22 pixels whatever their
            // contents.
            eject = new FixedSizeButton(ejectIcon);

            final JButton button = new FixedSizeButton(selectIcon);

            button.addActionListener(e -> {
                // An existing directory opens as the chooser's current folder, while an existing
                // file is preselected; otherwise setDirectory is consulted.
                if (selected != null && selected.exists()) {
                    if (selected.isDirectory()) {
                        fileChooser.setCurrentDirectory(selected);
                    } else {
                        fileChooser.setSelectedFile(selected);
                    }
                } else {
                    setDirectory(thisRow);
                }
                boolean waiting = true;
                // The dialog is shown again for as long as selectFile returns true; the default
                // selectFile returns false, so a single choice ends the loop, as does cancelling.
                while (waiting) {
                    int rVal = fileChooser.showOpenDialog(null);
                    if (rVal == JFileChooser.APPROVE_OPTION) {
                        waiting = selectFile(thisRow);
                    } else {
                        waiting = false;
                    }
                }
            });

            eject.addActionListener(e -> ejectFile(thisRow));

            if (!labelTitle.equals("")) {
                JLabel label = new JLabel(labelTitle + ": " ) {
                    @Override
                    public Dimension getPreferredSize() {
                        Dimension temp = super.getPreferredSize();
                        if (temp.width > maxDimensions.width) {
                            maxDimensions.width = temp.width;
                        }
                        if (temp.height > maxDimensions.height) {
                            maxDimensions.height = temp.height;
                        }
                        return maxDimensions;
                    }
                };
                this.add(label);
            }
            textField = new JTextField(textFieldSize);
            textField.setEditable(false);
            this.add(textField);
            this.add(eject);
            this.add(button);
            // A new row starts empty, with the eject button disabled.
            populate(null);
        }

        void populate(File selected) {

            // A file that no longer exists is treated as no selection, so the row is cleared
            // instead of showing a stale path.
            if (selected != null && !selected.exists()) {
                selected = null;
            }
            this.selected = selected;
            boolean enabled =  selected != null;
            // The field holds the full path in directory mode but only the name otherwise, which
            // is also what getFilename returns.
            textField.setText(enabled ? (directoriesOnly ? selected.getAbsolutePath() : selected.getName()) : "");
            eject.setBorderPainted(enabled);
            eject.setEnabled(enabled);
        }
    }

    private void setDirectory(FileSelector row) {
    }

    /**
     * Loads the chooser's choice into the row; returning false ends the dialog loop, and
     * subclasses may return true to ask again.
     */
    protected boolean selectFile(FileSelector row) {
        row.populate(fileChooser.getSelectedFile());
        return false;
    }

    /**
     * Clears the row's file; subclasses may add their own handling for ejecting.
     */
    protected void ejectFile(FileSelector row) {
        row.populate(null);
    }

    private static class FixedSizeButton extends JButton {

        FixedSizeButton(ImageIcon icon) {
            super(icon);
        }

        public Dimension getPreferredSize() {
            return browseButtonDimensions;
        }
    }

    /*****************
     * FILE SELECTOR *
     *****************/

    public FileSelector createRow(String title, String id) {
        // The row is stored under its id, so a duplicate id replaces the earlier map entry.
        FileSelector f = new FileSelector(title, id);
        files.put(f.id, f);
        return f;
    }

    /**
     * An unknown id is ignored, and a missing file clears the row through populate.
     */
    public void updateRow(String id, File value) {
        if (files.containsKey(id)) {
            files.get(id).populate(value);
        }
    }

    public void createGroup(String title, String id, String[] items) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(title));
        for (String item : items) {
            // Each row id is the group id and the item name joined by an underscore, e.g. "disk"
            // and "A" give "disk_A".
            panel.add(createRow(item, id + "_" + item));
        }
        this.add(panel);
    }

    public void clear() {
        // Clearing empties every row but leaves the saved state bytes untouched.
        for (Map.Entry<String, FileSelector> entry : files.entrySet()) {
            FileSelector f = entry.getValue();
            f.populate(null);
        }
    }

    public String getFilename(String id) {
        String filename = "";
        if (files.containsKey(id)) {
            filename = files.get(id).textField.getText();
        }
        // An unknown id or an empty row gives Application.jarDir instead of an empty string.
        if (filename.equals(""))
            return Application.jarDir;
        else
            return filename;
    }


}
