/*
 * Loads, previews, formats and saves 5.25-inch d64, d71 and g64 images on a GCR surface addressed
 * in half-tracks, where side 1 starts 42 tracks in. Each format's prepareFileBuffer sets the
 * geometry with setMode and decodes track 18 for a preview. mode then tells the disk's
 * loadFromDiskImage which format to apply: d64 and d71 by GCR-encoding every sector, g64 by
 * copying raw track bits. createImage decodes the surface back and sizes the output from the
 * tracks it finds.
 */
package media;

import app.Application;

import files.DiskImageFormat;
import files.FileFormat;

import java.io.File;

public class CBMDISK525 extends DiskImageFormat {
	/**
	 * Holds 0 for d64, 1 for d71 and 2 for g64. It is set to -1 after the disk applies it, so a
	 * repeated loadFromDiskImage does nothing until another file is prepared.
	 */
	private int mode;

	public FileFormat d64 = new FileFormat("d64") {
		@Override
		public void prepareFileBuffer(byte[] fileData) {
			CBMDISK525.this.clear();
			super.prepareFileBuffer(fileData);
			CBMDISK525.this.setMode(0);
			CBMDISK525.this.populateTrack(18, fileData);
		}

		@Override
		public void apply() {
			CBMDISK525.this.load(1, dataBuffer);
		}

		@Override
		public void write(String fileName) {
			Application.writeFile(new File(fileName), CBMDISK525.this.createImage(false, 42));
		}
	};

	public FileFormat d71 = new FileFormat("d71") {
		@Override
		public void prepareFileBuffer(byte[] fileData) {
			CBMDISK525.this.clear();
			super.prepareFileBuffer(fileData);
			CBMDISK525.this.setMode(1);
			CBMDISK525.this.populateTrack(18, fileData);
		}

		@Override
		public void apply() {
			CBMDISK525.this.load(2, dataBuffer);
		}

		@Override
		public void write(String fileName) {
			Application.writeFile(new File(fileName), CBMDISK525.this.createImage(true, 35));
		}
	};

	@Override
	public void saveDisk(String fileName) {
		// Case is ignored: "game.D71" is written as d71, and any other name, such as "game", is
		// saved as d64 with ".d64" appended.
		if (fileName.toLowerCase().endsWith(".d64")) {
			d64.write(fileName);
		} else if (fileName.toLowerCase().endsWith(".d71")) {
			d71.write(fileName);
		} else {
			d64.write(fileName + ".d64");
		}
	}

	public G64 g64 = new G64() {
		final RawData preview = new RawData() {
			int peekTrack;
			int peekStart;
			int peekPointer;
			int peekEnd;

			@Override
			public int setPeekTrack(int track) {
				peekTrack = track;
				// Offsets and sizes are in bytes, so shifting left by 3 turns them into bit
				// positions. The return value is the track length in bits.
				peekStart = peekPointer = offsets[track] << 3;
				peekEnd = peekStart + (trackSize[track] << 3);
				return trackSize[track] << 3;
			}

			@Override
			public int peekNextBit() {
				// The pointer moves before each read and wraps to peekStart at the end. So the
				// first bit returned after setPeekTrack is at peekStart + 1.
				if (++peekPointer >= peekEnd) {
					peekPointer = peekStart;
				}
				// Bits are read most significant first, because ~p & 7 equals 7 - (p & 7). For
				// example, bit pointer 8 reads bit 7 of byte 1.
				return (dataBuffer[peekPointer >> 3] >> (~peekPointer & 7)) & 1;
			}
		};

		@Override
		public void prepareFileBuffer(byte[] fileData) {
			CBMDISK525.this.clear();
			super.prepareFileBuffer(fileData);
			CBMDISK525.this.setMode(2);
			// Decodes only track 18 (zone index 17, half-track 34) from the file's bits, for the
			// preview before apply copies the whole file.
			GCR.GCRtoTrack(CBMDISK525.this.zone[17][0], preview, 34, CBMDISK525.this);
		}

		@Override
		public void apply() {
			CBMDISK525.this.disk.rawData.populate(dataBuffer, offsets, trackSize);
		}
	};

