/*
 * Extends the 64-mode bus, clock and serial wiring to model a 128-style machine. It adds a VDC
 * video chip on the d6xx port, a Z80 with its own port handlers, and three memory-map classes that
 * resolve each 4K page to RAM, ROM, IO or MMU registers. A two-phase master clock runs the CPU on
 * even ticks and, on odd ticks, a slow clock that drives the VIC-II, CIAs, SID, tape and
 * cartridge. When an IO access lands on an even tick with stretching allowed, cpuMode is set so
 * that the slow clock finishes the read or write. Almost every method reads the MOS8722 banking
 * state (c64_mode, z80_enabled, FSDIR, d5xx), and many defer to the superclass in 64 mode.
 */
package model.commodore128;

import config.ConfigConstants;
import config.ConfigManager;
import config.SettingsUI;
import config.SnapshotModule;

import debug.ConsoleWindow;
import debug.MachineMonitor;

import gameloop.GameLoopController;
import gameloop.MasterClock;
import gameloop.Scheduler;

import input.CBMKeyboard;
import input.CustomJoystick;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import model.commodore64.C64Core;
import model.commodore64.C64PLA;
import model.commodore64.MemoryBank;

import mos.MOS8722;
import mos.cpu.MOS6510;
import mos.cpu.MOS8502;
import mos.videochip.vdc.MOS8563OLD;
import mos.videochip.vicii.VICII;
import mos.videochip.vicii.VICIIBUS;
import mos.videochip.vicii.VICIIe;

import pcb.IOBank;
import pcb.signal.MaskableInterrupt;
import pcb.signal.SerialBus;

import rom.ROMHandler;

import ui.Components;

import dalnolix.DecodeZ80;
import dalnolix.Z80;

@SuppressWarnings("serial")
public class C128PLA extends C64PLA {

	/**
	 * 0 keeps the extra keys on in every mode, 1 turns them on only outside 64 mode, and any other
	 * value turns them off (see enable_extra_keys).
	 */
	public int keyboard_mode = 1;
	public boolean requestC64OnStart;
	public C128_Keyboard c128Keyboard;
	public final Z80 z80;
	public final MOS8563OLD vdc;
	/**
	 * True when bit 2 of the CPU port is clear. It makes VIC graphics fetches that fall in the
	 * 0x1000-0x1fff slice of a 16K bank come from hiROM.
	 */
	private boolean charen;
	public boolean RAM1, RAM2, RAM3;
	public int ramBankMask = 1;
	private final int[] lowROM;
	public final int[] midROM, hiROM;
	private final int[] cpmROM;
	/**
	 * The maps index these with AB & 0x3fff, so each must hold at least 16K entries whenever RAM2
	 * or RAM3 is false.
	 */
	public int[] rom_hi_space, rom_mid_space;
	private final MOS8722 mmu;
	boolean allowClockStretch;
	/**
	 * 0 means normal cycles, 1 a stretched IO read is pending, 2 a stretched write is pending, and
	 * 3 means enter slow mode. The slow clock consumes the value on its next cycle and sets it
	 * back to 0.
	 */
	int cpuMode;
	public boolean fastVIC;
	public int Phi1DATA;// copy of DATA on last Phi1
	MasterClock driveClock;
	/**
	 * Two 1K colour banks. CPU port bit 0 picks the bank the CPU sees, and bit 1 picks the one the
	 * VIC reads.
	 */
	private final int[][] color_ram = new int[2][];
	/**
	 * Entries 0 and 1 share a single Z80 map instance, 2 is the IO-visible map and 3 is the plain
	 * ROM/RAM map.
	 */
	public final C128_Map c128_maps[] = new C128_Map[4];
	/**
	 * One VIC bus per 16K bank, each built with the base address i * 16384 as its mask.
	 */
	private final VICIIBUS[] c128viciibus = new VICIIBUS[4];
	/**
	 * Forwards CIA1's CNT output onto the serial SRQ line. softReset installs it and enter64mode
	 * replaces it with a null command.
	 */
	private final Runnable cnt_out = () -> serialBus.setSRQIN(cia1.CNT.output, Sbus_mask);

	@Override
	protected SerialBus getSerialBus() {
		// DATA changes reach the drive controller inverted. For SRQIN, when FSDIR is set the line
		// goes to the drives; otherwise a low SRQIN shifts the inverted DATA into CIA1's serial
		// port and FLAG, and CNT follows SRQIN in both cases.
		return new SerialBus() {
			@Override
			public void setDATA(boolean set, int mask) {
				super.setDATA(set, mask);
				diskDriveController.DATA(!DATA);
			}

			@Override
			public void setSRQIN(boolean set, int mask) {
				super.setSRQIN(set, mask);
				if (mmu.FSDIR) {
					diskDriveController.SRQ(!SRQIN);
				} else {
					if (!SRQIN) {
						cia1.SP.input(!DATA);
						cia1.setFLAG(!DATA);
					}
					cia1.CNT.input(!SRQIN);// propagated irrespective of CNT output being set.
				}
			}
		};
	}

	/**
	 * Calls the superclass write directly, so Z80 IO writes skip this class's clock-stretch branch
	 * in iosetByte.
	 */
	private void z80IOsetByte() {
		super.iosetByte();
	}

