/*
 * Loads, previews, formats and saves 3.5-inch d81 images by converting between the flat sector
 * image and an MFM surface of two 80-track sides. Preparing a file decodes only the directory
 * tracks for a preview. Full encoding waits until the disk calls loadFromDiskImage, and it runs
 * once per prepared file. createImage decodes every track back into the sector buffer so the image
 * can be saved.
 */
package media;

import app.Application;

import files.DiskImageFormat;
import files.FileFormat;

import java.io.File;

public class CBMDISK35 extends DiskImageFormat {
	public FileFormat d81 = new FileFormat("d81") {
		// prepareFileBuffer sets this and apply clears it, so a prepared file is encoded onto the
		// surface once. Later apply calls, including the one from createImage, leave the surface
		// as it is.
		private boolean diskImageLoaded = false;

		@Override
		public void prepareFileBuffer(byte[] fileData) {
			CBMDISK35.this.clear();
			super.prepareFileBuffer(fileData);
			// Fills only tracks 40 and 40 + 80, the same two that updateDirTrack decodes, so the
			// header, ID, free-block and directory readers work before the full load.
			CBMDISK35.this.populateTrack(40, fileData);
			CBMDISK35.this.populateTrack(120, fileData);
			diskImageLoaded = true;
		}

		@Override
		public void apply() {
			if (diskImageLoaded) {
				CBMDISK35.this.load(dataBuffer);
				diskImageLoaded = false;
			}
		}

		@Override
		public void write(String fileName) {
			Application.writeFile(new File(fileName), CBMDISK35.this.createImage());
		}
	};

	public CBMDISK35() {
		super(296, DiskImageTypes.cbm35zones);
	}

	@Override
	public String[] extensions() {
		return new String[] { "d81" };
	}

	@Override
	public FloppyDisk disk() {
		return new DS_DD_3_5() {
			@Override
			public void loadFromDiskImage() {
				CBMDISK35.this.d81.apply();
			}
		};
	}

	@Override
	public void updateTrackImage(int track) {
		// Track numbers arrive one-based and become zero-based here, and 0 or below is ignored. So
		// 1 decodes surface track 0 and 120 decodes surface track 119.
		if (--track < 0) {
			return;
		}
		MFM.mfmToTrack(disk.rawData, track, this);
	}

	@Override
	public void updateDirTrack() {
		updateTrackImage(40);
		updateTrackImage(120);
	}

	@Override
	public void updateDirectory() {
		number_of_files = 0;
		timeOut = 0;
		readDirSector(40, 3);
	}

	@Override
	public void setMode(int mode) {
		sides = 1;
		tracks_per_side = 80;
		trackMapping = DiskImageTypes.d81TrackMapping;
		imageOffsets = DiskImageTypes.d81ImageOffsets;
	}

	@Override
	public String readDirHeader() {
		String disk_name = "";
		// Reads the 16 name bytes at 0x04 to 0x13 of track 40 sector 0. The padding byte 0xa0
		// shows as a space, and any other byte is used as a char unchanged.
		for (int pos = 0x4; pos < 0x14; pos++) {
			disk_name += getByte(40, 0, pos) == 0xa0 ? " " : (char) getByte(40, 0, pos);
		}
		return disk_name;
	}

	@Override
	public String readDirHeaderID() {
		String disk_id = "";
		for (int pos = 0x15; pos < 0x1b; pos++) {
			disk_id += getByte(40, 0, pos) == 0xa0 ? " " : (char) getByte(40, 0, pos);
		}
		return disk_id;
	}

	@Override
	public int free_blocks() {
		int free_blocks = 0;
		// Each BAM entry is six bytes with its free count first, starting at 0x10. Since 0x10 + 6
		// * 38 = 0xf4 is the last offset below 0xfa, 39 entries per sector are summed. Only sector
		// 2's 40th entry at 0xfa is added, which leaves out the directory-track entry that format
		// writes there in sector 1.
		for (int pos = 0x10; pos < 0xfa; pos += 6) {
			free_blocks += getByte(40, 1, pos);
			free_blocks += getByte(40, 2, pos);
		}
		free_blocks += getByte(40, 2, 0xfa);
		return free_blocks;
	}