	public CBMDISK525() {
		super(144, DiskImageTypes.cbm525zones);
	}

	@Override
	public void setMode(int dataMode) {
		this.mode = dataMode;
		switch (dataMode) {
		case 0:
		case 2:
			sides = 1;
			tracks_per_side = 42;
			trackMapping = DiskImageTypes.d64TrackMapping;
			imageOffsets = DiskImageTypes.d64ImageOffsets;
			break;
		case 1:
			sides = 2;
			tracks_per_side = 35;
			trackMapping = DiskImageTypes.d71TrackMapping;
			imageOffsets = DiskImageTypes.d71ImageOffsets;
			break;
		}
	}

	@Override
	public String[] extensions() {
		return new String[] { "d64", "d71", "g64" };
	}

	@Override
	public FloppyDisk disk() {
		return new DS_DD_5_25() {
			@Override
			public void loadFromDiskImage() {
				switch (CBMDISK525.this.mode) {
				case 0:
					CBMDISK525.this.d64.apply();
					break;
				case 1:
					CBMDISK525.this.d71.apply();
					break;
				case 2:
					CBMDISK525.this.g64.apply();
					break;
				}
				CBMDISK525.this.mode = -1;
			}
		};
	}

	@Override
	public void updateTrackImage(int track) {
		if (--track < 0) {
			return;
		}
		// Converts a one-based track to a half-track: track 18 becomes index 17 and is read from
		// half-track 34.
		GCR.GCRtoTrack(zone[track][0], disk.rawData, track * 2, this);
	}

	@Override
	public void updateDirTrack() {
		updateTrackImage(18);
	}

	@Override
	public void updateDirectory() {
		number_of_files = 0;
		timeOut = 0;
		readDirSector(18, 1);
	}

	@Override
	public String readDirHeader() {
		String disk_name = "";
		for (int pos = 0x90; pos < 0xa0; pos++) {
			disk_name += getByte(18, 0, pos) == 0xa0 ? " " : (char) getByte(18, 0, pos);
		}
		return disk_name;
	}

	@Override
	public String readDirHeaderID() {
		StringBuilder disk_id = new StringBuilder();
		for (int pos = 0xa1; pos < 0xa7; pos++) {
			disk_id.append(getByte(18, 0, pos) == 0xa0 ? " " : (char) getByte(18, 0, pos));
		}
		return disk_id.toString();
	}

	@Override
	public int free_blocks() {
		boolean double_sided = getByte(18, 0, 0x3) == 0x80;
		int free_blocks = 0;
		// skip the directory track's own entry
		for (int pos = 0x4; pos < 0x8f; pos += 4) {
			// Entries at 0x04 to 0x8c are four bytes each with the free count first. Offset 0x48
			// is entry 17, track 18's own entry, which is skipped.
			if (pos != 0x48) {
				free_blocks += getByte(18, 0, pos);
			}
		}
		if (double_sided) {
			// The 35 bytes 0xdd to 0xff are where format writes side 2's free counts. They are
			// added only when byte 3 holds the 0x80 flag that format sets for double-sided images.
			for (int pos = 0xdd; pos <= 0xff; pos++) {
				free_blocks += getByte(18, 0, pos);
			}
		}
		return free_blocks;
	}

	@Override
	public void statusChanged(int ram[]) {
		boolean tmp = false;
		int i;
		int start = 0x2d5;
		// For example, 0xe0 at 0x249 gives end 0x2e0, which copies 12 characters and blanks the
		// other 24.
		int end = Math.min(0x200 | ram[0x249], start + 0x23);

		if (end < start) {
			return;
		}

		for (i = start; i <= end; i++) {
			if (errBuf[i - start] != ram[i]) {
				tmp = true;
				errBuf[i - start] = (char) ram[i];
			}
		}

		// pad the rest of the status line with blanks
		for (i = end + 1; i <= start + 0x23; i++) {
			if (errBuf[i - start] != ' ') {
				tmp = true;
				errBuf[i - start] = ' ';
			}
		}

		statusChanged |= tmp;
	}

