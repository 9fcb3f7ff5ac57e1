/*
 * Tests the shared "assembler" application: assembled bytes, start address and labels for a small
 * program, bracketed expressions and quoted commas in operands, error messages tagged with their
 * source line, and, with a C64 as host, that assembleSource writes the bytes into the host's RAM
 * and the labels into its PLA.
 */
package app.assembler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import gameloop.GameLoopController;

import model.MicroComputer;
import model.commodore64.C64Core;

import org.junit.jupiter.api.Test;

class AssemblerUITest {

    private final AssemblerUI assembler = (AssemblerUI) ApplicationManager.getApp("assembler");

    @Test
    void labelsBranchesEquatesAndData() {
        assertTrue(assembler.assemble(String.join("\n",
                "; prints msg",
                "chrout = $ffd2",
                "*= $c000",
                "start   ldx #0",
                "loop    lda msg,x",
                "        beq done",
                "        jsr chrout",
                "        inx",
                "        bne loop",
                "done:   rts",
                "msg     !text \"hi\", 0",
                "        !byte 1, $ff, <start, >start")), String.valueOf(assembler.errors));
        assertEquals(0xc000, assembler.start);
        // Branch offsets count from the next instruction: beq at $c005 reaches done at $c00d as
        // $06, and bne at $c00b back to loop at $c002 gives $c002-$c00d = -11 = $f5; msg lands at
        // $c00e, and <start, >start give $00, $c0.
        assertArrayEquals(new int[]{0xa2, 0x00, 0xbd, 0x0e, 0xc0, 0xf0, 0x06, 0x20, 0xd2, 0xff, 0xe8, 0xd0, 0xf5,
                0x60, 0x68, 0x69, 0x00, 0x01, 0xff, 0x00, 0xc0}, assembler.code());
        assertEquals(0xc00e, assembler.labels.get("msg"));
    }

    @Test
    void bracketsAndQuotedCommasInOperands() {
        assertTrue(assembler.assemble("*= $c000\n lda #(1+2)*3\n !byte 2*(3+4), \"a,b\""), String.valueOf(assembler.errors));
        // (1+2)*3 = 9 and 2*(3+4) = 14 = $0e; the comma inside quotes stays as byte $2c instead of
        // splitting the operand.
        assertArrayEquals(new int[]{0xa9, 0x09, 0x0e, 0x01, 0x2c, 0x02}, assembler.code());
    }

    @Test
    void errorsCarryTheirLineNumber() {
        assertFalse(assembler.assemble("  lda #1\n  xyz $10\n  jmp nowhere\n  !byte\n  rts"));
        assertEquals(3, assembler.errors.size());
        assertTrue(assembler.errors.get(0).startsWith("Line 2:"), assembler.errors.get(0));
        assertTrue(assembler.errors.get(1).startsWith("Line 3: Illegal operand"), assembler.errors.get(1));
        assertTrue(assembler.errors.get(2).startsWith("Line 4: Missing operand"), assembler.errors.get(2));
    }

    @Test
    void bytesAndLabelsGoToTheHost() {
        MicroComputer c64 = (MicroComputer) ApplicationManager.getApp("c64");
        GameLoopController.setComputer(c64);
        // RAM banks as at power on (hardReset needs the video running)
        ((C64Core) c64.pla).updateMemoryBlocks(16);
        // Naming "c64" makes it the host that receives the output checked below.
        assembler.startUp(new String[]{"c64"});
        assembler.editor.setText("*=$c000\nstart lda #$01\n sta $d020\n rts\n");
        assembler.assembleSource();
        int[] ram = new int[6];
        for (int i = 0; i < ram.length; i++) {
            ram[i] = c64.pla.getRAM(0xc000 + i);
        }
        assertArrayEquals(new int[]{0xa9, 0x01, 0x8d, 0x20, 0xd0, 0x60}, ram);
        assertEquals(0xc000, c64.pla.labels.get("start"));
        assembler.suspend();
    }
}
