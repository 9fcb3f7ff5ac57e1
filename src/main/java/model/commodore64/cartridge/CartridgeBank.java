/*
 * Holds one cartridge bank as two 8 KB arrays, lo and hi, along with the loaded size of each.
 * setBank places a 4, 8 or 16 KB chip by the same rules as the bank class nested in CRT. Unlike
 * that class, it validates the chip type without storing it and has no enabled flag. eraseHi and
 * eraseLo refill one half with $FF without touching its size.
 */
package model.commodore64.cartridge;

import java.util.Arrays;

public class CartridgeBank {

    final int[] loRom = new int[0x2000];
    final int[] hiRom = new int[0x2000];
    int loRomSize = 0;
    int hiRomSize = 0;

    /**
     * A 4 KB chip is written twice, so the 8 KB half holds it mirrored: at $8000, loRom $0000 and
     * $1000 both start with the chip's first byte. A rejected type, address or size returns before
     * anything changes.
     */
    void setBank(int address, int[] data, int type) {
        if (type > 2 || type < 0) {
            System.out.println("Unrecognised ROM type:" + type);
            return;
        }
        if ((address & 0x9fff) != 0x8000) {
            System.out.println("Invalid Cartridge Chip address :" + address);
            return;
        }
        if (data.length == 0x1000) {  // 4k chip, mirrored in the 8k bank
            address &= 0x2000; // force LO or HI
            boolean lo = address == 0x0000;
            int[] rom = (lo) ? loRom : hiRom;
            if (lo) {
                loRomSize = 0x1000;
            } else {
                hiRomSize = 0x1000;
            }
            System.arraycopy(data, 0, rom, 0, 0x1000);
            System.arraycopy(data, 0, rom, 0x1000, 0x1000);
        } else if (data.length == 0x2000) {              // 8k chip
            address &= 0x2000;    // force LO or HI
            boolean lo = address == 0x0000;
            int[] rom = (lo) ? loRom : hiRom;

            if (lo) {
                loRomSize = 0x2000;
            } else {
                hiRomSize = 0x2000;
            }
            System.arraycopy(data, 0, rom, 0, 0x2000);
        } else if (data.length == 0x4000) { // 16kb Cartridge
            System.arraycopy(data, 0, loRom, 0, 0x2000);
            System.arraycopy(data, 0x2000, hiRom, 0, 0x2000);
            hiRomSize = 0x2000;
            loRomSize = 0x2000;
        } else {
            System.out.println("Invalid Cartridge Chip Content size :" + data.length);
            return;
        }
    }

    void eraseHi() {
        Arrays.fill(hiRom, 0xff);
    }

    void eraseLo() {
        Arrays.fill(loRom, 0xff);
    }

}
