/*
 * Configures the C64 core for tune playback, with a reduced video chip that only counts raster
 * positions, a fixed per-cycle order of chips and no saved state.
 */
package app.prinovia;

import gameloop.GameLoopController;
import gameloop.MasterClock;

import input.MouseDevice;

import model.commodore64.C64Core;

import mos.cpu.MOS6510;
import mos.sid.SID;
import mos.videochip.vicii.VICII;

import pcb.GPU;

public class SIDPLA extends C64Core {

	public SIDPLA(String hostID) {
		super(hostID);
	}

	@Override
	public GPU getCurrentGPU() {
		return vicii;
	}

	@Override
	protected MOS6510 getCPU() {
		return new MOS6510(this, 23, masterClock) {
			@Override
			public void changeMemConfig() {
				// The low three bits read from the processor port select one of eight memory bank
				// layouts.
				currentC64Bank = c64Banks[peekIO() & 7];
			}
		};
	}

	@Override
	protected VICII getVICII() {
		return new VICII(mos6510, this, colorRAM) {

			int cycle = 0;

			@Override
			public void reset() {
			}

			@Override
			public void clockCycle() {
				// Each line is 63 cycles (0–62) and each frame 312 lines (0–311); raster matches
				// are checked once per line.
				if (++cycle > 62) {
					cycle = 0;
					if (++raster > 311) {
						raster = 0;
					}
					checkRasterMatches();
				}
			}

			@Override
			public void setByte(int address, int data) {
				// A write picks the register by the low six address bits and completes it at once.
				register = registers[address & 0x3F];
				register.setByte(data);
				register.endOfCycle();
			}
		};
	}

	@Override
	public int getTime() {
		return 0;
	}

	@Override
	public void updateRAM(int address, int data) {
		// The top two address bits pick a 16 KB bank and the low 14 bits the offset, so 0xD418
		// lands in bank 3 at 0x1418.
		ramBank[address >> 14][address & 0x3FFF] = data;
	}

	@Override
	protected MasterClock initialiseClock() {
		return new MasterClock() {

			{
				cycles_per_second = 985248;
			}

			@Override
			public void clockCycle() {
				// Within a cycle the video chip runs before the CPU, then both CIAs, then audio.
				vicii.clockCycle();
				cpu.clockCycle();
				cia1.clockCycle();
				cia2.clockCycle();
				sidController.audioplugin.clockCycle();
			}

			@Override
			public void powerCycle() {
				cia1.TOD_2.cycle();
				cia2.TOD_2.cycle();
			}
		};
	}

	@Override
	public void setClockSpeed(int clockSpeed) {
		masterClock.cycles_per_second = clockSpeed;
		updateGameLoop();
	}

	@Override
	protected int idleAddress() {
		return cartridgePort.c64Cartridge[3].idleAddress();
	}

	@Override
	public void hardReset() {
		GameLoopController.scheduler.reset();
		resetRAM();
		clearRam();
		vicii.reset();
		cia1.reset();
		cia2.reset();
		sidController.reset();
		softReset();
	}

	@Override
	protected MouseDevice getMouse() {
		return SID.nullMouse;
	}

	@Override
	protected void createState() {
	}

}
