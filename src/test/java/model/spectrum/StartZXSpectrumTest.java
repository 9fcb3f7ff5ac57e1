package model.spectrum;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import app.ApplicationManager;

import config.ConfigManager;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ui.Components;

/**
 * Starts the Spectrum the way the command line does with a tape, types LOAD "" on the ROM's
 * editor, then loads a .sna snapshot.
 */
class StartZXSpectrumTest {

    /** Header and data block of "10 BORDER 2: POKE 32768,42", autostarting at line 10. */
    private static final String TAP = "130000007465737420202020202023000a0023001c2500ff000a1f00e7320e0000020000"
            + "3af433323736380e00000080002c34320e00002a00000d48";

    @TempDir
    File dir;

    private static ZXSpectrumPLA pla;

    /** Lets the running machine go on for the given number of T-states. */
    private static void run(int tStates) throws InterruptedException {
        // Time is measured in emulated T-states, not wall time, so slow hosts still type at the
        // same machine speed.
        int start = pla.masterClock.tick;
        while (pla.masterClock.tick - start < tStates)
            Thread.sleep(5);
    }

    private static void key(boolean pressed, int keyCode, int location) {
        // The VDU is the event source, as it is when a real key press arrives.
        KeyEvent event = new KeyEvent(Components.getVDU("primary"), pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0,
                keyCode, KeyEvent.CHAR_UNDEFINED, location);
        if (pressed)
            pla.keyboard.keyPressed(event);
        else
            pla.keyboard.keyReleased(event);
    }

    /**
     * Holds a key for four frames, then leaves it up for eight: the ROM frees a key's slot only
     * five frames after its release, so a repeated key needs the longer pause.
     */
    private static void type(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            key(true, keyCode, KeyEvent.KEY_LOCATION_STANDARD);
            // One frame is about 70,000 T-states, so 280,000 is four frames.
            run(280_000);
            key(false, keyCode, KeyEvent.KEY_LOCATION_STANDARD);
            // 560,000 T-states is eight frames, enough for the five-frame release the comment
            // above asks for.
            run(560_000);
        }
    }

    @Test
    void typedLoadRunsTheTapeThenASnapshotTakesOver() throws Exception {
        StartZXSpectrum zx = (StartZXSpectrum) ApplicationManager.getApp("zxspectrum");
        pla = (ZXSpectrumPLA) zx.pla;
        File tap = new File(dir, "test.tap"), sna = new File(dir, "test.sna");
        Files.write(tap.toPath(), HexFormat.of().parseHex(TAP));
        // 27 bytes of registers (F 1, A 4, F' 3, A' 6), SP = $FF00 holding $8000, where OUT (254),A: JR * runs
        byte[] snapshot = new byte[27 + 0xC000];
        snapshot[21] = 1;
        // A goes to offset 22 and F to 21. The border colour later checked is this A value, 4.
        snapshot[22] = 4;
        snapshot[7] = 3;
        snapshot[8] = 6;
        // The SP high byte at offset 24 is $FF and the low byte stays 0, so SP is $FF00.
        snapshot[24] = (byte) 0xFF;
        // RAM starts at file offset 27 for address $4000, so $FF01 sits at 27 + 0xBF01. Its $80 is
        // the high byte of the return address $8000.
        snapshot[27 + 0xBF01] = (byte) 0x80;
        // Address $8000 is file offset 27 + 0x4000.
        System.arraycopy(HexFormat.of().parseHex("d3fe18fe"), 0, snapshot, 27 + 0x4000, 4);
        Files.write(sna.toPath(), snapshot);
        assertTimeoutPreemptively(ofSeconds(60), () -> {
            zx.startUp(new String[]{tap.getPath()});
            run(8_000_000);//hard reset with the tape in, up to the editor
            type(KeyEvent.VK_L, KeyEvent.VK_O, KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_SPACE);
            // The right shift key is used as symbol shift and is held across both P presses.
            key(true, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_RIGHT);//symbol shift + P: "
            type(KeyEvent.VK_P, KeyEvent.VK_P);
            key(false, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_RIGHT);
            type(KeyEvent.VK_ENTER);
            // 42 at 32768 shows the loaded program has run.
            while (pla.peek(32768) != 42)
                Thread.sleep(10);
            assertEquals(2, pla.gpu.borderLatch);

            ConfigManager.getConfig("zxspectrum").command(new String[]{sna.getPath()});
            while (pla.gpu.borderLatch != 4)
                Thread.sleep(10);
            // The machine is suspended first so the CPU state cannot change while it is read.
            zx.suspend();
            byte[] cpu = pla.z80.state.getState();
            assertEquals(0xFF02, (cpu[8] & 0xFF) | (cpu[9] & 0xFF) << 8, "PC popped off the snapshot's stack");
            // A' is 6 and F' is 3, so AF' reads 0x0603.
            assertEquals(0x0603, (cpu[21] & 0xFF) << 8 | (cpu[22] & 0xFF), "AF'");
        });
    }
}
