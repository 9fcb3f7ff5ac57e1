/*
 * Turns one captured Z80 state into a fixed-layout trace line. It writes the tick, the DecodeZ80
 * disassembly, and bytes 27 and 28 after M and T labels, then snapshot bytes as hex words, a hex
 * byte and a bit string.
 */
package debug;

import dalnolix.DecodeZ80;

public class DebugZ80 extends CaptureState {
    final boolean fetchCycle;

    /**
     * state must hold at least 29 bytes, because output reads index 28.
     */
    public DebugZ80(int tick, byte[] state, boolean fetchCycle) {
        super(tick, state);
        this.fetchCycle = fetchCycle;
    }

    @Override
    String output() {
        StringBuilder s = new StringBuilder("" + tick);
        while (s.length() < 10)
            s.append(' ');
        s.append(':');
        s.append(DecodeZ80.disassemble(data, fetchCycle));
        // Bytes 27 and 28 are masked with 0xFF so values above 127 print unsigned; for example,
        // byte -1 shows as 255.
        s.append(" M").append(data[27] & 0xFF).append(" T").append(data[28] & 0xFF).append(' ');
        // Word pairs are little-endian, low byte first; for example, bytes 6 and 7 holding 0x00
        // and 0x80 print 8000.
        s.append(' ').append(DebugUtils.hex(4, (data[6] & 0xFF) | ((data[7] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(2, data[8] & 0xFF));
        s.append("   ");
        s.append(' ').append(DebugUtils.hex(4, (data[0] & 0xFF) | ((data[1] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(4, (data[24] & 0xFF) | ((data[9] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(4, (data[10] & 0xFF) | ((data[11] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(4, (data[12] & 0xFF) | ((data[13] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(4, (data[14] & 0xFF) | ((data[15] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(4, (data[16] & 0xFF) | ((data[17] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(4, (data[18] & 0xFF) | ((data[19] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(4, (data[20] & 0xFF) | ((data[21] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(4, (data[22] & 0xFF) | ((data[23] & 0xFF) << 8)));
        s.append("  ").append(DebugUtils.bool(8, data[24] & 0xFF, 0));
        // This last word takes byte 25 as its high byte and byte 26 as its low byte, the reverse
        // of the earlier pairs.
        s.append(' ').append(DebugUtils.hex(4, (data[26] & 0xFF) | ((data[25] & 0xFF) << 8)));
        return s.toString();
    }

    @Override
    public int getLength() {
        return 121;
    }
}
