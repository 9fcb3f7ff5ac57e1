/*
 * Emulates a drive with its own CPU, one CIA, a WD1770 controller, 8K of RAM and a 32K ROM,
 * outside the shared drive core. CIA port B carries the serial bus: serialIN fills it before CPU
 * reads of register 1, and serialOUT drives CLK and DATA after writes to registers 1 or 3 and on
 * every ATN change. Port A writes go through diskOUT to the head select, motor and LEDs. The 2MHz
 * clock steps the CIA and CPU every tick, rotates the disk and updates the controller only while
 * the motor runs with a disk inserted, and clocks the controller every second tick.
 */
package peripheral.diskdrive;

import config.SnapshotHandler;

import gameloop.MasterClock;

import java.util.Arrays;

import media.DS_DD_3_5;

import mos.MOS6526;
import mos.cpu.MOS6502;

import pcb.signal.Interrupt;
import pcb.signal.SerialBus;

import rom.ROMHandler;

public class CBM1581 extends FloppyDrive {
	private final int[] kernal;

	/**
	 * Set in diskOUT when CIA PA bit 2 is low; gates disk rotation in the clock.
	 */
	private boolean Motor = false;

	private final DS_DD_3_5 disk;
	private final WD1770 diskController;

	private final MOS6502 mos6502;
	private final MOS6526 CIA;

	private final SerialBus serialBus;
	private final int CIAPA34, device_mask;
	/**
	 * Blocks 0 and 1 index this array directly with AB, so $0000–$1FFF covers all 8K with no
	 * mirroring.
	 */
	private final int[] ram = new int[0x2000];
	private boolean execute;
	private boolean fastSerialDIR;
	private final LED powerLED, activity;
	private final int driveNumber;

	CBM1581(int drive, int drivemask, SerialBus serialBus, DS_DD_3_5 disk, LED powerLED, LED activity, String hostId) {
		super(disk);
		mos6502 = new MOS6502(this) {{slow = false;}} ;
		cpu = mos6502;
		CIA = new MOS6526(mos6502.IRQ);
		CIA.cnt_out = new Runnable() {public void run() { serialBus.setSRQIN(CIA.CNT.output, device_mask);}};
		CIA.sp_out = this::serialOUT;
		this.driveNumber = drive;
		// Construction marks a disk as inserted, seeks its track and clears write protect.
		disk.inserted = true;
		disk.set_track();
		disk.WRITE_PROTECT(false);
		this.serialBus = serialBus;
		this.disk = disk;
		this.powerLED = powerLED;
		this.activity = activity;
		// Drive 8 gives 0, 9 gives 8, 10 gives 16 and 11 gives 24, landing in port A bits 3–4.
		this.CIAPA34 = (drive - 8) << 3;	// device number on PA3/PA4
		this.device_mask = drivemask;

		this.diskController = new WD1770(disk, new Interrupt()) {
			@Override
			public void stepPulse() {
				// Each step moves the head in the controller's direction and clears diskChanged,
				// so later port A reads set bit 7.
				if(direction)
					disk.move_head_IN();
				else
					disk.move_head_OUT();
				disk.diskChanged = false;
			}
		};
		this.kernal = ROMHandler.getSystemROM(hostId, "1581");
	}

	@Override
	public void ATN() {
		// serialOUT follows because DATA depends on ATN through the PB4 ATNA term.
		CIA.setFLAG(serialBus.ATN);	// falling edge puts a byte into the shift register
		serialOUT();
	}

	private void serialIN() {
		// The base sets bits 1, 3 and 4. Bits 7, 2 and 0 are set for each bus line that is false,
		// and bit 6 when the disk is not write-protected. Example: ATN false, CLK and DATA true,
		// protected gives 0x1A | 0x80 = 0x9A.
		int serial = 0b11010;	// _data, _clk, atna (low/active on rising edge)
		if (!serialBus.ATN)					serial |= 0b10000000;	// ATN IN (Input)	***
		if (!diskController.write_protect)	serial |= 0b01000000;	// write protect (Input)	***
		if (!serialBus.CLK)				serial |= 0b00000100;	// CLOCK IN	***
		if (!serialBus.DATA)			serial |= 0b00000001;	// DATA IN	***
		CIA.PB.device.value = serial;
	}

	/**
	 * DATA is passed true only if PB1 is 0, either ATN is true or PB4 is 0, and fast serial is not
	 * sending a false SP bit. Example: PB = 0x12 with ATN false gives false.
	 */
	private void serialOUT() {
		int temp = CIA.PB.read();
		// PB5 fast serial direction
		if ((temp & 0x20) == 32 ^ fastSerialDIR) fastSerialDIR = !fastSerialDIR;
		// PB3 OUT CLOCK
		if ((temp & 0x08) == 0x0)	serialBus.setCLK(device_mask);
		else			serialBus.clrCLK(device_mask);
		// PB1 OUT DATA
		serialBus.setDATA(    (temp & 0x02) == 0x0
		&& (serialBus.ATN || (temp & 0x10) == 0x0)		// PB4 OUT ATNA
		&& (!CIA.SP.output || !fastSerialDIR),
		device_mask);
	}

	private void diskOUT() {
		// Port A bit 0 selects the head, bit 2 low runs the motor, bit 5 lights the power LED and
		// bit 6 the activity LED, all stamped with the current tick.
		int new_value = CIA.PA.read();

		disk.select_head(new_value & 0b00000001);
		this.Motor = (new_value & 0b00000100) == 0;
		powerLED.switch_on((new_value & (0b00100000)) == 32, masterClock.tick);
		activity.switch_on((new_value & (0b01000000)) == 64, masterClock.tick);
	}

