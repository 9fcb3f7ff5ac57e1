package model.spectrum;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gameloop.Scheduler;

import java.util.Arrays;

import model.spectrum.files.TAPImage;
import model.spectrum.files.ZXZ80Snapshot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ui.Components;
import ui.video.VDU;

/**
 * Runs the Spectrum board with the free ROMs, stepping its clock as the Scheduler does.
 */
class ZXSpectrumTest {

    /** WAIT-KEY1: the editor's loop waiting for a key. */
    private static final int KEY_WAIT = 0x15DE;

    private static ZXSpectrumPLA pla;

    @BeforeAll
    static void machine() {
        // Nothing is drawn on screen during these tests.
        VDU.allowDisplay = false;
        Scheduler.allowDisplayRefresh = false;
        pla = new ZXSpectrumPLA();
        pla.gpu.connectVDU(Components.getVDU("primary"));
    }

    /** Powers the model on with blank RAM; true once the CPU waits for a key below a drawn screen. */
    private static boolean boots(int model) {
        pla.setModel(model);
        // RAM is cleared so the screen check below is not fooled by the previous model's bitmap.
        for (int[] bank : pla.banks) {
            Arrays.fill(bank, 0);
        }
        pla.hardReset();
        // 8,000,000 T-states is the limit. If the prompt has not appeared by then, the boot counts
        // as failed.
        for (int t = 0; t < 8_000_000; t++) {
            pla.masterClock.clockCycle();
            pla.masterClock.tick++;
            if (pla.z80.PC == KEY_WAIT) {
                // $4000-$57FF is the bitmap. Any set byte shows the ROM has drawn its screen.
                for (int a = 0x4000; a < 0x5800; a++) {
                    if (pla.peek(a) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    void eachModelBootsToTheBasicPrompt() {
        assertTrue(boots(1), "48K");
        assertTrue(boots(3), "128K");
        assertTrue(boots(4), "+2");
        assertTrue(boots(5), "+3");
    }

    @Test
    void z80SnapshotKeepsCpuAndAyRegisters() {
        // The 128K model, so the load after switching to model 1 must restore model 3.
        assertTrue(boots(3));
        for (int i = 0; i < 16; i++) {
            pla.audio.setRegister(i);
            pla.audio.setData(0x11 * i);
        }
        // Register 9 is left selected, and the selection itself must survive the snapshot.
        pla.audio.setRegister(9);
        // a single ED before a run of five bytes
        int[] ram = {0xED, 7, 7, 7, 7, 7, 0};
        for (int i = 0; i < ram.length; i++) {
            pla.updateRAM(0x8000 + i, ram[i]);
        }
        // These are copies, so later changes to the machine cannot alter the expected values.
        byte[] cpu = pla.z80.state.getState().clone();
        int[] ay = pla.audio.registers.clone();

        ZXZ80Snapshot snapshot = new ZXZ80Snapshot();
        snapshot.save(pla);
        // Switching model and resetting before the load means nothing can pass by being left over.
        pla.setModel(1);
        pla.hardReset();
        snapshot.load(pla);

        assertEquals(3, pla.currentModel);
        assertArrayEquals(cpu, pla.z80.state.getState());
        assertArrayEquals(ay, pla.audio.registers);
        assertEquals(9, pla.audio.getRegister());
        for (int i = 0; i < ram.length; i++) {
            assertEquals(ram[i], pla.peek(0x8000 + i));
        }
    }

    @Test
    void tzxBlocksAfterADirectRecordingPlayAndTheTapeStopsAtItsEnd() {
        // a direct recording of 0xAA 0x55 at 79 T-states a bit, then a pause of 1 ms
        byte[] tzx = {'Z', 'X', 'T', 'a', 'p', 'e', '!', 0x1a, 1, 20,
                0x15, 79, 0, 0, 0, 8, 2, 0, 0, (byte) 0xaa, 0x55,
                0x20, 1, 0};
        TAPImage tape = new TAPImage();
        tape.prepareTZX(tzx);
        tape.calculateSize();
        // 16 bits at 79 T-states each, plus 1 ms at 3.5 MHz: 1264 + 3500 = 4764.
        assertEquals(79 * 16 + 3500, tape.calculatedSize);
        assertTrue(tape.play());
        assertTimeoutPreemptively(ofSeconds(10), () -> {
            for (int t = 0; t < 2 * 79; t++) {
                tape.clockcycle();
            }
            // after one period with no byte read yet, the first bit of 0xAA
            assertTrue(tape.pulse);
            // This ends only when the tape stops by itself after its last block. The timeout
            // catches a tape that never stops.
            while (tape.play) {
                tape.clockcycle();
            }
        });
    }
}
