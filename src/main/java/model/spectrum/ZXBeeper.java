/*
 * Produces beeper audio. While beepON or mic is set, each CPU cycle adds the current level to an
 * accumulator. The plugin's clockCycle grows sample by sampleincrement, and once sample passes 1
 * it calls getWaveform. getWaveform averages the accumulator over the cycles since the last
 * sample, maps the result through VICSound.voltagefunction, clamps it to 16 bits and stores it
 * big-endian, passing a full buffer to the scheduler.
 */
package model.spectrum;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;

import mos.videochip.vic.VICSound;

import pcb.AUDIO;

public class ZXBeeper extends AUDIO {

    public AUDIOPLUGIN audioplugin;

    private int accumulator;
    public boolean beepON;
    public boolean mic;
    private final int[] levels = {0, 42, 403, 420};
    private int level = 0;

    public ZXBeeper(final MasterClock clock) {
        audioplugin = new AUDIOPLUGIN(false, clock) {

            @Override
            public void getWaveform() {
                int period = clock.tick - ZXBeeper.this.lastClock;
                // Two samples in the same tick would otherwise divide by zero in getOutput.
                if (period == 0) {
                    period = 1;
                }
                ZXBeeper.this.lastClock = clock.tick;
                int out = ZXBeeper.this.getOutput(period);
                buffer[index++] = (byte) ((out & 0xFF00) >> 8);
                buffer[index++] = (byte) (out & 0xff);
                if (index == buffer.length) {
                    GameLoopController.scheduler.audioOut();
                }
            }

            @Override
            public void clockCycle() {
                if (ON) {
                    ZXBeeper.this.updateBeeper();
                    sample += sampleincrement;
                    if (sample > 1) {
                        sample -= 1;
                        getWaveform();
                    }
                }
            }
        };
    }

    /**
     * The index 0–3 selects one of four amplitudes from levels.
     */
    public void setLevel(final int level) {
        //0,1,2,3
        this.level = levels[level];
    }

    public void reset() {
        accumulator = 0;
        level = 0;
        mic = false;
        beepON = false;
    }

    public void updateBeeper() {
        if (beepON || mic) {
            accumulator += level;
        }
    }

    public int getOutput(final int period) {
        // The average level per cycle, plus one, indexes the voltage table. For example, level 420
        // held for a whole 80-cycle period gives 33600 / 80 + 1 = 421.
        final float o = VICSound.voltagefunction[(accumulator / (period)) + 1];
        accumulator = 0;
        return o < -32768 ? -32768 : o > 32767 ? 32767 : (int) o;
    }
}
