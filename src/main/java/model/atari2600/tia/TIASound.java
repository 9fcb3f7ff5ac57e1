package model.atari2600.tia;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;

/**
 * The two TIA audio channels. generate() is the audio clock (twice a scanline, about 31.4 kHz);
 * the plugin is clocked by the CPU clock and averages the output level into samples.
 */
public class TIASound {

    /**
     * One channel: AUDF divides the audio clock by AUDF+1, and each divided pulse steps the
     * waveform that AUDC selects. AUDV scales the one-bit output.
     */
    public static class Voice {

        int audc;
        int audf;
        int audv;
        private int divider;
        private int poly4 = 0xF, poly5 = 0x1F, poly9 = 0x1FF;
        private int div31;
        private int div3;
        private int out;

        void generate() {
            // divider runs 0 to audf, so a pulse comes every audf+1 calls; audf 0 pulses on every
            // call. Lowering audf below divider resets it on the next call.
            if (divider++ < audf)
                return;
            divider = 0;
            // 5-bit polynomial x^5+x^3+1, period 31
            poly5 = (poly5 << 1 | ((poly5 >> 4) ^ (poly5 >> 2)) & 1) & 0x1F;
            if (++div31 == 31)
                div31 = 0;
            // Bits 0-1 pick what clocks the output stage: every pulse, the div-31 pattern (two
            // pulses 18 and 13 apart) or the 5-bit polynomial.
            switch (audc & 3) {
                case 2:
                    // div31 counts 0-30; pulses at 0 and 18 are 18 and 13 apart.
                    if (div31 != 0 && div31 != 18)
                        return;
                    break;
                case 3:
                    if ((poly5 & 1) == 0)
                        return;
                    break;
            }
            // Bits 2-3 pick the output stage: 4-bit polynomial, divide by 2, 5/9-bit polynomial
            // or div 31, divide by 6.
            switch (audc) {
                case 0:
                case 11://set to 1
                    out = 1;
                    break;
                case 1:
                case 2:
                case 3://4-bit polynomial x^4+x^3+1, period 15
                    poly4 = (poly4 << 1 | ((poly4 >> 3) ^ (poly4 >> 2)) & 1) & 0xF;
                    out = poly4 & 1;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 10:
                    out ^= 1;
                    break;
                case 8://9-bit polynomial x^9+x^5+1, period 511
                    poly9 = (poly9 << 1 | ((poly9 >> 8) ^ (poly9 >> 4)) & 1) & 0x1FF;
                    out = poly9 & 1;
                    break;
                case 9:
                    out = poly5 & 1;
                    break;
                default://12-15: three pulses high, three low
                    // Toggling every third pulse gives a period of six pulses.
                    if (++div3 == 3) {
                        div3 = 0;
                        out ^= 1;
                    }
            }
        }
    }

    public final Voice[] voice = {new Voice(), new Voice()};
    public final AUDIOPLUGIN audioplugin;
    private int level;

    public TIASound(MasterClock clock) {
        audioplugin = new AUDIOPLUGIN(false, clock) {
            private int accumulator;
            private int cycles;

            @Override
            public void clockCycle() {
                // Added once per CPU cycle. level is 0-30.
                accumulator += level;
                cycles++;
                if (ON) {
                    sample += sampleincrement;
                    if (sample >= 1) {
                        sample -= 1;
                        getWaveform();
                    }
                }
            }

            @Override
            public void getWaveform() {
                // Average level over the cycles since the last sample; 30 (both channels at
                // volume 15) gives 30000.
                int out = accumulator * 1000 / cycles;
                accumulator = cycles = 0;
                // Big-endian 16-bit sample, with two bytes per sample. buffer.length must be even
                // for the equality test below to be met.
                buffer[index++] = (byte) (out >> 8);
                buffer[index++] = (byte) out;
                if (index == buffer.length)
                    GameLoopController.scheduler.audioOut();
            }
        };
    }

    /**
     * One audio clock for both channels.
     */
    void generate() {
        voice[0].generate();
        voice[1].generate();
        // Each channel gives 0 to 15, so level ranges from 0 to 30.
        level = voice[0].out * voice[0].audv + voice[1].out * voice[1].audv;
    }
}
