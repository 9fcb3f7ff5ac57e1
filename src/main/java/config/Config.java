/*
 * Holds a machine's configuration as two bit words: requestedStatus collects changes under Lock,
 * and status is what has been applied; getConfigDifferences copies the request into status and
 * returns the bits that changed. A separate action word carries one-shot requests such as resets
 * and is cleared each time it is read. Disk image formats and file formats are created per model
 * on first use and cached in a string-keyed component map. As a snapshot module it writes the
 * requested status and a screenshot, and reads them back in the same order.
 */
package config;

import app.Application;

import debug.SystemLog;

import files.DiskImageFormat;
import files.FileFormat;

import input.InputDevice;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import media.CBMDISK35;
import media.CBMDISK525;

import model.commodore64.cartridge.CartridgeImage;

import ui.Components;
import ui.video.VDU;

public abstract class Config extends SnapshotModule {
	public String[] monCommands = new String[0];
	/**
	 * The CBM speed panel sets this to a value from 1 to 4.
	 */
	public int cpuMultiplier = 1;
	/**
	 * input device used when the port is not active
	 */
	public static final InputDevice nullDevice = new InputDevice();
	public boolean requestScreenShotOnExit = false;
	public String exitScreenShot;
	
	public Config() {
		// status starts at 0, so the first getConfigDifferences reports every default bit as
		// changed: a default of 0b1010 returns 0b1010.
		defaultState = requestedStatus = getDefaultSate();
		component = new HashMap<String, Object>();
		active = false;
		status = 0;
		screenshot = new byte[0];
	}
	
	public boolean debugCartON = false;

	public abstract void shutDown();
	
	protected final Object Lock = new Object();
	protected volatile int requestedStatus;
	protected final Map<String,Object> component;

	/**
	 * Resolves to <jarDir>/config/default.zsf.
	 */
	public static final String globalSettingsFile = Application.jarDir + File.separator + "config" + File.separator + "default.zsf"; 
	public static SnapshotHandler globalSettings = new SnapshotHandler();

	public boolean active;

	protected int defaultState;
	protected volatile int status;

	private int actionFlag;
	public void saveState() {
		synchronized(Lock) {
			// Saves the applied status, not a pending request; restoreState only requests it back,
			// and it takes effect at the next getConfigDifferences.
			defaultState = status;
		}
	}

	public void restoreState() {
		synchronized(Lock) {
			requestedStatus = defaultState;
		}
	}

	protected void toggleConfigFlagMask(int mask) {
		synchronized(this) {
			// XOR flips each bit in mask: 0b0110 toggled with 0b0011 becomes 0b0101.
			requestedStatus ^= mask;
		}
	}
	/**
	 * error checking requires the specialization should be done in the specialized setConfigFlagMask function
	 */
	public void clearConfigFlagMask(int mask) {
		synchronized(Lock) {
			requestedStatus &= ~mask;
		}
	}

	/**
	 * The clear runs first, so a bit named in both masks ends up set.
	 */
	public void clearAndSetConfigFlagMask(int clear, int mask) {
		synchronized(Lock) {
			requestedStatus &= ~clear;
			requestedStatus |= mask;
		}
	}
	
	public void setConfigFlagMask(int mask) {
		synchronized(Lock) {
			requestedStatus |= mask;
		}
	}

	public void setConfigFlagMask(int mask, boolean set) {
		synchronized(Lock) {
			if (set)
				requestedStatus |= mask;
			else
				requestedStatus &= ~mask;
			SystemLog.out("Config applied " + mask + " " + set);
		}
	}

	public void loadCartridge(CartridgeImage image) {}
	
	/**
	 * Replaces the whole request and returns the bits that differ from the old one: old 0b0110,
	 * new 0b0011 returns 0b0101.
	 */
	public int setConfigFlagMaskValue(int mask) {
		synchronized(Lock) {
			int temp = requestedStatus;
			requestedStatus = mask;
			return requestedStatus ^ temp;
		}
	}

	public void command(String[]  arguments) {}
	
	/**
	 * With status 0b0101 and request 0b0110, status becomes 0b0110 and 0b0011 is returned.
	 */
	protected int getConfigDifferences() {
		synchronized(Lock) {
			final int temp = status;
			status = requestedStatus;
			return status ^ temp;
		}
	}
	
	public void setActionFlagMask(int mask) {
		synchronized (Lock) {
			actionFlag |= mask;
		}
	}

	public void clearActionFlagMask(int mask) {
		synchronized (Lock) {
			actionFlag &= ~mask;
		}
	}

	/**
	 * Reading and clearing happen in one locked step, so each action bit is reported by exactly
	 * one call.
	 */
	public int getActionFlag() {
		synchronized (Lock) {
			final int temp = actionFlag;
			actionFlag = 0;
			return temp;
		}
	}
	
	public abstract void createSettingsUI(boolean active);

	public void fileAction(String file, int drive, int action, int model) {}

	public DiskImageFormat getDiskImageFormat(String model,int drive) {
		String id = "diskImage" + model + "_" + drive;
		if (component.containsKey(id))
			return (DiskImageFormat) component.get(id);
		// Any model other than "cbm10" gets a CBMDISK525; keys look like "diskImagecbm_8".
		DiskImageFormat dos = model.equals("cbm10") ? new CBMDISK35() : new CBMDISK525();
		component.put(id, dos);
		return dos;
	}

	public FileFormat getFileFormat(String model) {
		String id = "ff_" + model;
		if (component.containsKey(id))
			return (FileFormat) component.get(id);
		FileFormat ff = createFileFormat(model);
		component.put(id, ff);
		return ff;
	}

	protected abstract FileFormat createFileFormat(String model);

	public void reset(boolean hard) {
		// HARDRESET (3) contains the RESETPENDING bit (1), so a hard reset also tests true for a
		// pending reset.
		setActionFlagMask(hard ? ConfigConstants.HARDRESET : ConfigConstants.RESETPENDING);
	}

	public void autokey(int[] data) {}

	protected int getDefaultSate() {
		return 0;
	}
//---------------------------------------------------------------------------------------------------------------
// start snapshot.base
//---------------------------------------------------------------------------------------------------------------
	byte[] screenshot;

	@Override
	protected void createState() {
		// The write order must match restoreState: request word, screenshot length, screenshot
		// bytes.
		ssw(3, requestedStatus);
		VDU vdu = Components.getVDU("primary");
		screenshot = vdu.requestScreenshot(400, 300);
		ssw(3, screenshot.length);
		ssw(screenshot);
	}

	@Override
	public byte[] getItem(String item) {
		{
			switch (item) {
				case "screenshot":
					return screenshot;
				// Any other item name yields an empty array.
				default:
					return new byte[0];
			}
		}
	}

	@Override
	public void restoreState(byte[] data) {
		// Reading restarts at the beginning of the supplied data.
		this.ss_pos = 0;
		snapshot = data;
		// The stored state replaces the whole request.
		setConfigFlagMaskValue(ssr(3));
		final int sss = ssr(3);
		// A short snapshot still applies the status read above, but keeps the previous screenshot
		// and skips updateUIState.
		if (sss + ss_pos > data.length)
			return; // there are not enough bytes for the screenshot
		screenshot = new byte[sss];
		ssr(screenshot);
		updateUIState();
	}

	@Override
	public boolean include() {
		return true;
	}

	protected void updateUIState() {}
}
