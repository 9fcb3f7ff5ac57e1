/*
 * Holds a floppy disk image in one byte buffer laid out track by track, plus a table of per-sector
 * error codes, and reads the directory into a fixed array of file entries. The constructor sizes
 * both from zone: each row of zone is one track, its first element is that track's sector count,
 * and each sector is 256 bytes. Subclasses supply trackMapping, imageOffsets, sides and the
 * abstract hooks. setMode runs inside this constructor, before subclass field initializers.
 * populate copies raw image tracks in through populateTrack and then reads the error bytes;
 * readDirSector follows a chain of directory sectors, filling files_2 and counting
 * number_of_files.
 */
package files;

import gameloop.GameLoopController;

import java.util.Arrays;

import javax.swing.filechooser.FileNameExtensionFilter;

import media.Disk_file;
import media.FloppyDisk;

public abstract class DiskImageFormat {
	// offsets stores the start of each data section
	public final int[] offsets;
	
	public final int[][] zone;

	public final FloppyDisk disk;
	public final FileNameExtensionFilter filter;

	// holds the data for the disk, split into separate tracks and errors sections
	protected final byte[] diskImageBuffer;
	public final int[][] errorBytes;

	public final Disk_file[] files_2;

	public int number_of_files;

	protected int[] trackMapping;
	protected int[] imageOffsets;
	public final char[] errBuf=new char[36];

	protected int tracks_per_side, sides;

	public boolean statusChanged;

	protected int last_valid_track;

	protected int timeOut;

	public DiskImageFormat(int max_number_of_files, int[][] zone){
		this.zone=zone;
		this.disk=disk();
		this.filter=FileLoader.createFileExtensionFilter("Disk",extensions());

		// populate offsets, etc.
		offsets=new int[zone.length+1];
		errorBytes=new int[zone.length][];
		int offset=0;
		for(int i=0;i<offsets.length-1;i++){
			offsets[i]=offset;
			errorBytes[i]=new int[zone[i][0]];
			offset+=zone[i][0]*256;
		}
		offsets[offsets.length-1]=offset;
		diskImageBuffer=new byte[offset];
		
		files_2=new Disk_file[max_number_of_files];
		for(int i=0;i<files_2.length;i++)
			files_2[i]=new Disk_file();
		setMode(0);
	}

	public abstract String[] extensions();
	public abstract FloppyDisk disk();

	/**
	 * Tracks 1, 2, … are copied until populateTrack refuses one, so after the loop t is one past
	 * the last copied track and --t picks the imageOffsets entry where that track ends, which is
	 * where the error bytes start.
	 */
	public void populate(byte[] data){
		int t=1;
		while(populateTrack(t, data))
			t++;
		int p=imageOffsets[--t];
		// Error codes fill the rows in order until the data runs out, and any remaining entries
		// keep their old values.
		for(int[] sector:errorBytes)
			for(int i=0;i<sector.length && p<data.length;)
				sector[i++]=data[p++]&0xff;

		// With two sides, 70 copied tracks give 35.
		last_valid_track=t/sides;
	}

	/**
	 * Track numbers are 1-based; the image slice from imageOffsets[t] to imageOffsets[t+1] goes to
	 * the buffer track chosen by trackMapping, so imageOffsets needs one more entry than
	 * trackMapping.
	 */
	public boolean populateTrack(int t, byte[] data){
		if(--t<0 || t>=trackMapping.length)
			return false;
		int source=imageOffsets[t],end=imageOffsets[t+1];

		if(end>data.length)
			return false;

		int pos=offsets[trackMapping[t]];
		System.arraycopy(data,source,diskImageBuffer,pos,end-source);
		return true;
	}

	/**
	 * Takes a 1-based track index straight into offsets, not through trackMapping, and returns the
	 * byte unsigned.
	 */
	protected int getByte(int track, int sector, int position){
		return diskImageBuffer[offsets[track-1]+256*sector+position]&255;
	}

	public void writeSector(int t, int sect, byte[] sector, int errorCode){
		// The length is rounded down to a multiple of 256, e.g. 300 becomes 256.
		int size=sector.length&0xff00;
		// Writes are dropped without notice when the track is out of range, the sector is
		// negative, the size is under 256, or the sector would run past the buffer.
		if(t<1 || sect<0 || size<256 || t>trackMapping.length)
			return;
		int start=offsets[trackMapping[t-1]]+size*sect;
		if(diskImageBuffer.length<start+size)
			return;
		errorBytes[trackMapping[t-1]][sect]=errorCode;
		System.arraycopy(sector,0,diskImageBuffer,start,size);
	}

	protected void clear() {
		Arrays.fill(diskImageBuffer, (byte)0);
		for(int[] errors:errorBytes)
			Arrays.fill(errors, 0);
	}

	//position of file on disk to autoload, or -1 if none
	public int selectedFile;
	public boolean autoload;
	public void autoload(){
		// Warp mode is switched on only when a file is selected.
		autoload=selectedFile>=0;
		if(autoload)
			GameLoopController.setTempWarpMode(true);
	}

	public abstract void updateDirectory();

	protected void readDirSector(int track, int sector){
		// The shared counter grows with every call and stops the recursion once it passes 100,
		// which bounds a looping sector chain.
		if(timeOut++>100){System.out.println("Disk Read timeout"); return;}
		boolean eof=false;
		// A sector holds eight 32-byte entries; each starts at byte 2 with type, track and sector,
		// followed by a 16-byte name.
		for(int loop=0;loop<8;loop++)
			if(!eof){
				int offset=loop*32+2;
				files_2[number_of_files].type=getByte(track, sector, offset++);
				files_2[number_of_files].track=getByte(track, sector, offset++);
				files_2[number_of_files].sector=getByte(track, sector, offset++);
				files_2[number_of_files].name="";
				boolean flag=false;
				// Byte 160 ends the name as padding; a zero byte ends both the name and the
				// directory.
				for(int loop2=0;loop2<16;loop2++,offset++)
					if(getByte(track, sector, offset)==160)
						flag=true;
					else if(getByte(track, sector, offset)==0){
						flag=true;
						eof=true;
					}
					else if(!flag) files_2[number_of_files].name+=(char)getByte(track, sector, offset);

				// This skips to byte 30 of the entry, where the block count is stored low byte
				// first; for entry 1 that is bytes 62 and 63.
				offset+=9;
				files_2[number_of_files].size=(getByte(track, sector, offset++))|(getByte(track, sector, offset)<<8);
				// The slot is filled even at the end marker, but it is only counted when no end
				// was seen.
				if(!eof)
					number_of_files++;
			}

		// Bytes 0 and 1 link to the next directory sector, which is followed only for a non-zero
		// track up to 45 and a sector other than 255.
		int nTrack=getByte(track, sector, 0),nSect=getByte(track, sector, 1);
		if(nTrack!=0 && nSect!=255 && nTrack<=45)
			readDirSector(nTrack, nSect);
	}

	public void write(String filename){
		filename.split("\\.(?=[^.]+$)");
	}

	public void saveDisk(String filename){
	}

	public abstract void setMode(int mode);
	public abstract String readDirHeader();
	public abstract String readDirHeaderID();
	public abstract int free_blocks();
	public abstract void statusChanged(int[] stepper_counters);
	
	public void resetStatus() {
		Arrays.fill(errBuf, ' ');
	}
	
	public abstract void updateTrackImage(int track);

	public abstract void updateDirTrack();
}
