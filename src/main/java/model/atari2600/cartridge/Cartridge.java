/*
 * Base for every cartridge mapping: subclasses implement cs by reading pla.AB and leaving the byte
 * in pla.DATA. peek reads cartBank by default, and setByteExtended does nothing unless it is
 * overridden.
 */
package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

public abstract class Cartridge {
    final Atari2600PLA pla;
    int[] cartBank;

    public Cartridge(Atari2600PLA pla) {
        this.pla = pla;
    }

    public abstract void cs();

    public int peek(int address) {
        return cartBank[address & 0xFFF];
    }

    public void setByteExtended(int address, int data) {
    };

    public abstract void reset();
}
