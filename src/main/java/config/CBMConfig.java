/*
 * Holds the drive and datasette settings of an emulated host and turns user actions into pending
 * work for the emulation. Loading, blanking or formatting a disk fills the matching image format
 * buffer, refreshes that drive's directory viewer and signals a disk change. A model change only
 * records the new drive type and sets a bit in a lock guarded flag word. applyDriveAction later
 * takes and clears that word in one step and pushes each flagged model to the drive controller.
 * tapeAction carries out the datasette's pending button action once, then updates the counter and
 * progress display.
 */
package config;

import app.Application;

import debug.DebugUtils;
import debug.SystemLog;

import files.DiskImageFormat;
import files.FileFormat;

import gameloop.GameLoopController;

import java.io.File;

import media.CBMDISK35;
import media.CBMDISK525;
import media.DiskFileLoader;

import peripheral.CBM1530;
import peripheral.Datasette;
import peripheral.diskdrive.DiskDriveController;

import ui.GroupedButtons;

public abstract class CBMConfig extends Config {
	protected int[] autokey;
	// @formatter:off
	protected static final String[] driveID = new String[] {
			"none",	// no drive 
			"1541",
			"1571",
			"1581"
	};

	private int driveActionFlag = 0;
	final private Object driveLock = new Object();
	public final Datasette datasette;
	
    // @formatter:on
	private static final int[] driveModelMask = { 0x01, 0x02, 0x04, 0x08 };
    public final String hostID;

	/**
	 * Indexed by device number minus 8, so index 0 is drive 8; each value is also an index into
	 * driveID.
	 */
	public int[] driveType = new int[] { 0, 0, 0, 0 };	//0=none, 1=1541, 2=1571, 3=1581
	/**
	 * Remembers each drive's 5.25 inch model so it can be restored when a non-d81 image is loaded
	 * after a 1581 image or into a drive set to none.
	 */
	int[] last525model = new int[]	{ default525(),default525(),default525(),default525()};
	
	protected int default525() {
		return 1;	// 0=none, 1=1541, 2=1571, 3=1581
	}
	
	public CBMConfig(String hostID) {
		super();
    	this.hostID = hostID;  
		this.datasette = new Datasette(hostID);
	}

	@Override
	public void fileAction(String filename, int eventData, int eventSource, int actionId) {
		loadDisk(filename, eventData, actionId);		
	}

	/**
	 * Does nothing if the model is unchanged; otherwise stores it, flags that drive's bit for
	 * applyDriveAction, clears its status display and enables two loader actions only when the
	 * model is not none.
	 */
	protected void setDriveModel(int drive, int model) {
		if (driveType[drive] != model) {
			DiskFileLoader diskFileLoader = ((CBMConfigUI) ConfigManager.getConfigUI(hostID)).getDiskFileLoader();
			driveType[drive] = model;
			setDriveActionFlagMask(driveModelMask[drive]);
			if (model == 0) {
				ConfigManager.getConfigUI(hostID).getPetsciiDisplay("driveStatus" + (drive + 8)).clear(0x00);
			} else {
				ConfigManager.getConfigUI(hostID).getPetsciiDisplay("driveStatus" + (drive + 8)).clear();
			}
			diskFileLoader.getAction(0, 8 + drive).setEnabled(driveType[drive] != 0);
			diskFileLoader.getAction(3, 8 + drive).setEnabled(driveType[drive] != 0);
		}
	}

	public void updateWidgets() {
		setDriveActionFlagMask(ConfigConstants.UPDATEDRIVEWIDGETS);
	}

