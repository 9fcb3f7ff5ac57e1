/*
 * Emulates a freeze cartridge with 8 KB of RAM that can appear in the ROML or ROMH window. IO1
 * writes acknowledge interrupts, enable RAM, pick one of four banks and set the mode; one special
 * value moves the RAM to ROMH. IO2 reads come from RAM or ROML, and IO2 writes reach RAM only when
 * it is enabled. RAMLO and RAMHI decide which window's writes reach the RAM, and a custom memory
 * map sends writes there and to system RAM.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;
import model.commodore64.MemoryBank;

import pcb.IOBank;

public class AtomicPower extends FreezeCartridge {

	private boolean RAMenabled;
	private boolean RAMLO, RAMHI;
	private final int[] ram = new int[8192];

	private final IOBank io1 = new IOBank() {
		@Override
		public int getByte(int AB) {
			return memory.DATA;
		}

		@Override
		public void setByte(int AB, int DATA) {
			if ((DATA & 0x40) == 0x40)
				memory.cartridgePort.resetCartridgeInterrupts();

			RAMenabled = (DATA & 0x20) == 0x20;

			switchBank((DATA & 0x18) >> 3);

			// Masking with 0xe7 ignores the bank bits 3-4, so 0x22 and 0x3a both match; this needs
			// RAM enabled, bits 0-2 equal to 2 and bits 6-7 clear.
			if ((DATA & 0xe7) == 0x22) {
				RAMHI = true;
				RAMLO = false;
				// Bit 5 is set here, so switchBank left RAM in roml and ROM in romh; these two
				// lines swap them, putting the ROM bank at ROML and the RAM at ROMH.
				roml = romh;
				romh = ram;
				switchBankingMode(0);
			} else {
				RAMHI = false;
				// Otherwise RAM sits only behind ROML, and only while enabled.
				RAMLO = RAMenabled;
				switchBankingMode((DATA & 0x03) ^ 0x01);
			}

			if ((DATA & 0x04) != 0)
				resetIO();

		}

		@Override
		public int peek(int address) {
			// Peeks read the RAM rather than the value on the data bus.
			return ram[address & 0x1fff];
		}

		@Override
		public String dump(boolean brief) {
			return "";
		}

	};
	private final IOBank io2 = new IOBank() {
		@Override
		public int getByte(int AB) {
			// When RAM is enabled this equals roml as set by switchBank, except after the ROMH
			// swap, where IO2 still reads RAM.
			return (RAMenabled ? ram : roml)[AB & 0x1fff];
		}

		@Override
		public void setByte(int AB, int DATA) {
			if (RAMenabled)
				ram[AB & 0x1fff] = DATA;
		}

		@Override
		public int peek(int AB) {
			return getByte(AB);
		}

		@Override
		public String dump(boolean brief) {
			return "";
		}

	};

	public AtomicPower(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}

	@Override
	protected void initFreeze() {
		memory.cartridgePort.cartridgeSetIRQ(false);
		memory.cartridgePort.cartridgeSetNMI(false);
	}

	@Override
	protected void execFreeze() {
		setIO1(io1);
		setIO2(io2);
		switchBankingMode(2);
		// A freeze maps the RAM at ROML so the freeze code has writable memory there.
		RAMenabled = true;
		RAMHI = false;
		RAMLO = true;
		switchBank(0);

	}

	@Override
	protected void writeROML() {
		if (RAMLO)
			ram[memory.AB & 0x1fff] = memory.DATA;
	}

	@Override
	protected void writeROMH() {
		if (RAMHI)
			ram[memory.AB & 0x1fff] = memory.DATA;
	}

	@Override
	void switchBank(int bank) {
		currentBank = bank;
		romh = image.getCartridgeBank(bank, false);
		roml = RAMenabled ? ram : romh;
	}

	@Override
	public void connect() {
		setIO1(io1);
		setIO2(io2);
	}

	@Override
	public void reset() {
		roml = romh;
		// Clearing the flags first makes the superclass reset map ROM rather than RAM.
		RAMLO = RAMHI = RAMenabled = false;
		setIO1(io1);
		setIO2(io2);
		super.reset();
	}

	@Override
	int defaultType() {
		return 1;
	}

	@Override
	MemoryBank getMap__LH_IK() {
		return new MemoryBank() {

			@Override
			public int getDATA() {
				int AB = memory.AB;
				switch (AB >> 12) {
				case 8:
				case 9:
					return readROML();
				case 10:
				case 11:
					return readROMH();
				case 13:
					return memory.iogetByte();
				case 14:
				case 15:
					return memory.rom_2[AB];
				default:
					return memory.getRAM(AB);
				}
			}

			@Override
			public void setDATA() {
				int AB = memory.AB;

				// A write in the ROML range also falls through to the final else, so system RAM is
				// updated as well.
				if ((AB & 0xe000) == 0x8000)
					writeROML();

				if ((AB & 0xe000) == 0xa000) {
					writeROMH();
					// When RAM sits at ROMH the write reaches only cartridge RAM and leaves system
					// RAM untouched.
					if (RAMHI == false)
						memory.updateRAM(AB, memory.DATA);
				} else if ((AB & 0xf000) == 0xd000)
					memory.iosetByte();
				else
					memory.updateRAM(AB, memory.DATA);
			}

			@Override
			public int peek(int peekAddress) {
				switch (peekAddress >> 12) {
				case 8:
				case 9:
					return peekROML(peekAddress);
				case 10:
				case 11:
					return peekROMH(peekAddress);
				case 13:
					return memory.ioPeekByte(peekAddress);
				case 14:
				case 15:
					return memory.rom_2[peekAddress];
				default:
					return memory.getRAM(peekAddress);
				}
			}

			@Override
			public void poke(int peekAddress, int value) {
			}

		};
	}

}
