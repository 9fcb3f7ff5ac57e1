/*
 * Text helpers for the debug views: padding, fixed-width hex and bit strings, and cbmToAscii's
 * code-to-character map.
 */
package debug;

public class DebugUtils {
    public static String rightPad(String source, int size, char padding) {
        StringBuilder s = new StringBuilder(source);
        while (s.length() < size)
            s.append(padding);
        return s.toString();
    }

    /**
     * Pads on the left only; a source already at or over size comes back unchanged and is never
     * cut.
     */
    public static String leftPad(String source, int size, char padding) {
        StringBuilder s = new StringBuilder(source);
        while (s.length() < size)
            s.insert(0, padding);
        return s.toString();
    }

    /**
     * Negative values give eight hex digits from toHexString's two's-complement form, because
     * leftPad never truncates.
     */
    public static String hex(int size, int value) {
        return DebugUtils.leftPad(Integer.toHexString(value), size, '0');
    }

    public static String bool(int size, int value, int space) {
        return bool(size, value, space, '1', '0');
    }

    /**
     * Builds from bit 0 upward, inserting at the front so the most significant bit prints first.
     * With space above 0, a dash follows every bit whose index is a nonzero multiple of space:
     * size 8, space 4 and value 0xA5 give 1010-0101. With space 0 the modulo is never evaluated,
     * so there is no division by zero.
     */
    public static String bool(int size, int value, int space, char on, char off) {
        StringBuilder bool = new StringBuilder();
        for (int l = 0; l < size; l++) {
            bool.insert(0, ((value & 1) == 1 ? on : off) + ((space > 0 && (l % space) == 0 && l != 0) ? "-" : ""));
            value >>= 1;
        }
        return bool.toString();
    }

    public static String rightPad(int size, int value) {
        return DebugUtils.rightPad(value + "", size, ' ');
    }

    public static String leftPad(int size, int value) {
        return DebugUtils.leftPad(value + "", size, ' ');
    }

    public static String leftPad(int size, long value) {
        return DebugUtils.leftPad(value + "", size, ' ');
    }

    /**
     * Code 0 gives '@', codes 1 to 26 give 'a' to 'z', and 27 to 31 give '[' to '_'. Codes up to
     * 'Z' other than 64 pass through unchanged, and anything higher prints '.'.
     */
    public static char cbmToAscii(int code) {
        if (code == 0)
            return '@';
        if (code <= 26)
            return (char) ('a' + code - 1);
        if (code <= 31)
            return (char) ('@' + code);

        if (code <= 'Z' && code != '@')
            return (char) code;
        return '.';
    }
}
