package model.atari2600.tia;

public class DECODETIA {

    public enum MODEL {
        PAL, NTSC
    }

    /**
     * Line states stepped once every four TIA ticks.
     */
    enum STATE {
        STARTOFLINE, FRONTPORCH, HSYNC, BACKPORCH, RHB, LRHB, STARTDRAW, FETCHPF
    }

    /**
     * Colour source for each pixel word (see TIA.pixel): 0 blank, 1 COLUP0, 2 COLUP1, 3 COLUBK,
     * 4 COLUPF.
     */
    static final int[] pixelColor = new int[2048];
    /**
     * Collision latches set by each combination of the six object bits, packed so that register
     * CXn finds its bits 7 and 6 at bits 21-2n and 20-2n.
     */
    static final int[] collision = new int[64];

    private static final int PF = 1, P0 = 2, P1 = 4, M0 = 8, M1 = 16, BL = 32;

    /**
     * Object pairs for collision bits 21 down to 6, two to a register: CXM0P, CXM1P, CXP0FB,
     * CXP1FB, CXM0FB, CXM1FB, CXBLPF (bit 6 unused), CXPPMM.
     */
    private static final int[] pairs = {
        M0 | P1, M0 | P0, M1 | P0, M1 | P1, P0 | PF, P0 | BL, P1 | PF, P1 | BL,
        M0 | PF, M0 | BL, M1 | PF, M1 | BL, BL | PF, 0, P0 | P1, M0 | M1
    };

    static {
        // Bit 21-b is set only when both objects of pair b are present. For example, M0|P1 sets
        // bit 21, bit 7 of CXM0P.
        for (int i = 0; i < 64; i++)
            for (int b = 0; b < 16; b++)
                if (pairs[b] != 0 && (i & pairs[b]) == pairs[b])
                    collision[i] |= 1 << (21 - b);

        // Pixel word bits: 0-5 objects, 6 left half, 7-8 blanking, 9 score mode, 10 playfield
        // priority. 2048 covers all eleven.
        for (int i = 0; i < 2048; i++) {
            boolean p0 = (i & (P0 | M0)) != 0, p1 = (i & (P1 | M1)) != 0, pf = (i & PF) != 0;
            // In score mode the playfield takes the colour, and the priority, of player 0 on the
            // left half and of player 1 on the right half.
            boolean score = pf && (i & 0x200) != 0, left = (i & 0x40) != 0;
            // Blanking is tested first, so it hides every object.
            if ((i & 0x180) != 0)//horizontal or vertical blank
                pixelColor[i] = 0;
            else if ((i & 0x400) != 0 && (i & (PF | BL)) != 0)//playfield and ball in front
                pixelColor[i] = 4;
            else if (p0 || score && left)
                pixelColor[i] = 1;
            else if (p1 || score)
                pixelColor[i] = 2;
            else if ((i & (PF | BL)) != 0)
                pixelColor[i] = 4;
            else
                pixelColor[i] = 3;
        }
    }
}
