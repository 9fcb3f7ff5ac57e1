/*
 * Emulates a drive board whose CPU sees 2K of RAM, two VIA chips and a 16K ROM through the address
 * decoding in getDATA, setDATA and peek. The clock from initialiseClock runs at 1MHz and, each
 * cycle, rotates the disk (only while the motor runs and a disk is inserted), then steps VIA1,
 * VIA2 and the CPU in that order. connect_disk wires the disk's write-protect callbacks to VIA1
 * CA2 and VIA2 port B bit 4. Serial SRQ and DATA inputs are ignored.
 */
package peripheral.diskdrive;

import config.SnapshotHandler;

import gameloop.MasterClock;

import media.DS_DD_5_25;

import pcb.signal.SerialBus;

import rom.ROMHandler;

public class CBM1541 extends CBMDriveCore {

	/**
	 * Indexed with AB & 0x3FFF, so the 16K image repeats across $8000–$FFFF; $8000 and $C000 both
	 * read index 0.
	 */
	private final int[] kernal;	// 16k

	CBM1541(int drive, int drivemask, int atnaMask, SerialBus serialBus, DS_DD_5_25 disk, LED activity, String hostId) {
		super(drive, drivemask, atnaMask, serialBus, disk, activity);

		kernal = ROMHandler.getSystemROM(hostId, "1541");
	}

	Runnable sleep = () -> {
		// Only prints a message; the test needs RAM byte $026C to be zero, a disk inserted, ATN
		// true and the motor off.
		if (peek(0x026C) == 0 && disk.inserted && serialBus.ATN && !Motor) {
			System.out.println("Sleep time!");
		}
	};

	@Override
	public void connect_disk() {
		super.connect_disk();

		// Setting write protect pulls CA2 low and clears PB bit 4; resetting it does the opposite,
		// so a protected disk reads as 0 on PB4.
		disk.WP_set = () -> {
			VIA1.CA2.setState(false);
			VIA2.PB.device.value  &= ~0x10;
		};

		disk.WP_reset = () -> {
			VIA1.CA2.setState(true);
			VIA2.PB.device.value  |=  0x10;
		};
	}
	@Override public void SRQ(boolean SRQ) { }
	@Override public void DATA(boolean DATA) { }

	@Override
	public MasterClock initialiseClock() {
		return new MasterClock() {
			{
				cycles_per_second = 1000000;
			}
			@Override
			public void clockCycle() {
				// Rotating first lets the VIAs and CPU see the disk position of this same cycle.
				if (Motor && disk.inserted)
					disk.rotateDisk();
				VIA1.clockcycle();
				VIA2.clockcycle();
				mos6502.clockCycle();
			}

			@Override
			public int getTick() {
				return disk.clock.tick;
			}

			@Override
			public boolean validCycle() {
				// True on every tick when the disk clock runs at 1MHz; otherwise only on odd ticks
				// (1, 3, 5...).
				return disk.clock.cycles_per_second == 1_000_000 || (disk.clock.tick & 1) == 1;	// every other cycle if 2MHz
			}
		};
	}

	@Override
	public void setClockSpeed(int clockSpeed) {
		// do nothing for now?
	}

	@Override
	public int getDATA() {	// TODO die mit weniger cases?
		// Bits 12–15 pick a 4K block. Even blocks 0–6 mirror the 2K RAM when the low 12 bits are
		// below $0800, so $2345 reads ram[$345]. Odd blocks 1–7 decode VIA1 at $x800–$xBFF and
		// VIA2 at $xC00–$xFFF. Any other address returns the previous DATA.
		switch (AB >> 12) {
		case 0x0: case 0x2: case 0x4: case 0x6:	if ((AB & 0x0FFF) < 0x0800)	return DATA = ram[AB & 0x07FF];
		break;
		case 0x1: case 0x3: case 0x5: case 0x7:
			switch (AB & 0x0F00) {
			case 0x0800: case 0x0900: case 0x0A00: case 0x0B00:
				// A read of VIA1 register 0 first refreshes the port from the serial bus lines.
				if ((AB & 0x000F) == 0) serialIN();
				return DATA = VIA1.getByte(AB);
			case 0x0C00: case 0x0D00: case 0x0E00: case 0x0F00:
				return DATA = VIA2.getByte(AB);
			}
		break;
		case 0x8: case 0x9: case 0xA: case 0xB: case 0xC: case 0xD: case 0xE: case 0xF:
			return DATA = kernal[AB & 0x3FFF];
		}
		return DATA;
	}

	@Override
	public void setDATA() {
		switch (AB >> 12) {
		case 0x0: case 0x2: case 0x4: case 0x6:	if ((AB & 0x0FFF) < 0x0800)	ram[AB & 0x07FF] = DATA; break;
		// VIA writes are decoded only in blocks 1 and 5; writes elsewhere outside RAM change
		// nothing.
		case 0x1: case 0x5:	// TODO die mit weniger cases?
			switch (AB & 0x0F00) {
			case 0x0800: case 0x0900: case 0x0A00: case 0x0B00: VIA1.setByte(AB, DATA); return;
			case 0x0C00: case 0x0D00: case 0x0E00: case 0x0F00: VIA2.setByte(AB, DATA); return;
			}
			break;
		}
	}

	@Override
	public int peek(int address) {
		switch (address >> 12) {
		case 0x0: case 0x2: case 0x4: case 0x6:	if ((address & 0x0FFF) < 0x0800)	return ram[address & 0x07FF];
			break;
		case 0x1: case 0x3: case 0x5: case 0x7:
			return DATA;
		case 0x8: case 0x9: case 0xA: case 0xB: case 0xC: case 0xD: case 0xE: case 0xF: return kernal[address & 0x3FFF];	// $8000 - $FFFF
		}
		return DATA;
	}

	@Override
	public int idleAddress() { return 0xEC9B; }

	@Override
	public void registerSnapshot(SnapshotHandler snapshotHandler) {
		// Keys carry the drive number, e.g. "DRIVE8MEM" for drive 8; VIA2 goes under the bare
		// "DRIVE8" key.
		snapshotHandler.register("DRIVE" + driveNumber + "MEM", this);
		snapshotHandler.register("DRIVE" + driveNumber + "CPU", mos6502.state);	// TODO integrate CPU into MEM
		snapshotHandler.register("DRIVE" + driveNumber + "VIA1", VIA1);
		snapshotHandler.register("DRIVE" + driveNumber, VIA2);
		snapshotHandler.register("DISK" + driveNumber, floppyDisk);
	}
}
