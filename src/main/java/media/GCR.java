package media;

import files.DiskImageFormat;

class GCR {
    private static final int[] gcr_table=new int[]{0x0a,0x0b,0x12,0x13,0x0e,0x0f,0x16,0x17,
									    0x09,0x19,0x1a,0x1b,0x0d,0x1d,0x1e,0x15};

	/**
	 * Inverse of gcr_table, indexed by a five bit GCR group; 0xff marks groups that no nibble
	 * encodes.
	 */
	private static final int[] byte_table=new int[]{0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,
											0xff,0x08,0x00,0x01,0xff,0x0c,0x04,0x05,
											0xff,0xff,0x02,0x03,0xff,0x0f,0x06,0x07,
											0xff,0x09,0x0a,0x0b,0xff,0x0d,0x0e,0xff};

    /**
     * Two nibbles give two five bit groups, so the result spans ten bits; e.g. 0x08 gives
     * (0x0a<<5)|0x0e = 0x14e.
     */
    private static int gcrEncodeByte(final int from) {
		return (gcr_table[from >> 4] << 5) |
				gcr_table[from & 0x0f];
	}

	/**
	 * A five bit group with no nibble decodes as 0 rather than failing, so corrupt bits yield
	 * wrong data, not an exception.
	 */
	private static int get_nibble(final int g) {
		int t=byte_table[g];
		return (t==0xff) ? 0 : t;
	}

	/**
	 * Converts raw data from the disk surface into bytes.
	 *
	 * When a complete data block has been read, the writeSector()
	 * method on the disk image is called.
	 *
	 * This means that when the entire track is converted, only the sectors
	 * that are found have been inserted into the disk image.
	 *
	 * @return true if no header sync was found on the track
	 */
	public static boolean GCRtoTrack(final int sectors, final RawData rawData, final int track, final DiskImageFormat diskImage) {
		int bytes_read=0;
		int bits=0;
		int read_data=0;
		byte[] header_bytes=new byte[7];
		byte[] buffer=header_bytes;
		byte[] data_buffer=new byte[256+3];
		boolean find_sync=true;
		boolean invalid=true;

		// The track is scanned once for its length; the loop may restart at the first header sync,
		// so wrapped sectors are still found.
		final int trackSize=rawData.setPeekTrack(track);

    	for(int i=0;i<trackSize;i++) {

			read_data <<= 1;
			read_data|=rawData.peekNextBit();

			if(find_sync) {
				// While searching, only the last 20 bits matter: ten sync ones followed by the ten
				// bit GCR code of the block marker.
				read_data &= 0x000fffff;
				// Sync followed by the header block marker
				if(read_data == 0xffd49) {
					find_sync=false;
					bytes_read=0;
					bits=0;
					buffer=header_bytes;

					// Check if this is the first sync found
					if(invalid) {
						invalid=false;
						// Reset the position
						i=0;
					}

					continue;
				// Sync followed by the data block marker
				} else if(read_data == 0xffd57) {
					// Data blocks after a header whose sector number is out of range are ignored,
					// so writeSector never receives a bad sector.
					if(!invalid && (header_bytes[1]&0xff)<sectors) {
						find_sync=false;
						bytes_read=0;
						bits=0;
						buffer=data_buffer;
					}

					continue;
				}
			} else {
				// Inside a block a run of ten ones ends the block early, since no valid GCR byte
				// holds ten ones.
				read_data &= 0x000003ff;
				if(read_data == 0x3ff) {
					find_sync=true;
					continue;
				} else if(++bits == 10) {
					bits=0;
					// Upper five bits give the high nibble and lower five the low nibble.
					buffer[bytes_read++]=(byte)((get_nibble(read_data >> 5) << 4) | get_nibble(read_data & 0x1f));

					if(bytes_read >= buffer.length) {
						find_sync=true;

						// Only a filled data buffer triggers a write; a complete header just waits
						// for its data block.
						if(buffer.length==data_buffer.length) {
							byte header_checksum=(byte)(header_bytes[1] ^ header_bytes[2] ^ header_bytes[3] ^ header_bytes[4]);
							byte checksum=buffer[0];
							for(int pos=1;pos<256;pos++)
								checksum^=buffer[pos];

							// A header checksum or data checksum mismatch will be combined in to one error code
							int errorCode=0;
							// Header checksum is the XOR of sector, track and both ID bytes; data
							// checksum is the XOR of all 256 data bytes.
							if(header_checksum!=header_bytes[0] || checksum!=buffer[256]) {
								System.out.println("------------------------------------");
								System.out.println("CHECKSUM ERROR");
								for(int d : header_bytes)
									System.out.print((d)+" ");
								System.out.println("Checksum="+(header_checksum & 0xff));
								System.out.println("Data checksum="+(checksum & 0xff)+","+(buffer[256] & 0xff)+"  "+(buffer[257] & 0xff)+","+(buffer[258] & 0xff));
								errorCode=0x05; //OK/bad CRC
							}

							diskImage.writeSector(header_bytes[2]& 0xff,header_bytes[1]& 0xff,buffer,errorCode);
						}
					}

					continue;
				}
			}
        }

        // Stays true only when no header sync occurred anywhere on the track.
        return invalid;
	}

