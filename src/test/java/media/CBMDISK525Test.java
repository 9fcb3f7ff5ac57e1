package media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CBMDISK525Test {

	private static final int[] GCR = { 0x0a, 0x0b, 0x12, 0x13, 0x0e, 0x0f, 0x16, 0x17, 0x09, 0x19, 0x1a, 0x1b, 0x0d, 0x1d, 0x1e, 0x15 };
	private static final int SIZE = 7000;

	@Test
	void g64DirectoryIsReadFromTheWholeTrackAcrossItsEnd() {
		// Track 18 holds the directory sector (1) near its start and the header sector (0) at its
		// end, whose data block runs past the end of the track into its start.
		final byte[] track = new byte[SIZE];
		Arrays.fill(track, (byte) 0x55);
		sector(track, 300, 1, 2, "\u0082\u0000\u0000PROG");
		sector(track, SIZE - 200, 0, 0x90, "TESTDISK");
		final ByteBuffer g64 = ByteBuffer.allocate(12 + 84 * 8 + 2 + SIZE).order(ByteOrder.LITTLE_ENDIAN);
		g64.put("GCR-1541".getBytes()).put((byte) 0).put((byte) 84).putShort((short) SIZE);
		g64.putInt(12 + 34 * 4, 12 + 84 * 8).position(12 + 84 * 8);
		g64.putShort((short) SIZE).put(track);

		final CBMDISK525 disk = new CBMDISK525();
		disk.g64.prepareFileBuffer(g64.array());
		disk.updateDirectory();
		assertEquals("TESTDISK        ", disk.readDirHeader());
		assertEquals(1, disk.number_of_files);
		assertEquals("PROG", disk.files_2[0].name);
	}

	@Test
	void d71IsSavedWithBothSides() {
		final byte[] d71 = CBMDISK525.format525("TESTDISK", "AB", true);
		// a byte in track 53, the second side's track 18
		d71[DiskImageTypes.d71ImageOffsets[52] + 0x20] = 0x42;
		final CBMDISK525 disk = new CBMDISK525();
		disk.d71.prepareFileBuffer(d71);
		assertArrayEquals(d71, disk.createImage(true, 35));
	}

	/**
	 * Writes sync, header, gap, sync and data block of a track 18 sector at pos, wrapping at the
	 * end of the track; the data holds text at offset, padded with $A0.
	 */
	private static void sector(byte[] track, int pos, int sector, int offset, String text) {
		final int[] block = new int[260];
		block[0] = 0x07;
		for (int i = 0; i < 19; i++)
			block[1 + offset + i] = i < text.length() ? text.charAt(i) : 0xa0;
		for (int i = 1; i < 257; i++)
			block[257] ^= block[i];
		final byte[] sync = { -1, -1, -1, -1, -1 }, gap = { 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55 };
		for (byte[] part : new byte[][] { sync, gcr(0x08, sector ^ 18, sector, 18, 0, 0, 0x0f, 0x0f), gap, sync, gcr(block) })
			for (byte b : part)
				track[pos++ % SIZE] = b;
	}

	private static byte[] gcr(int... bytes) {
		final byte[] out = new byte[bytes.length * 5 / 4];
		long bits = 0;
		int count = 0, pos = 0;
		for (int b : bytes)
			for (int nibble : new int[] { b >> 4, b & 0x0f }) {
				bits = bits << 5 | GCR[nibble];
				for (count += 5; count >= 8; count -= 8)
					out[pos++] = (byte) (bits >> (count - 8));
			}
		return out;
	}
}
