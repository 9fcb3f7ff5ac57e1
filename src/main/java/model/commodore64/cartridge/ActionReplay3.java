/*
 * Emulates a freeze cartridge with two banks, controlled by writes to IO1, while IO2 reads mirror
 * the current ROML bank and IO2 writes are ignored. Bit 0 picks the bank, bit 3 picks mode 1 when
 * set and mode 3 when clear, and bit 2 detaches both IO pages. Reset attaches the pages with mode
 * 1 and bank 1, and freezing uses mode 2 and bank 0.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class ActionReplay3 extends FreezeCartridge {

	private final IOBank io1 = new IOBank() {
		@Override
		public int getByte(int AB) {
			return memory.DATA;
		}

		@Override
		public void setByte(int AB, int DATA) {
			switchBank(DATA & 1);
			// Holds a banking mode despite its name, e.g. DATA 0x08 gives mode 1 and 0x00 gives
			// mode 3.
			int bank = (DATA & 8) == 0x08 ? 1 : 3;

			// Detaching only hands the IO pages back; the banking mode below is still applied.
			if ((DATA & 0x04) != 0)
				disableAR();

			switchBankingMode(bank);
		}

		@Override
		public int peek(int address) {
			return memory.DATA;
		}

		@Override
		public String dump(boolean brief) {
			return "";
		}

	};

	private final IOBank io2 = new IOBank() {

		@Override
		public int getByte(int AB) {
			return roml[AB & 0x1fff];
		}

		@Override
		public void setByte(int AB, int DATA) {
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

	public ActionReplay3(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}

	@Override
	public void switchBank(int bank) {
		currentBank = bank;
		roml = romh = image.getCartridgeBank(bank, false);
	}

	private void enableAR() {
		setIO1(io1);
		setIO2(io2);
	}

	@Override
	public void connect() {
		enableAR();
	}

	private void disableAR() {
		resetIO();
	}

	@Override
	int defaultType() {
		return 1;
	}

	@Override
	public void reset() {
		roml = romh;
		enableAR();
		switchBankingMode(defaultType());
		switchBank(1);
	}

	@Override
	protected void initFreeze() {
	}

	@Override
	protected void execFreeze() {
		enableAR();
		switchBankingMode(2);
		switchBank(0);
	}

}
