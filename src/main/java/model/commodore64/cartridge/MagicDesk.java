/*
 * Emulates a bank-switched ROM cartridge driven by one register at offset 0 of I/O1. Bit 7 of a
 * write sets or clears bit 1 of the banking mode, and the low six bits choose the ROM bank; reads
 * of I/O1 return memory.DATA.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class MagicDesk extends SwitchableCartridge {

	public MagicDesk(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}

	@Override
	public void connect() {
		reset();
	}

	@Override
	public void reset() {
		// The I/O1 handler is installed after super.reset(), so it is in place both on connect and
		// after every reset.
		super.reset();
		setIO1(io);
	}

	private final IOBank io = new IOBank() {

		@Override
		public int getByte(int AB) {
			return memory.DATA;
		}

		@Override
		public void setByte(int AB, int DATA) {
			if ((AB & 255) == 0) {
				// bit 7 sets or clears bit 1 of the banking mode
				if ((DATA & 128) == 128){
          switchBankingMode(bankingMode | 2);
				} else {
          switchBankingMode(bankingMode & ~2);
				}

				// bits 5 to 0, select ROM memory bank
				switchBank(DATA & 63);
			}
		}

		@Override
		public int peek(int address) {
			return getByte(address);
		}

		@Override
		public String dump(boolean brief) { return ""; }
	};


}
