/*
 * Runs the program in a second JVM and checks its exit codes: the debug cartridge ends a C64 run
 * with the byte written to $D7FF and saves a screenshot, and an unknown app id exits with 1.
 */
package portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Z64KTest {

    @TempDir
    File dir;

    @Test
    void c64DebugCartEndsWithTheWrittenByte() throws Exception {
        // LDA #$2A, STA $D7FF, JMP *
        File crt = Launch.ultimax(dir, 0xa9, 0x2a, 0x8d, 0xff, 0xd7, 0x4c, 0x05, 0xe0);
        File png = new File(dir, "exit.png");
        assertEquals(0x2a, Launch.run(60, "c64", "-console", "-debugcart", crt.getPath(), "-exitscreenshot", png.getPath()));
        assertTrue(ImageIO.read(png).getWidth() > 0);
    }

    @Test
    void unknownAppIdIsRefused() throws Exception {
        assertEquals(1, Launch.run(30, "c65"));
    }
}