	protected void loadDisk(String fileName, int eventData, int actionId) {
		DiskImageFormat disk;
		CBMConfigUI cui = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
		// where eventData is the device id
		int driveNumber = eventData - 8;
		GroupedButtons gb = cui.getGroupedButtons("drive" + eventData);
		if (fileName.toLowerCase().endsWith(".d81")) {
			// Before switching to the 1581, the current 5.25 inch model is saved, unless the drive
			// is set to none.
			if (driveType[driveNumber] != 3) {
				/* mount a CBM10 disk image */
				// store previous 5.25" model
				if (driveType[driveNumber] != 0)
					last525model[driveNumber] = driveType[driveNumber];
				// set the drive to 1581
				setDriveModel(driveNumber, 3);
			}
			CBMDISK35 d81 = (CBMDISK35) getDiskImageFormat("cbm10", eventData);
			if (d81.disk.imageUpdated) {
				SystemLog.out("Disk image update detected");
				d81.disk.imageUpdated = false;
			}
			d81.d81.prepareFileBuffer(Application.readFile(new File(fileName)));
			disk = d81;
		} else {
			// swap to CBM mount
			CBMDISK525 d = (CBMDISK525) getDiskImageFormat("cbm", eventData);
			if (d.disk.imageUpdated) {
				SystemLog.out("Disk image update detected");
				d.disk.imageUpdated = false;
			}

			if (fileName.toLowerCase().endsWith(".d64")) {
				d.d64.prepareFileBuffer(Application.readFile(new File(fileName)));
			} else if (fileName.toLowerCase().endsWith(".d71")) {
				d.d71.prepareFileBuffer(Application.readFile(new File(fileName)));
			} else if (fileName.toLowerCase().endsWith(".g64")) {
				d.g64.prepareFileBuffer(Application.readFile(new File(fileName)));
			} else {
				SystemLog.out("Unsupported file format:" + fileName);
				return;
			}
			// E.g. drive 8 is at 1581 and was a 1541 before: loading a .g64 sets it back to the
			// 1541.
			if (driveType[driveNumber] == 3 || driveType[driveNumber] == 0)
				// restore the previous 5.25" model
				setDriveModel(driveNumber, last525model[driveNumber]);
			disk = d;
		}
		// The directory is printed here only when the button already matches the drive model.
		if (gb.selected != driveType[driveNumber]) {
			// if the selected button differs from the drive model, then update it accordingly
			gb.setButton((driveType[driveNumber]));
		} else
			// if drive is already enabled, then print directory of disk
			cui.getDiskViewer("drive" + eventData).printDirectory(disk);
		disk.disk.change_disk();
		// A non-negative actionId is the index of a file chosen in the disk viewer, which is then
		// loaded automatically.
		if (actionId >= 0) {
			// when a file is selected in the disk viewer, then load it accordingly
			disk.selectedFile = actionId;
			disk.autoload();
		}
}

	/**
	 * Empties the image of the format that matches the drive's current model; a drive set to none
	 * is left as it is and nothing is refreshed.
	 */
	public void blankDisk(int eventData) {
		CBMDISK525 d = (CBMDISK525) getDiskImageFormat("cbm", eventData);
		CBMDISK35 d81 = (CBMDISK35) getDiskImageFormat("cbm10", eventData);
		switch (driveType[eventData-8]) {
		case 1:
			d.d64.prepareFileBuffer(new byte[0]);
			break;
		case 2:
			d.d71.prepareFileBuffer(new byte[0]);
			break;
		case 3:
			d81.d81.prepareFileBuffer(new byte[0]);
			break;
		default:
			return;
		}
		DiskImageFormat disk = getDiskImageFormat(driveType[eventData-8] == 3 ? "cbm10" : "cbm", eventData);
		CBMConfigUI cui = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
		cui.getDiskViewer("drive" + eventData).printDirectory(disk);
		disk.disk.change_disk();
	}

	/**
	 * Follows the same flow as blankDisk, but fills a freshly formatted image; format525 gets true
	 * only for the 1571.
	 */
	public void formatDisk(String diskName, String diskID, int eventData) {
		// swap to CBM mount
		CBMDISK525 d = (CBMDISK525) getDiskImageFormat("cbm", eventData);
		CBMDISK35 d81 = (CBMDISK35) getDiskImageFormat("cbm10", eventData);

		switch (driveType[eventData - 8]) {
		case 1:
			d.d64.prepareFileBuffer(CBMDISK525.format525(diskName, diskID, false));
			break;
		case 2:
			d.d71.prepareFileBuffer(CBMDISK525.format525(diskName, diskID, true));
			break;
		case 3:
			d81.d81.prepareFileBuffer(CBMDISK35.format(diskName, diskID));
			break;
		default:
			return;
		}
		DiskImageFormat disk = getDiskImageFormat(driveType[eventData - 8] == 3 ? "cbm10" : "cbm", eventData);
		CBMConfigUI cui = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
		cui.getDiskViewer("drive" + eventData).printDirectory(disk);
		disk.disk.change_disk();
	}

	public void saveDisk(String fileName, int driveID) {
		// Model 3 selects the 3.5 inch format and any other model the 5.25 inch one.
		DiskImageFormat disk = getDiskImageFormat(driveType[driveID - 8] == 3 ? "cbm10" : "cbm", driveID);
		saveDisk(fileName, disk);
	}

	private void saveDisk(String fileName, DiskImageFormat disk) {
        disk.saveDisk(fileName);
	}

