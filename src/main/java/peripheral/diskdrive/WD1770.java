package peripheral.diskdrive;

import static peripheral.diskdrive.WD177x.*;

import media.FloppyDisk;
import media.MFM;

import pcb.signal.Interrupt;

/**
 * Emulation of the WD1770 floppy disk controller. When wd1772 is set the step rates
 * of the WD1772 are used.
 */
public class WD1770 {
	public boolean wd1772 = true;
	
	private boolean sync;
	public boolean write_protect;
	private int track, sector, data, status, delay, cmd, crc, byte_count, res;
	private int tmp;
	private boolean track0;
	boolean direction;
	private boolean bitParity;
	private final boolean dden = false;
	private boolean type1command;
	private int fdd_index_count;
	private wd_command command;
	private int type = 0;

	private final int clock_frequency = 2;
	private final int PREPARE = 24 * clock_frequency;
	private final int SETTLING = 30000 * clock_frequency;
	private final int BYTE_RATE = 16 * clock_frequency;
	private final int BIT_RATE = clock_frequency;

	final private FloppyDisk disk;
	CYCLE currentCycle;
	final private Interrupt irq;
	private final int irqNumber;

	/**
	 * Returns true while still searching. It returns false only when the byte after a 0x4a1 sync
	 * word is 0xfe (ID address mark); sync then tracks whether the current word was a sync word.
	 */
	private boolean checkSync() {
		res = fdd_read();
		if(sync && res == 0xfe) {
			return false;
		}
		sync = res == 0x4a1;
		return true;
	}
	
	private void endCommand() {
		cmd = 0;
		irq.setState(irqNumber);
		fdd_index_count = 0;
	}
	
	/**
	 * Creates the disk controller.
	 * 
	 * @param drive the floppy disk images and information for the disk drive.
	 * @param irq the irq signal to generate for finished transactions.
	 */
	public WD1770(FloppyDisk drive, Interrupt irq) {
		disk = drive;
		currentCycle = CYCLE.IDLE;
		this.irq = irq;
		irqNumber = irq.getStateNumber();
	}
	
	/**
	 * Empty hook; all timing is driven by clockCycle, so nothing depends on this being called.
	 */
	public void update() {
		
	}
	
	/**
	 * Register reads use only the low two bits of offset: 0 status, 1 track, 2 sector, 3 data.
	 * Reading status also calls irq.setState, and reading data clears DRQ so the next byte can be
	 * flagged.
	 */
	public int getByte(int offset) {
		switch (offset & 3) {
			case 0:
				updateStatus();
				irq.setState(irqNumber);
				return status;
			case 1:
				return track;
			case 2:
				return sector;
			case 3:
				status &= ~WD_DRQ;
				return data;
		}
		return 0;
	}

	private void updateStatus() {
		if(type1command) {
			status &= (~(WD_WP | WD_T0 | WD_IP));
			// Index pulse is reported while the head offset, shifted right by 3, is below 16, i.e.
			// for raw offsets 0 to 127 at the start of the track.
			status |= (disk.rawData.getHeadOffset() >> (7 - 4)) < (256 * 2) / 32 ? WD_IP : 0;
			status |= (track0) ? WD_T0 : 0;
			status |= (write_protect) ? WD_WP : 0;
		}	
		// Counts index pulses from ip(true); at 10 revolutions since the last reset of the
		// counter, the motor-on bit drops.
		if(fdd_index_count >= 10) {	// motor turns off after 10 revolutions
			status &= ~WD_MO;
		}
		// When a force interrupt command has bit 2 set, each new index pulse seen here clears the
		// interrupt once; tmp remembers the last count so it fires once per revolution.
		if((type == 4) && ((cmd & 0x4) == 0x4) && (fdd_index_count != tmp)) {
			irq.clearState(irqNumber);
			tmp = fdd_index_count;
		}
	}
	