	@Override
	public void altKey() {
		// Alt command 10 toggles full screen on whichever window has focus, 50 flips the
		// dual-screen button and 86 swaps the VIC and VDC screens. Every other command goes to the
		// superclass.
		switch (keyboard.alt_command) {
		case 10:
			SettingsUI.fullScreen.toggleFullScreen(
					Components.getVDU(Components.getFrame("main").isFocused() ? "primary" : "secondary"));
			break;
		case 50:
			Components.dualScreenButton.setSelected(!Components.dualScreenButton.isSelected());
			break;
		case 86:
			swapScreen();
			break;
		default:
			super.altKey();
			break;
		}
	}

	/**
	 * When true the VDC drives the primary VDU and the VIC (or drive GPU) the secondary one; when
	 * false the two are reversed.
	 */
	private boolean displayVDC = false;

	@Override
	public void serialOUT() {
		// Outside 64 mode the lines come from CIA2 port A. ATN is flipped only when it equals bit
		// 3, so it ends up as the inverse of bit 3 and the drives are told only on a change. Bit 4
		// set pulls CLK. DATA is released only when bit 5 is clear and fast serial output is not
		// in use (FSDIR, SP output and SPMODE all set). Example: temp = 0x08 leaves ATN false, CLK
		// set and DATA set unless fast serial output is active.
		if (mmu.c64_mode) {
			super.serialOUT();
		} else {
			int temp = cia2.PA.read();
			if (serialBus.ATN == ((temp & 8) == 8)) {
				serialBus.ATN = !serialBus.ATN;
				diskDriveController.ATN();
			}
			if ((temp & 16) == 16) {
				serialBus.clrCLK(Sbus_mask);
			} else {
				serialBus.setCLK(Sbus_mask);
			}
			serialBus.setDATA(!((temp & 32) == 32) && (!mmu.FSDIR || !cia1.SP.output || !cia1.SPMODE), Sbus_mask);
		}
	}

	/**
	 * A 2 MHz slave that clocks only the VDC. It is used when no drives are present and is not
	 * reportable.
	 */
	private final MasterClock slaveNoDrive = new MasterClock() {
		{
			cycles_per_second = 2000000;
			isReportable = false;
		}

		@Override
		public void clockCycle() {
			vdc.clockCycle();
		}
	};
	/**
	 * A 2 MHz slave that clocks the VDC and the drive clock together on each cycle. The
	 * constructor hands it to the drive controller as the reference clock.
	 */
	private final MasterClock slave = new MasterClock() {
		{
			cycles_per_second = 2000000;
		}

		@Override
		public void clockCycle() {
			vdc.clockCycle();
			driveClock.clockCycle();
		}
	};
	MasterClock slowClock;

	/**
	 * The drive GPU takes the non-VDC screen only when it is enabled and drives exist; otherwise
	 * the VIC takes it.
	 */
	@Override protected void configureScreens() {
		vdc.connectVDU(Components.getVDU(displayVDC ? "primary" : "secondary"));
		if (driveGPUON && diskDriveController.drivesAvailable()) {
			driveGPU.connectVDU(Components.getVDU(displayVDC ? "secondary" : "primary"));
		} else {
			vicii.connectVDU(Components.getVDU(displayVDC ? "secondary" : "primary"));
		}
	}

	public void configureScreens(boolean vdc) {
		displayVDC = vdc;
		configureScreens();
	}

	public void swapScreen() {
		// Stores the inverted displayVDC as the VDCACTIVE config flag rather than rewiring the
		// screens here.
		ConfigManager.getConfig(hostID).setConfigFlagMask(ConfigConstants.VDCACTIVE, !displayVDC);
	}

