package debug;

import java.awt.Graphics;

/**
 * Data of RTF line.
 */
public abstract class RTFContent {

    protected final byte[] data;

    public RTFContent(byte[] data) {
        // The array is stored without copying.
        this.data = data;
    }

    /**
     * Draws the line.
     * @param g Graphics context.
     * @param line Row number to process in RTF.
     */
    protected abstract void processLine(Graphics g, int line);

    /**
     * Convert raw data in string representation.
     * @return String representation of data.
     */
    @Override
    public abstract String toString();

    /**
     * Returns length of output line, ignoring horizontal scroll.
     * @return Length of line after conversion.
     */
    public abstract int getLength();
}
