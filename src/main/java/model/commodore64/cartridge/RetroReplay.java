/*
 * Emulates a freeze cartridge with an Am29F010 flash ROM, 32K of RAM in four 8K banks and control
 * registers at $DE00/$DE01. Register writes select the bank, the banking mode and the freeze
 * release, plus the $DE01 options, which can be written once unless flash mode is on. switchBank
 * then recomputes which arrays back ROML, ROMH and the IO pages. RRMemoryBank wrappers route
 * $8000-$9FFF through the ROML handlers when the flash Ultimax mode is chosen. IO2 goes either to
 * cartridge memory or to a connected REU.
 */
package model.commodore64.cartridge;

import config.ConfigManager;

import model.commodore64.C64Core;
import model.commodore64.MemoryBank;

import pcb.IOBank;

public class RetroReplay extends FreezeCartridge {

	private boolean flash = true;
	private final Am29F010 am29F010;
	/**
	 * A write to $DE01 keeps this true only in flash mode, so without flash the register is
	 * write-once until reset.
	 */
	boolean de01Write; // ability to write to $DE01

	/**
	 * $de01 bit 2. If set then the freeze button doesn't freeze the machine.
	 */
	boolean noFreeze;

	/**
	 * $de01 bit 6. If set then IO2 is left to the REU.
	 */
	boolean reu;

	/**
	 * Value returned when reading $de00/$de01.
	 * Bit 0 is set while flash mode is enabled.
	 */
	int status = 1;

	boolean frozen;

	/**
	 * Backing array for the IO pages, chosen in switchBank.
	 */
	private int[] ioRam;

	/**
	 * $de00 bit 5: cartridge RAM mapped at ROML.
	 */
	private boolean RAMenabled;
	/**
	 * true while the cartridge IO is mapped in.
	 */
	private boolean enabled;
	/**
	 * $DE01 bit 1. When it is false and RAM is enabled, the IO pages always use RAM bank 0.
	 */
	boolean allowBank;
	/**
	 * Offset ORed into IO1 RAM indexes: 0x1E00 when the REU option is on without flash, so $DE80
	 * reads ioRam[0x1E80]; otherwise it reads ioRam[0x80].
	 */
	int REUmask = 0x0000;

	/**
	 * 32k cartridge RAM in four 8k banks.
	 */
	final int[][] ram = new int[4][0x2000];

