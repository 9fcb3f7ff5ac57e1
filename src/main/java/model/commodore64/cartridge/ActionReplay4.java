/*
 * Emulates a freeze cartridge with four banks controlled by writes to IO1. A write sets the bank
 * and the banking mode, attaches IO2 (a ROML mirror) only when the mode is not 0, and can detach
 * both IO pages. The enabled flag records whether the pages are attached; it selects the idle
 * address and is set in step with a breakpoint update on the CPU.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class ActionReplay4 extends FreezeCartridge {

	private boolean enabled;
	private final IOBank io1 = new IOBank() {
		@Override
		public int getByte(int AB) {
			return memory.DATA;
		}

		@Override
		public void setByte(int AB, int DATA) {
			// Bit 4 becomes bank bit 1 and bit 0 stays bank bit 0, e.g. DATA 0x11 selects bank 3.
			switchBank(((DATA & 0x10) >> 3) | (DATA & 1));
			// Bit 1 sets mode bit 0 and a clear bit 3 sets mode bit 1, e.g. 0x08 gives mode 0,
			// 0x0a gives 1 and 0x02 gives 3.
			int bank = (DATA & 2) == 0x02 ? 1 : 0;
			if ((DATA & 0x08) == 0x00)
				bank |= 2;

			// In mode 0 the IO2 page goes back to SID bank 5; otherwise it mirrors ROML.
			if (bank == 0)
				resetIO2();
			else
				setIO2(io2);

			// Checked after the IO2 choice, so bit 2 detaches both pages even when IO2 was just
			// attached.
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

	public ActionReplay4(C64Core memory, CartridgeImage image) {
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
		enabled = true;
		memory.mos6510.updateCustomBreakPoint();
	}

	@Override
	public void connect() {
		enableAR();
	}

	private void disableAR() {
		resetIO();
		enabled = false;
		memory.mos6510.updateCustomBreakPoint();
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
		// Reset starts on bank 3, unlike freezing, which uses bank 0.
		switchBank(3);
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

	@Override
	public int idleAddress() {
		// The address depends on whether the IO pages are attached.
		return enabled ? 0x87b8 : 0xe5d4;

	}

}
