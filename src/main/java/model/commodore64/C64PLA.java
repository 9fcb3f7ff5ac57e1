/*
 * Wires a Commodore 64 on top of C64Core. The CPU port drives the tape unit and memory banking.
 * CIA2 port A carries the serial bus to the disk drives, and CIA1 reads the keyboard matrix. Each
 * master clock cycle steps the VIC-II, then the CPU as many times as the configured multiplier,
 * then the cartridge, tape, both CIAs, the user-port RS-232 and audio. A separate drive clock runs
 * the drive display when that mode is on and drives exist. updateGameLoop picks the clock, frame
 * rate and audio source for the scheduler, and it runs again whenever drives, clock speed or
 * display mode change.
 */
package model.commodore64;

import app.Application;

import config.ConfigManager;
import config.SnapshotHandler;

import debug.DebugUtils;

import gameloop.GameLoopController;
import gameloop.MasterClock;

import input.CBMKeyboard;
import input.CustomJoystick;
import input.Mouse;
import input.MouseDevice;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;

import model.commodore64.cartridge.CPMCartridge;
import model.commodore64.config.C64Config;
import model.commodore64.config.C64ConfigUI;

import mos.cpu.MOS6510;
import mos.videochip.DriveGPU;
import mos.videochip.vicii.VICII;

import pcb.GPU;
import pcb.signal.SerialBus;

import peripheral.CBM1530;
import peripheral.RSUSER;
import peripheral.diskdrive.DiskDriveController;

import ui.Components;

public class C64PLA extends C64Core {
	/**
	 * Records the requested drive display mode; it only takes effect in updateGameLoop and
	 * configureScreens while drives are available.
	 */
	public boolean driveGPUON;
	/**
	 * Bit of CIA1 port A output that must be set before real mouse pot values are read; it starts
	 * at 0x40.
	 */
	public int mouseMask;

	// clocks:
	protected MasterClock activeMasterClock;
	/**
	 * Clock that ticks only the drive display and replaces the master clock in drive GPU mode; its
	 * power cycle still advances the drive mechanics.
	 */
	protected final MasterClock driveGPUClock;
	protected final DriveGPU driveGPU;
	/**
	 * Marks this computer's line on the serial bus when CLK and DATA are set or cleared; it is
	 * fixed at 1.
	 */
	protected final int Sbus_mask;

	// other:
	public final DiskDriveController diskDriveController;
	public final CPMCartridge cpm;
	public final CBM1530 cbm1530;
	public RSUSER rsuser;
	public final SerialBus serialBus;
	protected final C64Config c64Config;

	/**
	 * CIA2 port B write action used while the user-port DAC is on; it turns the 8-bit output into
	 * a signed sample, e.g. 0 gives -32768 and 0x80 gives 0.
	 */
	private final Runnable DACUser;

