/*
 * Emulates 4K-banked cartridges where touching a hotspot address near the top of the 4K window
 * selects the bank shown there. The constructor splits the image into 4K banks, picks the first
 * hotspot from the bank count and starts in the last bank; cs switches banks first, so the byte
 * read on a hotspot already comes from the new bank.
 */
package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

public class CartBanking extends Cartridge {
	final int[][] cartBanks;
	final int start;
	final int end;
	final int offset;
	final int mask;

	CartBanking(byte[] cart, Atari2600PLA pla) {
		super(pla);
		int l, n, i;
		int numberOfBanks = cart.length / 0x1000;
		cartBanks = new int[numberOfBanks][0x1000];		
		switch (numberOfBanks) {
		case 2:
		case 3:		
			start = 0xFF8;
			break;
		case 4:
			start = 0xFF6;
			break;
		case 8:
			start = 0xFF4;
			break;
		default:
			start = 0xFF0;
			break;
		}
		// Rounds the bank count up to a power of two for the mask: 3 banks gives highestOneBit 2,
		// doubled to 4, so mask is 3.
		i = Integer.highestOneBit(numberOfBanks);
		if (i != numberOfBanks)
			i <<= 1;
		mask = i - 1;
		end = start + numberOfBanks - 1;
		// Example with 4 banks: start is 0xFF6 and offset 6, so hotspot 0xFF8 gives (0xFF8 - 6) &
		// 3 = 2, and hotspots 0xFF6 to 0xFF9 map to banks 0 to 3.
		offset = start & 0x07;
		n = 0;
		for (i = 0; i < cart.length; i++) {
			l = i & 0xFFF;
			cartBanks[n][l] = cart[i] & 0xff;
			if (l == 0xFFF)
				n++;
		}
		cartBank = cartBanks[numberOfBanks - 1];
		System.out.println(start + "," + end + "," + mask);
	}

	@Override
	public void cs() {
		final int address = pla.AB & 0xFFF;
		if (address >= start && address <= end)
			cartBank = cartBanks[(address - offset) & mask];
		pla.DATA = cartBank[address];
	}


	@Override
	public void reset() {
		cartBank = cartBanks[cartBanks.length-1];
	}
}