	public void setByte(int offset, int value) {
		updateStatus();
		switch (offset & 3) {
			case 0:
				cmd = value;
				// The first enum entry whose masked bits match wins, so declaration order in
				// wd_command matters (for example 0xD0 must not be caught by a broader mask
				// first). A value that matches nothing leaves cmd stored but the cycle state
				// unchanged.
				for(wd_command c : wd_command.values()) {
					if(c.command == (c.mask & value)) {
						command = c;
						type = command.type;
						type1command = type == 1 || type == 4;
						switch(type) {
						case 1:
							currentCycle = CYCLE.STARTTYPE1;
							break;
						case 2:
							currentCycle = CYCLE.STARTTYPE2;
							break;
						case 3:
							currentCycle = CYCLE.STARTTYPE3;
							break;
						case 4:
							currentCycle = CYCLE.STARTTYPE4;
							break;
						}
						// Every accepted command waits 24 clock calls before its first state runs.
						delay = 24;
						return;
					}
				}
				break;
			case 1:
				track = value;
				break;
			case 2:
				sector = value;
				break;
			case 3:
				status &= ~WD_DRQ;
				data = value;
				break;
		}
	}

	
	/**
	 * MFM decoding depends on the last bit of the previous raw word, so bitParity must be updated
	 * after every read or write to keep the bit stream consistent.
	 */
	private int fdd_read() {
		int encoded = disk.rawData.getGetWord();
		int ret = MFM.decodeMFM(encoded, bitParity);
		bitParity = (encoded & 1) == 1;
		return ret;
	}

	private void fdd_write(int data) {
		// if data > 0xff, then it is a raw 16 bit word; 0x4a1 stands for the a1 sync word
		if (data > 0xff) {
			if(data == 0x4A1) {
				data = 0x4489;
			}
			disk.rawData.writeWord(data);
			bitParity = (data & 1) == 1;
		} else {
			int encoded = MFM.encode(data, bitParity);
			bitParity = (encoded & 1) == 1;
			disk.rawData.writeWord(encoded);
		}
	}
	
	public void reset() {
		type = 0;
		status = 0;
		track = 0;
		sector = 0;
		data = 0;
		cmd = 0;
		currentCycle = CYCLE.IDLE;
		setRWHead(false);
	};
	void stepPulse() {
		
	};
	
	public void track0(boolean set) {
		track0 = set;
	}

	public void ip(boolean set) {
		if(set) fdd_index_count++;
	}