	public C128PLA(String hostID) {
		super(hostID);
		diskDriveController.setReferenceClock(slave);
		mmu = new MOS8722(this);
		// Slots 0 and 1 hold the same Z80 map object, so state reached through either slot is
		// shared.
		c128_maps[0] = c128_maps[1] = new C128_Z80_Map();
		c128_maps[2] = new C128_IO_Map();
		c128_maps[3] = new C128_Map();
		// Bank 0 aliases the inherited colorRAM array, and bank 1 is a separate 1K array.
		color_ram[0] = colorRAM;
		color_ram[1] = new int[1024];
		for (int i = 0; i < c128viciibus.length; i++) {
			c128viciibus[i] = new C128VICIIBUS(i * 16384);
		}
		// Even addresses latch a 6-bit VDC register number and odd addresses read or write that
		// register's data. peek returns 0 without touching the VDC.
		d6xxIO = new IOBank() {
			@Override
			public void setByte(int AB, int DATA) {
				if ((AB & 1) == 0) {
					vdc.setAddress(DATA & 0x3f);
				} else {
					vdc.set_data(DATA);
				}
			}

			@Override
			public int peek(int address) {
				return 0;
			}

			@Override
			public int getByte(int AB) {
				return (AB & 1) == 0 ? vdc.get_status() : vdc.get_data();
			}

			@Override
			public String dump(boolean brief) {
				return "";
			}
		};
		vdc = new MOS8563OLD();
		// Both CIA1's serial-out hook and the RS232 user port call serialOUT.
		cia1.sp_out = rsuser.cia1SPOut = this::serialOUT;
		// The Z80 shares the 6510's IRQ line and gets its own separate maskable interrupt.
		z80 = new Z80(this, mos6510.IRQ, new MaskableInterrupt()) {
			@Override
			protected boolean readPort(boolean t2) {
				// Acts only on odd master ticks and returns false on even ones. With IO off, the
				// d500 and d700 pages leave DATA unchanged. Addresses 0x0000-0x0fff read common
				// RAM at AB | 0x1000; for example 0x0234 reads commonRAMTop[0x1234]. Addresses
				// 0x1000-0x13ff merge the colour nibble under the old high nibble.
				if ((masterClock.tick & 1) == 1) {
					if ((AB & 0xf000) == 0xd000) {
						if (!mmu.IO && (AB & 0xdd00) == 0xd500) {
							// nothing
						} else {
							DATA = (AB >= 0xd800 && AB < 0xdc00) ? mmu.getRAM(AB) : iogetByte();
						}
					} else if (AB < 0x1000) {
						DATA = mmu.commonRAMTop[(AB | 0x1000)];
					} else if (AB < 0x1400) {
						DATA = DATA & 0xf0 | colorRAM[AB & 0x3ff] & 0xf;
					} else {
						DATA = mmu.getRamBottom(AB);
					}
					return true;
				}
				return false;
			}

			@Override
			protected void writePort(boolean t2) {
				if ((masterClock.tick & 1) == 1) {
					if ((AB & 0xf000) == 0xd000) {
						if (AB >= 0xd800 && AB < 0xdc00) {
							mmu.updateRam(AB, DATA);
						} else if (mmu.IO || (AB & 0xdd00) != 0xd500) {
							z80IOsetByte();
						}
					} else if (AB < 0x1000) {
						mmu.commonRAMTop[(AB | 0x1000)] = DATA;
					} else if (AB < 0x1400) {
						colorRAM[AB & 0x3ff] = DATA & 0xf;
					} else {
						mmu.updateRam(AB, DATA);
					}
				}
			}
		};
		lowROM = ROMHandler.getSystemROM(hostID, "lowrom");
		midROM = ROMHandler.getSystemROM(hostID, "midrom");
		hiROM = ROMHandler.getSystemROM(hostID, "hirom");
		cpmROM = ROMHandler.getSystemROM(hostID, "cpmrom");
	}

	@Override protected void peekIO(ConsoleWindow console) {
		console.writeln(vicii.dump(true));
		console.writeln(d4xxIO.dump(true));
		console.writeln(mmu.mmuIOBank.dump(true));
		console.writeln(cia1.dump(true));
		console.writeln(cia2.dump(true));
	}

	public void adjustClock(boolean fast) {
		// When slot 1 of the cartridge port is owned by 4, the cpm clock runs at 1.0 while CP/M is
		// enabled. Otherwise it runs at 1/3 in slow mode without the Z80 and at 2/3 in every other
		// case. The master clock halves unless fast VIC or the Z80 is on, and stretching is
		// allowed only while neither CP/M nor the Z80 runs.
		fastVIC = fast;
		if (cartridgePort.owner[1] == 4) {
			if (cpm.enabled) {
				cpm.cpmClock.adjust(1.0);
			} else {
				cpm.cpmClock.adjust(!fast && !mmu.z80_enabled ? 0.3333333333333333 : 0.6666666666666666);
			}
		}
		masterClock.adjust(!fastVIC && !mmu.z80_enabled ? 0.5 : 1.0);
		allowClockStretch = !cpm.enabled && !mmu.z80_enabled;
	}

	@Override protected CBMKeyboard getKeyboard(CustomJoystick[] customJoy) {
		// The buffer size, location and maximum depend on c64_mode, so the typing buffer follows
		// the mode at every call. Restore raises an NMI on the 6510.
		return c128Keyboard = new C128_Keyboard(this, customJoy) {
			@Override protected int kbBufferSize() {
				return mmu.c64_mode ? 198 : 208;
			}

			@Override protected int kbBufferLocation() {
				return mmu.c64_mode ? 631 : 842;
			}

			@Override protected int kbBufferMaxSize() {
				return mmu.c64_mode ? 649 : 2592;
			}

			@Override protected void alt() {
				C128PLA.this.altKey();
			}

			@Override protected void restore() {
				mos6510.NMI.trigger();
			}
		};
	}

	@Override protected VICII getVICII() {
		return new VICIIe(mos6510, this, colorRAM) {
			// Sets cpuMode 3, so the next slow-clock cycle runs a single CPU cycle and then calls
			// vicii.slowMode.
			@Override public void enterSlowMode() {
				cpuMode = 3;
			}

			// Acts only when the state changes. The VDC sees both edges, while the VIC latch is
			// triggered only on the falling edge.
			@Override public void lightPen(boolean state) {
				if (state ^ lightPen) {
					vdc.trigger_lp(state);
					lightPen = state;
					if (!state) {
						trigger_lp();
					}
				}
			}
		};
	}

