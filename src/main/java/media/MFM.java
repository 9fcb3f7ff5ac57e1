package media;

import debug.SystemLog;

import files.DiskImageFormat;

public class MFM {
	public static final int A1SYNC=0x4489;

	// Encoded words for each byte, selected by the previous data bit
	private static final int[] mfmEncodedTrue=mfmEncoded(true);
	private static final int[] mfmEncodedFalse=mfmEncoded(false);

	private static final int[] crc1021;

	static {
		// Table driven CRC-16 with polynomial 0x1021, as used on MFM floppies.
		crc1021 = new int[256];
		int w;
		for (int i = 0; i < 256; i++) {
			w = i << 8;
			for (int j = 0; j < 8; j++)
				w = (w & 0x8000) == 0x8000 ? w << 1 ^ 0x1021 : w << 1;
			crc1021[i] = w & 0xffff;
		}
	}

	public static int encode(final int source, final boolean parity) {
		return (parity ? mfmEncodedTrue : mfmEncodedFalse)[source];
	}

	private static int[] mfmEncoded(final boolean bitSign) {
		final int[] encoded=new int[256];

		for(int i=0;i<256;i++) {
			boolean bit=bitSign;
			int encodedData=0;
			// Read 8 bits
			for(int b=0, value=i;b<8;b++, value<<=1) {
				encodedData<<=2;
				// If the bit is set,
				if((value&0x80)==0x80) {
					// Then the clock bit is zero and the source is 1
					encodedData|=1;
					bit=true;
				} else {
					// Otherwise the clock bit is set only if the previous bit was zero
					encodedData|=bit ? 0 : 1<<1;
					bit=false;
				}
			}
			encoded[i]=encodedData;
		}

		return encoded;
	}

	/**
	 * Decodes a 16 bit MFM word into a byte.
	 * Bits above the lowest eight flag invalid clock bits.
	 *
	 * @param bit the previous data bit
	 * @return the decoded value
	 */
	public static int decodeMFM(final int value, boolean bit) {
		int decoded=0;
		int encoded=value;

		// Read 8 bits
		for (int i = 0; i < 8; i++) {
			decoded <<= 1;
			// Each pair is clock then data; 0x03 has both set and is never a valid cell.
			final int test = (encoded >>> 14) & 0x03;
			switch (test) {
				case 0x00:
					if(!bit)
						decoded|=0x100;
					break;
				case 0x01:
					decoded|=1;
					break;
				case 0x02:
					// A clock bit after a one is a violation, which is how A1SYNC is told apart
					// from ordinary data.
					if(bit)
						decoded|=0x100;
					break;
				case 0x03:
					decoded|=1;
					decoded|=0x100;
					break;
				}

			bit=test==0x01;

			// Next
			encoded <<= 2;
		}

		return decoded;
	}

	private static boolean encodeByte(final DiskSurface track, final int data, final boolean bit) {
		int value=(bit ? mfmEncodedTrue : mfmEncodedFalse)[data&0xff];
		track.writeAndRotateWord(value);

		// The lowest bit of the word is the last data bit, carried into the next byte's encoding.
		return (value&0x01)==0x01;
	}

	private static void writeA1Sync(final DiskSurface track) {
		track.writeAndRotateWord(A1SYNC);
	}

	/**
	 * Shared by all calls, so mfmToTrack is not safe to run on several threads at once.
	 */
	private static final byte[] dataBuffer=new byte[512];

