package gameloop;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the 16-bit signed big-endian samples of the audio plugins through a SourceDataLine. With
 * no audio device it stays inactive and drops what it is given.
 */
public class AudioDriver {
    public float sampleRate;
    private SourceDataLine line;
    private int bytesPerMs;
    private int latencyGoal;
    private boolean started;
    private float volume = 1;

    void open(float sampleRate, int channels, int bufferMs) {
        if (line != null)
            line.close();
        this.sampleRate = sampleRate;
        // 16-bit signed big-endian, as the plugins write their samples.
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, true);
        // 44100 Hz stereo gives 176 bytes per millisecond after truncation; at least 1, since
        // get_latency divides by it.
        bytesPerMs = Math.max(1, (int) (sampleRate * channels * 2 / 1000));
        try {
            line = AudioSystem.getSourceDataLine(format);
            // One second of room, more than the largest latency goal.
            line.open(format, bytesPerMs * 1000);
            setVolume(volume);
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            System.out.println("No audio device: " + e.getMessage());
            // A null line turns every other method into nothing or a no-op.
            line = null;
        }
        // Until start(true) write does not wait for the latency goal.
        started = false;
        latencyGoal = bufferMs;
    }

    public boolean active() {
        return line != null && started;
    }

    /**
     * @return milliseconds of sound queued and not yet played
     */
    public int get_latency() {
        // Bytes written but not yet played are the buffer size less the room still free.
        return line == null ? 0 : (line.getBufferSize() - line.available()) / bytesPerMs;
    }

    /**
     * Blocks while more than the latency goal is queued, which paces the game loop.
     */
    public void write(byte[] buffer, int length) {
        if (line == null)
            return;
        while (started && get_latency() > latencyGoal) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and drops this buffer; catching the exception clears
                // the thread's interrupt flag.
                return;
            }
        }
        // The line's own write can still block when its buffer is full.
        line.write(buffer, 0, length);
    }

    void setLatencyGoal(int milliseconds) {
        latencyGoal = milliseconds;
    }

    void start(boolean start) {
        started = start && line != null;
        if (line == null)
            return;
        if (start) {
            line.start();
        } else {
            line.stop();
            // Stopping discards what is queued, so a restart doesn't play old sound.
            line.flush();
        }
    }

    /**
     * @param volume 0 to 1
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (line != null && line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // Gain in decibels is 20·log10(volume): 0.5 gives about -6 dB and 1 gives 0 dB; 0 or
            // less gives the control's minimum, and the value is kept within the control's range.
            float dB = volume <= 0 ? gain.getMinimum() : (float) (20 * Math.log10(volume));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), dB)));
        }
    }
}