	@Override
	public void statusChanged(int ram[]) {
		boolean tmp = false;
		int i;
		int start = 0x2d0;
		// end is the last status byte to copy, taken from the low byte at 0x248 and capped at 35
		// bytes past start. For example, 0xdf gives end 0x2df, which copies 16 characters and
		// blanks the other 20. A value below 0xd0 puts end before start, and then nothing changes.
		int end = Math.min(0x200 | ram[0x248], start + 0x23);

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

	protected void load(byte data[]) {
		populate(data);

		int bitstot = 0;
		disk.rawData.clear();
		// Side 0 of track t goes to surface track t and side 1 to t + 80, the layout that
		// updateTrackImage reads back. bitstot carries a running count from one sectors_mfm call
		// into the next.
		for (int t = 0; t < last_valid_track; t++) {
			disk.rawData.setPeekTrack(t);
			bitstot = MFM.sectors_mfm(t, 0, 2, 32, disk.rawData, diskImageBuffer, bitstot);
			disk.rawData.setPeekTrack(t + 80);
			bitstot = MFM.sectors_mfm(t, 1, 2, 32, disk.rawData, diskImageBuffer, bitstot);
		}
		disk.set_track();

		disk.changed = false;
	}

	public static byte[] format(String diskname, String diskId) {
		byte data[] = new byte[DiskImageTypes.d81ImageOffsets[80]];
		int i;
		int imageOffset = DiskImageTypes.d81ImageOffsets[39];

		// header sector
		data[imageOffset++] = (byte) 40;
		data[imageOffset++] = (byte) 3;
		data[imageOffset++] = (byte) 0x44;
		data[imageOffset++] = (byte) 0;

		for (i = 0; i < 16 && i < diskname.length(); i++) {
			data[imageOffset++] = (byte) PETSCII.ASCIItoPETSCII(diskname.charAt(i));
		}
		// Pads so that the name plus 0xa0 fill takes 18 bytes from offset 4. A four-letter name
		// gets 14 pad bytes; a name of 16 or more letters keeps 16 and gets 2.
		while (i++ < 18) {
			data[imageOffset++] = (byte) 0xa0;
		}

		data[imageOffset++] = (byte) (diskId.length() == 0 ? 'D' : (byte) PETSCII.ASCIItoPETSCII(diskId.charAt(0)));
		data[imageOffset++] = (byte) (diskId.length() < 2 ? 'S' : (byte) PETSCII.ASCIItoPETSCII(diskId.charAt(1)));
		data[imageOffset++] = (byte) 0xa0;
		data[imageOffset++] = (byte) 51;
		data[imageOffset++] = (byte) 68;
		data[imageOffset++] = (byte) 0xa0;
		data[imageOffset] = (byte) 0xa0;

		// first BAM sector
		imageOffset = DiskImageTypes.d81ImageOffsets[39] + 256;

		data[imageOffset++] = (byte) 40;
		data[imageOffset++] = (byte) 2;
		data[imageOffset++] = (byte) 0x44;
		data[imageOffset++] = (byte) 187;
		data[imageOffset++] = (byte) (diskId.length() == 0 ? 'D' : (byte) PETSCII.ASCIItoPETSCII(diskId.charAt(0)));
		data[imageOffset++] = (byte) (diskId.length() < 2 ? 'S' : (byte) PETSCII.ASCIItoPETSCII(diskId.charAt(1)));
		data[imageOffset] = (byte) 0xc0;

		imageOffset = DiskImageTypes.d81ImageOffsets[39] + 256 + 16;

		// Writes 39 entries, each with 40 free and all bitmap bits set. The 40th, written next, is
		// the directory track's entry with 0x24 free and the low four bits of its first bitmap
		// byte cleared.
		for (i = 0; i < 39; i++) {
			data[imageOffset++] = (byte) 40;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) 0xff;
		}

		// directory track entry
		data[imageOffset++] = (byte) 0x24;
		data[imageOffset++] = (byte) 0xf0;
		data[imageOffset++] = (byte) 0xff;
		data[imageOffset++] = (byte) 0xff;
		data[imageOffset++] = (byte) 0xff;
		data[imageOffset] = (byte) 0xff;

		// second BAM sector
		imageOffset = DiskImageTypes.d81ImageOffsets[39] + 512;

		data[imageOffset++] = (byte) 0;
		data[imageOffset++] = (byte) 0xff;
		data[imageOffset++] = (byte) 68;
		data[imageOffset++] = (byte) 187;
		data[imageOffset++] = (byte) (diskId.length() == 0 ? 'D' : (byte) PETSCII.ASCIItoPETSCII(diskId.charAt(0)));
		data[imageOffset++] = (byte) (diskId.length() < 2 ? 'S' : (byte) PETSCII.ASCIItoPETSCII(diskId.charAt(1)));
		data[imageOffset] = (byte) 192;

		imageOffset = DiskImageTypes.d81ImageOffsets[39] + 512 + 16;

		// After 40 six-byte entries from offset 16 the index reaches 256, so the last two bytes
		// land at the start of sector 3. That is where updateDirectory starts reading, and they
		// give it an empty link.
		for (i = 0; i < 40; i++) {
			data[imageOffset++] = (byte) 40;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) 0xff;
			data[imageOffset++] = (byte) 0xff;
		}

		data[imageOffset++] = (byte) 0;
		data[imageOffset] = (byte) 0xff;
		return data;
	}

	public byte[] createImage() {
		// Applies any file that was prepared but not yet loaded, so the tracks decoded below
		// include it.
		disk.loadFromDiskImage();
		int t = 1;
		clear();
		int size;
		for (; t <= 80; t++) {
			updateTrackImage(t);
			updateTrackImage(t + 80);
		}
		size = DiskImageTypes.d81ImageOffsets[80];
		byte data[] = new byte[size];
		System.arraycopy(diskImageBuffer, 0, data, 0, size);
		return data;
	}

	@Override
	public void saveDisk(String fileName) {
		// The extension test ignores case, so "DISK.D81" is kept as it is and "disk" becomes
		// "disk.d81".
		if (!fileName.toLowerCase().endsWith(".d81")) {
			fileName = fileName + ".d81";
		}
		d81.write(fileName);
	}
}
