/*
 * Emulates an 8K cartridge of eight 1K banks laid over four 1K slots of the 4K window. The first
 * three slots are switchable, and the fourth always shows the last bank. Accessing offsets 0x3E0
 * to 0x3F7 of the fourth slot assigns a bank to slot 0, 1 or 2. Images that are not exactly 8K
 * leave every bank zero.
 */
package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

public class CartBanking1K extends Cartridge {

	private final int[][] cartBanks = new int[8][0x400];
	private int[] cartBank2;
	private int[] cartBank3;
	private int[] cartBank4;

	public CartBanking1K(byte cart[], Atari2600PLA pla) {
		super(pla);
		int[] bank = cartBanks[7];
		cartBank4 = bank;
		cartBank3 = bank;
		cartBank2 = bank;
		cartBank = bank;

		if (cart.length != 8192)
			return;
		int n = 0;
		for (int i = 0; i < cart.length; i++) {
			int l = i & 0x3FF;
			cartBanks[n][l] = cart[i] & 0xff;
			if (l == 0x3FF)
				n++;
		}
	}

	@Override
	public void cs() {
		final int address = pla.AB & 0x3FF;
		switch (pla.AB >> 10 & 0x3) {
		case 0:
			pla.DATA = cartBank[address];
			return;
		case 1:
			pla.DATA = cartBank2[address];
			return;
		case 2:
			pla.DATA = cartBank3[address];
			return;
		case 3:
			// Bits 3 and 4 choose the slot and the low three bits choose the bank: 0x3E9 gives
			// (0x3E9 >> 3) & 3 = 1 and 0x3E9 & 7 = 1, so slot 1 shows bank 1.
			if (address >= 0x3E0 && address < 0x3F8) {
				switch (address >> 3 & 3) {
				case 0:
					cartBank = cartBanks[address & 7];
					break;
				case 1:
					cartBank2 = cartBanks[address & 7];
					break;
				case 2:
					cartBank3 = cartBanks[address & 7];
					break;
				default:
					break;
				}
			}
			pla.DATA = cartBank4[address];
		}
	}

	@Override
	public int peek(int address) {
		// Uses the same slot layout as cs but never touches hotspots, so reading here changes no
		// bank.
		int slot = address >> 10 & 0x3;
		address &= 0x3FF;
		switch (slot) {
		case 0:
			return cartBank[address];
		case 1:
			return cartBank2[address];
		case 2:
			return cartBank3[address];
		case 3:
		default:
			return cartBank4[address];
		}
	}

	@Override
	public void reset() {
		int[] bank = cartBanks[7];
		cartBank4 = bank;
		cartBank3 = bank;
		cartBank2 = bank;
		cartBank = bank;
	}
}
