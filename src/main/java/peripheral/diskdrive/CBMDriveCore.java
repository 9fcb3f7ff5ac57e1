/*
 * Emulates the core of a serial-bus disk drive: a 6502 CPU, a 2048-entry RAM array and two 6522
 * VIAs, one wired to the serial bus and one to the disk mechanism. CPU writes to VIA1 port B drive
 * the bus CLK, DATA and ATN-acknowledge lines. serialIN builds the value the CPU reads back from
 * the bus state and the device number. VIA2 port B controls the motor, activity LED, stepper speed
 * and head stepping. The disk callbacks set in connect_disk feed SYNC and byte-ready signals back
 * to the CPU and VIAs.
 */
package peripheral.diskdrive;

import debug.ConsoleWindow;

import input.InputDevice;

import java.util.Arrays;

import media.DS_DD_5_25;

import mos.MOS6522;
import mos.cpu.MOS6502;

import pcb.signal.Interrupt;
import pcb.signal.SerialBus;

abstract class CBMDriveCore extends FloppyDrive {
	/**
	 * Covers the whole 16-bit address space; every accessor masks with 0xFFFF, so any int address
	 * maps into range.
	 */
	private final boolean breakpoints[] = new boolean[0x10000];
	final int ram[] = new int[0x800];
	private final int VIA1PB56;
	final int device_mask, atnaMask;
	final MOS6502 mos6502; // the CPU
	final MOS6522 VIA1, VIA2;
	private final InputDevice serialConnection;
	final SerialBus serialBus;
	final DS_DD_5_25 disk;
	/**
	 * Mirrors VIA2 port B bit 2; it is also saved and restored with the snapshot.
	 */
	boolean Motor;
	final int driveNumber;

	/**
	 * Called from the constructor before VIA1 is assigned, so an override runs before any subclass
	 * fields are initialised.
	 */
	protected MOS6522 cbmDriveVIA1(Interrupt IRQ) {
		return new CBMDriveVIA(IRQ); // Map drive's 6522 PB into dual layer 6522 scheme
	}

	CBMDriveCore(final int drive, int drivemask, int atnaMask, final SerialBus serialBus, DS_DD_5_25 disk,
			final LED activity) {
		super(disk);
		this.driveNumber = drive;
		this.device_mask = drivemask;
		this.atnaMask = atnaMask;
		this.serialBus = serialBus;
		this.disk = disk;
		// The CPU is created first because both VIAs are built on its IRQ line.
		cpu = mos6502 = new MOS6502(this);
		VIA1 = cbmDriveVIA1(mos6502.IRQ);
		VIA2 = new MOS6522(mos6502.IRQ) {
			protected void portBUpdate() {
				final int new_value = PB.readPortLines();
				// The XOR is true only when bit 2 differs from the stored Motor flag, so RPM_valid
				// is cleared only on an actual on/off change.
				if (Motor ^ ((new_value & 4) == 4)) {
					Motor = !Motor;
					disk.RPM_valid = false;
					serialBus.Motor = Motor;
				}
				activity.switch_on((new_value & 8) == 8, disk.clock.tick);
				// Bits 5 and 6 (mask 96) shifted right by 4 give 0, 2, 4 or 6, so the stepper
				// speed is 32, 30, 28 or 26.
				disk.set_stepper_speed(32 - ((new_value & 96) >> 4));
				if (Motor) {
					// The two low port bits are compared with (track_number - 2) modulo 4. With
					// track_number 34, phase 1 gives 1 (step out), phase 3 gives (3 - 32) & 3 = 3
					// (step in), and phases 0 and 2 leave the head still.
					final int step_count = ((new_value - (disk.track_number - 2)) & 3);
					if (step_count == 1) // one step tracks out
						disk.move_head_OUT();
					else if (step_count == 3) // one step tracks in
						disk.move_head_IN();
					// While the motor runs, this overrides the earlier assignment: the bus flag is
					// true only when an odd step was just taken.
					serialBus.Motor = (step_count & 1) == 1;
				}
			}
		};
		serialConnection = VIA1.PB.device;
		// Device number offset for port B bits 5 and 6, e.g. drive 9 gives 0x20 and drive 11 gives
		// 0x60.
		VIA1PB56 = (drive - 8) << 5;
		VIA2.CB2.stateChange = () -> disk.set_rw_head(VIA2.CB2.trigger);
		VIA2.CA2.stateChange = disk::set_BYTE_READY;
	}

	class CBMDriveVIA extends MOS6522 {

		CBMDriveVIA(Interrupt IRQ) {
			super(IRQ);
		}

		/**
		 * The lines are inverted: a clear bit 3 calls setCLK, a clear bit 1 passes true to
		 * setDATA, and a clear bit 4 is the ATN acknowledge handed to ATNA.
		 */
		protected void portBUpdate() {
			final int bus = PB.readPortLines();
			// bit3 CLK out
			if ((bus & (1 << 3)) == 0)
				serialBus.setCLK(device_mask);
			else
				serialBus.clrCLK(device_mask);
			serialBus.setDATA((bus & (1 << 1)) == 0, device_mask);
			ATNA((bus & 0x10) == 0); // bit 4
		}
	}

