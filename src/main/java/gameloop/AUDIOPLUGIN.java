package gameloop;

/**
 * A sound source clocked by the game loop. Samples are 16-bit signed big-endian, interleaved L/R
 * when stereo, written to buffer; a full buffer goes to the Scheduler through audioOut().
 */
public abstract class AUDIOPLUGIN {
    public boolean ON;
    public double sample;
    public double sampleincrement;
    public byte[] buffer = new byte[0];
    public int index;
    public final int channels;
    private final MasterClock clock;
    private float sampleRate = 44100;

    public AUDIOPLUGIN(boolean stereo, MasterClock clock) {
        channels = stereo ? 2 : 1;
        this.clock = clock;
    }

    public abstract void clockCycle();

    public abstract void getWaveform();

    /**
     * Output samples per clock cycle.
     */
    public void applySampleRate() {
        // With 44100 samples a second and 1,000,000 cycles a second this is 0.0441 per cycle.
        sampleincrement = sampleRate / clock.cycles_per_second;
    }

    public void setSampleRate(float sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * @param ms buffer length in milliseconds
     */
    public void setBufferSize(int ms) {
        // 44100 Hz, 20 ms and stereo give 882 frames of 4 bytes, 3528 bytes; at least one frame is
        // kept. The fill index restarts only when the size changes.
        int size = (int) (sampleRate * ms / 1000) * channels * 2;
        if (size != buffer.length) {
            buffer = new byte[Math.max(size, channels * 2)];
            index = 0;
        }
    }
}