	public C64PLA(final String hostID) {
		super(hostID);
		driveGPUON = false;
		mouseMask = 0x40;
		DACUser = () -> sidController.digimax2 = (cia2.PB.output << 8) - 32768;
		cpm = (CPMCartridge) cartridgePort.getCartridge(4);
		serialBus = getSerialBus();
		Sbus_mask = 1;
		mos6510.floatingIOPins = 8;
		// Whenever the tape unit's CSS state changes, bit 0x10 of the CPU port input follows it,
		// so a read of the port reflects that state.
		cbm1530 = new CBM1530(this) {
			@Override
			protected void CSS(final boolean set) {
				super.CSS(set);
				if (CSS)
					mos6510.input |= 0x10;
				else
					mos6510.input &= ~0x10;
			}
		};
		c64Config = (C64Config) ConfigManager.getConfig(hostID);
		keyboard = getKeyboard(c64Config.customJoystick);
		final char[][] matrixC64 = { { 'X', 'q', 'V', ' ', '2', 'C', '`', '1' }, { '/', 'U', '|', 'T', 'H', '\'', ']', 'L' },
				{ ',', '[', ';', '.', '=', 'l', 'p', '-' }, { 'n', 'o', 'k', 'm', '0', 'j', 'i', '9' }, { 'v', 'u', 'h', 'b', '8', 'g', 'y', '7' },
				{ 'x', 't', 'f', 'c', '6', 'd', 'r', '5' }, { 'S', 'e', 's', 'z', '4', 'a', 'w', '3' }, { 'D', 'O', 'N', 'M', 'P', 'R', 'E', 'B' } };
		keyboard.initialise(matrixC64);
		cia1.connectdevice(keyboard);
		// Idle port A input: the low six bits are high and the serial CLK and DATA bits are low,
		// the same base value serialIN starts from.
		cia2.PA.device.value = 63;
		// Each drive change also rebuilds the scheduler through updateGameLoop, so attaching or
		// removing drives switches between single-clock and two-clock scheduling.
		diskDriveController = new DiskDriveController(serialBus, this.hostID) {
			@Override
			public void updateDrives() {
				super.updateDrives();
				C64PLA.this.updateGameLoop();
			}
		};
		driveGPUClock = new MasterClock() {
			@Override
			public void clockCycle() {
				driveGPU.clockCycle();
			}

			@Override
			public void powerCycle() {
				diskDriveController.updateDriveMechanics();
			}
		};
		// The drive clock only reads driveGPU when it ticks, so building the clock before this
		// assignment is fine.
		driveGPU = new DriveGPU(serialBus, driveGPUClock);
		rsuser = new RSUSER(cia1, cia2, sidController.clock, hostID);
		activeMasterClock = masterClock;
		sidController.getSID(0).setMouse(mouse);
	}

	/**
	 * Acts only when the requested state differs from the current one. Turning the mode off
	 * restores the master clock. Turning it on with no drives stores the flag but leaves the
	 * screens and the scheduler as they are, so a later updateGameLoop applies it.
	 */
	public void setDriveGPU(final boolean set) {
		if (set ^ driveGPUON) {
			driveGPUON = set;
			if (!set) {
				activeMasterClock = masterClock;
			} else if (!diskDriveController.drivesAvailable())
				return;
			configureScreens();
			updateGameLoop();
		}
	}

	/**
	 * The primary display goes to the drive GPU only when the mode is on and drives exist;
	 * otherwise it goes to the VIC-II.
	 */
	protected void configureScreens() {
		if (driveGPUON && diskDriveController.drivesAvailable())
			driveGPU.connectVDU(Components.getVDU("primary"));
		else
			vicii.connectVDU(Components.getVDU("primary"));
	}

	protected SerialBus getSerialBus() {
		return new SerialBus();
	}

	/**
	 * Turns SID digimax channel 2 on or off, zeroes its current sample, and hooks or unhooks the
	 * CIA2 port B write action that feeds it.
	 */
	public void setUserportDAC(final boolean set) {
		sidController.setDigiMax(2, set);
		sidController.digimax2 = 0;
		cia2.PBActionOnWrite = set ? DACUser : Application.nullCommand;
	}

	@Override
	protected VICII getVICII() {
		return new VICII(mos6510, this, colorRAM);
	}

	@Override
	protected MOS6510 getCPU() {
		return new MOS6510(this, 23, masterClock) {
			@Override
			public void changeMemConfig() {
				// On each memory configuration change, CPU port bit 0x20 feeds set_CMSC and bit
				// 0x08 becomes the tape data output. The low three bits pick one of eight C64
				// banks, and the bank number is also kept in zone.
				final int ioPort = peekIO();
				cbm1530.set_CMSC((ioPort & 0x20) == 32);
				cbm1530.CDO = (ioPort & 8) == 8;
				currentC64Bank = c64Banks[zone = ioPort & 7];
			}
		};
	}