	void serialIN() {
		// 0x1a sets bits 1, 3 and 4. Each bus line that reads false then adds its bit, e.g. drive
		// 8 with only ATN false gives 0x9a.
		serialConnection.value = (VIA1PB56 | 0x1a); // PB up
		if (serialBus.ATN == false)
			serialConnection.value |= (1 << 7);// PB7 ATN
		if (serialBus.CLK == false)
			serialConnection.value |= (1 << 2);// PB2 CLK
		if (serialBus.DATA == false)
			serialConnection.value |= 1;// PB0 DATA IN
	}

	@Override
	public void ATN() {
		// CA1 follows the inverse of bus ATN. The acknowledge is then re-evaluated from the
		// current port B bit 4, because its result depends on both signals.
		VIA1.CA1.setState(!serialBus.ATN);
		ATNA((VIA1.PB.readPortLines() & 0x10) == 0); // todo combine
	}

	public void softReset() {
	}

	@Override
	public void hardReset() {
		// stuff assumed inputs are reset because they are input
		serialBus.setSRQIN(true, device_mask);
		// DATA is released on both this device's mask and the ATN-acknowledge mask, so neither
		// holds the line after reset.
		serialBus.setDATA(true, device_mask | atnaMask);
		serialBus.setCLK(device_mask);
		VIA1.reset();
		VIA2.reset();
		mos6502.defaultState();
		ATN();
		// The head is parked at track_number 34 before set_track loads that track.
		disk.track_number = 34;
		disk.set_track();
		Arrays.fill(ram, 0);
	}

	@Override
	public int[] getRAM() {
		return ram;
	}

	@Override
	public void toggleBreakpoint(int address) {
		breakpoints[address & 0xFFFF] = !breakpoints[address & 0xFFFF];
	}

	@Override
	public void setBreakpoint(int address, boolean set) {
		breakpoints[address & 0xFFFF] = set;
	}

	@Override
	public boolean getBreakpoint(int address) {
		return breakpoints[address & 0xFFFF];
	}

	@Override
	public int idleAddress() {
		return 0;
	}

	/**
	 * The acknowledge pulls DATA on atnaMask whenever bus ATN equals atna, e.g. ATN true with port
	 * B bit 4 clear.
	 */
	private void ATNA(boolean atna) {
		serialBus.setDATA(serialBus.ATN == atna, atnaMask);
	}

	/**
	 * Connects the disk to the VIA ports
	 */
	public void connect_disk() {
		disk.connect(VIA2.PA, VIA2.CA2);

		// SYNC is active low on VIA2 port B bit 7.
		disk.SYNC_set = () -> {
			VIA2.PB.device.value &= ~(1 << 7);
		};
		disk.SYNC_reset = () -> {
			VIA2.PB.device.value |= (1 << 7);
		};
		// A ready byte sets the CPU overflow flag, clears VIA1 port A bit 7, and pulses VIA2 CA1
		// low then high so the VIA sees an edge.
		disk.BYTE_set = () -> {
			mos6502.setV_flag(true);
			VIA1.PA.device.value &= ~(1 << 7);
			VIA2.CA1.setState(false);
			VIA2.CA1.setState(true);
		};
		disk.BYTE_reset = () -> {
			VIA1.PA.device.value |= (1 << 7);
		};
	}

	public String id() {
		return driveNumber + "";
	}

	@Override
	public void updateRAM(int address, int data) {
		// Addresses at or above 0x800 are ignored.
		if (address < ram.length)
			ram[address] = data;
	}

	@Override
	protected void createState() {
		// RAM is written first and then the motor flag; restoreState must read them back in the
		// same order.
		ssw(ram);
		ssw(0, Motor ? 1 : 0);
	}

	@Override
	public void restoreState(byte[] state) {
		ss_pos = 0;
		snapshot = state;
		ssr(ram);
		Motor = ssr(0) == 1;
	}

	@Override
	public boolean include() {
		return true;
	}

	@Override
	public int command(String[] arg, ConsoleWindow console) {
		// Returns 4 for an unknown argument and 0 on success. With no argument, only the current
		// value is printed.
		switch (arg[0]) {
		case "track":
			if (arg.length == 2)
				switch (arg[1].toLowerCase()) {
				case "in":
					disk.move_head_IN();
					break;
				case "out":
					disk.move_head_OUT();
					break;
				default:
					return 4;
				}
			console.writeln("track=" + disk.getTrack());
			return 0;
		case "motor":
			if (arg.length == 2)
				switch (arg[1].toLowerCase()) {
				case "on":
					Motor = true;
					// Port B output bit 2 is kept in step with Motor so the next portBUpdate does
					// not toggle it back.
					VIA2.PB.output |= 4;
					break;
				case "off":
					Motor = false;
					VIA2.PB.output &= ~4;
					break;
				default:
					return 4;
				}
			console.writeln("Motor is " + (Motor ? "ON" : "OFF"));
			return 0;
		default:
			return super.command(arg, console);
		}
	}
}
