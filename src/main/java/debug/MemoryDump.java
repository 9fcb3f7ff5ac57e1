package debug;

/**
 * Represents dump of memory area.
 */
public class MemoryDump extends CaptureState {

    /**
     * Initialize with given data.
     * @param tick Type of memory.
     * @param data Dump data.
     */
    public MemoryDump(int tick, byte data[]) {
        super(tick, data);
    }

    @Override
    String output() {
        StringBuilder s = new StringBuilder(">");
        // Add memory type as prefix to column 1
        switch (tick) {
            // Tick 0 is labelled "c:", ticks 8 to 11 show their own number, and 12 shows "REU";
            // other ticks get no prefix.
            case 0:
                s.append("c:");
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                s.append(tick).append(":");
                break;
            case 12:
                // Format 6 digit hex for REU
                s.append("REU:");
                break;
        }
        int start;
        // The first two bytes, or three for tick 12, are the little-endian address. For example,
        // 00 04 shows as 0400.
        if (tick == 12) {
            s.append(DebugUtils.hex(6, data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16));
            start = 3;
        } else {
            s.append(DebugUtils.hex(4, data[0] & 0xff | (data[1] & 0xff) << 8));
            start = 2;
        }
        s.append(':');

        // Offset used to place extra separators every four bytes.
        int mask = start;

        StringBuilder t = new StringBuilder(16);
        while (start < data.length) {
            int n = data[start++] & 0xff;

            t.append(MachineMonitor.getPetscii((char) n));
            s.append(' ').append(DebugUtils.hex(2, n));

            // Extra space after every four bytes.
            if ((start & 3) == mask) {
                s.append(' ');
            }
        }

        // Align character data with hex code
        int size = 60;
        switch (tick) {
            case 10:
            case 11:
                size = 61;
                break;
            case 12:
                size = 64;
                break;
        }

        while (s.length() < size) {
            s.append(' ');
        }
        s.append(t.toString());
        return s.toString();
    }

    @Override
    public int getLength() {
        switch (tick) {
            case 10:
            case 11:
                // These offsets must match the padding in output, so that horizontal scrolling
                // knows the line length.
                return 59 + data.length;
            case 12:
                return 61 + data.length;
        }
        return 58 + data.length;
    }
}