	@SuppressWarnings("fallthrough")
	public void clockCycle() {
		// delay counts down one per call; the state runs when delay reaches 1 or less, so delay =
		// n gives about n-1 idle calls.
		if(delay > 1) {
			delay--;
			return;
		}
		switch(currentCycle) {
		// Common preparations; type 1, 2, 3 and 4 commands
		case STARTTYPE1:
			status |= WD_BSY;
			status &= ~(WD_CRC | WD_RNF | WD_SE | WD_DRQ);
			irq.setState(irqNumber);
			if(((cmd & 8) != 8)	// do not spin up (HLD off)
					&& (status & WD_MO) != WD_MO) {   // and motor was off
				status |= WD_MO;
				fdd_index_count = 0;
				currentCycle = CYCLE.TYPE1_1;
			} else {
				currentCycle = CYCLE.TYPE1_2;
			}
			break;
		case STARTTYPE2:
			status |= WD_BSY;
			status &= ~(WD_RT | WD_SE | WD_WP |	WD_RNF | WD_DRQ | WD_LD);
			if(((cmd & 8) != 8)	// do not spin up (E6 off)
					&& (status & WD_MO) != WD_MO) {   // and motor was off
				status |= WD_MO;
				fdd_index_count = 0;
				currentCycle = CYCLE.TYPE2_1;
				break;
			}
			status |= WD_MO;
			currentCycle = CYCLE.TYPE2_2;
			break;
		case STARTTYPE3:	// type 3 commands
			status |= WD_BSY;
			status &= ~(WD_LD | WD_SE | WD_DRQ | WD_RNF | WD_CRC);
			if(((cmd & 8) != 8)	// do not spin up (E6 off)
					&& (status & WD_MO) != WD_MO) {   // and motor was off
				status |= WD_MO;
				fdd_index_count = 0;
				currentCycle = CYCLE.TYPE3_1;
				break;
			}
			status |= WD_MO;
			currentCycle = CYCLE.TYPE3_2;
			break;
		case STARTTYPE4:		// force interupt
			// Keeps only the busy bit; all other status bits are cleared. The next state then
			// clears busy if it was set, otherwise it updates the type 1 status bits.
			status &= WD_BSY;
			if(( cmd & 8) == 8) {
				irq.clearState(irqNumber);
			}
			fdd_index_count = 0;
			tmp = 0;
			currentCycle = ((status & WD_BSY) == WD_BSY) ? 
					CYCLE.RESETBUSY : CYCLE.END;
			break;
		case TYPE1_1:
			if (fdd_index_count >= 6) {
				// spin-up takes 6 revolutions
				currentCycle = CYCLE.TYPE1_2;
 			}
			break;
		case TYPE1_2:
			switch(command) {
			case WD_STEP:
				break;
			case WD_STEP_IN:
				direction = true;
				break;
			case WD_STEP_OUT:
				direction = false;
				break;
			// Restore sets track to 0xFF and target data to 0, then falls into default so it seeks
			// like a Seek command towards track 0.
			case WD_RESTORE:	// seek from track 0xFF towards track 0
				track = 0xFF;
				data = 0;
			default:
				currentCycle = CYCLE.TYPE1_3;
				return;
			}
			// Bit 4 of a step command selects updating the track register (TYPE1_4) before the
			// step pulse.
			currentCycle = ((cmd & 0x10) == 0x10) ? 
					CYCLE.TYPE1_4 : CYCLE.TYPE1_5;
			break;
		case TYPE1_3:
			if (data == track) {
				currentCycle = CYCLE.TYPE1_6;
				break;
			}
			direction = (data > track) ? true : false;
			currentCycle = CYCLE.TYPE1_4;
			break;
		case TYPE1_4:
			track += (direction) ? 1 : -1;
			// Track register wraps within 0 to 255.
			track &= 0xFF;
			currentCycle = CYCLE.TYPE1_5;
			break;
		case TYPE1_5:
			// stop when track 0 is reached while stepping out
			if (track0 && !direction) {
				track = 0;
				currentCycle = CYCLE.TYPE1_6;
				return;
			}
			stepPulse();
			// Commands below 0x20 (Restore, Seek) loop back to compare track and target; step
			// commands do one step then go to verify.
			currentCycle = (cmd < 0x20)  ?
					CYCLE.TYPE1_3 : CYCLE.TYPE1_6;
			// The low two command bits pick the step rate; with clock_frequency 2, rate 0 gives a
			// delay of 6000 calls. The WD1772 uses shorter rates for values 2 and 3.
			switch (cmd & 0x3)
			{
			case 0x00:	delay = 3000 * clock_frequency;	break;
			case 0x01:	delay = 6000 * clock_frequency;	break;
			case 0x02:	delay = (wd1772) ? 1000 * clock_frequency : 10000 * clock_frequency; break;
			case 0x03:	delay = (wd1772) ?
							((dden) ? 2000 : 1500) * clock_frequency : 
							((dden) ? 20000 * clock_frequency : 15000 * clock_frequency); break;
			}
			break;
		case TYPE1_6:		// this is the type1 verify if enabled (CMD & 4)
			if ((cmd & 0x4) == 0) {
				currentCycle = CYCLE.END;
				endCommand();
				return;
			}
			currentCycle = CYCLE.TYPE1_7;
			delay = 15000 * clock_frequency;
			break;
		case TYPE1_7:		// initiate verify
			fdd_index_count = 0;
			sync = false;
			delay = BYTE_RATE;
			currentCycle = CYCLE.TYPE1_8;
			break;
		case TYPE1_8: // Addressmark detection
			if (fdd_index_count >= 6) {
				// record not found
				status |= WD_RNF;
				currentCycle = CYCLE.END;
				endCommand();
				return;
			}
			delay = BYTE_RATE;
			if (this.checkSync()) {
				break;
			}
			sync = false;
			// if a1s are right (A1 sync word )		
			crc = 0xb230;	// data A1 A1 A1 
			// Track, side, sector, length, then two CRC bytes.
			byte_count = 6;	// header bytes including crc
			currentCycle = CYCLE.TYPE1_9;
			break;
		case TYPE1_9: // Track Match ?
			delay = BYTE_RATE;
			res = (fdd_read() & 0xFF);
			// verify track
			if((byte_count == 6) && (res != track)) {
				currentCycle = CYCLE.TYPE1_8;
				return;
			}
			
			crc = MFM.fdd_crc(crc, res);
			byte_count--;
			if(byte_count > 0) break;
			if(crc > 0) {	// CRC failed...
				status |= WD_CRC;
				currentCycle = CYCLE.TYPE1_8;
				break;
			}
			status &= ~WD_CRC;
			currentCycle = CYCLE.END;
			endCommand();
			break;
		case TYPE2_1:
			if (fdd_index_count >= 6) {
				// spin-up takes 6 revolutions
				currentCycle = CYCLE.TYPE2_2;
				break;
			}
			break;
		case TYPE2_2:
			currentCycle = CYCLE.TYPE2_3;
			if ((cmd & 0x4) != 0) {
				delay = 15000 * clock_frequency;
			}
			break;
		case TYPE2_3:
			if (command == wd_command.WD_WRITE_SECTOR && write_protect) {
				status |= WD_WP;
				endCommand();
				currentCycle = CYCLE.RESETBUSY;
				return;
			}
			// try to find a reccord
			fdd_index_count = 0;
			sync = false;
			currentCycle = CYCLE.TYPE2_4;
			delay = BYTE_RATE;
			break;
		case TYPE2_4:			// Sector Search mode
			// Sector search gives up after 5 revolutions with Record Not Found.
			if (fdd_index_count >= 5) {
				// record not found
				status |= WD_RNF;
				endCommand();
				currentCycle = CYCLE.RESETBUSY;
				return;
			}
			delay = BYTE_RATE;
			if (this.checkSync()) {
				break;
			}
			sync = false;
			// if a1s are right (A1 sync word )		
			crc = 0xb230;	// data A1 A1 A1 
			byte_count = 6;	// header bytes including crc
			currentCycle = CYCLE.TYPE2_5;
			break;
		case TYPE2_5:			// Header verification
			delay = BYTE_RATE;
			res = (fdd_read() & 0xFF);
			// verify track
			if((byte_count == 6) && (res != track)) {
				currentCycle = CYCLE.TYPE2_4;
				return;
			}

			// verify sector number
			if((byte_count == 4) && (res != sector)) {
				currentCycle = CYCLE.TYPE2_4;
				return;
			}
			
			// The length code byte is kept in tmp; the sector size is 128 << tmp, e.g. code 2
			// gives 512 bytes.
			if ((byte_count == 3)) tmp = res;
			crc = MFM.fdd_crc(crc, res);
			byte_count--;
			if(byte_count > 0) break;
			if(crc > 0) {
				status |= WD_CRC;
				currentCycle = CYCLE.TYPE2_4;
				break;
			}
			status &= ~WD_CRC;
			crc = 0xffff;
			if (command == wd_command.WD_WRITE_SECTOR) {
				byte_count = 0;
				currentCycle = CYCLE.TYPE2_8;
				setRWHead(true);
				break;
			}
			// The data mark must appear within 43 bytes after the header, otherwise the search
			// restarts.
			byte_count = 43;	// bytes to search for the data mark
			currentCycle = CYCLE.TYPE2_6;
			break;
		case TYPE2_6:			// find the data mark 
			delay = BYTE_RATE;
			if(byte_count-- == 0) {
				currentCycle = CYCLE.TYPE2_4;
				return;
			}
			res = fdd_read();
			if (sync && (res == 0xfb || res == 0xf8)) {	// Data mark
				crc = MFM.fdd_crc(crc, res);
				status |= (res & 0xff) == 0xf8 ? WD_RT : 0;	// record type 2 or deleted data
				// Sector bytes plus two CRC bytes; the last two are not passed to the host.
				byte_count = (128 << tmp) + 2;
				currentCycle = CYCLE.TYPE2_7;
				break;
			} else if(!sync) {	// check if the bytes before 'res' was a missing clock mark
				crc = 0xffff;
			}
			sync = res == 0x4a1;	// Missing Clock mark
			
			crc = MFM.fdd_crc(crc, res);
			break;
		case TYPE2_7:			// read the data
			delay = BYTE_RATE;
			res = (fdd_read() & 0xFF);
			if (byte_count > 2) {
				// If DRQ is still set because the host did not read the previous byte, lost data
				// is flagged instead.
				status |= ((status & 2) == 2) ? WD_LD : WD_DRQ;
				data = res;
			}
			crc = MFM.fdd_crc(crc, res);
			if (--byte_count > 0) { break; }
			if(crc > 0) {	// CRC failed...
				status |= WD_CRC;
				endCommand();
				currentCycle = CYCLE.RESETBUSY;
				return;
			}
			if((cmd & 16) == 0x10) {	// look for next record
				sector++;
				currentCycle = CYCLE.TYPE2_3;
				break;
			}
			endCommand();
			currentCycle = CYCLE.RESETBUSY;
			break;
		// byte_count counts gap bytes: DRQ at 2, lost data if unserved at 11, 22 bytes skipped,
		// then 12 zero bytes, 3 sync words and the data mark.
		case TYPE2_8:			// Write Gap4b
			delay = BYTE_RATE;
			byte_count++;
			status |= (byte_count == 2) ? WD_DRQ : 0;
			if (byte_count == 11) {
				if((status & WD_DRQ) == WD_DRQ) {
					status ^= (WD_DRQ + WD_LD);
					endCommand();
					currentCycle = CYCLE.RESETBUSY;	// we can possible skip this one
					return;
				}
			}
			if(byte_count <= 22) 	break;	// skip 22 bytes of the gap
			if(byte_count <= 34) {
				fdd_write(0x00);	// 12 bytes $00 (mfm)
				break;
			}
			if(byte_count <= 37) {
				fdd_write(0x4a1);	// Write SYNC mark (clock mark = $a1)
				crc = MFM.fdd_crc(crc, 0xa1);
				break;
			}
			res  = ((cmd & 1) == 1) ? 0xf8 : 0xfb;
			fdd_write(res & 0xff);
			crc = MFM.fdd_crc(crc, res);
			// Sector bytes plus 3: two CRC bytes and one trailing 0xFF byte, counted down in
			// TYPE2_9.
			byte_count = (128 << tmp) + 3;
			currentCycle = CYCLE.TYPE2_9;
			break;
		case TYPE2_9:			// write data block
			delay = BYTE_RATE;
			switch(--byte_count) {
			case 0:
				fdd_write(0xff);// writes some postamble (gap 4b)
				if((cmd & 16) == 0x10) {	// look for next record
					sector++;
					currentCycle = CYCLE.TYPE2_3;
					break;
				}
				endCommand();
				currentCycle = CYCLE.RESETBUSY;	// we can possible skip this one
				break;
			case 1:
				// CRC bytes are written high byte first (count 2), then low byte (count 1).
				fdd_write(crc & 0xff);
				break; 	// Write 2 crc-bytes
			case 2:
				fdd_write((crc >> 8) & 0xff);
				break; 	// Write 2 crc-bytes
			default:
				status |= ((status & 2) == 2) ? WD_LD : WD_DRQ;
				crc = MFM.fdd_crc(crc, data);
				fdd_write(data);
				data = 0;
			}
			break;
		// Type 3 commands
		case TYPE3_1:
			if(fdd_index_count >= 6) {
				// spin-up takes 6 revolutions
				currentCycle = CYCLE.TYPE3_2;
				break;
			}
			break;
		case TYPE3_2:
			currentCycle = CYCLE.TYPE3_3;
			if ((cmd & 0x4) != 0) {
				delay = 15000 * clock_frequency;
			}
			break;
		case TYPE3_3:
			fdd_index_count = 0;
			sync = false;
			currentCycle = CYCLE.TYPE3_4;
			delay = BYTE_RATE;  
			if(command == wd_command.WD_WRITE_TRACK) {	// this is a real Write track
				if (write_protect) {
					status |= WD_WP;
					endCommand();
					currentCycle = CYCLE.RESETBUSY;
					return;
				}
				status |= WD_DRQ;
				byte_count = 3;
				currentCycle = CYCLE.TYPE3_7;
				// Host gets 96 calls (3 byte times) to supply the first byte before DRQ is
				// checked.
				delay = 96;
				break;
			} else if (command != wd_command.WD_READ_TRACK) {
				currentCycle = CYCLE.TYPE3_5;
			}
			break;
		case TYPE3_4:	// read track
			// Read track waits for the first index pulse and stops at the second, so exactly one
			// revolution is read.
			if(fdd_index_count < 1) break;
			if(fdd_index_count > 1) {
				endCommand();
				currentCycle = CYCLE.RESETBUSY;
				return;
			}
			delay = BYTE_RATE;
			data = fdd_read() & 0xFF;
			status |=  ((status & 2) == 2) ? WD_LD : WD_DRQ;
			break;
		case TYPE3_5: // Sector check for read address
			if (fdd_index_count >= 6) {
				// record not found
				status |= WD_RNF;
				endCommand();
				currentCycle = CYCLE.RESETBUSY;
				return;
			}
			delay = BYTE_RATE;
			if (this.checkSync()) {
				break;
			}
			crc = 0xb230;	// data A1 A1 A1 ...
			byte_count = 6;	// latch the 6 header + crc bytes
			currentCycle = CYCLE.TYPE3_6;
			break;
		case TYPE3_6:	// if command == (read address) 
			delay = BYTE_RATE;
			status |=  ((status & 2) == 2) ? WD_LD : WD_DRQ;
			data = (fdd_read() & 0xFF);

			// latch sector register
			if (byte_count == 6) { sector = data; }
			crc = MFM.fdd_crc(crc, data);

			byte_count--;
			if(byte_count > 0) break;
			status |= crc > 0 ? WD_CRC : 0;
			endCommand();
			currentCycle = CYCLE.RESETBUSY;
			break;
		// Type 3 write track
		case TYPE3_7:			// preformat track
			delay = BYTE_RATE;
			if ((status & 2) == 2) {
				status ^= (WD_DRQ + WD_LD);
				endCommand();
				currentCycle = CYCLE.RESETBUSY;
				return;
			}
			byte_count = 0;
			tmp = 0;
			currentCycle = CYCLE.TYPE3_8;
			setRWHead(true);
			break;
		case TYPE3_8:			// write track
			delay = BYTE_RATE;
			if(fdd_index_count < 1) break;
			if(fdd_index_count > 1) {
				status &= ~WD_LD;
				endCommand();
				currentCycle = CYCLE.RESETBUSY;
				return;
			}
			// In write track, 0xF5 writes a sync word and presets the CRC on the first one, 0xF6
			// writes an index clock mark, and 0xF7 writes two CRC bytes (high byte now, low byte
			// on the next pass).
			res = data;
			if(byte_count > 0) {
				fdd_write(crc & 0xff);
				byte_count--;
				break;
			}
			status |= ((status & 2) == 2) ? WD_LD : WD_DRQ;
			switch(res) {
			case 0xF5:
				res = 0x4a1;
				if(tmp == 0) {
					crc = 0xffff;
					tmp = 1;
				}
				break;
			case 0xF6:
				res = 0x1c2;
				break; // write index clock mark
			case 0xF7: 
				byte_count = 1;
				res = crc >> 8;
				tmp = 0;
				break;
			}
			// tmp marks that a CRC run is active; bytes are added to the CRC only between the
			// first 0xF5 and the 0xF7.
			if(tmp > 0) {
				crc = MFM.fdd_crc(crc, res);
			}
			fdd_write(res);
			data = 0;
			break;
		case END:
			status &= (~(WD_WP | WD_T0 | WD_IP));
			status |= (disk.rawData.getHeadOffset() >> (7 - 4)) < (256 * 2) / 32 ? WD_IP : 0;
			status |= (track0) ? WD_T0 : 0;
			status |= (write_protect) ? WD_WP : 0;
			// fall through
		case RESETBUSY:
			setRWHead(false);
			status &= ~WD_BSY;
			irq.clearState(irqNumber);
			currentCycle = CYCLE.IDLE;
			if(fdd_index_count >= 10) {	// motor turns off after 10 revolutions
				status &= ~WD_MO;
			}
			// fall through
		case UNKNOWN:
		default:
			break;
		}
	}
	
	/*
	 * Enables or disables hardware read/write head
	 */
	public void setRWHead(boolean set) {
		// Only acts on a change of state. Turning writing off marks the disk and its directory as
		// changed.
		if (set ^ disk.writeON) {
			if (disk.writeON) { // was set true now set false...
				disk.dirChanged |= disk.dirTrack;
				disk.changed = true;
			}
			disk.writeON = set;
			disk.imageUpdated |= set;
		}
	}
}
