/*
 * Emulates a banked cartridge whose 32K image is shared with a Thumb core, using display data in
 * staticRAM at 0xC00 and a frequency table at 0x1C00. cs() decodes the register area below 0x80:
 * eight fetchers with start, end and pointer, fractional fetchers, a 32-bit random generator, a
 * three-voice wave mixer, and a parameter queue whose command write calls function(). Addresses
 * 0x80 and up read the current bank of ram through offset, and 0xFF6-0xFFB move offset. With fast
 * fetch on, reading an LDA-immediate opcode makes the next access use its operand as a register
 * address.
 */
package model.atari2600.cartridge;

import debug.DebugUtils;

import model.atari2600.Atari2600PLA;
import model.atari2600.cartridge.arm.Thumb;

public class DPCP extends Cartridge {
    /**
     * Holds the 32K image, indexed as bank address plus offset.
     */
    private final int[] ram;
    private final int[] staticRAM;
    private boolean fastFetch = false;
    private boolean LDAimmediate = false;
    /**
     * Argument queue filled one byte per write and consumed by function(); parameterPOS is the
     * next free slot.
     */
    private final int[] parameter = new int[8];
    private final int[] musicWaveforms = new int[3];
    /**
     * 32-bit phase accumulators; the top five bits select one of 32 samples in the voice's
     * waveform.
     */
    private final int[] musicCounter = new int[3];
    private final int[] musicFrequencies = new int[3];
    private final int[] fetcherStartCount = new int[8];
    private final int[] fetcherEndCount = new int[8];
    private final int[] fetcherPointer = new int[8];
    /**
     * Fractional fetchers use 20-bit counters: bits 8-19 are the display offset and the increment
     * is added to the whole counter on each read.
     */
    private final int[] fractionalIncrements = new int[8];
    private final int[] fractionalCounters = new int[8];

    private int parameterPOS;
    private int myAudioCycles;
    private double myFractionalClocks;
    private int myRandomNumber = 0x2B435044;
    private int offset;
    private final int frequencyOffset;
    private final int displayOffset = 0xC00;
    private final Thumb arm;
    DPCP(byte[] cart, Atari2600PLA pla) {
        super(pla);
        frequencyOffset = 0x1C00;
        // Shorter images are placed at the end of a zeroed 32K buffer, so the last bank always
        // ends at 0x7FFF.
        if(cart.length < 0x8000) {
            byte[] cartROM = new byte[0x8000];
            System.arraycopy(cart,0, cartROM, 0x8000 - cart.length, cart.length);
            cart = cartROM;
        }
        arm = new Thumb(cart);
        ram = arm.ram;
        staticRAM = arm.staticRAM;
        // Stores each byte as 0-255 so reads from ram fit the 8-bit data bus.
        for (int i = 0; i < 0x8000; i++) {
            ram[i] = (int) cart[i] & 0xff;
        }
    }

