/*
 * Checks an F8 bank-switched cartridge on a fully started Atari 2600: the picture's colour shows
 * which bank runs, and the console switches are read back through RAM. The cartridge program
 * copies SWCHB to $80 every frame, which is riot.ram[0], so waitFor polls that byte. Switch
 * changes come from the toolbar button model and from a KeyEvent sent to the keyboard handler,
 * each followed by a wait for the new value.
 */
package model.atari2600;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ui.Components;

/**
 * Starts the Atari 2600 the way the command line does, with an 8K F8 cartridge the test writes.
 */
class StartAtari2600Test {

    @TempDir
    File dir;

    /**
     * Spins until the running program has stored the expected SWCHB value; the enclosing
     * assertTimeoutPreemptively bounds the wait.
     */
    private static void waitFor(Atari2600PLA pla, int swchb) throws InterruptedException {
        while (pla.riot.ram[0] != swchb)
            Thread.sleep(10);
    }

    @Test
    void bankSwitchedCartridgePlaysAndReadsTheConsoleSwitches() throws Exception {
        byte[] cart = new byte[0x2000];
        // reset bank: SEI CLD, stack, COLUBK = $1E (yellow), LDA $1FF8 (bank 0), $F00C: JMP *
        byte[] bank1 = HexFormat.of().parseHex("78d8a2ff9aa91e8509adf81f4c0cf0");
        // bank 0, $F00C: COLUBK = $44 (red); $F010: VSYNC, SWCHB to $80, 256 lines, JMP $F010
        byte[] bank0 = HexFormat.of().parseHex("a9448509a9028500850285028502a9008500ad82028580a2008502cad0fb4c10f0");
        // Bank 1 takes the upper 4K, the bank the code starts in.
        System.arraycopy(bank1, 0, cart, 0x1000, bank1.length);
        // Bank 0 code starts at offset $0C to line up with $F00C, where bank 1's JMP * lands once
        // LDA $1FF8 has switched banks.
        System.arraycopy(bank0, 0, cart, 0x0C, bank0.length);
        // Only the vector's high byte is set, at $1FFD of bank 1; the low byte stays 0, giving
        // $F000.
        cart[0x1FFD] = (byte) 0xF0;
        File file = new File(dir, "f8.bin");
        Files.write(file.toPath(), cart);

        StartAtari2600 atari = (StartAtari2600) ApplicationManager.getApp("atari2600");
        Atari2600PLA pla = (Atari2600PLA) atari.pla;
        assertTimeoutPreemptively(ofSeconds(30), () -> {
            atari.startUp(new String[]{file.getPath()});
            waitFor(pla, 0x0B);//colour, select and reset up
            assertEquals("CartBanking", pla.cartridge.getClass().getSimpleName());
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(atari.requestDebugScreenshot()));
            int rgb = picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2);
            // Red must be more than twice green at the centre pixel, which the yellow background
            // of bank 1 would fail.
            assertTrue((rgb >> 16 & 0xFF) > 2 * (rgb >> 8 & 0xFF), "red background of bank 0: " + Integer.toHexString(rgb));

            // Holding Game Select clears bit 1 of SWCHB, turning $0B into $09; releasing it brings
            // back $0B.
            Components.gameselect.getModel().setPressed(true);
            waitFor(pla, 0x09);
            Components.gameselect.getModel().setPressed(false);
            waitFor(pla, 0x0B);
            pla.keyboard.keyPressed(new KeyEvent(Components.getVDU("primary"), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2,
                    KeyEvent.CHAR_UNDEFINED));//colour to black and white
            // F2 clears bit 3, the colour switch, so $0B becomes $03.
            waitFor(pla, 0x03);
            atari.suspend();
        });
    }
}
