/*
 * Emulates a freeze cartridge whose banking mode is set by touching I/O1, while I/O2 holds 128
 * bytes of RAM followed by a readback of that mode. Freezing first raises an NMI on the CPU in
 * initFreeze, then switches to mode 2 in execFreeze.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class KCSPowerCartridge extends FreezeCartridge {

	private final int[] ram = new int[128];

	public KCSPowerCartridge(C64Core c64, CartridgeImage box) {
		super(c64, box);
	}


  @Override
	protected void initFreeze() {
		memory.mos6510.NMI.trigger();
	}

  @Override
	protected void execFreeze() {
    switchBankingMode(2);
	}

  @Override
  int defaultType() {
    return 0;
  }


  @Override
	public void connect() {
		setIO1(io1);
		setIO2(io2);
	}

  // I/O1 memory bank
	private final IOBank io1 = new IOBank() {  //$DE00 - $DEFF
		@Override
		public int getByte(int AB) {
			// Address bit 1 becomes mode bit 1 and reads also set bit 0, so a read of $DE02 gives
			// mode 3 and $DE00 gives 1; writes give 2 or 0 instead. In both cases the mode is set
			// before initialise() is called.
			bankingMode = (AB & 2);
			bankingMode |= 1;

			initialise();

			// every I/O1 address returns a copy of byte $DExx of the ROM
			return roml[AB & 8191];
		}

		@Override
		public void setByte(int AB, int DATA) {
			bankingMode = (AB & 2);
			initialise();
		}

		@Override
		public int peek(int AB) {
			return getByte(AB);
		}

		@Override
		public String dump(boolean brief) { return ""; }
	};

	// I/O2 memory bank: 128 bytes of RAM, then the banking mode
	private final IOBank io2 = new IOBank() {

		@Override
		public int getByte(int AB) {
			// Offsets $80 to $FF all return the mode in bits 7 and 6, so mode 3 reads as 192;
			// writes to those offsets are ignored.
			return (AB & 255) < 128 ? ram[AB & 127] : bankingMode << 6;
		}

		@Override
		public void setByte(int AB, int DATA) {
			if ((AB & 255) < 128) {
				ram[AB & 127] = DATA;
			}
		}

		@Override
		public int peek(int AB) {
			return getByte(AB);
		}

		@Override
		public String dump(boolean brief) { return ""; }
	};
}