    public void cs() {
        int address = pla.AB & 0xfff;
        // Redirects the operand byte of an LDA immediate into the register area; LDAimmediate is
        // cleared right after, so only the byte following the opcode is redirected.
        if (fastFetch && LDAimmediate) {
            int peekValue = ram[(address + offset)];
            if (peekValue < 40) {
                address = peekValue;
            }
        }
        LDAimmediate = false;

        if (address < 0x80) {
            if (address < 0x40) {
                int function = address >> 3;
                address &= 7;
                int pointer = fetcherPointer[address];
                // Flag is 0x00 while the low byte lies within start down to end, else 0xff;
                // example: start 0x10, end 0x05, low 0x08 gives 8 > 11 false, so 0x00, and low
                // 0x20 gives 0xF0 > 0x0B, so 0xff.
                int flag = ((((fetcherStartCount[address] - (fetcherPointer[address] & 0xff)) & 0xff) >
                        ((fetcherStartCount[address] - fetcherEndCount[address]) & 0xff)) ? 0xff : 0x00);
                switch (function) {
                    case 0:
                        switch (address) {
                            case 0:
                                // Register 0 steps the generator forward and register 1 steps it
                                // back before returning the low byte; registers 2-4 read the upper
                                // bytes without stepping.
                                clockRandomNumberGenerator();
                                pla.DATA = myRandomNumber & 0xff;
                                break;
                            case 1:
                                priorClockRandomNumberGenerator();
                                pla.DATA = myRandomNumber & 0xff;
                                break;
                            case 2:
                                pla.DATA = (myRandomNumber >> 8) & 0xff;
                                break;
                            case 3:
                                pla.DATA = (myRandomNumber >> 16) & 0xff;
                                break;
                            case 4:
                                pla.DATA = (myRandomNumber >> 24) & 0xff;
                                break;
                            case 5:
                                updateMusicModeDataFetchers();
                                // Mixes the three voices by summing one sample from each, at
                                // display offset plus waveform times 32 plus the counter's top
                                // five bits.
                                pla.DATA = staticRAM[displayOffset + (musicWaveforms[0] << 5) + (musicCounter[0] >>> 27)] +
                                        staticRAM[displayOffset + (musicWaveforms[1] << 5) + (musicCounter[1] >>> 27)] +
                                        staticRAM[displayOffset + (musicWaveforms[2] << 5) + (musicCounter[2] >>> 27)];
                                break;
                            case 6:
                            case 7:
                                System.out.println("DCP " + DebugUtils.hex(4, pla.AB) + "," + pla.DATA + " not implemented");
                                break;
                            default:
                        }
                        break;
                    case 1:
                        pla.DATA = staticRAM[displayOffset + pointer];
                        // Pointers run upward and wrap at 0x1000.
                        fetcherPointer[address]++;
                        fetcherPointer[address] &= 0xfff;
                        break;
                    case 2:
                        pla.DATA = staticRAM[displayOffset + pointer] & flag;
                        fetcherPointer[address]++;
                        fetcherPointer[address] &= 0xfff;
                        break;
                    case 3:
                        // Example: counter 0x00180 with increment 0x80 reads offset 1, then
                        // becomes 0x00200, so the next read gives offset 2.
                        pla.DATA = staticRAM[displayOffset + (fractionalCounters[address] >> 8)];
                        fractionalCounters[address] = (fractionalCounters[address] + fractionalIncrements[address]) & 0xfffff;
                        break;
                    case 4:
                        pla.DATA = (address < 4) ? flag : 0;
                        break;
                    case 5:
                        // Functions 5-7 load the fractional fetcher from the data bus: bits 8-15
                        // here, bits 16-19 next, and in function 7 the increment, with the low
                        // byte of the counter cleared.
                        fractionalCounters[address] = (fractionalCounters[address] & 0xF00FF) | pla.DATA << 8;
                        break;
                    case 6:
                        fractionalCounters[address] = ((pla.DATA & 0xF) << 16) | (fractionalCounters[address] & 0xFFFF);
                        break;
                    case 7:
                        fractionalIncrements[address] = pla.DATA;
                        fractionalCounters[address] = (fractionalCounters[address] & 0xFFF00);
                        break;
                    default:
                        System.out.println("DCP " + DebugUtils.hex(4, pla.AB) + "," + pla.DATA + " not implemented");
                }
            } else {
                int function = (address >> 3) & 7;
                address &= 7;
                switch (function) {
                    case 0:
                        fetcherStartCount[address] = pla.DATA;
                        break;
                    case 1:
                        fetcherEndCount[address] = pla.DATA;
                        break;
                    case 2:
                        fetcherPointer[address] = (fetcherPointer[address] & 0xf00) | pla.DATA;
                        break;
                    case 3:
                        switch (address) {
                            case 0:
                                // Fast fetch is on only when the value written is 0.
                                fastFetch = (pla.DATA == 0);
                                break;
                            case 1:
                                // Bytes past the eighth are dropped until function 0 resets the
                                // queue.
                                if (parameterPOS < 8) parameter[parameterPOS++] = pla.DATA;
                                break;
                            case 2:
                                function(pla.DATA);
                                break;
                            case 5:
                            case 6:
                            case 7:
                                musicWaveforms[address - 5] = pla.DATA & 0x7f;
                                break;
                            default:
                                System.out.println("DCP " + DebugUtils.hex(4, pla.AB) + "," + pla.DATA + " not implemented");
                        }
                        break;
                    case 4:
                        // Decrements before storing, while function 7 stores before incrementing,
                        // so the two pair up as push and pop over display data.
                        fetcherPointer[address]--;
                        fetcherPointer[address] &= 0xfff;
                        writeRAM(displayOffset+fetcherPointer[address], pla.DATA);
                        break;
                    case 5:
                        fetcherPointer[address] = (fetcherPointer[address] & 0xff) | ((pla.DATA & 0xf) << 8);
                        break;
                    case 6:
                        switch (address) {
                            case 0:
                                myRandomNumber = 0x2B435044;
                                break;
                            case 1:
                                myRandomNumber = (myRandomNumber & ~0xFF) | pla.DATA;
                                break;
                            case 2:
                                myRandomNumber = (myRandomNumber & ~0xFF00) | (pla.DATA << 8);
                                break;
                            case 3:
                                myRandomNumber = (myRandomNumber & ~0xFF0000) | (pla.DATA << 16);
                                break;
                            case 4:
                                myRandomNumber = (myRandomNumber & ~0xFF000000) | (pla.DATA << 24);
                                break;
                            case 5:
                            case 6:
                            case 7:
                                // Each frequency is four little-endian bytes read from the table
                                // at 0x1C00 plus four times the written value.
                                musicFrequencies[address-5] = (staticRAM[frequencyOffset + ((pla.DATA << 2))] +
                                                                (staticRAM[frequencyOffset + ((pla.DATA << 2)) + 1] << 8) +
                                                                (staticRAM[frequencyOffset + ((pla.DATA << 2)) + 2] << 16) +
                                                                (staticRAM[frequencyOffset + ((pla.DATA << 2)) + 3] << 24));
                            default:
                        }
                        break;
                    case 7:
                        writeRAM(displayOffset + fetcherPointer[address], pla.DATA);

                        fetcherPointer[address]++;
                        fetcherPointer[address] &= 0xfff;
                        break;
                    default:
                        System.out.println("DCP " + DebugUtils.hex(4, pla.AB) + "," + pla.DATA + " not implemented");

                }

            }
        } else {
            if (address >= 0xff6 && address <= 0xfff - 4) {
                // Example: 0xFF6 gives offset 0xC00 (bank 0) and 0xFFB gives 0x5C00 (bank 5); the
                // switch comes first, so the hotspot access reads the new bank.
                offset = 0xC00 + (((address - 6) & 7) << 12);
            }
            pla.DATA = ram[address + offset];
            if (fastFetch)
                LDAimmediate = (pla.DATA == 0xa9);
        }

    }