	@Override
	public void updateGameLoop() {
		// Three setups. With drives and drive GPU mode, the drive clock runs at 1 MHz and 50
		// frames per second with beeper audio. With drives only, the active clock runs with the
		// drive clock as slave at 60 Hz for NTSC or 50 Hz otherwise. With no drives, the active
		// clock runs alone.
		if (diskDriveController.drivesAvailable()) {
			if (driveGPUON) {
				// Before the drive display takes over, this computer's CLK and DATA are set and
				// ATN is raised, and then the drives are told of the ATN change.
				serialBus.setCLK(Sbus_mask);
				serialBus.setDATA(true, Sbus_mask);
				serialBus.ATN = true;
				diskDriveController.ATN();
				driveGPUClock.cycles_per_second = 1000000; // 1MHZ clock
				activeMasterClock = driveGPUClock;
				configureScreens();
				GameLoopController.scheduler.connectAudio(driveGPU.beeper.audioplugin);
				GameLoopController.scheduler.initialise_clocks(driveGPUClock, diskDriveController.driveClock, 50.0, 1.0);
			} else {
				GameLoopController.scheduler.connectAudio(sidController.audioplugin);
				GameLoopController.scheduler.initialise_clocks(activeMasterClock, diskDriveController.driveClock,
						vicii.ntsc ? 60.0 : 50.0, slaveAdjust);
			}
		} else {
			GameLoopController.scheduler.connectAudio(sidController.audioplugin);
			GameLoopController.scheduler.initialise_clocks(activeMasterClock, vicii.ntsc ? 60.0 : 50.0);
		}
		rsuser.setRate();
	}

	@Override
	protected void serialIN() {
		// Rebuilds the port A input from 63, then adds 0x40 when bus CLK is high and 0x80 when
		// DATA is high; with both high the result is 0xFF.
		cia2.PA.device.value = 63;
		if (serialBus.CLK)
			cia2.PA.device.value |= 0x40;
		if (serialBus.DATA)
			cia2.PA.device.value |= 0x80;
	}

	@Override
	public void serialOUT() {
		// Output bit 0x08 is inverted onto ATN: ATN toggles only when it equals the bit, so bit
		// set with ATN true makes ATN false, and the drives and user port hear each edge. Bit 0x10
		// set clears CLK and bit 0x20 set drives DATA false, so both lines are inverted too.
		final int temp = cia2.PA.read();
		if (serialBus.ATN == ((temp & 8) == 8)) {
			serialBus.ATN = !serialBus.ATN;
			diskDriveController.ATN();
			rsuser.ATN();
		}
		if ((temp & 0x10) == 16)
			serialBus.clrCLK(Sbus_mask);
		else
			serialBus.setCLK(Sbus_mask);
		serialBus.setDATA((temp & 0x20) == 0, Sbus_mask);
	}

	@Override
	public int getTime() {
		return 0;
	}

	@Override
	protected void check_lp() {
		vicii.lightPen((cia1.PB.read() & 0x10) == 16 && keyboard.getLineState(4));
	}

	@Override
	public void updateRAM(final int address, final int data) {
		// RAM is split into 16 KB banks: the address bits above 14 pick the bank and the low 14
		// bits the offset, e.g. 0xC123 goes to bank 3 at offset 0x0123.
		ramBank[address >> 14][address & 0x3fff] = data;
	}

	protected CBMKeyboard getKeyboard(final CustomJoystick[] customJoy) {
		// Keyboard variant that supplies the buffer size, location and maximum-size addresses
		// CBMKeyboard uses, sends Alt commands to altKey, and turns the restore key into a CPU
		// NMI.
		return new CBMKeyboard(this, customJoy) {
			@Override
			protected int kbBufferSize() {
				return 0xc6;
			}

			@Override
			protected int kbBufferLocation() {
				return 0x0277;
			}

			@Override
			protected int kbBufferMaxSize() {
				return 0x289;
			}

			@Override
			protected void alt() {
				C64PLA.this.altKey();
			}

			@Override
			protected void restore() {
				mos6510.NMI.trigger();
			}
		};
	}

	@Override
	public void updateGameLoop(final MasterClock masterClock) {
		// Swaps in the given clock as the active clock before the scheduler is rebuilt around it.
		activeMasterClock = masterClock;
		updateGameLoop();
	}

