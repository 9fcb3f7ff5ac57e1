package model.atari2600.tia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import model.atari2600.Atari2600PLA;
import model.atari2600.cartridge.CartridgeRaw;

import org.junit.jupiter.api.Test;

class TIATest {

    /**
     * Keeps a copy of the last completed frame.
     */
    static class FrameTIA extends TIA {
        int[] frame;

        FrameTIA(Atari2600PLA pla) {
            super(pla, pla.masterClock);
            // what connectVDU sets up, without a window
            videoSignal.sd.screenComponent = screenComponent;
            // With syncLost true no frame is kept, so frame stays null until a frame completes
            // with sync.
            paintScreen(true);
        }

        @Override
        protected void paintScreen(boolean syncLost) {
            // Only frames that end with sync are copied, and only up to pos.
            if (!syncLost)
                frame = Arrays.copyOf(pixels, pos);
            displayThisFrame = false;
            super.paintScreen(syncLost);
        }

        boolean ntsc() {
            return currentPalette == palettes[1];
        }
    }

    /**
     * Runs a 4K cartridge from power on for the given number of CPU cycles, three TIA ticks each.
     */
    static Atari2600PLA run(byte[] rom, int cycles) {
        Atari2600PLA pla = new Atari2600PLA("atari2600") {};
        pla.tia = new FrameTIA(pla);
        pla.cartridge = new CartridgeRaw(rom, pla);
        pla.atari2600_cartridge.inserted = true;//lets writes through to the TIA
        pla.updateGameLoop();
        pla.hardReset();
        for (int i = 0; i < cycles; i++) {
            // The TIA clock is ticked three times before each CPU cycle.
            for (int t = 0; t < 3; t++) {
                pla.tia.tiaClock.clockCycle();
                pla.tia.tiaClock.tick++;
            }
            pla.masterClock.clockCycle();
            pla.masterClock.tick++;
        }
        return pla;
    }

    static byte[] rom(int... code) {
        byte[] rom = new byte[0x1000];
        for (int i = 0; i < code.length; i++)
            rom[i] = (byte) code[i];
        // The low byte stays 0, so the vector is $F000.
        rom[0xFFD] = (byte) 0xF0;//reset vector $F000
        return rom;
    }

    @Test
    void frameShowsBackgroundAndPlayerZeroOverOverlappingPlayerOne() {
        Atari2600PLA pla = run(rom(
                0xA9, 0x1E, 0x85, 0x09,//COLUBK = $1E
                0xA9, 0x44, 0x85, 0x06,//COLUP0 = $44
                0xA9, 0x88, 0x85, 0x07,//COLUP1 = $88
                0xA9, 0xFF, 0x85, 0x1B, 0x85, 0x1C,//GRP0 = GRP1 = $FF, both at the reset position
                0xA9, 0x02, 0x85, 0x00, 0x85, 0x02, 0x85, 0x02, 0x85, 0x02,//$F012: 3 lines VSYNC
                0xA9, 0x00, 0x85, 0x00, 0xAA,//VSYNC off, X = 0
                0x85, 0x02, 0xCA, 0xD0, 0xFB,//256 x WSYNC
                0xA5, 0x07, 0x85, 0x80,//CXPPMM to $80
                0xA5, 0x00, 0x85, 0x81,//CXM0P to $81
                0x4C, 0x12, 0xF0), 80000);
        FrameTIA tia = (FrameTIA) pla.tia;
        // 3 VSYNC lines plus 256 WSYNC lines make 259 lines, at 228 clocks each: 59052 pixels.
        assertEquals(259 * 228, tia.frame.length);
        assertTrue(tia.ntsc(), "259 lines switch to the NTSC palette");
        // Frame values are half the colour register value, so 128 slots cover them.
        int[] count = new int[128];
        for (int p : tia.frame)
            count[p]++;
        // COLUP0 $44 shows as $22, COLUP1 $88 as $44, and COLUBK $1E as $0F.
        assertEquals(8 * 259, count[0x22], "COLUP0: 8 pixels a line");
        assertEquals(0, count[0x44], "player 1 is hidden behind player 0");
        // Every pixel is blank (0), background or player 0.
        assertEquals(259 * 228, count[0] + count[0x0F] + count[0x22]);
        // Bit 7 of CXPPMM is P0-P1; bit 6 is M0-M1.
        assertEquals(0x80, pla.riot.ram[0] & 0xC0, "P0-P1 collision latched");
        assertEquals(0, pla.riot.ram[1] & 0xC0, "no missile collisions");
    }

    @Test
    void pixelPriorities() {
        int[] c = DECODETIA.pixelColor;
        assertEquals(0, c[0x80 | 2]);//horizontal blank
        assertEquals(0, c[0x100 | 2]);//VBLANK
        assertEquals(3, c[0]);
        assertEquals(4, c[32]);//ball
        assertEquals(2, c[16 | 1]);//missile 1 over playfield
        assertEquals(4, c[0x400 | 2 | 1]);//playfield priority
        assertEquals(1, c[0x200 | 0x40 | 4 | 1]);//score: left playfield as player 0, over player 1
        assertEquals(2, c[0x200 | 1 | 32]);//score: right playfield as player 1, over the ball
        assertEquals(1, c[0x200 | 2 | 1]);
        // each pair sets one bit of one CX register: CXM1FB bit 6 is M1-BL, CXBLPF bit 7 BL-PF
        assertEquals(1 << 10, DECODETIA.collision[16 | 32]);
        assertEquals(1 << 9, DECODETIA.collision[32 | 1]);
        // Three objects set the bits of all three pairs they form.
        assertEquals((1 << 9) | (1 << 11) | (1 << 10), DECODETIA.collision[16 | 32 | 1]);
    }
}