	void load(int sides, byte data[]) {
		populate(data);

		boolean double_sided = sides == 2;
		disk.rawData.clear();
		System.out.println("start processing tracks " + last_valid_track);
		for (int side = 0; side < sides; side++) {
			int track_offset = (side * 42);
			int dirTrack = 18;
			if (side > 0 && !double_sided) {
				dirTrack += side * 42;
			}
			// These are the two ID bytes that format writes at 0xa2 and 0xa3 of the header sector;
			// every sector encoded below receives them.
			int id1 = getByte(dirTrack, 0, 0xa2);
			int id2 = getByte(dirTrack, 0, 0xa3);
			for (int t = 0; t < last_valid_track; t++) {
				disk.rawData.setPeekTrack((t + (side * 42)) << 1);
				// On d71 the logical track number keeps counting across sides: with
				// last_valid_track 35, side 1 track index 0 is written as track 36.
				GCR.trackToGCR(t + 1 + (double_sided ? side * last_valid_track : 0), id1, id2, 5, 9,
						zone[t][2], disk.rawData, diskImageBuffer, offsets[t + track_offset],
						offsets[t + track_offset + 1], errorBytes[t + track_offset]);
			}
		}

		disk.set_track();
		disk.changed = false;
	}

	public static byte[] format525(String diskname, String diskId, boolean double_sided) {
		byte data[] = new byte[(double_sided ? DiskImageTypes.d71ImageOffsets[70] : DiskImageTypes.d64ImageOffsets[35])];
		int i;
		int imageOffset = 0;
		if (!double_sided) {
			// Single-sided images fill all 683 sectors with 255 bytes of 1 after a first byte.
			// That first byte is 0 within the first 5376 bytes (21 sectors) and 0x4b after that.
			// Double-sided images stay zero.
			for (i = 0; i < 683; i++) {
				data[imageOffset] = (byte) (imageOffset++ < 5376 ? 0 : 0x4b);
				for (int ii = 1; ii < 256; ii++) {
					data[imageOffset++] = 1;
				}
			}
		}

		// BAM / header sector on track 18
		imageOffset = DiskImageTypes.d64ImageOffsets[17];
		// The absolute offsets below, such as 0x165a2, match the fields read by readDirHeader
		// (0x90) and load (0xa2) when this sector begins at 0x16500.
		data[imageOffset++] = (byte) 18;
		data[imageOffset++] = (byte) 1;
		data[imageOffset++] = (byte) 0x41;
		data[imageOffset++] = (byte) (double_sided ? 0x80 : 0x00);
		for (i = 0; i < 35; i++) {
			int total_sectors = DiskImageTypes.cbm525zones[i][0];
			// Sets the third bitmap byte for sectors beyond 16. A 21-sector track gets (1 << 5) -
			// 1 = 0x1f, so together with the two 0xff bytes exactly 21 sectors are marked free.
			int sectors_free = (1 << (total_sectors - 16)) - 1;
			data[imageOffset++] = (byte) total_sectors;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) sectors_free;
		}

		i = 0;
		// Copies at most 16 name characters as PETSCII, and the next loop pads the rest with 0xa0.
		while (true & (i < 16 ? true : false) & (i < diskname.length() ? true : false)) {
			data[imageOffset++] = (byte) PETSCII.ASCIItoPETSCII(diskname.charAt(i++));
		}

		while (imageOffset < 0x165a2) {
			data[imageOffset++] = (byte) 0xa0;
		}

		data[imageOffset++] = (byte) (diskId.length() == 0 ? 'D' : (byte) PETSCII.ASCIItoPETSCII(diskId.charAt(0)));
		data[imageOffset++] = (byte) (diskId.length() < 2 ? 'S' : (byte) PETSCII.ASCIItoPETSCII(diskId.charAt(1)));
		data[imageOffset++] = (byte) 0xa0;
		data[imageOffset++] = (byte) 50;
		data[imageOffset++] = (byte) 65;

		while (imageOffset < 0x165ab) {
			data[imageOffset++] = (byte) 0xa0;
		}

		while (imageOffset < 0x165dd) {
			data[imageOffset++] = (byte) 0;
		}