	@Override
	public void connect_disk() {
		// On this drive, the track 0, index and write-protect signals go only to the controller.
		disk.action_track_0 = () -> diskController.track0(true);
		disk.action_exit_track_0 = () -> diskController.track0(false);
		disk.ip	= () -> diskController.ip(true);
		disk.WP_set = () -> diskController.write_protect = true;
		disk.WP_reset = () -> diskController.write_protect = false;
	}
	@Override public void SRQ(boolean SRQ) { CIA.CNT.input(SRQ); }
	/**
	 * Incoming DATA reaches the shift register only while the fast serial direction is input.
	 */
	@Override public void DATA(boolean DATA) { if(!fastSerialDIR) CIA.SP.input(DATA); }
	@Override public int[] getRAM() { return ram; }			// for debug

	@Override
	public MasterClock initialiseClock() {
		return new MasterClock() {
			{
				cycles_per_second = 2_000_000;
			}
			@Override
			public void clockCycle() {
				if (Motor && disk.inserted) {
					disk.rotateDisk();
					diskController.update();
				}
				CIA.clockCycle();
				mos6502.clockCycle();
				// every other cycle at 1MHz
				if (execute = !execute)
					diskController.clockCycle();	// 1MHz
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
		// DATA and CLK are released, then the CIA reset is followed by diskOUT, which applies the
		// reset port A. RAM is cleared, the CPU and controller are reset, and ATN() resyncs FLAG
		// and the bus outputs.
		serialBus.setDATA(true, device_mask);
		serialBus.setCLK(   device_mask);

		CIA.reset();
		diskOUT();

		Arrays.fill(ram, 0);

		this.mos6502.defaultState();
		this.diskController.reset();
		ATN();
	}

	@Override
	public void updateRAM(int address, int data) {	// for console & debugger
		if (address < ram.length)
			ram[address] = data;
	}

	@Override
	public int getDATA() {
		switch (AB >> 12) {
			case 0x0: case 0x1: return DATA = ram[AB];	// $0000 - $1FFF
			case 0x4: case 0x5:	// Drive CIA
				switch (AB & 0x000F) {
					case 0x0:	// PORT A
						// Port A is rebuilt on each read of register 0: bit 1 set with no disk,
						// bit 7 while the disk is unchanged, device bits 3–4, and fixed bits 0x65.
						// Drive 9 with an unchanged disk reads 0x80 | 0x08 | 0x65 = 0xED.
						int temp = disk.inserted ? 0x0 : 0x02;		// 2 if no disk inserted
						if (!disk.diskChanged) temp |= 0x80;
						CIA.PA.device.value = temp | CIAPA34 | 0x65;
						break;
					case 0x1: serialIN();	break;	// PORT B
				}
				return DATA = CIA.getByte(AB);
			case 0x6: case 0x7: return DATA = diskController.getByte(AB);	// Drive Read Controller
			case 0x8: case 0x9: case 0xA: case 0xB: case 0xC: case 0xD: case 0xE: case 0xF: 	// Drive ROM select
				return DATA = kernal[AB & 0x7FFF];	// $8000 - $FFFF
			default: return DATA;
		}
	}

	@Override
	public void setDATA() {
		switch(AB >> 12) {
		case 0x0: case 0x1: ram[AB] = DATA; break;	// $0000 - $1FFF
		case 0x4: case 0x5:
			// The CIA is written first because diskOUT and serialOUT read the updated port back.
			// Registers 0 and 2 (port A data and direction) affect the disk; registers 1 and 3
			// affect the serial lines.
			CIA.setByte(AB, DATA);
			switch(AB & 0x000F) {
			case 0x0: case 0x2:	diskOUT(); break;
			case 0x1: case 0x3: serialOUT(); break;
			} break;
		case 0x6: case 0x7: diskController.setByte(AB, DATA); break;
		}
	}

	/**
	 * Breakpoints are not supported on this drive; these three methods do nothing or return false.
	 */
	@Override
	public void toggleBreakpoint(int address) { }

	@Override
	public void setBreakpoint(int address, boolean set) { }

	@Override
	public boolean getBreakpoint(int address) { return false; }

	@Override
	public int idleAddress() { return 0; }

	@Override
	public int peek(int address) {
		switch (address >> 12) {
		// Unlike the other drives, peek stores its result in DATA. The CIA is read through
		// CIA.peek, but the controller is read through getByte.
		case 0x0: case 0x1: return DATA = ram[address]; // $0000 - $1FFF
		case 0x4: case 0x5: return DATA = CIA.peek(address);	// CIA
		case 0x6: case 0x7: return DATA = diskController.getByte(address);
		case 0x8: case 0x9: case 0xA: case 0xB: case 0xC: case 0xD: case 0xE: case 0xF: return DATA = kernal[address & 0x7FFF];
		}
		return DATA;
	}

	public String id() {
		return driveNumber + "";
	}

	@Override
	protected void createState() {
		// Saves RAM then the motor flag as 0 or 1; restoreState must read them back in this order.
		ssw(ram);
		ssw(0, Motor ? 1 : 0);
	}

	@Override
	public void restoreState(byte[] state) {
		// Reading starts from the beginning of the given state array.
		ss_pos = 0;
		snapshot = state;
		ssr(ram);
		Motor = ssr(0) == 1;
	}

	@Override
	public boolean include(){ return true; }

	@Override
	public void registerSnapshot(SnapshotHandler snapshotHandler) {
		snapshotHandler.register("DRIVE" + driveNumber + "MEM", this);
		snapshotHandler.register("DRIVE" + driveNumber + "CPU", mos6502.state);	// TODO integrate CPU into MEM
		snapshotHandler.register("DRIVE" + driveNumber + "CIA", CIA);
		snapshotHandler.register("DISK" + driveNumber, floppyDisk);
	}
}
