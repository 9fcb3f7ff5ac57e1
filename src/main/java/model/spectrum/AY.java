package model.spectrum;

import gameloop.MasterClock;

/**
 * AY-3-8912 sound generator of the 128K models: three square-wave tone channels, a noise
 * generator, the mixer (R7), volume or envelope per channel (R8-R13) and the I/O port (R14/R15).
 * It is stepped every CPU T-state and runs at half the CPU clock.
 */
public class AY {

    /**
     * Output of one channel for the 16 amplitude levels: 3 dB (a factor of the square root of 2)
     * per step below full scale, level 0 silent. Three channels at full scale stay within 16 bits.
     */
    private static final int[] volume = new int[16];

    static {
        for (int i = 1; i < 16; i++) {
            // For example, level 15 gives 10000, level 13 gives 5000 and level 1 gives 78, so
            // three channels peak at 30000.
            volume[i] = (int) Math.round(10000 * Math.pow(2, (i - 15) / 2.0));
        }
    }

    /** Bits each register holds; unused bits read back as 0. */
    private static final int[] mask = {
        0xFF, 0x0F, 0xFF, 0x0F, 0xFF, 0x0F, 0x1F, 0xFF,
        0x1F, 0x1F, 0x1F, 0xFF, 0xFF, 0x0F, 0xFF, 0xFF
    };

    public final int[] registers = new int[16];

    private final MasterClock clock;
    private int selected;
    private int accumulator;
    private int divider;

    private final int[] toneCounter = new int[3];
    private final int[] tone = new int[3];

    private int noiseCounter;
    private int noiseLFSR = 1;

    private int envelopeCounter;
    private int envelopeStep;
    private int envelopeAttack;
    private boolean envelopeHold;
    private boolean envelopeAlternate;
    private boolean holding;

    /**
     * @param beeper not used by the chip: SpectrumAudioController mixes the two outputs
     */
    public AY(final MasterClock clock, final ZXBeeper beeper) {
        this.clock = clock;
        // All registers, counters and the envelope start from the same state as after a reset.
        reset();
    }

    public void reset() {
        for (int i = 0; i < 16; i++) {
            registers[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            toneCounter[i] = tone[i] = 0;
        }
        selected = accumulator = divider = noiseCounter = 0;
        noiseLFSR = 1;
        setEnvelope(0);
    }

    public void setRegister(final int register) {
        // Only 4 bits are kept, so the index is always 0-15 for registers and mask.
        selected = register & 0x0F;
    }

    public int getRegister() {
        return selected;
    }

    public void setData(final int data) {
        // Masking on write means reads return only the bits the register holds.
        registers[selected] = data & mask[selected];
        if (selected == 13) {
            // Every R13 write restarts the envelope, even with the same shape.
            setEnvelope(registers[13]);
        }
    }

    /**
     * The I/O port registers read the pins while the port is an input (R7 bit 6 for R14, bit 7
     * for R15); nothing drives them, so they read 0xFF.
     */
    public int getData() {
        if (selected >= 14 && (registers[7] & (selected == 14 ? 0x40 : 0x80)) == 0) {
            return 0xFF;
        }
        return registers[selected];
    }

    /**
     * Restarts the envelope. Shapes 0-7 (continue clear) ramp once and then hold 0, as shapes 9
     * and 15 do.
     */
    private void setEnvelope(final int shape) {
        // The level is envelopeStep XOR envelopeAttack. The step counts down from 15, so attack 15
        // gives a ramp of 0 to 15, and attack 0 gives 15 to 0.
        envelopeAttack = (shape & 4) != 0 ? 15 : 0;
        if ((shape & 8) == 0) {
            envelopeHold = true;
            // With hold set and alternate set when attacking, the attack flips to 0 at the end,
            // and step 0 then gives level 0.
            envelopeAlternate = envelopeAttack != 0;
        } else {
            envelopeHold = (shape & 1) != 0;
            envelopeAlternate = (shape & 2) != 0;
        }
        envelopeStep = 15;
        envelopeCounter = 0;
        holding = false;
    }

    /**
     * Called every CPU T-state. Every other T-state is an AY clock: tone counters advance every 8
     * AY clocks, so a square wave lasts 16 * period AY clocks; noise and envelope advance every 16.
     */
    public void clockCycle() {
        // AY clocks fall on even ticks; tone steps come every 8 AY clocks, which is 16 T-states.
        if ((clock.tick & 1) == 0 && (++divider & 7) == 0) {
            for (int i = 0; i < 3; i++) {
                // A period of 0 acts as 1.
                if (++toneCounter[i] >= (registers[i * 2] | registers[i * 2 + 1] << 8)) {
                    toneCounter[i] = 0;
                    tone[i] ^= 1;
                }
            }
            if ((divider & 15) == 0) {
                // A noise period of 0 acts as 1 too.
                if (++noiseCounter >= registers[6]) {
                    noiseCounter = 0;
                    // 17-bit shift register, feedback from bits 0 and 3.
                    noiseLFSR = noiseLFSR >> 1 | ((noiseLFSR ^ noiseLFSR >> 3) & 1) << 16;
                }
                // The counter stops while holding, so a held envelope keeps its level.
                if (!holding && ++envelopeCounter >= (registers[11] | registers[12] << 8)) {
                    envelopeCounter = 0;
                    if (--envelopeStep < 0) {
                        if (envelopeAlternate) {
                            envelopeAttack ^= 15;
                        }
                        holding = envelopeHold;
                        // Without hold, the shape repeats from step 15.
                        envelopeStep = holding ? 0 : 15;
                    }
                }
            }
        }
        final int mixer = registers[7];
        final int noise = noiseLFSR & 1;
        for (int i = 0; i < 3; i++) {
            // A channel with tone and noise both disabled outputs a steady level.
            if (((tone[i] | mixer >> i) & (noise | mixer >> (i + 3)) & 1) != 0) {
                final int amplitude = registers[8 + i];
                // Amplitude bit 4 makes the channel follow the envelope level instead of the fixed
                // level.
                accumulator += volume[(amplitude & 0x10) != 0 ? envelopeStep ^ envelopeAttack : amplitude];
            }
        }
    }

    /**
     * Output summed since the previous call; the caller divides it by the cycles in between.
     */
    public int out() {
        final int sum = accumulator;
        // The accumulator is cleared so the next call sums only the new cycles.
        accumulator = 0;
        return sum;
    }
}