	/**
	 * Eight wrappers over the C64 memory maps, installed together by ultimaxFlash and indexed by
	 * the CPU port bits.
	 */
	private final MemoryBank[] rrBanks = new MemoryBank[8];
	private final IOBank io = new IOBank() {

		@Override
		public int getByte(int AB) {
			AB &= 0xff;
			return AB <= 1 ? status : ioRam[REUmask | AB];
		}

		@Override
		public void setByte(int AB, int DATA) {
			AB &= 0xff;
			if (AB <= 1) {
				// The bank number takes bit 7 as bank bit 2 and bits 4-3 as bank bits 1-0, so 0x98
				// gives 4 | 3 = bank 7.
				int bank = (DATA & 0x80) >> 5;
				bank |= (DATA & 0x18) >> 3;
				if (AB == 0) {
					RAMenabled = (DATA & 0x20) == 0x20;
					if (frozen && (DATA & 0x40) == 0x40) {
						memory.cartridgePort.resetCartridgeInterrupts();
						frozen = false;
						status &= ~0x04;
					}
					if ((DATA & 0x04) != 0) { //  exit command
						disableRR();
						switchBankingMode(0x03);
					} else if (flash) { // flash based Retro Replay
						// Bit 0 of the mode is inverted: 0 gives 1, 2 gives 3, 3 gives 2 (the
						// flash Ultimax layout), and 1 gives 0, which is then mapped to 1.
						int newBankingMode = DATA & 0x03;
						newBankingMode ^= 0x01;
						if (newBankingMode == 2) {
							ultimaxFlash();
							bankingMode |= 0x04;
						} else {
							switchBankingMode(newBankingMode == 3 ? 3 : 1);
						}
					} else if (!frozen) {
						switchBankingMode((DATA & 0x03) ^ 1);
					}
				} else if (de01Write) { // de01
					de01Write = flash;
					reu = (DATA & 0x40) == 0x40;
					REUmask = (reu && !flash) ? 0x1e00 : 0x0000;
					noFreeze = (DATA & 0x04) == 0x04;
					allowBank = (DATA & 0x02) == 0x02;
					// IO2 goes to cartridge RAM when the REU option is off. Otherwise it is
					// released, or handed back to the REU in slot 5 when port mode bit 0 shows
					// one.
					if (!reu) {
						setIO2(io2);
					} else if ((memory.cartridgePort.mode & 1) == 0){
						resetIO2();
					} else {
						memory.cartridgePort.getCartridge(5).connect(); // reconnect current REU
					}
					status &= ~(0x02 | 0x40);
					// Only bits 1 and 6 of $DE01 are mirrored into status; bits 3, 4 and 7 are
					// mirrored below for both registers.
					status |= (DATA & 0x42); // these flags are implemented
				}
				switchBank(bank);
				status &= ~(0x08 | 0x10 | 0x80);
				status |= (DATA & (0x08 | 0x10 | 0x80));
			} else if (RAMenabled) {
				// Writes to the rest of IO1 reach memory only while RAM is enabled.
				ioRam[REUmask | AB & 0xff] = DATA;
			}
		}

		@Override
		public int peek(int AB) {
			// Register peeks return the current bus value and so have no side effects.
			if (AB == 0xde00)
				return memory.DATA;
			if (AB == 0xde01)
				return memory.DATA;
			return ioRam[REUmask | AB & 0xff];
		}

		@Override
		public String dump(boolean brief) {
			return "";
		}
	};

