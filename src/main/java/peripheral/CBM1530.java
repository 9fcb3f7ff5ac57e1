/*
 * Emulates a cassette deck that advances once per call to getPulse. In playback it moves a time
 * counter by stepSpeed and returns true at the next TAP pulse position, but only at normal speed.
 * In record mode it measures the time between rising CDO edges and stages the intervals as TAP
 * pulse bytes. CSS and CMSC decide the motor state through update_motor, and motor_ttl delays
 * shutdown. Both stop and motor timeout flush the staged bytes into the tape image through
 * insert_new_data. The FileLoader subclass resets the tape on load and empties the image on
 * newFile.
 */
package peripheral;

import app.Application;

import config.CBMConfig;
import config.ConfigManager;

import files.FileFormat;
import files.FileLoader;
import files.T64;
import files.TAP;

import java.io.File;

import javax.swing.JMenu;

import pcb.ComputerPLA;

public class CBM1530 {
    private boolean forward = true, last_CDO;
    /**
     * Staging area for recorded pulse bytes. It is flushed once it is within four bytes of full,
     * so a four-byte long-pulse entry always fits.
     */
    private final byte[] write_buffer = new byte[65536];
    private int write_buffer_pos, record_start, last_tape_pulse;
    private boolean rw = true;
    public int timer;
    private int next;
    public int currentTime = 0;
    private int previousPulse = 0;
    private int tapePulseDelayCount = 0;
    public final FileLoader file_loader;

    public final TAP tap;
    public boolean motorON = false;
    public boolean CDO = false;
    public boolean CSS = true;
    private boolean CMSC = false;

    private final CBMConfig config_2;
    public final ComputerPLA memory;
    private int stepSpeed = 0;

    public CBM1530(ComputerPLA memory) {
        this.memory = memory;
        var t64 = new T64(memory);
        tap = new TAP();
        file_loader = new FileLoader(new FileFormat[]{tap, t64}, "tape", new File(Application.paths.getFilename(memory.hostID + "_TAPE"))) {
            @Override
            public void load() {
                super.load();
                CBM1530.this.reset_tape();
            }

            @Override
            public void newFile() {
                CBM1530.this.tap.dataBuffer = new byte[0];
                CBM1530.this.reset_tape();
                CBM1530.this.tap.total_time = 0L;
            }
        };
        config_2 = (CBMConfig) ConfigManager.getConfig(memory.hostID);
    }

    public void set_CMSC(boolean set) {
        if (set ^ CMSC) {
            CMSC = set;
            update_motor();
        }
    }

    private void update_motor() {
        // The motor runs only while both CMSC and CSS are false. Otherwise a running motor gets a
        // 32000-call grace period, counted down in getPulse, before it stops.
        if (CMSC || CSS) {
            if (motorON) motor_ttl = 32000;
        } else {
            motorON = true;
            motor_ttl = 0;
        }
    }

    private int motor_ttl;

    private int getTapePulseDelay() {
        // Stops the deck when the tape end is reached while a button is held, then still fetches
        // the next pulse length.
        if (tap.eoi && !CSS) stop();
        return tap.get_next_pulse();
    }

    private void reset_tape() {
        tap.reset();
        currentTime = 0;
        stop();
        previousPulse = 0;
        next = getTapePulseDelay();
        last_CDO = CDO;
    }

    public JMenu menu() {
        var cbmConfig = (CBMConfig) ConfigManager.getConfig(config_2.hostID);
        return cbmConfig.datasette.tapeMenu(file_loader);
    }

    protected void CSS(boolean set) {
        CSS = set;
        update_motor();
    }

    public void record() {
        // Acts only when not already recording. It remembers the tape position where new data will
        // be written and the time that intervals are measured from.
        if (rw) {
            write_buffer_pos = 0;
            rw = false;
            last_tape_pulse = currentTime;
            record_start = tap.p;
            CSS(false);
            stepSpeed = 1;
            forward = true;
        }
    }

    public void play() {
        if (!tap.eoi) CSS(false);
        stepSpeed = 1;
        forward = true;
    }

    public void rewind() {
        stop();
        // Rewinding starts the motor only if the tape is not already at its start.
        if (tap.p > 0) CSS(false);
        stepSpeed = 16;
        forward = false;
    }

    public void ffwd() {
        stop();
        if (!tap.eoi) CSS(false);
        stepSpeed = 16;
        forward = true;
    }

    public void stop() {
        if (!CSS) {
            CSS(true);
            rw = true;
            // Leaving record mode flushes the staged pulses into the tape image.
            if (write_buffer_pos > 0) insert_new_data();
        }
    }

