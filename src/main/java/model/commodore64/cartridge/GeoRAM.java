/*
 * Emulates a paged RAM expansion of 256 KB, held as 16 blocks of 64 pages of 256 values. The
 * currently selected page is read and written through I/O1, and the block and page selectors are
 * written through I/O2.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class GeoRAM extends C64Cartridge {

	/**
	 * Indexed as [block][page][offset]: dfff picks the block (0 to 15) and dffe picks the page (0
	 * to 63).
	 */
	private final int[][][] ram = new int[16][64][256];
	private int dffe = 0;
	private int dfff = 0;
	/**
	 * Must stay declared after ram, since field initialisers run top to bottom; it starts at block
	 * 0, page 0.
	 */
	private int[] currentBank = ram[dfff][dffe];

	GeoRAM(C64Core memory) {
		super(memory);
	}

	@Override
	public void connect() {
		setIO1(io1);
		setIO2(io2);
	}

	private final IOBank io1 = new IOBank() {

		@Override
		public int getByte(int AB) {
			return currentBank[AB & 0xff];
		}

		@Override
		public void setByte(int AB, int DATA) {
			currentBank[AB & 0xff] = DATA;
		}

		@Override
		public int peek(int AB) {
			return getByte(AB);
		}

		@Override
		public String dump(boolean brief) { return ""; }
	};

	private final IOBank io2 = new IOBank() {

		@Override
		public int getByte(int AB) {
			return memory.DATA;
		}

		@Override
		public void setByte(int AB, int DATA) {
			if ((AB & 1) == 0) {
				// Even addresses set the page and odd ones set the block, and either write
				// recomputes currentBank so I/O1 follows at once; for example, writing 0x45 to an
				// even address selects page 0x45 & 0x3f = 5.
				currentBank = ram[dfff][dffe = DATA & 0x3f];
			} else {
				currentBank = ram[dfff = DATA & 0x0f][dffe];
			}
		}

		@Override
		public int peek(int address) {
			return memory.DATA;
		}

		@Override
		public String dump(boolean brief) { return ""; }
	};
}
