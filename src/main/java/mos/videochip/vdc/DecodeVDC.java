/*
 * Holds static VDC tables: per-register defaults, per-register masks of unused bits, and pixel
 * expansion tables that the static block fills once when the class loads.
 */
package mos.videochip.vdc;

public class DecodeVDC {

	static final int[] VDCRegisterDefaults = new int[]{
			0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,
			0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,0x01,0x5E,0xFF,0xFF,
			0xFF,0xFF,0x9F,0xFF,0xFF,0xEF,0xFF,0xFF,0xFF,0xFF,
			0xFF,0xC2,0xFF,0xFF,0xFF,0xFF,0xFF,};
	
	static final int[] registerUnusedBits = new int[]{
			0x00,0x00,0x00,0x00,0x00,0xE0,0x00,0x00,
			0xFC,0xE0,0x80,0xE0,0x00,0x00,0x00,0x00,
			0x00,0x00,0x00,0x00,0x00,0x00,0x00,0xE0,
			0x00,0x00,0x00,0x00,0x0F,0xE0,0x00,0x00,
			0x00,0x00,0x00,0x00,0xF0,0x3F };

	enum CYCLES { BUSYGFX, REFRESHDRAM, FETCHGFX, FETCHATTR, BUSY, IDLE }
	// Pixel tables
	static final int[][][] pixelTables = new int[2][16][];
	// Static table initialization
	static {	
		final int[] interCharacterMaskTable = new int[]{ 0x0000, 0x8000, 0xc000, 0xe000, 0xf000, 0xf800, 0xfc00, 0xfe00, 0xff00 };
		final int[] noInter = new int[256];
		final int[] noData = new int[256];

		for (int i = 0; i < 256; i++) { noInter[i] = (i << 8); noData[i] = 0; }

		// Load dummy tables
		pixelTables[0][0] = noData;
		pixelTables[1][0] = noData;

		// For width i from 1 to 8, each table maps a byte j to j<<8 with only the top i bits kept;
		// i=3, j=0xB7 gives 0xA000.
		for (int i = 1; i < 9; i++) {
			int interCharacterMask = interCharacterMaskTable[i];
			int semiMask = ~interCharacterMask & 0xffff;
			int semiBit = semiMask + 1;

			int[] inter = pixelTables[0][i] = new int[256];
			int[] semi = pixelTables[1][i] = new int[256];

			for (int j = 0; j < 256; j++) {
				inter[j] = semi[j] = noInter[j] & interCharacterMask;
				// semiBit is the lowest kept bit, and when it is set the semi table fills every
				// bit below it, so i=3, j=0xB7 gives 0xBFFF.
				if ((semi[j] & semiBit) == semiBit) {
					semi[j] |= semiMask;
				}
			}
		}

		// Widths 9 to 15 share the unmasked table in both sets.
		for (int i = 9; i < 16; i++) {
			pixelTables[1][i] = noInter;
			pixelTables[0][i] = noInter;
		}
	}

}
