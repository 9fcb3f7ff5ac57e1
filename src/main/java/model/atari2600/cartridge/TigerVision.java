package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * Splits the image into 2K slices, each built into a 4K bank whose upper half is a copy of the
 * last slice, so only the lower half switches. Writes below 0x40 through setByteExtended() choose
 * the lower slice, and cs() just reads the selected bank.
 */
public class TigerVision extends Cartridge {
    private final int[][] cart_banks;
    private final int mask;
    TigerVision(Atari2600PLA pla, byte[] cart) {
        super(pla);
        int total = cart.length / 2048;
        // Example: an 8K image has 4 slices, giving mask 3.
        mask = Integer.highestOneBit(total)-1;
        cart_banks = new int[total][4096];
        int n = 0;
        for (int i = 0; i < cart.length; i++) {
            int index = i & 2047;
            cart_banks[n][index] = (int) cart[i] & 0xff;
            if(index==2047) {
                n++;
            }
        }
        cartBank = cart_banks[cart_banks.length-1];
        // Copies the last slice into the upper 2K of every bank, including the last bank itself.
        for (int[] c : cart_banks) {
            System.arraycopy(cartBank,0,c,2048,2048);
        }
    }


    @Override
    public void setByteExtended(int address, int data) {
        if (address < 0x40) {
            cartBank = cart_banks[data & mask];
        }
    }

    public void cs() {
        pla.DATA = cartBank[pla.AB & 0xfff];
    }

    @Override
    public void reset() {
        cartBank = cart_banks[cart_banks.length-1];
    }
}