	@Override
	public void updateGameLoop() {
		// With drives, the slave clock takes the drive's reportable_shift if the drive clock is 2
		// MHz and 0.5 otherwise. With the drive GPU on, the serial lines are raised and ATN is
		// set, and a 1 MHz GPU clock becomes the active master at 50 frames. Without drives, the
		// VDC-only slave is used.
		if (diskDriveController.drivesAvailable()) {
			driveClock = diskDriveController.driveClock;
			slave.adjust(driveClock.cycles_per_second == 2000000 ? driveClock.reportable_shift : 0.5);
			if (driveGPUON) {
				serialBus.setCLK(Sbus_mask);
				serialBus.setDATA(true, Sbus_mask);
				serialBus.ATN = true;
				diskDriveController.ATN();
				driveGPUClock.cycles_per_second = 1000000;
				activeMasterClock = driveGPUClock;
				configureScreens();
				GameLoopController.scheduler.connectAudio(driveGPU.beeper.audioplugin);
				GameLoopController.scheduler.initialise_clocks(driveGPUClock, slave, 50, 1);
			} else {
				GameLoopController.scheduler.connectAudio(sidController.audioplugin);
				GameLoopController.scheduler.initialise_clocks(activeMasterClock, slave,
						vicii.ntsc ? 60.0 : 50.0, slaveAdjust);
			}
		} else {// no drives: the VDC alone runs on the slave clock
			GameLoopController.scheduler.connectAudio(sidController.audioplugin);
			GameLoopController.scheduler.initialise_clocks(activeMasterClock, slaveNoDrive,
					vicii.ntsc ? 60.0 : 50.0, slaveAdjust);
		}
		rsuser.setRate();
	}

	@Override
	public void setClockSpeed(int clockSpeed) {
		// Example: 1,000,000 gives a 2,000,000 master, a 1,000,000 slow clock and a 3,000,000 cpm
		// clock.
		masterClock.cycles_per_second = clockSpeed * 2;
		slowClock.cycles_per_second = clockSpeed;
		cpm.cpmClock.cycles_per_second = clockSpeed * 3;
		updateGameLoop();
	}

	@Override protected MasterClock getSIDClock() {
		return slowClock;
	}

	@Override
	public MasterClock initialiseClock() {
		// The slow clock runs on odd master ticks: VIC first, then the CPU work chosen by cpuMode,
		// then the cartridge, tape FLAG pulse, CIAs, RS232, audio and the Phi1 copy of DATA.
		MasterClock slow = slowClock = new MasterClock() {
			@Override
			public void clockCycle() {
				vicii.clockCycle();
				switch (cpuMode) {
					case 0:
						// The cases fall through on purpose, so a multiplier of 3 runs three CPU
						// cycles. A value outside 1-4 runs none.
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
						break;
					// Completes the read deferred by iogetByte on the previous even tick.
					case 1:// stretched IO read
						mos6510.read();
						cpuMode = 0;
						break;
					case 2:// stretched IO write
						mos6510.write();
						cpuMode = 0;
						break;
					case 3:
						cpu.clockCycle();
						vicii.slowMode();
						cpuMode = 0;
						break;
				}
				cartridgeCycle.clockCycle();
				if (cbm1530.motorON && cbm1530.getPulse()) {
					cia1.pulseFLAG();
				}
				cia1.clockCycle();
				cia2.clockCycle();
				if (rsuser.enable) {
					rsuser.update();
				}
				if (GameLoopController.ENABLE_AUDIO) {
					sidController.audioplugin.clockCycle();
				}
				tick++;
				Phi1DATA = DATA;
			}
		};
		return new MasterClock() {
			@Override
			public void clockCycle() {
				// Even ticks give the CPU a cycle only if the Z80 is enabled or the VIC leaves the
				// bus free. Odd ticks run the slow clock.
				if ((tick & 1) == 0) {
					if (mmu.z80_enabled || vicii.is_valid_cycle()) {
						cpu.clockCycle();
					}
				} else {
					slow.clockCycle();
				}
			}

			@Override
			public void powerCycle() {
				cia1.TOD_2.cycle();
				cia2.TOD_2.cycle();
				sidController.updateBus();
				rsuser.rs232.updateEQV();
				diskDriveController.updateDriveMechanics();
			}

			@Override
			public boolean validCycle() {
				// Odd ticks are always valid. Even ticks are valid when the Z80, the VIC or CP/M
				// allows them.
				return mmu.z80_enabled || vicii.is_valid_cycle() || (masterClock.tick & 1) == 1 || cpm.enabled;
			}
		};
	}

	@Override
	public int iogetByte() {
		// Outside the D page, 0x1000-0x13ff returns the colour nibble merged with the old high
		// nibble, and any other address returns DATA unchanged. In the D page on an even tick with
		// stretching on, the read is deferred through cpuMode 1 and the current DATA is returned
		// for now.
		if ((AB & 0xf000) != 0xd000) {
			if (AB >= 0x1000 && AB < 0x1400) {
				return DATA & 0xf0 | colorRAM[AB & 0x3ff];
			}
			return DATA;
		} else if (allowClockStretch && (masterClock.tick & 1) == 0) {
			cpuMode = 1;
			return DATA;
		} else {
			return super.iogetByte();
		}
	}

