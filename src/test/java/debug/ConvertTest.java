package debug;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConvertTest {

    @Test
    void badNumbersGiveMinusOne() {
        assertEquals(0xd020, Convert.convertToInt("d020", 16));
        assertEquals(-1, Convert.convertToInt("d02g", 16));
        assertEquals(-1, Convert.convertToInt("12a"));
        assertEquals(-1, Convert.convertToInt(""));
    }

    @Test
    void quotedRunStaysOneWord() {
        assertArrayEquals(new String[]{"l", "my prog", "0801"}, Convert.parse("l  \"my prog\" 0801"));
        assertArrayEquals(new String[]{""}, Convert.parse(""));
    }
}