    /**
     * @return true if there is a pulse
     */
    public boolean getPulse() {
        // Motor shutdown happens when the grace countdown expires, when the tape hits its end
        // going forward, or when it hits its start while rewinding; staged data is written first.
        if (motor_ttl > 0 && (--motor_ttl == 0 || (tap.eoi && forward) || (tap.p == 0 && !forward))) {
            motorON = false;
            motor_ttl = 0;
            if (write_buffer_pos > 0) insert_new_data();
            return false;
        }

        if (forward) {
            tapePulseDelayCount += stepSpeed;
            // The tape counter ticks once per 0x200000 accumulated steps, so at stepSpeed 16 it
            // moves sixteen times faster. It wraps between 0 and 999 in both directions.
            if ((tapePulseDelayCount & (~0x1fffff)) != 0) {
                timer++;
                if (timer > 999) timer = 0;
                tapePulseDelayCount &= 0x1fffff;
            }
        } else {
            tapePulseDelayCount -= stepSpeed;
            if ((tapePulseDelayCount & (~0x1fffff)) != 0) {
                timer--;
                if (timer < 0) timer = 999;
                tapePulseDelayCount &= 0x1fffff;
            }
        }

        if (!rw) {
            if (last_CDO ^ CDO) {
                last_CDO = CDO;
                if (CDO) {
                    // This is the interval since the previous rising edge. Above 2040 it is stored
                    // as a zero byte plus three little-endian bytes; otherwise it is stored as
                    // value/8 in one byte, so 400 gives 50. Below 8, only a message is printed.
                    int value = currentTime - last_tape_pulse;
                    if (value > 2040) {
                        write_buffer[write_buffer_pos++] = 0;
                        write_buffer[write_buffer_pos++] = (byte) (value & 255);
                        write_buffer[write_buffer_pos++] = (byte) ((value >> 8) & 255);
                        write_buffer[write_buffer_pos++] = (byte) ((value >> 16) & 255);
                    } else if (value < 8) System.out.println("Write error");
                    else write_buffer[write_buffer_pos++] = (byte) (value >> 3);

                    if (write_buffer_pos >= (write_buffer.length - 4)) insert_new_data();
                    last_tape_pulse = currentTime;
                }
            }
            // Recording advances time by one per call, whatever stepSpeed is.
            currentTime++;
        } else {
            if (forward) {
                currentTime += stepSpeed;
                // Compares by difference. It returns true only at play speed, so fast forward
                // passes pulses without reporting them.
                if ((currentTime - next) >= 0) {
                    previousPulse = next;
                    if (!tap.eoi) next += getTapePulseDelay();
                    else {
                        stop();
                        stepSpeed = 0;
                        config_2.datasette.cassetteAction = 5;
                    }
                    return stepSpeed == 1;
                }
            } else {
                currentTime -= stepSpeed;
                // Clamps the step near the tape start. For example, at 10 with speed 16 the step
                // becomes 10, so the next call lands exactly on zero.
                if (stepSpeed > currentTime && currentTime >= 0) stepSpeed = currentTime;
                if ((currentTime - previousPulse) <= 0) {
                    next = previousPulse;
                    // Walks back one pulse, so the old previous pulse becomes the next one reached
                    // when going forward.
                    if (tap.p > 0) previousPulse -= tap.get_previous_pulse();
                    else {
                        stop();
                        timer -= currentTime / 2097151;
                        stepSpeed = 0;
                        currentTime = 0;
                        config_2.datasette.cassetteAction = 5;
                    }
                }
            }
        }
        return false;
    }

    private void insert_new_data() {
        // Grows the tape image only when the recorded span runs past its end. Recorded bytes
        // overwrite the image from record_start onward.
        if ((write_buffer_pos + record_start) > tap.dataBuffer.length) {
            byte[] temp = new byte[write_buffer_pos + record_start];
            System.arraycopy(tap.dataBuffer, 0, temp, 0, tap.dataBuffer.length);
            tap.dataBuffer = temp;
        }
        System.arraycopy(write_buffer, 0, tap.dataBuffer, record_start, write_buffer_pos);
        record_start += write_buffer_pos;
        write_buffer_pos = 0;
        // Positions the tape at the last written byte and, after update_tape_info, sets all three
        // time markers from tap.current_time.
        tap.p = record_start - 1;
        tap.update_tape_info();
        next = previousPulse = currentTime = (int) tap.current_time;
    }
}