	@Override
	public void iosetByte() {
		// Same split as iogetByte. Colour writes keep only the low nibble, and a stretched D-page
		// write is deferred through cpuMode 2.
		if ((AB & 0xf000) != 0xd000) {
			if (AB >= 0x1000 && AB < 0x1400) {
				colorRAM[AB & 0x3ff] = DATA & 0xf;
			}
		} else if (allowClockStretch && (masterClock.tick & 1) == 0) {
			cpuMode = 2;
		} else {
			super.iosetByte();
		}
	}

	public void enter64mode() {
		// Disconnects CNT until the next softReset and maps d5xx to the second SID bank before
		// setting c64_mode.
		cia1.setFLAG(true);
		cia1.cnt_out = Scheduler.nullCommand;// no CNT from here on until reset
		d5xxIO = sidController.getSIDBank(1);
		mos6510.changeMemConfig();
		mmu.c64_mode = true;
		enable_extra_keys();
		mos6510.updateCustomBreakPoint();
	}

	public void setKeyboardMode(int keyboard_mode) {
		this.keyboard_mode = keyboard_mode;
		enable_extra_keys();
	}

	void enable_extra_keys() {
		// True in mode 0, or in mode 1 outside 64 mode.
		keyboard.extra_keys_on = keyboard_mode == 0
				|| keyboard_mode == 1 && !mmu.c64_mode;
	}

	@Override
	protected MOS6510 getCPU() {
		return new MOS8502(this, 87, masterClock) {
			@Override
			public void changeMemConfig() {
				int ioPort = mos6510.peekIO();
				cbm1530.set_CMSC((ioPort & 32) == 32);
				cbm1530.CDO = (ioPort & 8) == 8;
				if (mmu.c64_mode) {
					currentC64Bank = c64Banks[zone = ioPort & 7];
					setVICIIBus(); // on memory bank switch
				} else {
					colorRAM = color_ram[ioPort & 1];
					vicii.colorram = color_ram[(ioPort & 2) >> 1];
					charen = (ioPort & 4) == 0;
					if (c128Keyboard.caps_lock) {
						mos6510.input &= ~64;
					} else {
						mos6510.input |= 64;
					}
				}
			}

			@Override
			public void updateIRQ() {
				if (mmu.z80_enabled) {
					z80.updateIRQ();
				} else {
					super.updateIRQ();
				}
			}
		};
	}

	class C128VICIIBUS extends C64Core.MaskedVICIIBUS {
		C128VICIIBUS(int mask) {
			super(mask);
		}

		@Override
		public int getGFXBytePhi2(final int address) {
			AB = address | mask;
			return charen && (AB & 0x3000) == 0x1000 ? hiROM[address] : gfxram[address];
		}
	}

	@Override public void updateMemoryBlocks(int type) {
		super.updateMemoryBlocks(type);
		mmu.updateMemoryBlocks();
	}

	@Override public void setVICIIBus() {
		// Does nothing while fastVIC is set. In 128 mode the bank is the inverted low two bits of
		// CIA2 port A; for example, PA = 0x03 selects bank 0.
		if (!fastVIC) {
			if (mmu.c64_mode) {
				super.setVICIIBus();
			} else {
				final int bank = ~cia2.PA.read() & 0x03;
				gfxram = gfxbanks[bank];
				vicii.bus = c128viciibus[bank];
			}
		}
	}

	/**
	 * Pages 0-3 read bottom RAM, and pages 4-7, 8-b and c-f read ROM unless RAM1, RAM2 or RAM3 is
	 * set. ff00-ff04 are MMU registers. Writes outside ff00-ff04 always go to RAM, even under ROM.
	 */
	class C128_Map implements MemoryBank {

		@Override
		public int getDATA() {
			switch (AB >> 12) {
			default:
				return DATA = mmu.getRamBottom(AB);
			case 4:
			case 5:
			case 6:
			case 7:
				return DATA = RAM1 ? mmu.getRAM(AB) : lowROM[AB & 0x3fff];
			case 8:
			case 9:
			case 10:
			case 11:
				return DATA = RAM2 ? mmu.getRAM(AB) : rom_mid_space[AB & 0x3fff];
			case 12:
			case 13:
			case 14:
				return DATA = RAM3 ? mmu.getRAM(AB) : rom_hi_space[AB & 0x3fff];
			case 15:
				if (AB >= 0xff00 && AB < 0xff05) {
					return DATA = mmu.mmuIOBank.getByte(AB);
				} else {
					return DATA = RAM3 ? mmu.getRAM(AB) : rom_hi_space[AB & 0x3fff];
				}
			}
		}

		@Override
		public void setDATA() {
			if (AB >= 0xff00 && AB < 0xff05) {
				mmu.FFxx(AB, DATA);
			} else {
				mmu.updateRam(AB, DATA);
			}
		}

		/**
		 * Same decoding as getDATA, but it leaves DATA unchanged.
		 */
		@Override public int peek(int address) {
			switch (address >> 12) {
			default:
				return mmu.getRamBottom(address);
			case 4:
			case 5:
			case 6:
			case 7:
				return RAM1 ? mmu.getRAM(address) : lowROM[address & 0x3fff];
			case 8:
			case 9:
			case 10:
			case 11:
				return RAM2 ? mmu.getRAM(address) :  rom_mid_space[address & 0x3fff];
			case 12:
			case 13:
			case 14:
				return RAM3 ? mmu.getRAM(address) : rom_hi_space[address & 0x3fff];
			case 15:
				if (address >= 0xff00 && address < 0xff05) {
					return mmu.mmuIOBank.getByte(address);
				} else {
					return RAM3 ?  mmu.getRAM(address) : rom_hi_space[address & 0x3fff];
				}
			}
		}

