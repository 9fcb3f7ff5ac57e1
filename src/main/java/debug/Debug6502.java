/*
 * Turns one captured 6502 state into a fixed-layout trace line: the tick, the Decode6502
 * disassembly, then snapshot bytes as hex words, hex bytes and a bit string.
 */
package debug;

import mos.cpu.Decode6502;

public class Debug6502 extends CaptureState {
    final boolean fetchCycle;

    public Debug6502(int tick, byte[] state, boolean fetchCycle) {
        super(tick, state);
        this.fetchCycle = fetchCycle;
    }

    @Override
    String output() {
        // The tick is padded to ten characters so the colon falls at the same column on every
        // line.
        StringBuilder s = new StringBuilder("" + tick);
        while (s.length() < 10)
            s.append(' ');
        s.append(':');
        s.append(Decode6502.disassemble(data, fetchCycle));
        s.append(" T").append(data[13]);
        // Bytes 5 and 6 join little-endian, low byte first; for example 0x34 then 0x12 prints as
        // 1234.
        s.append(' ').append(DebugUtils.hex(4, (data[5] & 0xFF) | ((data[6] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(2, data[7] & 0xFF));
        s.append("   ");
        s.append(DebugUtils.hex(4, (data[0] & 0xFF) | ((data[1] & 0xFF) << 8)));
        s.append(' ').append(DebugUtils.hex(2, data[8] & 0xFF));
        s.append(' ').append(DebugUtils.hex(2, data[9] & 0xFF));
        s.append(' ').append(DebugUtils.hex(2, data[10] & 0xFF));
        s.append(' ').append(DebugUtils.hex(2, data[11] & 0xFF));
        s.append("  ").append(DebugUtils.bool(8, data[12] & 0xFF, 0));
        return s.toString();
    }

    @Override
    public int getLength() {
        return 79;
    }
}