	@Override
	protected MasterClock initialiseClock() {
		return new MasterClock() {
			@Override
			public void clockCycle() {
				// The fixed order per cycle is VIC-II, then the CPU, cartridge, tape pulse into
				// CIA1 FLAG, both CIAs, RS-232 and audio. A multiplier outside 1 to 4 matches no
				// case, so the CPU does not run that cycle.
				vicii.clockCycle();
				// CPU multiplier: fall through to run the CPU several times per cycle
				switch (c64Config.cpuMultiplier) {
				case 4:
					cpu.clockCycle();
				case 3:
					cpu.clockCycle();
				case 2:
					cpu.clockCycle();
				case 1:
					cpu.clockCycle();
				}
				cartridgeCycle.clockCycle();
				if (cbm1530.motorON && cbm1530.getPulse())
					cia1.pulseFLAG();
				cia1.clockCycle();
				cia2.clockCycle();
				if (rsuser.enable)
					rsuser.update();
				if (GameLoopController.ENABLE_AUDIO)
					sidController.audioplugin.clockCycle();
			}

			@Override
			public void powerCycle() {
				// Once-per-power-cycle work: time-of-day counters, SID bus update, RS-232 update
				// and drive mechanics.
				cia1.TOD_2.cycle();
				cia2.TOD_2.cycle();
				sidController.updateBus();
				rsuser.rs232.updateEQV();
				diskDriveController.updateDriveMechanics();
			}
		};
	}

	@Override
	public void setClockSpeed(final int clockSpeed) {
		// The CP/M clock is kept at three times the main speed, e.g. 1000000 gives 3000000, so the
		// cpmClock tick split stays consistent.
		masterClock.cycles_per_second = clockSpeed;
		cpm.cpmClock.cycles_per_second = clockSpeed * 3;
		updateGameLoop();
	}

	@Override
	protected int idleAddress() {
		// returns address of dummy memory read on CPU clockCycle.
		return cartridgePort.c64Cartridge[3].idleAddress();
	}

	@Override
	public void hardReset() {
		// The scheduler, RAM and drives are always reset; the chip resets and the soft reset are
		// skipped while the drive GPU flag is set.
		GameLoopController.scheduler.reset();
		resetRAM();
		clearRam();
		diskDriveController.reset();
		if (!driveGPUON) {
			vicii.reset();
			cia1.reset();
			cia2.reset();
			sidController.reset();
			rsuser.reset();
			softReset();
		}
	}

	@Override
	public void gpuRefreshCycle() {
		// Asks both the drive display and the VIC-II to render the next frame.
		driveGPU.displayThisFrame = vicii.displayThisFrame = true;
	}

	@Override
	public String disassemble(final boolean fetchCycle) {
		return cartridgePort.c64Cartridge[3].disassemble(fetchCycle);
	}

	@Override
	public void executeCycle() {
		// Runs scheduler cycles until the active clock's tick has moved on and lands on a valid
		// cycle, so one call advances one whole tick of whichever clock is active.
		final int clockTick = activeMasterClock.getTick();
		while (activeMasterClock.getTick() == clockTick || !activeMasterClock.validCycle())
			GameLoopController.scheduler.clock_cycle.execute();
	}

	@Override
	protected String[] getAvailableBanks() {
		return new String[] { "cpu", "ram", "rom", "io" };
	}

	@Override
	public void setDefaultBank() {
		peekBank = 0;
	}

	@Override
	protected MouseDevice getMouse() {
		return new Mouse(Components.getVDU("primary")) {
			int px;
			int py;
			int clockTick;

			final MasterClock clock = getSIDClock();

			@Override
			protected void updatePOTs() {
				// Pots are resampled only when the SID clock tick enters a new 512-tick window,
				// meaning a bit above 0x1ff has changed. Within a window the cached px and py are
				// returned. The result is 0xff when the mouse is disabled or mouseMask is clear on
				// CIA1 port A.
				if ((clockTick & ~0x1ff) != (clock.tick & ~0x1ff))
					if (valid()) {
						px = super.readPOTX();
						py = super.readPOTY();
					} else
						py = px = 0xff;
				clockTick = clock.tick;
			}

			@Override
			public int readPOTX() {
				if ((clockTick & ~0x1ff) != (clock.tick & ~0x1ff))
					px = valid() ? super.readPOTX() : 0xff;
				return px;
			}

			@Override
			public int readPOTY() {
				if ((clockTick & ~0x1ff) != (clock.tick & ~0x1ff))
					py = valid() ? super.readPOTY() : 0xff;
				return py;
			}

			private boolean valid() {
				return enabled && (cia1.PA.output & mouseMask) == mouseMask;
			}

			@Override
			public void resetmice() {
				// After a reset the cached values are refreshed straight from the mouse, without
				// the window or mask check.
				super.resetmice();
				px = super.readPOTX();
				py = super.readPOTY();
			}
		};
	}