		@Override
		public void poke(int peekAddress, int value) {
			mmu.updateRam(peekAddress, value);
		}
	}

	/**
	 * Differs from the plain map only in the D page, where reads and writes go to the IO handlers.
	 */
	public class C128_IO_Map extends C128_Map {

		@Override
		public int getDATA() {
			switch (AB >> 12) {
			default:
				return DATA = mmu.getRamBottom(AB);
			case 4:
			case 5:
			case 6:
			case 7:
				return DATA = RAM1 ? mmu.getRAM(AB) : lowROM[AB & 0x3fff];
			case 8:
			case 9:
			case 10:
			case 11:
				return DATA = RAM2 ? mmu.getRAM(AB) : rom_mid_space[AB & 0x3fff];
			case 13:
				return DATA = iogetByte();
			case 12:
			case 14:
				return DATA = RAM3 ? mmu.getRAM(AB) : rom_hi_space[AB & 0x3fff];
			case 15:
				if (AB >= 0xff00 && AB < 0xff05) {
					return DATA = mmu.mmuIOBank.getByte(AB);
				} else {
					return DATA = RAM3 ? mmu.getRAM(AB) : rom_hi_space[AB & 0x3fff];
				}
			}
		}

		@Override
		public void setDATA() {
			if (AB >= 0xff00 && AB < 0xff05) {
				mmu.FFxx(AB, DATA);
			} else {
				if ((AB & 0xf000) == 0xd000) {
					iosetByte();
				} else {
					mmu.updateRam(AB, DATA);
				}
			}
		}
	}

	/**
	 * Page 0 reads cpmROM while ram_bank_zero is set. Page 1 below 0x1400 reads and writes colour
	 * RAM when d5xx[0] equals 0x3e. Pages 4-e, and page f outside the MMU registers, read RAM
	 * through getRAM.
	 */
	public class C128_Z80_Map extends C128_Map {

		@Override
		public int getDATA() {
			switch (AB >> 12) {
			default: // 4 - e
				return DATA = mmu.getRAM(AB);
			case 0:
				return DATA = mmu.ram_bank_zero ? cpmROM[AB] : mmu.getRamBottom(AB);
			case 1:
				if (((mmu.d5xx[0] == 0x3e) & (AB < 0x1400))) {
					return DATA = (DATA & 0xf0) | colorRAM[AB & 0x3ff];
				} else {
					return DATA = mmu.getRamBottom(AB);
				}
			case 2:
			case 3:
				return DATA = mmu.getRamBottom(AB);
			case 0xf:
				if (AB >= 0xff00 && AB < 0xff05) {
					return DATA = mmu.mmuIOBank.getByte(AB);
				}
				return DATA = mmu.getRAM(AB);
			}
		}

		@Override
		public int peek(int address) {
			switch (address >> 12) {
			default: // 4 - e
				return mmu.getRAM(address);
			case 0:
				return mmu.ram_bank_zero ? cpmROM[address] : mmu.getRamBottom(address);
			case 1:
				if (((mmu.d5xx[0] == 0x3e) & (address < 0x1400))) {
					return (DATA & 0xf0) | colorRAM[address & 0x3ff];
				} else {
					return DATA = mmu.getRamBottom(address);
				}
			case 2:
			case 3:
				return DATA = mmu.getRamBottom(address);
			case 0xf:
				if (address >= 0xff00 && address < 0xff05) {
					return mmu.mmuIOBank.getByte(address);
				}
				return mmu.getRAM(address);
			}
		}

		@Override
		public void setDATA() {
			if (AB >= 0xff00 && AB < 0xff05) {
				mmu.FFxx(AB, DATA);
			} else if (mmu.d5xx[0] == 0x3e && AB >= 0x1000 && AB < 0x1400) {
				colorRAM[AB & 0x3ff] = DATA & 0xf;
			} else {
				mmu.updateRam(AB, DATA);
			}
		}
	}

	@Override
	public void hardReset() {
		// The scheduler is reset first and every device follows. ram_bank_zero is set so that Z80
		// page 0 reads cpmROM. softReset runs last so the CPU port and maps are rebuilt from the
		// reset MMU. A pending C64 request makes the same MMU register 5 write as forceC64Mode and
		// clears VIC register 0x30.
		GameLoopController.scheduler.reset();
		mmu.ram_bank_zero = true;
		DATA = 0;
		resetRAM();
		clearRam();
		serialBus.reset();
		diskDriveController.reset();
		vicii.reset();
		vdc.reset();
		cia1.reset();
		cia2.reset();
		sidController.reset();
		slowClock.reset();
		masterClock.reset();
		rsuser.reset();
		adjustClock(false);// reset fastVIC to standard clock access
		softReset();
		if (requestC64OnStart) {
			requestC64OnStart = false;
			mmu.mmuIOBank.setByte(5, 0xf7);
			vicii.setByte(0x30, 0x00);
		}
	}

