/*
 * Switches banks on any access to 0xFE0-0xFEF, using the offset and mask inherited from
 * CartBanking, then returns the byte from the newly selected bank.
 */
package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

public class EF extends CartBanking {
    EF(byte[] cart, Atari2600PLA pla) {
        super(cart, pla);
    }

    public void cs() {
        int address = pla.AB & 0xfff;
        if (address >= 0x0FE0 && address <= 0x0FEF) {
            cartBank = cartBanks[address - offset & mask];
        }
        pla.DATA = cartBank[address];
    }
}