	private final IOBank io2 = new IOBank() {
		@Override
		public int getByte(int AB) {
			// Only the low 13 address bits are kept, so $DF00 maps to ioRam[0x1F00].
			return ioRam[AB & 0x1fff];
		}

		@Override
		public void setByte(int AB, int DATA) {
			if (RAMenabled) {
				ioRam[AB & 0x1fff] = DATA;
			}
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

	public RetroReplay(C64Core memory) {
		super(memory);
		rrBanks[0] = new RRMemoryBank(this.memory.map_______);
		rrBanks[1] = new RRMemoryBank(this.memory.map_____C_);
		rrBanks[2] = new RRMemoryBank(this.memory.map_____CK);
		rrBanks[3] = new RRMemoryBank(this.memory.map___B_CK);
		rrBanks[4] = new RRMemoryBank(this.memory.map_______);
		rrBanks[5] = new RRMemoryBank(this.memory.map_____I_);
		rrBanks[6] = new RRMemoryBank(this.memory.map_____IK);
		rrBanks[7] = new RRMemoryBank(this.memory.map___B_IK);
		am29F010 = new Am29F010(0x8000, false);
		populate(new CartridgeImage());
		enableFlash(true);
	}

	@Override
	public void populate(CartridgeImage image) {
		this.image = image;
		am29F010.initialise(image);
		reset();
	}

	private void enableRR() {
		enabled = true;
		setIO1(io);
		if (!reu) {
			setIO2(io2);
		}
	}

	/**
	 * IO2 is released, or handed back to the REU through its connect() when one is present.
	 */
	private void disableRR() {
		enabled = false;
		resetIO1();
		if ((memory.cartridgePort.mode & 1) == 0) {
			resetIO2();
		} else {
			memory.cartridgePort.getCartridge(5).connect(); // reconnect current REU
		}
	}

	@Override
	void switchBank(int bank) {
		currentBank = bank;
		romh = am29F010.getCartridgeBank(currentBank);
		roml = RAMenabled ? ram[currentBank & 0x3] : romh;
		ioRam = (!allowBank && RAMenabled) ? ram[0] : roml;
	}

	@Override
	protected void writeROML() {
		// RAM writes need the cartridge enabled; otherwise, in flash mode, the write goes to the
		// flash chip's command handler.
		if (RAMenabled && enabled) {
			roml[memory.AB & 0x1fff] = memory.DATA;
		} else if (flash) {
			am29F010.execute(memory.AB, memory.DATA);
		}
	}

	@Override
	protected int readROML() {
		if (RAMenabled) {
			return roml[memory.AB & 0x1fff];
		} else {
			return am29F010.read(memory.AB);
		}
	}

	@Override
	protected int readROMH() {
		return am29F010.read(memory.AB);
	}

	@Override
	protected void initFreeze() {
		// Freezing is skipped in flash mode or when $DE01 bit 2 has disabled it.
		if (noFreeze || flash) return;
		memory.cartridgePort.cartridgeSetIRQ(false);
		memory.cartridgePort.cartridgeSetNMI(false);
	}

	@Override
	protected void execFreeze() {
		if (noFreeze || flash) return;
		switchBankingMode(2);
		enableRR();
		frozen = true;
		status &= ~(0x08 | 0x10 | 0x80);
		// Bit 2 is set only when bit 6 is the sole status bit left.
		if (status == 0x40) {
			status |= 0x04;
		}
		switchBank(0);
	}

	public void enableFlash(boolean enable) {
		if (enable) {
			status |= 1;
			de01Write = true;
		} else {
			status &= ~1;
		}
		flash = enable;
	}

	@Override
	public void reset() {
		RAMenabled = false;
		allowBank = false;
		// The REU option starts on, so enableRR below does not map IO2 to cartridge RAM.
		reu = true;
		REUmask = 0x1E00;
		status = flash ? 1 : 0;
		super.reset();
		enableRR();
		de01Write = true;
	}

	@Override
	public void connect() {
		reset();
		if (!flash) {
			// full machine reset
			ConfigManager.getConfig(memory.hostID).reset(true);
		}
	}

	private class RRMemoryBank implements MemoryBank {

		final MemoryBank c64Bank;

		RRMemoryBank(MemoryBank c64Bank) {
			this.c64Bank = c64Bank;
		}

		@Override
		public int getDATA() {
			// Addresses whose top three bits are 100 ($8000-$9FFF) go to the ROML handlers; all
			// others go to the wrapped map.
			return (memory.AB & 0xE000) == 0x8000 ? readROML() : c64Bank.getDATA();
		}

		@Override
		public void setDATA() {
			if ((memory.AB & 0xE000) == 0x8000) writeROML();
			else c64Bank.setDATA();
		}

		@Override
		public int peek(int address) {
			return (address & 0xE000) == 0x8000 ? peekROML(address) : c64Bank.peek(address);
		}

		@Override
		public void poke(int peekAddress, int value) {
			// Pokes into the ROML range are dropped.
			if ((peekAddress & 0xE000) != 0x8000) c64Bank.poke(peekAddress, value);
		}
	}

	@Override
	int defaultType() {
		return flash ? 3 : 1;
	}

	private void ultimaxFlash() {
		MemoryBank[] c64Banks = memory.c64Banks;
		System.arraycopy(rrBanks, 0, c64Banks, 0, 8);
		// Picks the active map from the low three bits of the CPU port.
		memory.currentC64Bank = c64Banks[memory.mos6510.peekIO() & 0x07];
	}

	@Override
	public void command(int command) {
		// Command 2 goes to the parent class, and 3 and 4 turn flash off and on; other values do
		// nothing.
		if (command == 2) super.command(2);
		else if (command == 3) enableFlash(false);
		else if (command == 4) enableFlash(true);
	}
}
