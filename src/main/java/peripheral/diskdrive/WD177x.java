/*
 * Holds the shared constants of the disk controller: the steps of the command state machine that
 * WD1770.clockCycle walks through, the status register bit masks, and the command byte codes with
 * the mask and type used to classify a written command.
 */
package peripheral.diskdrive;

public class WD177x {
	/**
	 * IDLE, UNKNOWN and any step not handled leave the controller doing nothing on a clock cycle.
	 */
	enum CYCLE {
		IDLE, STARTTYPE1, STARTTYPE2, STARTTYPE3, STARTTYPE4, UNKNOWN, // 0 - 5
		TYPE1_1, TYPE1_2, TYPE1_3, TYPE1_4, TYPE1_5, TYPE1_6, TYPE1_7, TYPE1_8, TYPE1_9, // 6 - 14
		TYPE2_1, TYPE2_2, TYPE2_3, TYPE2_4, TYPE2_5, TYPE2_6, TYPE2_7, TYPE2_8, TYPE2_9, // 15 - 23
		TYPE3_1, TYPE3_2, TYPE3_3, TYPE3_4, TYPE3_5, TYPE3_6, TYPE3_7, TYPE3_8, // 24 - 31
		RESETBUSY, END;																// 32 - 33
	}

	public static final int	WD_A   = 0x01;

	public static final int WD_V   = 0x04;
	public static final int WD_E   = 0x04;

	public static final int WD_H   = 0x08;

	public static final int WD_U   = 0x10;
	public static final int WD_M   = 0x10;
	
	public static final int	WD_I2  = 0x04;
	public static final int	WD_I3  = 0x08;

	/**
	 * Several masks share a bit, such as WD_T0 and WD_LD (0x04) or WD_IP and WD_DRQ (0x02); which
	 * meaning holds depends on whether the last command was type 1 or 4.
	 */
	public static final int	WD_MO  = 0x80;
	public static final int WD_WP  = 0x40;
	public static final int WD_RT  = 0x20;
	public static final int WD_SE  = 0x10;

	public static final int WD_RNF = 0x10;
	
	public static final int WD_T0  = 0x04;
	public static final int WD_LD  = 0x04;
	
	public static final int WD_IP  = 0x02;
	public static final int WD_DRQ = 0x02;

	public static final int WD_BSY = 0x01;
	
	public static final int WD_CRC = 0x08;

	public static final int WD_RESTORE      = 0x00;
	public static final int WD_SEEK         = 0x10;
	public static final int WD_STEP         = 0x20;
	public static final int WD_STEP_IN      = 0x40;
	public static final int WD_STEP_OUT     = 0x60;
	public static final int WD_READ_SECTOR  = 0x80;
	public static final int WD_WRITE_SECTOR = 0xA0;
	public static final int WD_READ_ADDRESS = 0xC0;
	public static final int WD_FORCE_INTERRUPT  = 0xD0;
	public static final int WD_READ_TRACK   = 0xE0;
	public static final int WD_WRITE_TRACK  = 0xF0;

	/**
	 * setByte takes the first entry, in declaration order, where value & mask equals command; for
	 * example 0x3A & 0xE0 = 0x20 selects WD_STEP, type 1.
	 */
	public static enum wd_command {
		WD_RESTORE(0xF0,0x00,1), WD_SEEK(0xF0,0x10,1), WD_STEP(0xE0,0x20,1),
		WD_STEP_IN(0xE0,0x40,1), WD_STEP_OUT(0xE0,0x60,1),
		WD_READ_SECTOR(0xE0,0x80,2), WD_WRITE_SECTOR(0xE0,0xA0,2),
		WD_READ_ADDRESS(0xF0,0xC0,3), WD_FORCE_INTERRUPT(0xF0,0xD0,4),
		WD_READ_TRACK(0xF0,0xE0,3), WD_WRITE_TRACK(0xF0,0xF0,3);
		
		final int mask;
		final int command;
		final int type; // 1 to 4
		wd_command(int mask, int command, int type) {
			this.mask = mask;
			this.command = command;
			this.type = type;
		}
	}
}
