/*
 * Models a cartridge with no data register that changes state by counting accesses. Each IO1
 * access advances a discharge counter and zeroes the charge counter, and 65 IO1 accesses switch in
 * bank 1 with mode 1. Each IO2 access advances the charge counter, and 0xa2 (162) IO2 accesses
 * with no IO1 access in between switch to mode 3 and zero both counters. IO2 reads always return
 * bank 1 data held in roml1, and a freeze selects bank 0 in mode 2 and raises NMI.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class ActionReplay2 extends FreezeCartridge {

	boolean freeze = false;
	int discharge = 0;
	int charge = 0;
	boolean on = false;
	final int[] roml1;

	private final IOBank io1 = new IOBank() {
		@Override
		public int getByte(int AB) {
			discharge();
			return 0;
		}

		@Override
		public void setByte(int AB, int DATA) {
			discharge();
		}

		@Override
		public int peek(int address) {
			return 0;
		}

		@Override
		public String dump(boolean brief) {
			return "";
		}

		private void discharge() {
			// After it fires the counter restarts at 0, so another 65 IO1 accesses are needed.
			if (++discharge >= 65) {
				discharge = 0;
				switchBank(1);
				switchBankingMode(1);
				on = true;
			}
			// Any IO1 access restarts the IO2 count, so only an unbroken run of IO2 accesses turns
			// the cartridge off.
			charge = 0;
		}
	};

	private final IOBank io2 = new IOBank() {
		@Override
		public int getByte(int AB) {
			charge();
			// Reads bank 1 whatever bank is current, because roml1 is fixed in the constructor.
			return roml1[AB & 0x1fff];
		}

		@Override
		public void setByte(int AB, int DATA) {
			charge();
		}

		@Override
		public int peek(int AB) {
			// Unlike getByte this does not advance the charge counter, so inspecting memory leaves
			// the state unchanged.
			return roml1[AB & 0x1fff];
		}

		@Override
		public String dump(boolean brief) {
			return "";
		}

		private void charge() {
			if (++charge >= 0xa2) {
				switchBankingMode(3);
				on = false;
				charge = discharge = 0;
			}

		}
	};

	@Override
	public int readROML() {
		// Addresses 0x9f00-0x9fff are served from RAM instead of ROML.
		if (memory.AB < 0x9f00) {
			return super.readROML();
		}

		return memory.getRAM(memory.AB);
	}

	public ActionReplay2(C64Core memory, CartridgeImage image) {
		super(memory, image);
		roml1 = image.getCartridgeBank(1, false);
	}

	@Override
	public void switchBank(int bank) {
		currentBank = bank;
		roml = romh = image.getCartridgeBank(bank, false);
	}

	@Override
	public void connect() {
		setIO1(io1);
		setIO2(io2);
	}

	@Override
	int defaultType() {
		return 1;
	}

	@Override
	public void reset() {
		roml = romh;
		switchBankingMode(defaultType());
		switchBank(1);
		// Reset starts in mode 1 with bank 1 and both counters at zero, so a full run of accesses
		// is needed before either switch fires.
		charge = discharge = 0;
		on = true;
		connect();
	}

	@Override
	protected void initFreeze() {
		memory.cartridgePort.cartridgeSetNMI(false);

	}

	@Override
	protected void execFreeze() {
		connect();
		switchBankingMode(2);
		switchBank(0);
		freeze = true;
		memory.cartridgePort.cartridgeSetNMI(true);
	}

}
