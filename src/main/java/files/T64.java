/*
 * Parses a T64 tape container and loads its first entry into memory as a PRG. The 64-byte header
 * holds a 32-byte signature, version, entry count, used count, an unused word and a 24-byte
 * description. Each entry after it is a 32-byte record read through the inherited reader.
 */
package files;

import pcb.ComputerPLA;

public class T64 extends FileFormat{

	private T64_file[] files;
	private final ComputerPLA memory;

	public T64(ComputerPLA memory){
		super("t64");
		this.memory=memory;
	}

	@Override
	public void prepareFileBuffer(byte[] buffer){
		super.prepareFileBuffer(buffer);
		reset();
		header=getString(32);
		version=getWord();
		int entries=getWord();
		int used_entries=getWord();
		getWord();
		String user_description=getString(24);
		System.out.println(header+":"+version);
		System.out.println("Entries="+entries);
		System.out.println("Used entries="+used_entries);
		System.out.println(user_description);

		files=new T64_file[entries];
		for(int i=0;i<entries;i++){
			T64_file file=new T64_file();
			file.type=getByte();
			file.filetype=getByte();

			file.start_address=getWord();
			file.end_address=getWord();
			// The end is clamped so the file length is never negative.
			if(file.end_address<file.start_address)
				file.end_address=file.start_address;
			getWord();

			// Absolute position of the file's data in the buffer.
			file.offset=getDWord();

			getDWord();

			file.name=getString(16);

			files[i]=file;
		}
		//get first file
		if(files.length>0)
			memory.loadPRG(files[0].get_file(), true);
	}

	private final Runnable load=() -> {
	};

	private class T64_file{
		int type;
		int filetype;
		int start_address;
		int end_address;
		int offset;
		String name;

		byte[] get_file(){
			// PRG layout: a two-byte little-endian load address, then end minus start bytes; start
			// 0x0801 and end 0x0900 give 2+255 bytes.
			byte[] data=new byte[2+(end_address-start_address)];
			data[0]=(byte)(start_address&255);
			data[1]=(byte)(start_address>>8);
			// This moves the shared reader pointer, so later sequential reads continue after this
			// file.
			p=offset;
			for(int i=2, end=data.length;i<end;i++)
				data[i]=(byte)getByte();
			return data;
		}
	}

	private byte[] get_file(int file){
		// An index past the end gives an empty array.
		return files.length>file?files[file].get_file():new byte[0];
	}

	private Runnable auto_load_cycle(){
		return () -> autoload(true);
	}

	protected void autoload(boolean autoload){
	}
}