	public void forceC64Mode() {
		mmu.mmuIOBank.setByte(5, 0xf7);
	}

	@Override
	public void softReset() {
		// Reinstalls the CNT forwarder removed by enter64mode. The VIC returns to bank 0, and
		// changeMemConfig runs after mmu.reset so it reads the reset MMU state.
		cartridgePort.reset();
		mos6510.defaultState();
		z80.defaultState();
		mmu.reset();
		cia1.cnt_out = cnt_out;
		vicii.bus = c128viciibus[0];
		enable_extra_keys();
		mos6510.changeMemConfig();
	}

	@Override public void setRAM0x0000(int block) {
		// After the superclass swaps a 16K block, the MMU refreshes its own block references. The
		// other three setters do the same.
		super.setRAM0x0000(block);
		mmu.updateMemoryBlocks();
	}

	@Override public void setRAM0x4000(int block) {
		super.setRAM0x4000(block);
		mmu.updateMemoryBlocks();
	}

	@Override public void setRAM0x8000(int block) {
		super.setRAM0x8000(block);
		mmu.updateMemoryBlocks();
	}

	@Override public void setRAM0xc000(int block) {
		super.setRAM0xc000(block);
		mmu.updateMemoryBlocks();
	}

	public void setRamMask(int mask) {
		ramBankMask = mask;
	}

	@Override
	public boolean loadPRG(byte[] file, boolean fromURL) {
		// Files of two bytes or fewer return false. In 128 mode bytes from offset 2 onward are
		// copied to start, wrapping at 16 bits. For example, a 10-byte file at 0x1c01 fills
		// 0x1c01-0x1c08 and end is 0x1c09. The result is true when start equals the pointer in
		// bytes 45-46.
		if (file.length > 2) {
			if (mmu.c64_mode) {
				return super.loadPRG(file, fromURL);
			} else {
				int filelength, l, eob = ramBank[0][56] << 8 | ramBank[0][55];
				int start;
				// A file from a URL loads at the address in its 2-byte header; otherwise at the
				// BASIC start pointer in bytes 45-46. Either way the first two file bytes are
				// skipped.
				start = fromURL ? (file[0] & 0xff) | (file[1] & 0xff) << 8
						: ramBank[0][45] | (ramBank[0][46]) << 8;
				if (fromURL) {
					l = 0;
					filelength = 2;
				} else {
					l = 0;
					filelength = 2;
				}
				for (; l < file.length - filelength; l++) {
					updateRAM(l + start & 0xffff, file[l + filelength] & 0xff);
				}
				int end = (start + file.length - filelength) & 0x1ffff;
				updateRAM(0xc4, 8);
				cia1.setByte(7, 4);
				System.out.println("filestart=" + start + " fileend=" + end + " filesize=" + file.length + " bytes");
				return (start == (ramBank[0][45] | (ramBank[0][46] << 8)));
			}
		}
		return false;
	}

	@Override public void gpuRefreshCycle() {
		MOS8563OLD vdc = this.vdc;
		VICII vicii = this.vicii;

		// Marks the drive GPU, VIC and VDC frames for display on the same refresh.
		driveGPU.displayThisFrame = true;
		vicii.displayThisFrame = true;
		vdc.displayThisFrame = true;
	}

	@Override public int idleAddress() {
		return mmu.c64_mode ? super.idleAddress() : 0xc262;
	}

	@Override public String disassemble(boolean fetchCycle) {
		return mmu.z80_enabled ? DecodeZ80.disassemble(this, fetchCycle) : super.disassemble(fetchCycle);
	}

	@Override
	public int peek(final int peekAddress) {
		// The peek offset wraps at 16 bits; for example, 0xfff0 + 0x20 peeks 0x0010. peekBank 2
		// shows the three ROMs by 16K quarter, 3 shows IO in the D page, 5 shows rom_2 from 0xa000
		// except the C page, and 6 shows VDC RAM.
		final int address = peekAddress + peekOffset & 0xffff;
		final int ret;
		switch (peekBank) {
			case 1:
				ret = memoryBlockManager.getMemoryBlock(16, memoryBlockID[address >> 14])[address & 0x3fff];
				break;
			case 2:
				switch(address >> 14){
					case 1:	ret = lowROM[address & 0x3fff];
						break;
					case 2:	ret = midROM[address & 0x3fff];
						break;
					case 3:	ret = hiROM[address & 0x3fff];
						break;
					case 0:
					default: ret = currentC64Bank.peek(address);
				}
				break;
			case 3:
				ret = (address & 0xf000) == 0xd000 ? ioPeekByte(address) : currentC64Bank.peek(address);
				break;
			case 4:
				ret = memoryBlockManager.getMemoryBlock(32, memoryBlockID[address >> 14])[address & 0x3fff];
				break;
			case 5:
				ret = address >= 0xa000 && (address & 0xf000) != 0xc000 ? rom_2[address] : currentC64Bank.peek(address);
				break;
			case 6:
				ret = vdc.peekRAM(address);
				break;
			default:
				ret = currentC64Bank.peek(address);
				break;
		}
		return ret;
	}

