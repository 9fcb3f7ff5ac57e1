/*
 * Emulates a cartridge whose ROM area is backed either by ROM banks or by 32K of RAM, chosen by a
 * control byte written to I/O1 at $DE80 and above. That byte sets chipselect and bankselect, which
 * the ROML and ROMH read, write and peek overrides check on every access. The same byte also picks
 * the switched bank and the banking mode, and reset clears both selectors.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

/**
 * PageFox cartridge
 * 32K RAM (two 16K banks).
 */
public class PageFox extends SwitchableCartridge {

	private final int[] ram = new int[32768];
	/**
	 * For reads, 0 and 1 select ROM and 2 selects RAM; any other value makes readROML and readROMH
	 * return memory.DATA.
	 */
	private int chipselect = 0;
	/**
	 * Picks which 16K half of ram is used, applied as the offset bankselect << 14.
	 */
	private int bankselect = 0;

	public PageFox(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}

	@Override
	public void connect() {
		setIO1(io);
		reset();
	}

	@Override
	public void reset() {
		super.reset();
		bankselect = 0;
		chipselect = 0;
	}

	@Override
	public void writeROMH() {
		if (chipselect == 2) {
			// Writes reach RAM only while chipselect is 2; for example, AB $A123 with bankselect 1
			// stores at 0x2123 + 0x4000 = 0x6123.
			ram[(memory.AB & 16383) + (bankselect << 14)] = memory.DATA;
		}
	}

	@Override
	public void writeROML() {
		if (chipselect == 2) {
			ram[(memory.AB & 16383) + (bankselect << 14)] = memory.DATA;
		}
	}

	@Override
	public int readROML() {
		switch (chipselect) {
		case 0:
		case 1:
			return roml[memory.AB & 8191];
		case 2:
			return ram[(memory.AB & 16383) + (bankselect << 14)];
		default:
			return memory.DATA;
		}
	}

	@Override
	public int readROMH() {
		switch (chipselect) {
		case 0:
		case 1:
			return romh[memory.AB & 8191];
		case 2:
			return ram[(memory.AB & 16383) + (bankselect << 14)];
		default:
			return memory.DATA;
		}
	}

	@Override
	protected int peekROML(int peekAddress) {
		switch (chipselect) {
		case 0:
		case 1:
		case 3:
			return roml[peekAddress & 8191];
		case 2:
			return ram[(peekAddress & 16383) + (bankselect << 14)];
		default:
			return memory.DATA;
		}
	}

	@Override
	protected int peekROMH(int peekAddress) {
		switch (chipselect) {
		case 0:
		case 1:
		case 3:
			return romh[peekAddress & 8191];
		case 2:
			return ram[(peekAddress & 16383) + (bankselect << 14)];
		default:
			return memory.DATA;
		}
	}

	@Override
	int defaultType() {
		return 0;
	}

	private final IOBank io = new IOBank(){
		@Override
		public int getByte(int AB) {
			return memory.DATA;
		}

		@Override
		public void setByte(int AB, int DATA) {
			// Writes below $DE80 are ignored, so only the upper half of I/O1 acts as the control
			// register.
			if (AB < 0xde80)
				return;
			// Example: DATA 0x1A gives bankselect 1 and chipselect 2, then switchBank((4 | 1) & 3)
			// selects bank 1, and bit 4 being set gives banking mode 3.
			bankselect = (DATA >> 1) & 1;
			chipselect = (DATA >> 2) & 3;
			switchBank(((chipselect << 1) | bankselect) & 3);
			switchBankingMode((DATA & 16) == 0 ? 0 : 3);
		}

		@Override
		public int peek(int address) {
			return memory.DATA;
		}

		@Override
		public String dump(boolean brief) { return ""; }
	};
}