    public void applyDriveAction(DiskDriveController diskDriveController) {
		// Reading the flags clears them, so each change is applied once; flags set after this read
		// wait for the next call.
		int driveActionFlag = getDriveActionFlag();
        CBMConfigUI configUI = ((CBMConfigUI) ConfigManager.getConfigUI(hostID));
		if(driveActionFlag != 0) {
			boolean updateDrives = false;
			if ((driveActionFlag & ConfigConstants.DRIVE8MODEL) != 0) {
                diskDriveController.setDriveModel(8, CBMConfig.driveID[driveType[0]]);
				updateDrives = true;
			}
			if ((driveActionFlag & ConfigConstants.DRIVE9MODEL) != 0) {
                diskDriveController.setDriveModel(9, CBMConfig.driveID[driveType[1]]);
				updateDrives = true;
			}
			if ((driveActionFlag & ConfigConstants.DRIVE10MODEL) != 0) {
                diskDriveController.setDriveModel(10, CBMConfig.driveID[driveType[2]]);
				updateDrives = true;
			}
			if ((driveActionFlag & ConfigConstants.DRIVE11MODEL) != 0) {
                diskDriveController.setDriveModel(11, CBMConfig.driveID[driveType[3]]);
				updateDrives = true;
			}
			if (updateDrives) {
				diskDriveController.updateDrives();
			}
			// if the widgets need an update, update the user interface accordingly
			if ((driveActionFlag & ConfigConstants.UPDATEDRIVEWIDGETS) != 0) {
				configUI.updateWidgets();
			}
		}
		configUI.updateDriveUI();
    }

	public void tapeAction(CBM1530 tape) {
        CBMConfigUI ui = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
        // A pending button code from 1 to 7 is handled once, then cleared.
        if (datasette.cassetteAction > 0) {
			int cassetteMask = 0;
            switch (datasette.cassetteAction) {
			case 1:
				cassetteMask = 0x03;
                tape.record();
				break;
			case 2:
				// Play and fast forward are ignored at the end of the tape, and rewind at position
				// 0, so the mask stays 0.
				if (!tape.tap.eoi) {
					cassetteMask = 0x02;
                    tape.play();
				}
				break;
			case 3:
                if (tape.tap.p != 0) {
					cassetteMask = 0x04;
                    tape.rewind();
                }
				break;
			case 4:
				if (!tape.tap.eoi) {
					cassetteMask = 0x08;
                    tape.ffwd();
				}
				break;
			case 5:
				// pause;
                tape.stop();
				break;
			case 6:
                tape.stop();
				break;
			case 7:
				// reset
                tape.timer = 0;
                datasette.cassetteAction = 0;
				return;
			}
            datasette.cassetteAction = 0;
            datasette.updateCassetteButtons(cassetteMask);
		}

        ui.getLabel("tapecounter").setText(DebugUtils.leftPad(tape.timer + "", 3, '0'));
        int cps = tape.memory.referenceCyclesPerSeconds();
		int current_tape_time = tape.currentTime / cps;
		int total_tape_time = (int) (tape.tap.total_time / cps);
        // The progress range is 0 to 2000; e.g. 30 of 120 seconds gives 500, and a tape with zero
        // total time shows full, which also avoids dividing by zero.
        datasette.progressBar.setValue(total_tape_time == 0 ? 2000 : current_tape_time * 2000 / total_tape_time);
        ui.getLabel("progress").setText(' '+Application.timerOutput(current_tape_time, false) + " / "
                    + Application.timerOutput(total_tape_time, true)+' ');
	}

	/** setDriveActionFlagMask [Async]
	 * atomic mutex lock: 
	 * bit[0]:1 = drive 8 model changed
	 * bit[1]:1 = drive 9 model changed
	 * bit[2]:1 = drive 10 model changed
	 * bit[3]:1 = drive 11 model changed
	 * bit[4]:1 = widgets need an update
     * @param mask FLAG_MASK
	 */
	public void setDriveActionFlagMask(int mask) {
		// The bitwise OR lets masks from several callers accumulate until getDriveActionFlag reads
		// them.
		synchronized (driveLock) {
			driveActionFlag |= mask;
		}
	}

	/**
	 * @return the pending drive action flags, which are reset [Sync]
	 */
	public int getDriveActionFlag() {
		int temp;
		synchronized (driveLock) {
			temp = driveActionFlag;
			driveActionFlag = 0;
		}
		return temp;
	}

	@Override
	protected FileFormat createFileFormat(String format) {
		switch (format) {
		case "prg":
		default:
			// Every format name yields a prg format whose buffer fill also raises the LOAD_PRG
			// action flag.
			return new FileFormat("prg") {
				@Override
				public void prepareFileBuffer(byte[] buffer) {
					dataBuffer = buffer;
					CBMConfig.this.setActionFlagMask(ConfigConstants.LOAD_PRG);
				}
			};
		}
	}
	
	@Override
	public void autokey(int[] files) {
		autokey = files;
		setActionFlagMask(ConfigConstants.AUTOKEY);
	}

	@Override
	protected void createState() {
		super.createState();
		// The drive models are written after the base state, so restoreState reads them back in
		// the same order.
		ssw(driveType);
	}

	@Override
	public void restoreState(byte[] state) {
		super.restoreState(state);
		int[]temp=new int[4];
		ssr(temp);
		
		CBMConfigUI cui = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
		{
			for (int i = 0; i < 4; i++) {
				GroupedButtons gb = cui.getGroupedButtons("drive" + (8 + i));
				gb.setButton(temp[i]);
			}
		}
		GameLoopController.microComputer.refreshSnapshot();
	}

}
