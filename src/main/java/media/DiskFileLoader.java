/*
 * Handles disk images in the file loader. It offers the D64, D71, G64 and D81 formats, builds
 * per-drive Swing actions for inserting, creating and saving disks, and shows a directory preview
 * through a DiskViewer. Each action records its drive in currentDrive before opening a chooser.
 * Later, load() and writeToFile() pass filename and that drive to the host's configuration. The
 * widgets for new-disk options are cached per device in fileAction, so the option panel and the
 * new-disk action work on the same text fields and buttons.
 */
package media;

import app.Application;

import config.CBMConfig;
import config.ConfigManager;

import files.DiskImageFormat;
import files.FileFormat;
import files.FileLoader;
import files.PreviewFileLoader;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rom.ROMHandler;

import ui.GroupedButtons;
import ui.video.Palette;

public class DiskFileLoader extends PreviewFileLoader {

  /**
   * Caches option widgets under keys such as "gb_8" or "tf_name_8", so repeated requests for one
   * device return the same instances.
   */
  private final Map<String, Object> fileAction = new HashMap<>();
  private static final CBMDISK525 cbmdisk525 = new CBMDISK525();
  private static final CBMDISK35 cbmdisk35 = new CBMDISK35();
  static final int[][] colors = Palette.readPalette("assets/palette/vicii/colodore.vpl");
  static final int[] charen = ROMHandler.getROM("c64_chargen", "default");
  private final String hostID;

  /**
   * Drive number that load() and writeToFile() pass on. The load and save-as actions set it, and
   * it starts at 8.
   */
  private int currentDrive = 8;

  /**
   * Directory entry that load() passes to fileAction, with -1 meaning none. A double-click in the
   * preview sets it from the viewer's selection.
   */
  int selectedFile;
  private final DiskViewer viewer = new DiskViewer(colors, charen) {
    @Override
    protected void doubleClick() {
      // A double-click loads at once: it turns on temporary warp mode, records the entry, calls
      // processFile on the open chooser and hides its dialog.
      GameLoopController.setTempWarpMode(true);
      DiskFileLoader.this.selectedFile = dos.selectedFile;
      FileLoader.CustomJFileChooser chooser = DiskFileLoader.this.chooser(1);
      chooser.processFile();
      chooser.dialogBox.setVisible(false);
    }
  };

  public DiskFileLoader(String hostID) {
    super(new FileFormat[]{cbmdisk525.d64, cbmdisk525.d71, cbmdisk525.g64, cbmdisk35.d81},
      "Disk", new File(Application.paths.getFilename(hostID + "_DISK")));
    this.hostID = hostID;
  }

  @Override
  public void load() {
    ConfigManager.getConfig(hostID).fileAction(filename, currentDrive, 0, selectedFile);
    // Consumes the selection, so a later load without a double-click passes -1.
    selectedFile = -1;
  }

  @Override
  protected void writeToFile() {
    ((CBMConfig) ConfigManager.getConfig(hostID)).saveDisk(filename, currentDrive);
  }

  public JPanel formatOptions(int device) {
    JPanel container = new JPanel(new BorderLayout());
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

    // These fields come from the same cache as newFileAction's, so text typed here is what the
    // Format action reads.
    JTextField name = getJTextField("name", device);
    JTextField id = getJTextField("id", device);
    GroupedButtons test = getGroupedButtons(device);
    test.populate(panel);
    panel.add(new JLabel("Disk name:"));
    panel.add(name);
    panel.add(new JLabel("Disk ID:"));
    panel.add(id);
    container.add(panel, BorderLayout.NORTH);
    container.setBorder(BorderFactory.createTitledBorder("New Disk Options"));
    return container;
  }

