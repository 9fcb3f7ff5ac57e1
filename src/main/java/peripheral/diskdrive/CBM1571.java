/*
 * Extends the drive core with a CIA for fast serial transfer, a WD1770 disk controller and a 32K
 * ROM. The 2MHz clock steps the VIAs, CIA and CPU every tick while disk.lock_BYTE is true (VIA1
 * PA5 high) and every other tick otherwise. The disk controller stays on alternating ticks in both
 * cases. The CIA's shift output reaches bus DATA through fastSerial when VIA1 PA1 selects output,
 * while bus SRQ and DATA feed the CIA's CNT and SP inputs. The controller is decoded at
 * $2000–$3FFF and the CIA at $4000–$7FFF.
 */
package peripheral.diskdrive;

import config.SnapshotHandler;

import gameloop.MasterClock;

import media.DS_DD_5_25;

import mos.MOS6522;
import mos.MOS6526;

import pcb.signal.Interrupt;
import pcb.signal.SerialBus;

import rom.ROMHandler;

public class CBM1571 extends CBMDriveCore {
	private final MOS6526 CIA;
	/**
	 * Tracks VIA1 PA1; flipped only in portAUpdate when that bit changes.
	 */
	private boolean fastSerialDIR = false;
	private final WD1770 disk_controller;
	private final int[] kernal;	// 32k
	/**
	 * Rewritten on each clock tick to the toggled execute value, so the controller runs on every
	 * second tick only.
	 */
	private boolean diskControllerValid;
	private final int fsMask;	// serial bus mask for fast serial DATA

	CBM1571(int drive, int drivemask, int atnaMask, int fsMask, SerialBus serialBus, DS_DD_5_25 disk, LED activity, String hostId) {
		super(drive, drivemask, atnaMask, serialBus, disk, activity);

		this.CIA = new MOS6526(mos6502.IRQ);
		// The CIA counter output drives the bus SRQ-in line under this drive's mask.
		CIA.cnt_out = new Runnable() {public void run() { serialBus.setSRQIN(CIA.CNT.output, device_mask);}};
		CIA.sp_out  = this::fastSerial;

		this.fsMask = fsMask;
		this.disk_controller = new WD1770(disk, new Interrupt());
		disk_controller.wd1772 = false;
		// The drive starts with the disk not write-protected.
		disk.WRITE_PROTECT(false);

		this.kernal = ROMHandler.getSystemROM(hostId, "1571");
	}

	@Override
	protected MOS6522 cbmDriveVIA1(Interrupt IRQ) {
		return new CBMDriveVIA(IRQ) {
			@Override
			protected void portAUpdate() {
				final int temp = PA.readPortLines();
				// PA5 switches between 1MHz and 2MHz operation
				if (disk.lock_BYTE ^ (temp & 0x20) == 32) {	// PA5
					disk.lock_BYTE = (temp & 0x20) == 32;
					disk.stepper_interval  = disk.lock_BYTE ? 4 : 8;
					if (disk.allowClockReporting) disk.clock.adjust(disk.lock_BYTE ? 1 : 0.5);
					mos6502.slow = !disk.lock_BYTE;
				}
				disk.select_head((temp & 0x04) >> 2);	// PA2
				// A change of PA1 flips the direction and recomputes the bus DATA line at once.
				if (fastSerialDIR ^ (temp & 0x02) == 2) {	// PA1
					fastSerialDIR = !fastSerialDIR;
					fastSerial();
				}
			}
		};
	}

	/**
	 * Passes false only when the direction bit is set and the CIA shift output is false. With the
	 * direction clear it always passes true.
	 */
	private void fastSerial() { serialBus.setDATA(!CIA.SP.output || !fastSerialDIR, fsMask); }

	@Override
	public void connect_disk() {
		super.connect_disk();

		// Entering track 0 clears VIA1 PA0, and leaving it sets the bit again.
		disk.action_track_0        = () -> VIA1.PA.device.value &= ~0x01;
		disk.action_exit_track_0   = () -> VIA1.PA.device.value |=  0x01;

		disk.WP_set = () -> {
			VIA1.CA2.setState(false);
			VIA2.PB.device.value  &= ~0x10;
			disk_controller.write_protect = true;
		};
		disk.WP_reset = () -> {
			VIA1.CA2.setState(true);
			VIA2.PB.device.value  |=  0x10;
			disk_controller.write_protect = false;
		};
		// Each index pulse from the disk is forwarded to the controller.
		disk.ip	= () -> disk_controller.ip(true);
	}
	@Override public void SRQ(boolean SRQ)   { CIA.CNT.input(SRQ); }
	@Override public void DATA(boolean DATA) { CIA.SP.input(DATA); }

