/*
 * Emulates a 16K image of eight 2K banks. The lower half of the 4K window shows a switchable bank,
 * offsets 0x800 to 0x9FF hold 256 bytes of RAM, and 0xA00 to 0xFFF show bank 7, where hotspots
 * 0xFE0 to 0xFF7 choose the lower bank. Any other image size leaves the banks zero.
 */
package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

public class CartBanking2K extends Cartridge {
	private final int[][] cartBanks = new int[8][0x800];
	private final int[] ram = new int[256];
	private final int[] bank7;

	public CartBanking2K(byte[] cart, Atari2600PLA pla) {
		super(pla);
		cartBank = bank7 = cartBanks[7];
		if (cart.length != 0x4000)
			return;
		int n = 0;
		for (int i = 0; i < cart.length; i++) {
			int l = i & 0x7FF;
			cartBanks[n][l] = cart[i] & 0xff;
			if (l == 0x7FF)
				n++;
		}
	}

	@Override
	public void cs() {
		final int address = pla.AB & 0x7FF;
		switch (pla.AB >> 9 & 0x7) {
		case 0:
		case 1:
		case 2:
		case 3:
			pla.DATA = cartBank[address];
			break;
		case 4:
			// Accesses at 0x800 to 0x8FF store whatever is on the data bus; 0x900 to 0x9FF only
			// read the same 256 bytes back.
			if ((address & 0x1ff) < 256)
				ram[address] = pla.DATA;
			pla.DATA = ram[address & 0xff];
			break;
		case 5:
		case 6:
		case 7:
			if (address >= 0x7E0 && address < 0x7F8)
				cartBank = cartBanks[address & 7];
			pla.DATA = bank7[address];
			break;
		default:
			break;
		}
	}

	@Override
	public int peek(int address) {
		int slot = (address >> 9 & 0x07);
		address &= 0x7FF;
		switch (slot) {
		case 0:
		case 1:
		case 2:
		case 3:
			return cartBank[address];
		case 4:
			return ram[address & 0xff];
		default:
			return bank7[address];
		}
	}

	@Override
	public void reset() {
		cartBank = bank7;
	}
}
