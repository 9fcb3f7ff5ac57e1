package debug;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
        // Launch.run gives back the byte the program wrote to $D7FF, so $2A shows the reloaded
        // code ran.
        assertEquals(0x2a, Launch.run(60, "c64", "-console", "-debugcart", "-moncommands", commands.getPath()));
        byte[] saved = Files.readAllBytes(new File(dir, "code.prg").toPath());
        // Two load-address bytes ($0800, low byte first), then 8 code bytes. The end address $0808
        // is excluded: 2 + 8 = 10 bytes.
        assertArrayEquals(new byte[] { 0x00, 0x08, (byte) 0xa9, 0x2a, (byte) 0x8d, (byte) 0xff, (byte) 0xd7, 0x4c, 0x05, 0x08 },
                saved);
    }
}