	@Override
	public String getStateLabels() {
		return super.getStateLabels() + " EGCHL Raster  Cycle";
	}

	@Override
	public String getStateValues() {
		// The five-bit column holds the cartridge banking mode shifted above the CPU port's low
		// three bank bits; the raster line and cycle follow.
		return super.getStateValues() + " "
				+ DebugUtils.bool(5, (cartridgePort.c64Cartridge[3].bankingMode << 3) | (mos6510.peekIO() & 7), 0) + " "
				+ DebugUtils.leftPad(5, vicii.raster) + "   " + DebugUtils.leftPad(3, vicii.getCycle());

	}

	@Override
	public void altKey() {
		// Alt+J swaps the joystick ports and Alt+M toggles the mouse; any other Alt command goes
		// to the superclass.
		switch (keyboard.alt_command) {
		case KeyEvent.VK_J:
			((C64ConfigUI) ConfigManager.getConfigUI(hostID)).swap_ports();
			break;
		case KeyEvent.VK_M:
			final C64Config config = (C64Config) ConfigManager.getConfig(hostID);
			config.toggleMouse();
			break;
		default:
			super.altKey();
		}
	}

	@Override
	public GPU getCurrentGPU() {
		return vicii;
	}

	public MasterClock cpmClock() {
		// Runs at three times the master rate. Every third tick it runs a full master cycle; the
		// other two run only the CPU, and only while the CP/M cartridge is enabled. Ticks and
		// power cycles are forwarded to the master clock, so both share one tick count.
		final MasterClock cpmClock = new MasterClock() {
			private int count;

			@Override
			public void clockCycle() {
				if (++count == 3) {
					count = 0;
					masterClock.clockCycle();
					masterClock.tick++;
				} else if (cpm.enabled) {
					cpu.clockCycle();
					masterClock.tick++;
				}
			}

			@Override
			public void powerCycle() {
				masterClock.powerCycle();
			}

			@Override
			public int getTick() {
				return masterClock.getTick();
			}
		};
		cpmClock.cycles_per_second = masterClock.cycles_per_second * 3;
		return cpmClock;
	}

	public void adjustCPM() {
		// Sets the CP/M clock to full rate when the cartridge is enabled and a third otherwise,
		// because when it is disabled only one tick in three does any work.
		cpm.cpmClock.adjust(cpm.enabled ? 1 : 0.3333333333333333);
	}

	@Override
	public void registerSnapshot(final SnapshotHandler snapshotHandler) {
		diskDriveController.registerSnapshot(snapshotHandler);
	}

	/**
	 * Reads 25 rows of 40 screen codes from the video matrix start and converts each to ASCII.
	 * Spaces are held back and written only before a later non-space, so trailing spaces on a row
	 * are dropped: a row "A" followed by spaces becomes "A\n".
	 */
	String screenDump() {
		final int start = vicii.getVMStart();
		final StringBuilder s = new StringBuilder(1000);
		for (int i = start; i < start + 1000; i += 40) {
			int spaces = 0;
			for (int j = i; j < i + 40; ++j) {
				final char c = DebugUtils.cbmToAscii(gfxram[j]);
				if (c == ' ')
					++spaces;
				else {
					while (spaces > 0) {
						s.append(' ');
						--spaces;
					}
					s.append(c);
				}
			}
			s.append('\n');
		}
		return s.toString();
	}

	@Override
	public void copyFromScreen() {
		// Places the text dump of the screen on the system clipboard.
		final StringSelection stringSelection = new StringSelection(screenDump());
		final Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		clpbrd.setContents(stringSelection, null);
	}
}