    private void writeRAM(int address, int data) {
        staticRAM[address] = data;
    }


    private void function(int value) {
        int ROMData;
        // Parameters 0 and 1 form a little-endian 16-bit ROM address.
        ROMData = (parameter[1] << 8) | parameter[0];
        switch (value) {
            case 0x00:
                parameterPOS = 0;
                break;
            case 0x01:
                for (int i = 0; i < parameter[3]; i++) {
                    // Copies parameter[3] bytes from the image at 0xC00 plus that address into
                    // display data at the pointer of fetcher parameter[2]; a count of 0 copies
                    // nothing.
                    staticRAM[displayOffset+fetcherPointer[parameter[2]&7]+i] = ram[0xC00+ROMData+i & 0x7fff];
                }
                parameterPOS = 0;
                break;
            case 0x02:
                for (int i = 0; i < parameter[3]; i++) {
                    // Fills parameter[3] bytes with parameter[0], starting at the fetcher's
                    // pointer and wrapping within 0x1000.
                    staticRAM[displayOffset + ((fetcherPointer[parameter[2]] + i) & 0xfff)] = parameter[0];
                }
                parameterPOS = 0;
                break;
            case 0xFE:
            case 0xFF:
                // These two commands leave parameterPOS as it is, unlike the copy and fill
                // commands.
                arm.run();
                break;
            default:
                System.out.println("DCP " + DebugUtils.hex(4, pla.AB) + "," + pla.DATA + " not implemented");
        }
    }


    private void updateMusicModeDataFetchers() {
        // Converts master clock ticks to counts at 20000 per second and carries the fraction to
        // the next call.
        int cycles = pla.masterClock.tick - myAudioCycles;
        myAudioCycles = pla.masterClock.tick;
        double clocks = (20000.0 * (double) cycles) / (
                (double) pla.masterClock.cycles_per_second * 1.0)
                + myFractionalClocks;
        int wholeClocks = (int) clocks;
        myFractionalClocks = clocks - wholeClocks;
        if (wholeClocks <= 0) {
            return;
        }
        for (int x = 0; x <= 2; x++) {
            // Int overflow wraps each accumulator at 32 bits, so the phase simply cycles.
            musicCounter[x] += musicFrequencies[x] * wholeClocks;
        }
    }

    /**
     * Undoes one clockRandomNumberGenerator() step: that rotation moves bit 10 to bit 31, so the
     * top bit tells whether the XOR was applied.
     */
    private void priorClockRandomNumberGenerator() {
        myRandomNumber = ((myRandomNumber & 0x80000000) != 0) ?
                (((0x10adab1e) ^ myRandomNumber) << 11) | (((0x10adab1e) ^ myRandomNumber) >>> 21)
                : (myRandomNumber << 11) | (myRandomNumber >>> 21);
    }

    private void clockRandomNumberGenerator() {
        // Rotates right by 11 and XORs in the constant when bit 10 was set before the rotation.
        myRandomNumber = (((myRandomNumber & 0x00000400) != 0) ? 0x10adab1e : 0) ^
                ((myRandomNumber >>> 11) | (myRandomNumber << 21));
    }

    @Override
    public void reset() {
        for (int i = 0; i < 8; i++) {
            fetcherPointer[i] = fetcherEndCount[i] = fetcherStartCount[i] = fractionalCounters[i] = fractionalIncrements[i] = 0;
        }
        musicWaveforms[1]=musicWaveforms[0]=musicWaveforms[2]=0;
        myRandomNumber = 0x2B435044;
        fastFetch = false;
        LDAimmediate = false;
        // Starts in bank 5, the last one.
        offset = 0x5c00;
    }

    @Override
    public int peek(int address) {
        // Reads the current bank without side effects: no bank switch and no change to fast fetch.
        return ram[(address & 0xfff) + offset];
    }
}