  private GroupedButtons getGroupedButtons(int device) {
    String id = "gb_" + device;
    // Built only once per device, so the button group and its fields stay paired.
    if (fileAction.containsKey(id)) return (GroupedButtons) fileAction.get(id);
    JTextField diskName = getJTextField("name", device);
    JTextField diskId = getJTextField("id", device);
    GroupedButtons gb = new GroupedButtons(new String[]{"Blank", "Format"}) {
      @Override
      public void execute() {
        // The name and ID fields are editable only while the second button, Format, is selected;
        // with Blank they are disabled.
        diskName.setEnabled(this.selected == 1);
        diskId.setEnabled(this.selected == 1);
      }
    };
    // Format is the button selected when the group is created.
    gb.setButton(1);
    fileAction.put(id, gb);
    return gb;
  }

  private JTextField getJTextField(String type, int device) {
    String id = "tf_" + type + "_" + device;
    if (fileAction.containsKey(id)) return (JTextField) (fileAction.get(id));
    JTextField textfield;
    switch (type) {
      case "name":
        textfield = Application.textFieldWithLimit("z64k", 16);
        // Both fields start disabled, and the button group's execute() enables them.
        textfield.setEnabled(false);
        break;
      case "id":
        textfield = Application.textFieldWithLimit("v2", 2);
        textfield.setEnabled(false);
        break;
      default:
        textfield = new JTextField();
        break;
    }
    fileAction.put(id, textfield);
    return textfield;
  }

  @Override
  protected Action newFileAction(int device) {
    JTextField diskName = getJTextField("name", device);
    JTextField diskId = getJTextField("id", device);
    GroupedButtons newDiskType = getGroupedButtons(device);
    Action abstractAction = new AbstractAction("Drive #" + device, new_icon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Reads the buttons and text when clicked, not when the action is built. Selection 0
        // (Blank) makes an empty disk; otherwise the typed name and ID format one.
        if (newDiskType.selected == 0) {
          ((CBMConfig) ConfigManager.getConfig(hostID)).blankDisk(device);
        } else {
          ((CBMConfig) ConfigManager.getConfig(hostID)).formatDisk(diskName.getText(), diskId.getText(), device);
        }
      }
    };
    // Created disabled, so it does nothing until something enables it.
    abstractAction.setEnabled(false);
    return abstractAction;
  }

  @Override
  protected Action loadFile(int device) {
    FileLoader.CustomJFileChooser openFileChooser = chooser(1);
    return new AbstractAction("Drive #" + device, insert_icon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        currentDrive = device;
        currentFilter = filter;
        // Clears any earlier double-click choice, so a plain load selects no directory entry.
        selectedFile = -1;
        openFileChooser.popupFileSelector("Load Disk", "Load");
      }
    };
  }

  @Override
  public Action saveAs(int device) {
    FileLoader.CustomJFileChooser saveFileChooser = chooser(2);

    Action abstractAction = new AbstractAction("Drive #" + device, save_as_icon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        currentDrive = device;
        // Devices 8 to 11 index driveType 0 to 3, so device 9 reads driveType[1]. Type 3 gets the
        // 3.5-inch filter and any other type the 5.25-inch one.
        currentFilter = ((CBMConfig) ConfigManager.getConfig(hostID)).driveType[device - 8] == 3 ? cbmdisk35.filter : cbmdisk525.filter;
        saveFileChooser.popupFileSelector("Save Disk as", "Save as");
      }
    };
    abstractAction.setEnabled(false);
    return abstractAction;
  }

  @Override
  protected void disablePreview() {
    viewer.setActive(false);
  }

  @Override
  protected JComponent getPreviewPanel() {
    return viewer;
  }

  @Override
  protected void preview(File file) {
    // Chosen by extension alone, ignoring case: "Game.D81" uses the 3.5-inch format and every
    // other name the 5.25-inch one.
    DiskImageFormat currentDOS = file.toString().toLowerCase().endsWith("d81") ? cbmdisk35 : cbmdisk525;
    viewer.printDirectory(currentDOS);
  }

  public JMenu createDiskMenu() {
    JMenu disk = new JMenu("Attach Disk Image");
    // Adds one menu item per device, 8 through 11.
    for (int i = 8; i < 12; i++)
      disk.add(new JMenuItem(getAction(1, i)));
    return disk;
  }
}
