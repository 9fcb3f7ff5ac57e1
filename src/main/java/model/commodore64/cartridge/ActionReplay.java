/*
 * Emulates a freeze cartridge that is controlled by writes to the IO1 page and whose IO2 page
 * mirrors the current ROML window. An IO1 write can acknowledge cartridge interrupts, enable the 8
 * KB RAM, pick one of four banks, detach both IO pages and set the banking mode. Freezing
 * reattaches the pages and forces mode 2 with bank 0.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class ActionReplay extends FreezeCartridge {

	private boolean enabled;
	private boolean RAMenabled;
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
			// Bits 3-4 give bank 0-3, e.g. DATA 0x18 selects bank 3; RAMenabled is updated first
			// because switchBank reads it to choose what roml points at.
			switchBank((DATA & 0x18) >> 3);

			if ((DATA & 0x04) != 0)
				disableAR();

			// The XOR inverts bit 0: bits 0-1 of 0 give mode 1, 1 gives 0, 2 gives 3 and 3 gives
			// 2.
			switchBankingMode((DATA & 0x03) ^ 0x01);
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

	public ActionReplay(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}

	@Override
	public void switchBank(int bank) {
		currentBank = bank;
		romh = image.getCartridgeBank(bank, false);
		// With RAM enabled, ROML accesses go to the RAM array; otherwise both windows show the
		// same ROM bank.
		roml = RAMenabled ? ram : romh;
	}

	@Override
	protected void writeROML() {
		if (RAMenabled)
			ram[memory.AB & 0x1fff] = memory.DATA;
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
		// Cleared first so a later switchBank maps the ROM bank, not the RAM, into roml.
		RAMenabled = false;
		enableAR();
		super.reset();
	}

	@Override
	protected void initFreeze() {
		memory.cartridgePort.cartridgeSetIRQ(false);
		memory.cartridgePort.cartridgeSetNMI(false);
	}

	@Override
	protected void execFreeze() {
		enableAR();
		switchBankingMode(2);
		switchBank(0);
	}

	@Override
	public int idleAddress() {
		return 0xe5d4;

	}

}
