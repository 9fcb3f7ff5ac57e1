/*
 * Emulates a cartridge with two switchable 4K ROM banks, 2K of display data and eight data
 * fetchers reached through the register area at 0x000-0x07F. Writes to 0x40-0x7F load each
 * fetcher's start count, end count and pointer, and reads from 0x00-0x3F return display bytes,
 * masked bytes, random bytes or a music amplitude while stepping the pointer. Fetchers 5 to 7 can
 * be put into music mode, where updateMusicModeDataFetchers() advances them from elapsed master
 * clock ticks rather than per read.
 */
package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

public class DPC extends Cartridge {
    /**
     * Indexed by a 3-bit value with one bit set for each music fetcher whose mask is currently on.
     */
    private static final int[] musicAmplitudes = new int[]{
            0x00, 0x04, 0x05, 0x09, 0x06, 0x0A, 0x0B, 0x0F
    };
    private static final int[] rng = new int[255];

    static {
        // Only bits 7, 5, 4 and 3 feed the inverted XOR, because the &1 keeps bit 0 of it; trace:
        // 0 becomes 1, then 1 becomes 3, so rng starts 0, 1, 3.
        int LFSR = 0;
        for (int i = 0; i < rng.length; i++) {
            rng[i] = LFSR & 0xff;
            LFSR = (LFSR << 1) | ((~((LFSR >> 7) ^ (LFSR >> 5) ^ ((LFSR >> 4) ^ (LFSR >> 3))) & 1));
        }
    }

    private final int[] fetcherStartCount = new int[8];
    private final int[] fetcherEndCount = new int[8];
    private final int[] fetcherPointer = new int[8];
    private final int[] fetcherMask = new int[8];
    private final boolean[] musicMode = new boolean[3];
    private int myAudioCycles;

    private double myFractionalClocks;
    private int rngPOS = 0;
    private final int[][] cartBanks = new int[2][4096];
    private final int[] display = new int[2048];

    /**
     * The image needs at least 0x2800 bytes: two 4K banks, then the 2K display block at 0x2000.
     */
    DPC(byte[] cart, Atari2600PLA pla) {
        super(pla);
        for (int i = 0; i < 4096; i++) {
            cartBanks[0][i] = (int) cart[i] & 0xff;
            cartBanks[1][i] = (int) cart[i | 0x1000] & 0xff;
        }
        for (int i = 0; i < 2048; i++) {
            display[i] = (int) cart[i | 0x2000] & 0xff;
        }
        cartBank = cartBanks[1];
    }