	/**
	 * Encodes the sectors of a track as GCR onto the disk surface.
	 * Each byte is encoded as ten bits.
	 */
	public static void trackToGCR(final int trackNumber, int id1, int id2, int sync_marks, final int gap_marks1, final int gap_marks2, final DiskSurface raw, byte[] diskImageBuffer, int offset, int endOfTrack, final int[] errorBytes) {

		// Four bytes at a time are encoded into five GCR bytes
		final int[] buf=new int[4];

		int checksum=0;
		int sector=0;
		// Whole 256 byte sectors only; a trailing partial sector is not written.
		while(offset+256<=endOfTrack) {
			int error_code = errorBytes[sector];

			// Calculate disk data checksum early for error reporting
			checksum = 0;
			int end = offset + 256;
			for (int i = offset; i < end; i++)
				checksum ^= (diskImageBuffer[i] & 0xff);

			// Error code 0x03 writes zero bytes instead of sync bytes, so the reader never finds
			// this sector.
			int sync_mark = (error_code == 0x03) ? 0x00 : 0xff;

			// Sync
			for (int loop = 0; loop < sync_marks; loop++)
				raw.writeAndRotate(sync_mark);

			//### header block ###
			// Error codes alter the header marker, the header checksum or the disk ID
			buf[0] = (error_code == 0x02) ? 0x00 : 0x08;
			// Header checksum; error code 0x09 shifts it by one so it no longer matches.
			buf[1] = (sector) ^ trackNumber ^ id2 ^ id1;
			if (error_code == 0x09)
				buf[1] = (buf[1] - 1) & 0xff;

			buf[2] = sector;
			buf[3] = (trackNumber);
			gcr_conv4(buf, raw);

			// Disk ID and two fill bytes
			buf[0] = (error_code == 0x0b) ? (id2 - 1) & 0xff : id2;
			buf[1] = (error_code == 0x0b) ? (id1 - 1) & 0xff : id1;
			buf[2] = 0x0f;
			buf[3] = 0x0f;
			gcr_conv4(buf, raw);

			//Gap 1
			for (int loop = 0; loop < gap_marks1; loop++)
				raw.writeAndRotate(0x55);

			//### Data block ###

			// Sync
			for (int loop = 0; loop < sync_marks; loop++)
				raw.writeAndRotate(sync_mark);

			// Data block marker; error code 0x04 writes an invalid marker
			buf[0] = (error_code == 0x04) ? 0x00 : 0x07;
			// The marker and first three data bytes share one group, so 253 bytes remain for the
			// loop below.
			buf[1] = (diskImageBuffer[offset++] & 0xff);
			buf[2] = (diskImageBuffer[offset++] & 0xff);
			buf[3] = (diskImageBuffer[offset++] & 0xff);
			gcr_conv4(buf, raw);

			// Stops one byte before the end; the last byte is grouped with the checksum and two
			// padding bytes.
			for (; offset < (end - 1); ) {
				buf[0] = (diskImageBuffer[offset++] & 0xff);
				buf[1] = (diskImageBuffer[offset++] & 0xff);
				buf[2] = (diskImageBuffer[offset++] & 0xff);
				buf[3] = (diskImageBuffer[offset++] & 0xff);
				gcr_conv4(buf, raw);
			}
			buf[0] = (diskImageBuffer[offset++] & 0xff);
			buf[1] = (error_code == 0x05) ? (checksum - 1) & 0xff : checksum;
			buf[2] = 0x00;
			buf[3] = 0x00;
			gcr_conv4(buf, raw);

			//Gap 2
			for (int loop = 0; loop < gap_marks2; loop++)
				raw.writeAndRotate(0x55);

			sector++;
		}

        // Fills what remains of the track so its length matches the surface.
        raw.padTrack(0x55);
	}

	/**
	 * Four bytes become 40 bits, written as five bytes by shifting each ten bit code across byte
	 * boundaries.
	 */
	private static void gcr_conv4(final int[] from, final DiskSurface rawData) {
		int g=gcrEncodeByte(from[0]);
		rawData.writeAndRotate(g>>2);
		int buf=(g<<6)&0xc0;

		g=gcrEncodeByte(from[1]);
		rawData.writeAndRotate(buf |((g>>4)&0x3f));
		buf=(g<<4)&0xf0;

		g=gcrEncodeByte(from[2]);
		rawData.writeAndRotate(buf |((g>>6)&0x0f));
		buf=(g<<2)&0xfc;

		g=gcrEncodeByte(from[3]);
		rawData.writeAndRotate(buf |((g>>8)&0x03));
		rawData.writeAndRotate(g&0xff);
	}
}
