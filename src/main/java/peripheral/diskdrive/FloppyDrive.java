package peripheral.diskdrive;

import gameloop.MasterClock;

import media.FloppyDisk;

import pcb.PLA;

/**
 * Defines the functionality for the various floppy drive emulations.
 *
 */
public abstract class FloppyDrive extends PLA implements FloppyDriveController {

	final FloppyDisk floppyDisk;

	FloppyDrive(FloppyDisk disk) {
		this.floppyDisk = disk;
	}

	/**
	 * Connects the disk to the VIA ports
	 */
	public abstract void connect_disk();

	/**
	 * Gets the drives RAM.
	 *
	 * @return - the RAM or null if drive has no RAM
	 */
	public abstract int[] getRAM();

	/**
	 * Gets the drives master clock.
	 *
	 * @return - the clock
	 */
	@Override
	public MasterClock getClock() {
		return masterClock;
	}

	/**
	 * A Simple implementation of a reset drive.
	 *
	 */
	@Override
	public void resetDrive() {
		// A drive reset here is a full hard reset.
		hardReset();
	}
}
