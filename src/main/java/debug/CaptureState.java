/*
 * Pairs a tick with raw state bytes; subclasses override output and getLength to render them.
 */
package debug;

public class CaptureState {
    public final int tick;
    public final byte[] data;

    public CaptureState(int tick, byte[] data) {
        this.tick = tick;
        this.data = data;
    }

    String output() {
        return "";
    }

    public int getLength() {
        return 0;
    }
}
