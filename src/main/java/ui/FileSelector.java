/*
 * Shows a read-only text field holding a chosen file or directory, with a button that opens a file
 * chooser and a second button that clears the choice. The chooser's result goes through selectFile
 * into populate, which is the one place that sets the stored file, the field text and the clear
 * button's state.
 */
package ui;

import app.Application;

import java.awt.Dimension;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FileSelector extends JPanel {
  private static final ImageIcon ejectIcon  = Application.getAppIcon("assets/images/size16/cross.png");
  private static final ImageIcon selectIcon = Application.getAppIcon("assets/images/size16/fileexplorer.png");
  private static final Dimension browseButtonDimensions = new Dimension(22, 22);
  public final JTextField textField;
  protected final JButton eject;
  private final JFileChooser fileChooser;
  /**
   * Null when nothing is chosen; populate stores null for any path that does not exist.
   */
  private File selected;
  private final boolean directoryOnly;


  public FileSelector(JLabel label,boolean directoryOnly) {
    super();
    this.directoryOnly = directoryOnly;
    fileChooser = new JFileChooser();

    if (directoryOnly)
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    eject = fixedSizeButton(ejectIcon);
    JButton button = fixedSizeButton(selectIcon);

    textField = new JTextField(30);
    textField.setEditable(false);

    add(label);
    add(textField);
    add(eject);
    add(button);

    // The chooser starts at the last choice. The loop reopens it for as long as selectFile returns
    // true, and stops on cancel or close.
    button.addActionListener(e-> {
      if (selected!=null)
        fileChooser.setSelectedFile(selected);


      boolean waiting = true;

      while(waiting) {
        int rVal = fileChooser.showOpenDialog(null);
        if (rVal == JFileChooser.APPROVE_OPTION)
          waiting = selectFile(fileChooser.getSelectedFile());
        else
          waiting=false;
      }

    });


    eject.addActionListener(e-> populate(null));

    populate(null);

  }

  /**
   * Always returns false here, so one approved choice closes the chooser loop.
   */
  public boolean selectFile(File file) {
    populate(file);
    return  false;
  }

  private void populate(File selected) {

    if (selected!=null && !selected.exists())
      selected = null;

    this.selected = selected;
    boolean enabled = selected != null;

    // Directory mode shows the full path; file mode shows only the name.
    textField.setText(enabled ? (directoryOnly ? selected.getAbsolutePath() : selected.getName()) : "");
    eject.setBorderPainted(enabled);
    eject.setEnabled(enabled);
  }

  private JButton fixedSizeButton(ImageIcon icon) {
    return new JButton(icon) {
      public Dimension getPreferredSize() {
        return browseButtonDimensions;
      }
    };
  }

}