	/**
	 * Write Sector Data As MFM
	 *
	 * Writes ten sectors of the disk image to the track.
	 *
	 * @return the offset after the last sector written
	 */
	public static int sectors_mfm(final int track_number, final int side, final int sector_size, final int gap_marks2, final DiskSurface track, final byte[] diskImage, int offset) {
		int crc = 0;
		boolean bit=true;

		// Write 'MFM' gaps
		for (int i = 0; i < 80; i++)
			bit=encodeByte(track, 0x4e, bit);
		for (int i = 0; i < 12; i++)
			bit=encodeByte(track, 0x00, bit);

		// Write A1 syncs (a 0x4489 is not a valid mfm value and forces the clk bit to be incorrect)
		for (int i = 0; i < 3; i++)
			writeA1Sync(track);

		// Now we're back into encoded bytes
		bit=encodeByte(track, 0xfc, true);

		// Write GAP 2
		for (int i = 0; i < 50; i++)
			bit=encodeByte(track, 0x4e, bit);

		// Write sectors
		final int sectors=10;
		for (int sector = 0; sector < sectors; sector++) {
			for (int i = 0; i < 12; i++)
				bit=encodeByte(track, 0, bit);

			for (int i = 0; i < 3; i++)
				writeA1Sync(track);

			bit=encodeByte(track, 0xfe, true);
			bit=encodeByte(track, track_number, bit);
			// Header CRC starts from 0xb230, the CRC already holding the three A1 bytes and then
			// 0xfe.
			crc=fdd_crc(0xb230, (byte) track_number);
			bit=encodeByte(track, side, bit);
			crc=fdd_crc(crc, (byte) side);
			bit=encodeByte(track, sector + 1, bit);
			crc=fdd_crc(crc, (byte) (sector+1));
			bit=encodeByte(track, sector_size, bit);
			crc=fdd_crc(crc, (byte) sector_size);
			bit=encodeByte(track, crc >> 8, bit);
			bit=encodeByte(track, crc & 0xff, bit);

			// Write GAP 3
			for (int i = 0; i < 22; i++)
				bit=encodeByte(track, 0x4e, bit);

			// Start of sector data
			crc = 0xe295; // initCRC, CRC the sync bytes
			for (int i = 0; i < 12; i++)
				bit=encodeByte(track, 0, bit);

			for (int i = 0; i < 3; i++)
				writeA1Sync(track);

			// Data sync
			bit=encodeByte(track, 0xfb, true);

			for (int i = offset; i < offset + 512; i++) {
				if(track_number==0x27) {
					SystemLog.out(track_number+" "+((int)diskImage[i]&0xff));
				}
				bit=encodeByte(track, diskImage[i], bit);
				crc=fdd_crc(crc,((int)diskImage[i])&0xff);
			}

			bit=encodeByte(track, crc >> 8, bit);
			bit=encodeByte(track, crc & 0xff, bit);

			// End sector data, write GAP 3 until next sector
			for (int i = 0; i < 38; i++)
				bit=encodeByte(track, 0x4e, bit);

			offset += 512;
		}

		// Write a bit gap
		track.padTrack(bit ? mfmEncodedTrue[0x4e] : mfmEncodedFalse[0x4e]);

		return offset;
	}

	/**
	 * Converts raw data from the disk surface into bytes.
	 *
	 * When a complete data block following a valid header has been read,
	 * the writeSector() method on the disk image is called.
	 *
	 * This means that when the entire track is converted, only the sectors
	 * that are found have been inserted into the disk image.
	 *
	 * @param surface
	 * @param track
	 * @param diskImage
	 */
	static void mfmToTrack(final DiskSurface surface, final int track, final DiskImageFormat diskImage) {
		boolean trackInvalid=true;

		boolean sync=false;
		boolean header=false;
		boolean data=false;
		boolean dataReady=false;

		int byteCount=0;
		int crc=0;
		final int[] headerInfo=new int[6];

    	// Divide by 16 as each MFM word is 16 bits
		final int trackSize=surface.setPeekTrack(track)>>4;
    	boolean bitParity=false;


		for(int i=0;i<trackSize;i++) {
			final int word=surface.getGetPeekWord();

			final boolean pendingSync=word == A1SYNC;
			// Only the data byte is kept; clock violations in bits above eight are dropped here.
			int readData=decodeMFM(word, bitParity)&0x0ff;
			boolean newBitParity = (readData & 0x01)==0x01;

			if (sync) {
				data = false;
				header = false;
				// A marker counts only on the word right after an A1SYNC word.
				if (readData == 0xfe) {
					byteCount = 6;
					header = true;
					crc = 0xb230; // initCRC, CRC the sync bytes

					// OK we've found the sync position
					if (trackInvalid) {
						// Restarting at the first header lets a sector that wraps past the track
						// end be read whole.
						i = 0;
						trackInvalid = false;
					}
				} else if (readData == 0xfb && dataReady) {
					byteCount = 512;
					data = true;
					dataReady = false;
				}
			} else if(header) {
				headerInfo[6 - byteCount] = readData;

				crc=fdd_crc(crc, readData);

				if (--byteCount == 0) {
					header = false;
					// Running the CRC across the header plus its two CRC bytes gives zero when
					// intact; only then is a data block accepted.
					dataReady = (crc == 0);
				}
			} else if(data) {
				dataBuffer[512-byteCount]=(byte)readData;

				if (--byteCount == 0) {
					// Side 1 sectors follow the ten side 0 sectors, so side 1 sector 3 maps to
					// index 12.
					diskImage.writeSector(headerInfo[0]+1, (headerInfo[1]==1 ? 10 : 0)+(headerInfo[2]-1), dataBuffer, 0);
					data = false;
				}
			}

			sync=pendingSync;
			bitParity=newBitParity;
		}
	}

	public static int fdd_crc(final int crc, final int b) {
		// CRC is kept to 16 bits.
		return (crc1021[((crc>>8)&0xff)^(b&0xff)]^((crc&0xffff)<<8))&0xffff;
	}
}
