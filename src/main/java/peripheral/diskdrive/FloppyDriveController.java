package peripheral.diskdrive;

import gameloop.MasterClock;

/**
 * Common interface so one drive or a group of drives can be driven the same way from the serial
 * bus.
 */
public interface FloppyDriveController {
	
	void ATN();
	void SRQ(boolean SRQ);
	void DATA(boolean DATA);
	
	/**
	 * Gets the drive clock (CPU clock)
	 * @return -  the clock
	 */
	MasterClock getClock();
	
	/**
	 * Resets the drive CPU and non-IO directly connected ICs
	 */
	void resetDrive();
	
}