    public void cs() {
        int address = pla.AB & 0xfff;
        // Addresses 0x000-0x07F are fetcher registers; everything else reads ROM.
        if ((address & 0xf80) == 0) {
            address &= 0x7f;
            if (address < 0x40) {
                // Bits 3-5 give the function and bits 0-2 the fetcher, so 0x0A reads function 1 of
                // fetcher 2.
                int function = address >> 3;
                address &= 7;
                int pointer = fetcherPointer[address];
                // The mask turns on when the pointer's low byte reaches the start count and off
                // when it reaches the end count, checked before the read.
                if ((pointer & 0xff) == fetcherStartCount[address]) {
                    fetcherMask[address] = 0xff;
                } else if ((pointer & 0xff) == fetcherEndCount[address]) {
                    fetcherMask[address] = 0;
                }

                switch (function) {
                    case 0:
                        switch (address) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                // Steps through the 255-byte table and wraps to its first entry.
                                pla.DATA = rng[rngPOS++];
                                if (rngPOS >= 255) {
                                    rngPOS = 0;
                                }
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                updateMusicModeDataFetchers();
                                int i = 0;
                                if (musicMode[0] && fetcherMask[5] != 0) i |= 1;
                                if (musicMode[1] && fetcherMask[6] != 0) i |= 2;
                                if (musicMode[2] && fetcherMask[7] != 0) i |= 4;
                                pla.DATA = musicAmplitudes[i];
                                break;
                            default:
                        }
                        break;
                    case 1:
                        // Display data is read from the end backwards, so a pointer of 0 reads
                        // display[2047].
                        pla.DATA = display[2047 - pointer];
                        break;
                    case 2:
                        pla.DATA = display[2047 - pointer] & fetcherMask[address];
                        break;
                    default:
                }
                // Music-mode fetchers keep their pointer, since only updateMusicModeDataFetchers()
                // moves them; every other read decrements it, wrapping 0 to 0x7FF.
                if (!(address >= 5 && musicMode[address - 5])) {
                    fetcherPointer[address]--;
                    fetcherPointer[address] &= 0x7ff;
                }
            } else {
                // Write addresses 0x40-0x7F give functions 0-7 in bits 3-5.
                int function = (address >> 3) & 7;
                address &= 7;
                switch (function) {
                    case 0:
                        fetcherStartCount[address] = pla.DATA;
                        fetcherMask[address] = 0;
                        break;
                    case 1:
                        fetcherEndCount[address] = pla.DATA;
                        break;
                    case 2:
                        if (address >= 5 && musicMode[address - 5]) {
                            // In music mode the low byte reloads from the start count and the
                            // written value is ignored.
                            fetcherPointer[address] = (fetcherPointer[address] & 0x700) | fetcherStartCount[address];
                        } else {
                            fetcherPointer[address] = (fetcherPointer[address] & 0x700) | pla.DATA;
                        }
                        break;
                    case 3:
                        // Bits 0-2 of the value form the pointer's high three bits, and bit 4
                        // turns music mode on for fetchers 5 to 7.
                        fetcherPointer[address] = (fetcherPointer[address] & 0xff) | ((pla.DATA & 7) << 8);
                        if (address >= 5) {
                            musicMode[address - 5] = ((pla.DATA & 0x10) == 0x10);
                        }
                        break;
                    case 6:
                        rngPOS = 0;
                        break;
                    default:
                }
            }

        } else {
            // 0xFF8 selects bank 0 and 0xFFF9 bank 1; the switch comes first, so this access
            // already reads the new bank.
            if ((address & 0xffe) == 0xff8) {
                cartBank = cartBanks[address & 1];
            }
            pla.DATA = cartBank[address];
        }
    }

    private void updateMusicModeDataFetchers() {
        // Converts ticks since the last call into counts at 20000 per second and carries the
        // fraction, so no time is lost between calls.
        int cycles = pla.masterClock.tick - myAudioCycles;
        myAudioCycles = pla.masterClock.tick;
        double clocks = (20000.0 * cycles) /
                (pla.masterClock.cycles_per_second * 1.0)
                + myFractionalClocks;
        int wholeClocks = (int) clocks;
        myFractionalClocks = clocks - wholeClocks;
        if (wholeClocks <= 0) return;
        for (int x = 5; x <= 7; x++) {
            if (musicMode[x - 5]) {
                int top = (fetcherStartCount[x] + 1);
                int newLow = fetcherPointer[x] & 0xff;
                if (fetcherStartCount[x] != 0) {
                    // Counts the low byte down and wraps it into 0..start; example: start 9, low 3
                    // and 5 clocks give top 10 and 3 - 5 = -2, then 8.
                    newLow -= wholeClocks % top;
                    if (newLow < 0) {
                        newLow += top;
                    }
                } else {
                    newLow = 0;
                }
                // The mask is off once the low byte is at or below the end count and on while it
                // lies between end and start.
                if (newLow <= fetcherEndCount[x]) {
                    fetcherMask[x] = 0;
                } else if (newLow <= fetcherStartCount[x]) {
                    fetcherMask[x] = 0xff;
                }
                fetcherPointer[x] = (fetcherPointer[x] & 0x700) | (newLow & 0xffff);
            }
        }
    }

    @Override
    public void reset() {
        cartBank = cartBanks[1];
        // Clears only the masks; counts and pointers keep their values.
        for (int i = 0; i < 8; i++) fetcherMask[i] = 0;

    }
}
