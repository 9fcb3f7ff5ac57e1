/*
 * Builds the settings screen shared by the Commodore-style machines around one CBMConfig:
 * drive-type selectors, a speed panel and one status widget per active drive. Widgets, LEDs, the
 * serial UI and the disk file loader are created on first request and cached in the inherited
 * component map under string keys, so each caller for the same device gets the same object. A
 * drive selector's choice goes through setDiskType into the config's drive model and that drive's
 * directory viewer. Each call of updateDriveUI copies track changes, LED state, status text and
 * directory changes from every active disk image to the screen. updateWidgets rebuilds the widget
 * grid for the current set of active drives.
 */
package config;

import files.DiskImageFormat;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import media.DiskFileLoader;
import media.DiskViewer;
import media.FloppyDisk;

import peripheral.diskdrive.DriveWidget;
import peripheral.diskdrive.LED;

import ui.Components;
import ui.GroupedButtons;
import ui.PetsciiDisplay;
import ui.video.VDU;

/**
 * shared code of the configUI
 */

public abstract class CBMConfigUI extends ConfigUI {
	final CBMConfig cbmConfig;
	public CBMConfigUI(CBMConfig cbmConfig) {
		super(cbmConfig.hostID);
		// The field initializer for progressBar runs after super(...) returns and before this
		// line, so the bar already exists here; 2000 is its maximum, so it starts full.
		progressBar.setValue(2000);
		this.cbmConfig = cbmConfig;
	}
	/**
	 * type is the selector index: 0 deactivates the viewer, 1 and 2 list the "cbm" image, and 3
	 * lists the "cbm10" image; any other value leaves the viewer alone but is still stored. Drives
	 * 8-11 map to model slots 0-3, so drive 9 with type 3 sets slot 1 to 3.
	 */
	public void setDiskType(int driveNumber, int type) {
		DiskViewer viewer = getDiskViewer("drive" + driveNumber);
		switch (type) {
			case 0 -> viewer.setActive(false);
			case 1, 2 -> viewer.printDirectory(cbmConfig.getDiskImageFormat("cbm", driveNumber));
			case 3 -> viewer.printDirectory(cbmConfig.getDiskImageFormat("cbm10", driveNumber));
		}
		cbmConfig.setDriveModel(driveNumber - 8, type);
	}

	@Override
	protected GroupedButtons createGroupedButtons(String name) {
		GroupedButtons gb = null;
		switch(name) {
			case "drive8" -> {
				gb = createDriveSelector(8);
			}
			case "drive9" -> {
				gb = createDriveSelector(9);
			}
			case "drive10" -> {
				gb = createDriveSelector(10);
			}
			case "drive11" -> {
				gb = createDriveSelector(11);
			}
			// Only the four drive names produce selectors; any other name returns null before
			// setButton, so callers must handle null.
			default -> {
				return null;
			}
		}
		gb.setButton(0);
		return gb;
	}
	private GroupedButtons createDriveSelector(int driveNumber) {
		// Labels come from CBMConfig.driveID, and the selected index is passed unchanged as the
		// disk type, so the label order must match the 0-3 cases in setDiskType.
		return new GroupedButtons(CBMConfig.driveID) {
			@Override
			public void execute() {
				CBMConfigUI.this.setDiskType(driveNumber,selected);
			}
		};
	}

