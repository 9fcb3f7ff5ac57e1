package model.spectrum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gameloop.MasterClock;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AYTest {

    /**
     * clockCycle is empty so the test alone drives the tick and the chip.
     */
    private final MasterClock clock = new MasterClock() {
        @Override
        public void clockCycle() {
        }
    };
    private final AY ay = new AY(clock, null);

    private void write(int register, int value) {
        ay.setRegister(register);
        ay.setData(value);
    }

    /** One CPU T-state, as the Scheduler runs it; returns that T-state's output. */
    private int step() {
        ay.clockCycle();
        // The tick advances after the chip's cycle, the same order the Scheduler uses.
        clock.tick++;
        return ay.out();
    }

    /** T-states between two rising edges of channel A. */
    private int tonePeriod() {
        // The first rising edge only starts the count. If two edges are not seen within 100,000
        // T-states, the result is -1.
        int previous = step(), first = -1;
        for (int t = 0; t < 100_000; t++) {
            int now = step();
            if (now > previous) {
                if (first >= 0) {
                    return t - first;
                }
                first = t;
            }
            previous = now;
        }
        return -1;
    }

    /** Output of every fixed volume level, channel A steady (tone and noise off). */
    private int[] levels() {
        int[] levels = new int[16];
        // All six tone and noise bits of register 7 are set (disabled), so channel A's output is
        // its volume alone.
        write(7, 0x3F);
        for (int i = 0; i < 16; i++) {
            write(8, i);
            levels[i] = step();
        }
        return levels;
    }

    @Test
    void toneRegistersSetThePeriodAtHalfTheCpuClock() {
        // 0x3E enables tone on channel A only.
        write(7, 0x3E);
        write(8, 15);
        write(0, 10);
        // 16 AY clocks per period unit, the AY at half the CPU clock
        assertEquals(32 * 10, tonePeriod());
        // The coarse register keeps only 4 bits, so 0xF1 reads back as 0x01. The period becomes
        // 0x10A = 266, which gives 32 * 266 = 8512 T-states.
        write(1, 0xF1);
        assertEquals(0x01, ay.getData());
        assertEquals(32 * 0x10A, tonePeriod());
    }

    @Test
    void volumeTableIsLogarithmicAndRegistersReadBackMasked() {
        int[] levels = levels();
        assertEquals(0, levels[0]);
        // The ratio starts from level 2, because level 0 is silence.
        for (int i = 2; i < 16; i++) {
            assertEquals(Math.sqrt(2), levels[i] / (double) levels[i - 1], 0.01);
        }
        // Three channels at full volume must still fit in a 16-bit sample.
        assertTrue(3 * levels[15] <= Short.MAX_VALUE);
        // I/O port A: the pins (nothing connected) while an input, the latch as an output
        write(14, 0x12);
        assertEquals(0xFF, ay.getData());
        // Bit 6 of register 7 makes port A an output, so the latched 0x12 is read back.
        write(7, 0x40);
        ay.setRegister(14);
        assertEquals(0x12, ay.getData());
        // Only 4 shape bits are kept.
        write(13, 0xFF);
        assertEquals(0x0F, ay.getData());
    }

    /** Envelope levels, one per envelope step, after writing the shape. */
    private int[] envelope(int shape, int steps) {
        int[] levels = levels();
        // Bit 4 of the volume register hands channel A's level to the envelope.
        write(8, 0x10);
        write(11, 1);
        // one envelope step every 32 T-states; start just after a step so each sample below
        // falls inside its own step
        while ((clock.tick & 31) != 0) {
            step();
        }
        write(13, shape);
        int[] result = new int[steps];
        for (int i = 0; i < steps; i++) {
            // binarySearch works because levels ascend. A level missing from the table gives a
            // negative index and fails the comparison.
            result[i] = Arrays.binarySearch(levels, step());
            for (int t = 1; t < 32; t++) {
                step();
            }
        }
        return result;
    }

    @Test
    void envelopeShapesRampAsSet() {
        int[] up = new int[16], down = new int[16], zero = new int[16], top = new int[16];
        for (int i = 0; i < 16; i++) {
            up[i] = i;
            down[i] = 15 - i;
            top[i] = 15;
        }
        // Shapes 0 to 3 behave as 9, and 4 to 7 as 15. Only one of each group is checked.
        assertArrayEquals(join(down, zero), envelope(0, 32));
        assertArrayEquals(join(up, zero), envelope(4, 32));
        assertArrayEquals(join(down, down), envelope(8, 32));
        assertArrayEquals(join(down, zero), envelope(9, 32));
        assertArrayEquals(join(down, up), envelope(10, 32));
        assertArrayEquals(join(down, top), envelope(11, 32));
        assertArrayEquals(join(up, up), envelope(12, 32));
        assertArrayEquals(join(up, top), envelope(13, 32));
        assertArrayEquals(join(up, down), envelope(14, 32));
        assertArrayEquals(join(up, zero), envelope(15, 32));
    }

    private static int[] join(int[] a, int[] b) {
        int[] result = Arrays.copyOf(a, 32);
        System.arraycopy(b, 0, result, 16, 16);
        return result;
    }
}