	@Override
	public MasterClock initialiseClock() {
		return new MasterClock() {
			{
				cycles_per_second = 2_000_000;
			}
			private boolean execute;
			@Override
			public void clockCycle() {
				// execute flips on each tick and diskControllerValid copies it. With lock_BYTE
				// false the body runs on every second tick (1MHz). With it true the chips run on
				// every tick, but the controller still runs only when the copied flag is true.
				if ((diskControllerValid = execute = !execute) || disk.lock_BYTE) {	// if lock_byte -> every cycle
					if (Motor && disk.inserted)
						disk.rotateDisk();
					VIA1.clockcycle();
					VIA2.clockcycle();
					CIA.clockCycle();
					mos6502.clockCycle();
					if (diskControllerValid) disk_controller.clockCycle();
				}
			}

			@Override
			public boolean validCycle() {
				// True on every tick at 2MHz; at 1MHz only on odd ticks.
				return disk.lock_BYTE || (disk.clock.tick & 1) == 1;	// every other cycle if 1MHz
			}

			@Override
			public int getTick() {
				return disk.clock.tick;
			}
		};
	}

	@Override
	public void setClockSpeed(int clockSpeed) { }

	@Override
	public void hardReset() {
		super.hardReset();
		// After the core reset, the fast serial DATA line is set true before the CIA and
		// controller are reset.
		serialBus.setDATA(true, fsMask);
		CIA.reset();
		disk_controller.reset();
	}



	@Override
	public int getDATA() {	// TODO die mit weniger cases?
		switch (AB >> 12) {
		// Only block 0 holds RAM; masking with 0x07FF makes $0800–$0FFF mirror $0000–$07FF.
		case 0x0: return DATA = ram[AB & 0x07FF];	// $0000 - $07FF
		case 0x1:
			switch (AB & 0x0F00) {
			case 0x0800: case 0x0900: case 0x0A00: case 0x0B00:			// 1800-1BFF diskdrive VIA1
				if ((AB & 0x000F) == 0) serialIN();
				return DATA = VIA1.getByte(AB);
			case 0x0C00: case 0x0D00: case 0x0E00: case 0x0F00:			// 1C00-1FFF diskdrive VIA2
				DATA = VIA2.getByte(AB);
				// While lock_BYTE is true, any VIA2 access also clears the disk's byte-ready
				// state.
				if (disk.lock_BYTE) disk.clear_BYTE_READY();
				return DATA;
			}
			break;
		case 0x2: case 0x3:	return DATA = disk_controller.getByte(AB);	// Drive Read Controller WD1770
		case 0x4: case 0x6: case 0x7: case 0x5:										// CIA
			return DATA = CIA.getByte(AB);
		case 0x8: case 0x9: case 0xA: case 0xB: case 0xC: case 0xD: case 0xE: case 0xF: return DATA = kernal[AB & 0x7FFF];	// $8000 - $FFFF
		default: return DATA;
		}
		return DATA;
	}

	@Override
	public void setDATA() {
		switch (AB >> 12) {
		case 0x0: ram[AB & 0x07FF] = DATA; return;
		case 0x1:
			switch (AB & 0x0F00) {
			case 0x0800: case 0x0900: case 0x0A00: case 0x0B00: VIA1.setByte(AB, DATA); return;
			case 0x0C00: case 0x0D00: case 0x0E00: case 0x0F00: VIA2.setByte(AB, DATA); if (disk.lock_BYTE) disk.clear_BYTE_READY(); return;
			}
			break;
		case 0x2: case 0x3:	disk_controller.setByte(AB, DATA);	return;
		case 0x4: case 0x7: case 0x5: case 0x6:	CIA.setByte(AB, DATA); return;
		}
	}

	@Override
	public int peek(int address) {
		switch (address >> 12) {
		// No side effects: the VIA, controller and CIA blocks return the last DATA instead of a
		// register value.
		case 0x0: return ram[address & 0x07FF];
		case 0x1:
			return DATA;
		case 0x8: case 0x9: case 0xA: case 0xB: case 0xC: case 0xD: case 0xE: case 0xF: return kernal[address & 0x7FFF];	// $8000 - $FFFF
		}
		return DATA;
	}

	@Override
	public void registerSnapshot(SnapshotHandler snapshotHandler) {
		snapshotHandler.register("DRIVE" + driveNumber + "MEM", this);
		snapshotHandler.register("DRIVE" + driveNumber + "CPU", mos6502.state);
		snapshotHandler.register("DRIVE" + driveNumber + "VIA1", VIA1);
		snapshotHandler.register("DRIVE" + driveNumber, VIA2);
		// Uses the same keys as the other drives, plus a "CIA" entry.
		snapshotHandler.register("DRIVE" + driveNumber + "CIA", CIA);
		snapshotHandler.register("DISK" + driveNumber, floppyDisk);
	}
}