		if (double_sided) {
			// These 35 sector counts land at 0x165dd to 0x165ff, the side-2 free counts that
			// free_blocks adds.
			for (i = 0; i < 35; i++) {
				data[imageOffset++] = (byte) DiskImageTypes.cbm525zones[i][0];
			}
		}

		while (imageOffset < 0x16700) {
			data[imageOffset++] = (byte) 0;
		}

		// Track 18's entry at 0x48 becomes 0x11 free, and its first bitmap byte 0xfc clears two
		// bits. 0x16601 sets the second byte of the next sector to 0xff.
		data[0x16548] = (byte) 0x11;
		data[0x16549] = (byte) 0xfc;
		data[0x16601] = (byte) 0xff;

		if (double_sided) {

			// second side BAM on track 53
			imageOffset = DiskImageTypes.d71ImageOffsets[52];

			for (i = 0; i < 35; i++) {
				int total_sectors = DiskImageTypes.cbm525zones[i][0];
				int sectors_free = (1 << (total_sectors - 16)) - 1;
				data[imageOffset++] = (byte) 0xff;
				data[imageOffset++] = (byte) 0xff;
				data[imageOffset++] = (byte) sectors_free;
			}

			// Offset 51 is entry 17, track 53's own bitmap, which is set to all used. 0x165ee
			// (0xdd + 17) sets its free count to zero.
			imageOffset = DiskImageTypes.d71ImageOffsets[52] + 51;
			data[imageOffset++] = (byte) 0;
			data[imageOffset++] = (byte) 0;
			data[imageOffset] = (byte) 0;
			data[0x165ee] = (byte) 0;
		}
		return data;
	}

	public byte[] createImage(boolean double_sided, int imageMaxTracksPerSide) {
		disk.loadFromDiskImage();
		int t = 0;
		clear();
		int size = 0;
		int lastValidTrack = 0;
		boolean includeErrors = false;
		for (; t < imageMaxTracksPerSide; t++) {
			GCR.GCRtoTrack(zone[t][0], disk.rawData, t << 1, this);
			// lastValidTrack ends as one past the last track index whose GCRtoTrack call returns
			// false, and it is then raised to at least 35.
			if (!GCR.GCRtoTrack(zone[t][0], disk.rawData, t << 1, this)) {
				lastValidTrack = t + 1;
			}
		}

		System.out.println("Last valid track=" + lastValidTrack);

		lastValidTrack = Math.max(35, lastValidTrack);
		for (int i = 0; i < lastValidTrack; i++) {
			for (int j = 0; j < errorBytes[i].length; j++) {
				int error = errorBytes[i][j];
				if (error != 0) {
					System.out.println("Error on " + i + "," + j + ":" + error + " found!!");
					includeErrors = true;
				}
			}
		}
		// For example, a disk whose last valid index is 39 gives size offsets[40], while fewer
		// tracks still give offsets[35].
		size = offsets[Math.max(35, lastValidTrack)];
		System.out.println();
		System.out.println("Side 1:" + lastValidTrack + "," + size);

		if (double_sided) {
			t = 0;
			lastValidTrack = 0;
			for (; t < imageMaxTracksPerSide; t++) {
				if (!GCR.GCRtoTrack(zone[t][0], disk.rawData, (t + 42) << 1, this)) {
					lastValidTrack = t + 1;
				}
			}
			lastValidTrack = Math.max(35, lastValidTrack);

			for (int i = 42; i < 42 + lastValidTrack; i++) {
				for (int j = 0; j < errorBytes[i].length; j++) {
					int error = errorBytes[i][j];
					if (error != 0) {
						System.out.println("Error on " + i + "," + j + ":" + error + " found!!");
						includeErrors = true;
					}
				}
			}

			// Adds only side 2's share, counted from offsets[42] up to its own last valid track.
			size += offsets[lastValidTrack + 42] - offsets[42];
			System.out.println("Side 2:" + lastValidTrack + "," + size);
		}
		byte data[] = new byte[size];
		System.arraycopy(diskImageBuffer, 0, data, 0, offsets[lastValidTrack]);
		if (double_sided) {
			System.arraycopy(diskImageBuffer, offsets[42], data, offsets[lastValidTrack], offsets[lastValidTrack]);
		}
		return data;
	}
}
