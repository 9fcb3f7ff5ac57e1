/*
 * Adds RAM at the bottom of the 4K window to standard 4K banking, sized from the image's leading
 * fill run. ramAddressHi is that run rounded down to a power of two, with a write area below
 * ramSize and a read area above it. A run of 0x100 gives writes at 0x00 to 0x7F and reads at 0x80
 * to 0xFF.
 */
package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

// bank switched cartridge with RAM at the start of the address space
public class CartBankingSC extends CartBanking {
	private final int ramSize;
	private final int ramAddressHi ;
	CartBankingSC(byte[] cart, Atari2600PLA pla) {
		super(cart, pla);
		ramAddressHi= Integer.highestOneBit(Atari2600_Cartridge.checkCRT(cart));
		ramSize = ramAddressHi>>1;
	}
	@Override
	public int peek(int address) {
		address &= 0xFFF;
		return ((address < 256) ? cartBanks[0] : cartBank)[address & 0xFFF];
	}
	@Override
	public void cs(){
		final int address = pla.AB & 0xFFF;
		if (address >= start && address <= end)
			cartBank = cartBanks[(address - offset) & mask];
		if (address < ramAddressHi ) { // a ram address	
			if (address < ramSize)
				cartBanks[0][address] = cartBanks[0][address | ramSize] = pla.DATA;
			pla.DATA = cartBanks[0][address];
		}else		       
		pla.DATA = cartBank[address];					
	}
}