	/**
	 * Cached under "led_<device>_<type>", for example "led_8_1"; type 0 passes 0 as the first
	 * constructor argument and any other type passes 255.
	 */
	public LED getLED(int device,int type) {
		String id = "led_" + device + "_" + type;
		if (component.containsKey(id)) {
			return (LED) component.get(id);
		}
		LED newLED = new LED(
				type == 0 ? 0 : 255,
				255,
				0);
		component.put(id, newLED);
		return newLED;
	}
	DriveWidget getDriveWidget(int device) {
		String id = "dw_" + device;
		if (component.containsKey(id)) {
			return (DriveWidget) component.get(id);
		}
		// The widget takes the device's LEDs of type 0 and 1 from getLED, so those LEDs are the
		// same cached objects that getLED returns.
		DriveWidget widget = new DriveWidget(device, getLED(device, 0), getLED(device, 1));
		widget.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Device 8 selects index 0 in the serial UI's drive list, device 11 selects index
				// 3; the click also enables the "drivecontrols" settings group.
				CBMConfigUI.this.getSerialUI().drives.setSelectedIndex(device-8);
				SettingsUI.enable(cbmConfig.hostID, "drivecontrols");
			}
		});
		component.put(id, widget);
		return widget;
	}


	public SerialUI getSerialUI() {
		final String id = "serialUI";
		if (component.containsKey(id))
			return (SerialUI) component.get(id);
		SerialUI newSerialUI = new SerialUI(cbmConfig.hostID);
		component.put(id, newSerialUI);
		return newSerialUI;
	}
	/**
	 * Last track number shown for each model slot 0-3; every entry starts at 0.
	 */
	private final int[] tracknumbers = new int[4];

	public DiskFileLoader getDiskFileLoader() {
		final String id = "diskfileloader";
		if (component.containsKey(id))
			return (DiskFileLoader) component.get(id);
		DiskFileLoader diskfileloader = new DiskFileLoader(cbmConfig.hostID);
		component.put(id, diskfileloader);
		return diskfileloader;
	}
	public void updateDriveUI() {
		// Index i is the model slot and i + 8 is the device number.
		for (int i = 0; i < cbmConfig.driveType.length; i++) {
			if (cbmConfig.driveType[i] != 0) {
				final DiskImageFormat dos = getConfig().getDiskImageFormat(cbmConfig.driveType[i] == 3 ? "cbm10" : "cbm", i + 8);
				final FloppyDisk disk = dos.disk;
				final DriveWidget widget = getDriveWidget(i + 8);
				// When the track differs from the last one shown, only the track text is redrawn;
				// the LEDs get the disk clock tick only on calls where the track is unchanged.
				if (disk.track_number != tracknumbers[i]) {
					tracknumbers[i] = disk.track_number;
					widget.setText(disk.getTrack());
					widget.repaint();
				} else {
					widget.updateLEDS(disk.clock.tick);
				}
// show error message when the drive status changed				
				if (dos.statusChanged) {
					// Clearing the flag before drawing means each status change is shown once; the
					// same applies to dirChanged below.
					dos.statusChanged = false;
					PetsciiDisplay display = getPetsciiDisplay("driveStatus" + (i + 8));
					display.printPETSCII(dos.errBuf, 0, 0);
					display.refresh();
				}
// update the directory when needed				
				if (dos.disk.dirChanged) {
					dos.disk.dirChanged = false;
					// The directory track is refreshed before printing so the viewer lists the
					// current directory.
					dos.updateDirTrack();
					getDiskViewer("drive" + (i + 8)).printDirectory(dos);
				}
			}
		}
	}
	
	final JProgressBar progressBar = new JProgressBar(0, 2000);

	@Override
	protected JComponent createPanel(String name) {
		switch(name) {
		case "cassettePort" -> {
			return cbmConfig.datasette.createCassetteUI();
		}
		case "speed" -> {
			JPanel speed = new JPanel();

			JCheckBox cpuOnly = new JCheckBox("CPU Only");
			// Indexes 0-6 correspond to the labels "400" down to "10".
			GroupedButtons speedButtons = new GroupedButtons(new String[] { "400", "300", "200", "100", "50", "20","10" }) {
				@Override
				public void execute() {
					// With CPU Only on, indexes 0-3 set the multiplier to 4 - selected: "400"
					// gives 4, "300" 3, "200" 2, "100" 1; any other case leaves it unchanged.
					if (cpuOnly.isSelected() && selected < 4) {
						cbmConfig.cpuMultiplier = (4 - selected);
					}
				}
			};

			// Starts on "100", index 3.
			speedButtons.setButton(3);
			speed.add(cpuOnly);
			// Turning CPU Only on disables "50", "20" and "10", resets the multiplier to 1 and
			// moves a selection above index 3 back to "100". The listener is registered before
			// setSelected(true) so that call runs it.
			cpuOnly.addChangeListener(e -> {
				boolean enable = !cpuOnly.isSelected();
				speedButtons.items[4].setEnabled(enable);
				speedButtons.items[5].setEnabled(enable);
				speedButtons.items[6].setEnabled(enable);
				if (!enable) {
					cbmConfig.cpuMultiplier = 1;
					if (speedButtons.selected > 3)
						speedButtons.setButton(3);
				}
			});
			cpuOnly.setSelected(true);
			// The box is then locked on, so only indexes 0-3 stay usable.
			cpuOnly.setEnabled(false);

			speedButtons.populate(speed);
			return speed;
		}
		default -> {
			return new JPanel();
		}
	}
	}

	/**
	 * Rebuilds the drive area of the primary VDU's right panel from scratch on each call.
	 */
	public void updateWidgets() {
		VDU vdu = Components.getVDU("primary");
		vdu.rightPanel.removeAll();
		int count = 0;
		for (int drive : cbmConfig.driveType) {
			if (drive != 0)
				count++;
		}

		final JPanel container = new JPanel(new GridLayout(count > 2 ? 2 : 2, count == 1 ? 2 : 2));
		vdu.rightPanel.add(container);

		// With no active drive, device 8's widget is still shown with empty text.
		if (count == 0) {
			DriveWidget widget = getDriveWidget(8);
			widget.setText("");
			widget.setVisible(true);
			container.add(widget);
		} else {
			for (int i = 0; i < cbmConfig.driveType.length; i++) {
				if (cbmConfig.driveType[i] != 0) {
					container.add(getDriveWidget(i + 8));
				}
			}
		}
		vdu.repack();
	}

}
