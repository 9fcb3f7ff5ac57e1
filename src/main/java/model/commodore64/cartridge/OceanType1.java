/*
 * Emulates a bank-switched ROM cartridge in which a write to exactly $DE00 selects the ROM bank,
 * and reads of I/O1 return memory.DATA.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class OceanType1 extends SwitchableCartridge {

	public OceanType1(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}

	@Override
	public void connect() {
		setIO1(io);
	}

  @Override
  int defaultType() {
    return 0;
  }

  private final IOBank io = new IOBank() {

		@Override
		public int getByte(int AB) {
			return memory.DATA;
		}

		@Override
		public void setByte(int AB, int DATA) {
			if (AB == 0xde00) {
				// Only the low six bits count, so writing 0x41 selects bank 1.
				switchBank(DATA & 0x3f);
			}
		}

    @Override
		public int peek(int AB) {
      return memory.DATA;
		}

		@Override
		public String dump(boolean brief) { return ""; }
	};
}
