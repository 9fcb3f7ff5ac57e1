/*
 * Precomputes lookup tables in a static initializer so per-pixel and per-cycle work becomes array
 * reads, and provides two bit shuffles between the layouts of gfxtable and gfxtableMC.
 */
package mos.videochip.vicii;

public class DecodeVICII {
    
    public enum MODEL {
        PAL, NTSC, NTSCOLD
    }
    
    enum CYCLES {
        REFRESH1, REFRESH2, REFRESH3, REFRESH4, REFRESH5, UPDATEMCBASE,
        STARTSCREEN, CSELSTART, FETCHGC, FETCHGCEND, IDLE1, IDLE2, VCVCBASE,
        CHECKSPRITEDISPLAY, STARTSPRITEDMA,
        
        FETCHGCEND_NTSC, IDLE1_NTSC, IDLE2_NTSC, VCVCBASE_NTSC,
        CHECKSPRITEDISPLAY_NTSC, STARTSPRITEDMA_NTSC,
        SPRITE0DMA0_1,REFRESH1_NTSC,SPRITE0DMA2,SPRITE1DMA0_1,SPRITE1DMA2,
        SPRITE2DMA0_1,SPRITE2DMA2,SPRITE3DMA0_1,SPRITE3DMA2,SPRITE4DMA0_1,SPRITE4DMA2,
        SPRITE5DMA0_1,SPRITE5DMA2,SPRITE6DMA0_1,SPRITE6DMA2,SPRITE7DMA0_1,SPRITE7DMA2,UPDATE,
        
        VBLANKNTSC, VBLANKPAL, VBLANK,
        
        TESTBIT
    }
    
    static final int [] ba_signal = new int[256];
    static final int [] gfxtable = new int[256];
    static final int [] gfxtableMC = new int[256];
    static final int [] gfxtableMTM = new int[256];
    static final int [] SSCollision = new int[256];
    
    /* fast calculation of sprite x-coordinate */
    static final int[] spriteX = new int[66];
    static final int[] LPX = new int[66];
    static final int[] sc = new int[64];
    
    static {
    
        for(int i = 0;i < 256; i++) {
            int count = Integer.bitCount(i);
            // A byte with two or more bits set maps to itself, any other byte to 0: 0b101 gives 5,
            // 0b100 gives 0.
            SSCollision[i] = count > 1 ? i : 0;
            for(int s = 7; s>=0; s--) {
                // Each set bit s ORs three bits starting at bit 2s+2, and neighbouring windows
                // overlap: 1 gives 0b11100, 3 gives 0b1111100.
                if((i & (1 << s)) == 1 << s) ba_signal[i] |= 0b111 << (s+1) * 2;
                gfxtable[i] <<= 2;
                // Bit k of i ends at bit 15-2k: 128 gives 2, 1 gives 0x8000.
                gfxtable[i] |= ((i & (1 << 7 - s)) >> (7 - s)) << 1;
            }
            gfxtableMC[i] = HIRES_MC(gfxtable[i]);
            // Copies each odd bit into the even bit below it, so 2 becomes 3.
            gfxtableMTM[i] = gfxtable[i] | gfxtable[i] >> 1;
        }

        // spriteX runs from 392 in steps of 8 and wraps to 0 after 496 (spriteX[13] = 496,
        // spriteX[14] = 0); LPX[l] holds the value that follows spriteX[l].
        for(int p=392,l=0;l<64;l++) {
            
            spriteX[l] = p;
            p += 8;
            if(p > 0x1F0) p = 0;
            
            /* fast light pen calculation */
            LPX[l] = p;
            sc[l] = (0b101010 & (l & (l + 3))) | (0b010101 & (l | (l + 3)));
        }
    }
    
    /**
     * Per nibble, odd bits a (bit 3) and b (bit 1) become the pattern b a b a: 0x0002 gives
     * 0x000A.
     */
    static final int HIRES_MC(int _raw) {
        _raw &= 0xAAAA;
        _raw >>= 1;
        _raw |= (_raw << 3) & 0x8888;
        _raw &= 0xCCCC;
        _raw |= _raw >> 2;
        return _raw;
    }
    
    /**
     * Undoes HIRES_MC on its outputs: bit 2 returns to bit 3 and bit 3 to bit 1, so 0x000A gives
     * 0x0002.
     */
    static final int MC_HIRES(int _raw) {
        _raw &= 0xCCCC;
        _raw |= (_raw >> 2) & 0x2222;
        _raw &= 0x7777;
        _raw |= (_raw << 1) & 0x8888;
        _raw &= 0xAAAA;
        return _raw;
    }
}
