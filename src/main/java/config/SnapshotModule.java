/*
 * Base class for components that save their state as a byte array. Subclasses implement
 * createState by calling the ssw writers in a fixed order; getSnapshotSize runs createState once
 * with calculateSize set, so the writers only advance ss_pos, and getState then allocates exactly
 * that many bytes and runs createState again to fill them. Nothing in the bytes marks where one
 * field ends, so reading back has to call the ssr readers in the same order with the same sizes.
 * ss_pos and snapshot are the cursor and buffer that all these calls share.
 */
package config;

public abstract class SnapshotModule implements Snapshot {

    private boolean calculateSize = false;
    protected int ss_pos;
    protected byte[] snapshot;

    /**
     * size is the byte count minus one (0 writes 1 byte, 3 writes 4), and the fall-through writes
     * low byte first: ssw(1, 0x1234) writes 34 12.
     */
    protected void ssw(int size, int value) {
        if (calculateSize) {
            ss_pos += size + 1;
            return;
        }
        switch (size) {
            case 3:
                snapshot[ss_pos++] = (byte) value;
                value >>= 8;
            case 2:
                snapshot[ss_pos++] = (byte) value;
                value >>= 8;
            case 1:
                snapshot[ss_pos++] = (byte) value;
                value >>= 8;
            case 0:
                snapshot[ss_pos++] = (byte) value;
            default:
                break;
        }
    }

    /**
     * Rebuilds the value in the order ssw wrote it: for ssr(1) over 34 12, value = 0x34, then 0x12
     * << 8 gives 0x1234.
     */
    protected int ssr(int size) {
        int value = 0;
        int mask = 0;
        switch (size) {
            case 3:
                value = ssr();
                mask += 8;
            case 2:
                value |= ssr() << mask;
                mask += 8;
            case 1:
                value |= ssr() << mask;
                mask += 8;
            case 0:
                value |= ssr() << mask;
            default:
                break;
        }
        return value;
    }

    private int ssr() {
        // Past the end it returns 0 without advancing, so a shorter snapshot leaves the remaining
        // fields at zero.
        return ss_pos < snapshot.length ? snapshot[ss_pos++] & 0xFF : 0;
    }

    protected void ssw(float value) {
        int intBits = Float.floatToIntBits(value);
        ssw(3, intBits);
    }

    protected float ssrFloat() {
        // Uses the same low-byte-first order as ssw(float). Unlike ssr, there is no end check, so
        // reading past the end throws ArrayIndexOutOfBoundsException.
        int intBits = (snapshot[ss_pos++] & 0xFF) | ((snapshot[ss_pos++] & 0xFF) << 8) | ((snapshot[ss_pos++] & 0xFF) << 16) | (snapshot[ss_pos++] << 24);
        return Float.intBitsToFloat(intBits);
    }

    protected void ssw(int[] ram) {
        if (calculateSize) {
            ss_pos += ram.length;
            return;
        }
        // Keeps only the low 8 bits of each element.
        for (int value : ram) snapshot[ss_pos++] = (byte) value;
    }

    protected void ssr(int[] ram) {
        // Returns without changes when the cursor is already at the end; values read come back as
        // 0 to 255.
        if (ss_pos >= snapshot.length) return;
        for (int i = 0; i < ram.length; i++)
            ram[i] = snapshot[ss_pos++] & 0xFF;
    }

    /**
     * Two bytes per element, low byte first.
     */
    protected void sswShortArray(int[] ram) {
        if (calculateSize) {
            ss_pos += ram.length * 2;
            return;
        }
        for (int value : ram)
            ssw(1, value);
    }

    protected void ssrShortArray(int[] ram) {
        for (int i = 0; i < ram.length; i++)
            ram[i] = ssr(1);
    }

    /**
     * Four bytes per element, low byte first.
     */
    protected void sswIntArray(int[] ram) {
        if (calculateSize) {
            ss_pos += ram.length * 4;
            return;
        }
        for (int value : ram)
            ssw(3, value);
    }

    protected void ssrIntArray(int[] ram) {
        for (int i = 0; i < ram.length; i++)
            ram[i] = ssr(3);
    }

    protected void ssr(byte[] ram) {
        // There is no length check, so arraycopy throws if fewer than ram.length bytes remain.
        System.arraycopy(snapshot, ss_pos, ram, 0, ram.length);
        ss_pos += ram.length;
    }

    protected void ssw(byte[] ram) {
        if (calculateSize) {
            ss_pos += ram.length;
            return;
        }
        System.arraycopy(ram, 0, snapshot, ss_pos, ram.length);
        ss_pos += ram.length;
    }

    protected abstract void createState();

    @Override
    public int getSnapshotSize() {
        ss_pos = 0;
        calculateSize = true;
        createState();
        calculateSize = false;
        return ss_pos;
    }

    @Override
    public byte[] getState() {
        // getSnapshotSize has already cleared calculateSize, and ss_pos must be reset before the
        // real pass.
        snapshot = new byte[getSnapshotSize()];
        ss_pos = 0;
        createState();
        return snapshot;
    }

    /**
     * Returns an empty array for any type.
     */
    public byte[] getItem(String type) {return new byte[0]; }

}