	@Override
	protected String[] getAvailableBanks() {
		return new String[]{"cpu", "ram", "rom", "io", "ram1", "c64rom", "vdc"};
	}

	@Override
	public int command(String[] arg, ConsoleWindow console) {
		switch (arg[0]) {
			case "vdc":
				console.writeln(vdc.stat());
				return 0;
			case "vdcmem":
				int[] convertedArgs = MachineMonitor.getConvertedArgs(arg);
				// Returns 6 when no address is given or it is negative, and 0 after printing VDC
				// memory.
				if (convertedArgs.length == 0 || convertedArgs[0] < 0) {
					return 6;
				} else {
					console.writeln(vdc.mem(convertedArgs[0]));
					return 0;
				}
			default:
				return super.command(arg, console);
		}
	}

	public final SnapshotModule c64Snapshot = new SnapshotModule() {
		@Override
		protected void createState() {
			// Writes the tick, the CPU port output, input and ddr, then the four 16-type RAM
			// blocks 12-15. restoreState must read them back in that order.
			ssw(3, masterClock.tick);
			ssw(0, mos6510.output);
			ssw(0, mos6510.input);
			ssw(0, mos6510.ddr);
			for (int ramBank = 0; ramBank < 4; ramBank++) {
				ssw(memoryBlockManager.getMemoryBlock(16, ramBank + 12));
			}
		}

		@Override
		public void restoreState(byte[] state) {
			// Legacy snapshots have no tick and no input field but do carry one extra field after
			// ddr, which is read and discarded.
			boolean newSS = state.length != 65540;// legacy snapshots are exactly 65540 bytes
			ss_pos = 0;
			snapshot = state;
			if (newSS) {
				ssr(3);
			}
			mos6510.output = ssr(0);
			if (newSS) {
				mos6510.input = ssr(0);
			}
			mos6510.ddr = ssr(0);
			if (!newSS) {
				ssr(1);
			}
			for (int ramBank = 0; ramBank < 4; ramBank++) {
				ssr(memoryBlockManager.getMemoryBlock(16, ramBank + 12));
			}
		}

		@Override
		public boolean include() {
			return true;
		}
	};

	@Override public void enableREU(boolean set) {
		mmu.enableDMA(set);
	}

	@Override
	protected void createState() {
		// Saves the four 32-type blocks 12-15 followed by the MMU d5xx array.
		for (int ramBank = 0; ramBank < 4; ramBank++) {
			ssw(memoryBlockManager.getMemoryBlock(32, ramBank + 12));
		}
		ssw(mmu.d5xx);
	}

	@Override
	public void restoreState(byte[] state) {
		ss_pos = 0;
		snapshot = state;
		for (int ramBank = 0; ramBank < 4; ramBank++) {
			ssr(memoryBlockManager.getMemoryBlock(32, ramBank + 12));
		}
		// Registers 0 to 0xa are replayed through set_byte so their side effects take effect.
		// enter64mode then runs if the MMU reports 64 mode.
		int[] d5xx = new int[mmu.d5xx.length];
		ssr(d5xx);
		for (int i = 0; i < 0xb; i++) {
			mmu.set_byte(i, d5xx[i]);
		}
		if (mmu.c64_mode) {
			enter64mode();
		}
	}

	@Override
	public MasterClock cpmClock() {
		MasterClock cpmClock = new MasterClock() {

			private int count;

			// every third cycle goes to the slow clock (CP/M) or is skipped
			@Override
			public void clockCycle() {
				// A counter cycles 1, 2, 3. With CP/M on, two of every three cycles clock the CPU
				// and the third clocks the slow clock. With it off, the third cycle is dropped and
				// the other two run the master clock.
				if (cpm.enabled) {
					if (++count == 3) {
						count = 0;
						slowClock.clockCycle();
						masterClock.tick++;
					} else {
						cpu.clockCycle();
						masterClock.tick++;
					}
				} else {
					if (++count == 3) {
						count = 0;
					} else {
						masterClock.clockCycle();
						masterClock.tick++;
					}
				}
			}

			@Override
			public void powerCycle() {
				masterClock.powerCycle();
			}

			@Override
			public boolean validCycle() {
				return masterClock.validCycle();
			}

			@Override
			public int getTick() {
				return masterClock.getTick();
			}

		};
		// Runs at 1.5 times the master rate; for example, a 2,000,000 master gives 3,000,000.
		cpmClock.cycles_per_second = masterClock.cycles_per_second * 3 >> 1;
		return cpmClock;
	}

	@Override
	public void adjustCPM() {
		adjustClock(fastVIC);
	}

	@Override
	public void stopCPU() {
		z80.stop();
	}

	@Override
	public void startCPU() {
		z80.start();
	}

	@Override public void copyFromScreen() {
		// The VDC counts as focused when the primary frame's focus matches displayVDC: primary
		// focused with the VDC on primary, or primary unfocused with the VDC on secondary.
		boolean vdcFocused = Components.getVDU("primary").frame.isFocused() == displayVDC;
		if (vdcFocused) {
			StringSelection stringSelection = new StringSelection(vdc.getScreenCharacters());
			Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
			clpbrd.setContents(stringSelection, null);
		} else {
			super.copyFromScreen();
		}
	}
}
