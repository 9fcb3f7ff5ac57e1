/*
 * Maps an image of up to 4K directly into the window. A power-of-two image is mirrored to fill 4K,
 * so 2K uses mask 0x7FF and offsets 0x800 to 0xFFF repeat it. Other sizes are copied once with the
 * rest zero, and images over 4K leave everything zero.
 */
package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

public class CartridgeRaw extends Cartridge {

	public CartridgeRaw(byte cart[], Atari2600PLA pla) {
		super(pla);
		cartBank = new int[0x1000];
		if (cart.length > 0x1000)
			return;
		int i, l;
		i = Integer.highestOneBit(cart.length);
		if (cart.length != i) 		
			for (l = 0; l < cart.length; l++)
				cartBank[l] = cart[l] & 0xff;
		else {
			i--;
	 		for (l=0;l<0x1000;l++)
	 			cartBank[l] = cart[l&i]&0xFF;
		}
	}

	@Override
	public void cs() {
		pla.DATA = cartBank[pla.AB & 0xFFF];
	}

	@Override
	public void reset() {
	}
}
