package debug;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.commodore64.C64PLA;

import pcb.PLA;

import portal.Launch;

class MachineMonitorTest {

    @TempDir
    File dir;

    @Test
    void moncommandsAssembleSaveLoadAndGoOnTheRunningMachine() throws Exception {
        // Assembles LDA #$2A, STA $D7FF, JMP * into RAM, saves it (device 0, hex addresses), wipes
        // it, loads it back and runs it from "g", which the monitor gets before the reset ends.
        File commands = new File(dir, "commands.txt");
        Files.write(commands.toPath(), String.join("\n", "cd \"" + dir.getPath() + "\"", "a 0800 lda #$2a",
                "a 0802 sta $d7ff", "a 0805 jmp $0805", "s \"code.prg\" 0 0800 0808", "f 0800 0808 00",
                "l \"code.prg\" 0", "g 0800", "x").getBytes());
        assertEquals(0x2a, Launch.run(60, "c64", "-console", "-debugcart", "-moncommands", commands.getPath()));
        byte[] saved = Files.readAllBytes(new File(dir, "code.prg").toPath());
        assertArrayEquals(new byte[] { 0x00, 0x08, (byte) 0xa9, 0x2a, (byte) 0x8d, (byte) 0xff, (byte) 0xd7, 0x4c, 0x05, 0x08 },
                saved);
    }

    @Test
    void aStepToAVisibleRowKeepsTheDisassemblyWhereItIs() {
        final C64PLA pla = new C64PLA("c64");
        pla.updateMemoryBlocks(0);
        DisassemblyPanel panel = new DisassemblyPanel() {
            @Override
            public PLA getMachineState() {
                return pla;
            }
        };
        panel.disassembleWindow.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        panel.setSize(300, 200);
        panel.disassembleWindow.setSize(280, 200);
        BufferedImage view = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        panel.updateDebugWindow(0x1000, true);
        panel.disassembleWindow.paint(view.getGraphics());
        // The PC moves to the third row, as after a step; the view and the scrollbar stay.
        panel.updateDebugWindow(panel.debugLines[2], false);
        panel.disassembleWindow.paint(view.getGraphics());
        assertEquals(0x1000, panel.debugLines[0]);
        assertEquals(0x1000, panel.scrollBar.getValue());
    }
}
