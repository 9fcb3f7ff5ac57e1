/*
 * Measures the waveform of TIA voice 0 for given AUDC, AUDF and AUDV values. levels drives
 * TIASound and its audio plugin one audio clock at a time with a stub master clock, and period
 * finds how often the result repeats. The test checks each listed mode's repeat length, that every
 * sample is 0 or the volume, a pure tone's exact pattern, the 13-of-31 duty of div 31 and AUDC 0's
 * constant output.
 */
package model.atari2600.tia;

import static org.junit.jupiter.api.Assertions.*;

import gameloop.AUDIOPLUGIN;
import gameloop.MasterClock;

import org.junit.jupiter.api.Test;

class TIASoundTest {

    /**
     * Output levels of voice 0, one sample per audio clock, read back from the plugin buffer.
     */
    static int[] levels(int audc, int audf, int audv, int samples) {
        MasterClock clock = new MasterClock() {
            {
                cycles_per_second = 31440;
            }

            @Override
            public void clockCycle() {
            }
        };
        TIASound sound = new TIASound(clock);
        AUDIOPLUGIN plugin = sound.audioplugin;
        // The sample rate matches the stub clock's 31440 cycles a second, which is what lets
        // sample i be read back at buffer index 2i.
        plugin.setSampleRate(31440);
        plugin.setBufferSize(1000);
        plugin.applySampleRate();
        plugin.ON = true;
        sound.voice[0].audc = audc;
        sound.voice[0].audf = audf;
        sound.voice[0].audv = audv;
        int[] out = new int[samples];
        for (int i = 0; i < samples; i++) {
            sound.generate();
            plugin.clockCycle();
            // Each sample is two bytes, high first; the low byte is masked so it is not
            // sign-extended, and dividing by 1000 gives the volume scale the tests compare with.
            out[i] = ((plugin.buffer[2 * i] << 8) | (plugin.buffer[2 * i + 1] & 0xFF)) / 1000;
        }
        return out;
    }

    /**
     * Smallest shift under which the output repeats, after the first 100 clocks.
     */
    static int period(int[] s) {
        for (int p = 1; p < s.length / 2; p++) {
            boolean repeats = true;
            // The first 100 samples are skipped; a shift p counts only if every later sample
            // equals the one p clocks on.
            for (int i = 100; i + p < s.length && repeats; i++)
                repeats = s[i] == s[i + p];
            if (repeats)
                return p;
        }
        // -1 means no period was found below half the length, which fails the assertion.
        return -1;
    }

    @Test
    void periodsOfTheAudcModes() {
        // {AUDC, AUDF, period in audio clocks}
        int[][] cases = {{4, 3, 8}, {12, 0, 6}, {12, 1, 12}, {6, 0, 31}, {14, 0, 93}, {1, 0, 15},
                {2, 0, 465}, {9, 0, 31}, {8, 0, 511}};
        for (int[] c : cases) {
            // With 1500 samples, p can reach 749, so the 511-clock mode still fits.
            int[] s = levels(c[0], c[1], 9, 1500);
            assertEquals(c[2], period(s), "AUDC " + c[0] + " AUDF " + c[1]);
            for (int v : s)
                assertTrue(v == 0 || v == 9, "AUDV scales a one-bit output");
        }
        int[] pureTone = levels(4, 3, 15, 16);
        // AUDC 4 with AUDF 3 holds each level for 4 clocks, giving period 8, starting low for
        // three samples.
        assertArrayEquals(new int[] {0, 0, 0, 15, 15, 15, 15, 0, 0, 0, 0, 15, 15, 15, 15, 0}, pureTone);
        int[] div31 = levels(6, 0, 1, 31);
        assertEquals(13, java.util.Arrays.stream(div31).sum(), "div 31 splits 31 clocks 13 high, 18 low");
        assertArrayEquals(new int[] {5, 5, 5}, levels(0, 0, 5, 3), "AUDC 0 holds the output at AUDV");
    }
}
