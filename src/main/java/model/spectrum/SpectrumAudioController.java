/*
 * Produces the Spectrum's sound samples from one of three sources. These are the beeper's own
 * plugin, an AY plugin that mixes AY and beeper in mono or splits them across channels in stereo,
 * and a plugin that samples a SID clocked through its own MasterClock. enableSID, enableAY and
 * setStereo pick the plugin, with SID first, then AY, then beeper, and hand it to the scheduler
 * through connectAudio. The AY and SID plugins write big-endian 16-bit samples averaged over the
 * ticks since lastClock and call audioOut when the buffer fills. When switching between beeper and
 * AY, lastClock is copied to or from the beeper.
 */
package model.spectrum;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;

import mos.sid.SID;

import pcb.AUDIO;

public class SpectrumAudioController extends AUDIO {

    /**
     * Holds whether AY output is selected. Together with stereo and sidON, it decides which plugin
     * gets connected.
     */
    public boolean enabled = false;
    public boolean stereo = false;
    public boolean sidON = false;

    public final SID sid;

    public AUDIOPLUGIN audioplugin;
    public final AUDIOPLUGIN sidAudioplugin;
    public final ZXBeeper beeper;
    public final AY audio;

    private final AUDIOPLUGIN ayMono;
    private final AUDIOPLUGIN ayStereo;

    public final MasterClock sidClock;

    public SpectrumAudioController(final MasterClock clock) {
        beeper = new ZXBeeper(clock);
        audio = new AY(clock, beeper);
        // Each cycle of this clock steps the SID once, and the SID is built on this clock.
        sidClock = new MasterClock() {

            @Override
            public void clockCycle() {
                SpectrumAudioController.this.sid.clock();
            }
        };

        sid = new SID(sidClock);
        sid.set_chip_model(0);
        sidAudioplugin = new AUDIOPLUGIN(false, clock) {

            int output = 0;

            // sample grows by sampleincrement each tick. When it passes 1.0, one sample is emitted
            // and the remainder carried over. The SID output is added after that check, so this
            // tick's value counts towards the next sample.
            @Override
            public void clockCycle() {
                if (ON) {
                    sample += sampleincrement;

                    if (sample > 1.0) {
                        sample -= 1;
                        getWaveform();
                    }

                    output += sid.output();
                }
            }

            @Override
            public void getWaveform() {
                // Averages the SID output per tick since the last sample and scales it by gain.
                // period is at least 1, which avoids division by zero. For example, 6000
                // accumulated over 3 ticks gives 2000 before gain. The division is integer, so
                // 6001 gives the same result.
                int period = clock.tick - SpectrumAudioController.this.lastClock;

                if (period == 0)
                    period = 1;

                SpectrumAudioController.this.lastClock = clock.tick;

                final int out = (int) (output / period * SpectrumAudioController.this.gain);

                output = 0;

                buffer[index++] = (byte) ((out & 0xFF00) >> 8);
                buffer[index++] = (byte) (out & 0xFF);

                if (index == buffer.length) {
                    GameLoopController.scheduler.audioOut();
                }
            }
        };
        ayMono = createAudioPlugin(false, clock);
        ayStereo = createAudioPlugin(true, clock);
        audioplugin = beeper.audioplugin;
        audioplugin = sidAudioplugin;
    }

    private AUDIOPLUGIN createAudioPlugin(final boolean stereo, final MasterClock clock) {
        return new AUDIOPLUGIN(stereo, clock) {

            @Override
            public void getWaveform() {
                // In stereo, the beeper output fills the first 16-bit value and the AY average the
                // second, four bytes per frame. In mono, the AY average and the beeper output are
                // summed and halved into one value. For example, AY 900 over 3 ticks averages 300,
                // and with a beeper value of 100 the sample is 200.
                int period = clock.tick - SpectrumAudioController.this.lastClock;

                if (period == 0)
                    period = 1;

                SpectrumAudioController.this.lastClock = clock.tick;
                int beeperOut = beeper.getOutput(period);
                int out = audio.out();

                if (stereo) {
                    out /= period;
                    buffer[index++] = (byte) ((beeperOut & 0xFF00) >> 8);
                    buffer[index++] = (byte) (beeperOut & 0xFF);
                    buffer[index++] = (byte) ((out & 0xFF00) >> 8);
                    buffer[index++] = (byte) (out & 0xFF);
                } else {
                    out /= period;
                    out += beeperOut;
                    out /= 2;
                    buffer[index++] = (byte) ((out & 0xFF00) >> 8);
                    buffer[index++] = (byte) (out & 0xFF);
                }

                if (index == buffer.length) {
                    GameLoopController.scheduler.audioOut();
                }
            }

            @Override
            public void clockCycle() {
                // Each tick clocks the AY and the beeper before advancing the sample counter, so
                // both keep running between samples.
                if (ON) {
                    audio.clockCycle();
                    beeper.updateBeeper();
                    sample += sampleincrement;

                    if (sample > 1.0) {
                        sample -= 1;
                        getWaveform();
                    }
                }
            }
        };
    }

    public void switch_sid_type(int type) {
        this.sid.set_chip_model(type);
    }

    public void enableSID(final boolean enable) {
        // Does nothing unless the setting changes. Turning SID off falls back to the AY plugin
        // that matches stereo when AY is enabled. Otherwise it falls back to the beeper, whose
        // lastClock is first set from the shared one.
        if (enable ^ sidON) {
            sidON = enable;

            if (sidON) {
                audioplugin = sidAudioplugin;
            } else if (enabled) {
                audioplugin = stereo ? ayStereo : ayMono;
            } else {
                beeper.lastClock = lastClock;
                audioplugin = beeper.audioplugin;
            }

            GameLoopController.scheduler.connectAudio(audioplugin);
        }
    }

    public void enableAY(final boolean enable) {
        // Switching to AY takes lastClock from the beeper, so the first AY period starts where the
        // beeper stopped. Switching back hands lastClock to the beeper. If SID is on, it stays the
        // connected plugin either way.
        if (enable ^ enabled) {
            enabled = enable;
            if (enabled) {
                lastClock = beeper.lastClock;
                audioplugin = stereo ? ayStereo : ayMono;
            } else {
                beeper.lastClock = lastClock;
                audioplugin = beeper.audioplugin;
            }
            if (sidON) {
                audioplugin = sidAudioplugin;
            }
            GameLoopController.scheduler.connectAudio(audioplugin);
        }
    }

    public void setStereo(final boolean stereo) {
        // The new mode is always stored but only reconnected while AY is enabled. Otherwise
        // enableAY uses it later.
        if (this.stereo ^ stereo) {
            this.stereo = stereo;

            if (enabled) {
                beeper.lastClock = lastClock;
                audioplugin = stereo ? ayStereo : ayMono;
                if (sidON) {
                    audioplugin = sidAudioplugin;
                }
                GameLoopController.scheduler.connectAudio(audioplugin);
            }
        }
    }

    /**
     * Resets only the three chips; the selected plugin and lastClock are left unchanged.
     */
    public void reset() {
        audio.reset();
        beeper.reset();
        sid.reset();
    }
}
