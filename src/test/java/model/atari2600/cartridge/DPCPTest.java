package model.atari2600.cartridge;

import static org.junit.jupiter.api.Assertions.*;

import model.atari2600.Atari2600PLA;
import model.atari2600.cartridge.arm.Thumb;

import org.junit.jupiter.api.Test;

class DPCPTest {

    /**
     * A 32K DPC+ image with THUMB code at the ARM entry point 0xC08.
     */
    static byte[] image(int... thumb) {
        byte[] cart = new byte[0x8000];
        for (int i = 0; i < thumb.length; i++) {
            // THUMB halfwords are stored low byte first.
            cart[0xC08 + 2 * i] = (byte) thumb[i];
            cart[0xC09 + 2 * i] = (byte) (thumb[i] >> 8);
        }
        return cart;
    }

    @Test
    void armRoutineCalledByThe6507LeavesItsResultForTheFetchers() {
        byte[] cart = image(
                0xB510,//PUSH {r4, LR}
                0x2005,//MOVS r0, #5
                0xF000, 0xF807,//BL sum
                0x2240, 0x0612,//r2 = 0x40000000
                0x23C0, 0x011B, 0x18D2,//r2 += 0xC00, the display data
                0x7010,//STRB r0, [r2]
                0xBD10,//POP {r4, PC}
                0x2100,//sum: MOVS r1, #0
                0x1809, 0x3801, 0xD1FC,//loop: ADDS r1, r1, r0; SUBS r0, #1; BNE loop
                0x1C08,//MOVS r0, r1
                0x4770);//BX LR
        // Image offset $6C00 is display data byte 0. The ARM code writes byte 0, and byte 1 keeps
        // this seed.
        cart[0x6C01] = 0x5A;//display data byte 1, seeded into the static RAM
        // The last bank (ROM 0x5C00) is selected at reset; code at $F100, past the registers.
        int[] code = {0xA9, 0xFF, 0x8D, 0x5A, 0x10,//CALLFUNCTION $FF: run the ARM code
                0xAD, 0x08, 0x10, 0x85, 0x80,//DF0DATA to $80
                0xAD, 0x08, 0x10, 0x85, 0x81,//DF0DATA to $81
                0x4C, 0x0F, 0xF1};
        // The last bank starts at $5C00, so $F100 is at $5C00 + $100.
        for (int i = 0; i < code.length; i++)
            cart[0x5D00 + i] = (byte) code[i];
        // $FFFD of that bank; the low byte stays 0, giving $F100.
        cart[0x6BFD] = (byte) 0xF1;//reset vector $F100

        Atari2600PLA pla = new Atari2600PLA("atari2600") {};
        pla.cartridge = new DPCP(cart, pla);
        pla.updateGameLoop();
        pla.hardReset();
        // Ticks advance by hand after each cycle; 100 cycles are enough for the call and both
        // DF0DATA reads.
        for (int i = 0; i < 100; i++) {
            pla.masterClock.clockCycle();
            pla.masterClock.tick++;
        }
        assertEquals(15, pla.riot.ram[0], "5+4+3+2+1 stored by the ARM");
        assertEquals(0x5A, pla.riot.ram[1]);
    }

    @Test
    void thumbFlagsShiftsAndConditions() {
        Thumb arm = new Thumb(image(
                0x2001, 0x07C0, 0x1800,//r0 = 1 << 31; ADDS r0, r0, r0 gives 0 with carry
                0x2100, 0x4149,//MOVS r1, #0 keeps the carry; ADCS r1, r1 gives 1
                0x2200, 0x3A01,//r2 = 0 - 1
                0x1113, 0x0F14,//ASRS r3, r2, #4; LSRS r4, r2, #28
                0x2A01, 0xDB00, 0x2400,//CMP r2, #1; BLT (signed -1 < 1) over MOVS r4, #0
                0x2540, 0x062D,//r5 = 0x40000000
                0x6029, 0x606B, 0x60AC,//STR r1, r3, r4 to [r5], [r5, #4], [r5, #8]
                0x4770));
        arm.run();
        int[] word = new int[3];
        for (int i = 0; i < 12; i++)
            word[i >> 2] |= arm.staticRAM[i] << ((i & 3) << 3);
        // A 1 shows the ADDS carry reached ADCS. A 0xF shows BLT was taken, otherwise MOVS r4, #0
        // would leave 0.
        assertArrayEquals(new int[] {1, -1, 0xF}, word);
    }
}
