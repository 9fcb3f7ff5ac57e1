/*
 * Loads TAP pulse files: the 20-byte header is parsed and dataBuffer is replaced by the pulse
 * bytes alone. get_next_pulse and get_previous_pulse step through pulses with the shared pointer
 * p; update_tape_info measures the total and elapsed time, and write rebuilds a header around the
 * data.
 */
package files;

import app.Application;

import java.io.File;

public class TAP extends FileFormat{
	
	public long total_time, current_time;

	public TAP(){
		super("tap");
	}

	@Override
	public void prepareFileBuffer(byte[] buffer){
		super.prepareFileBuffer(buffer);
		reset();
		header=getString(12);
		version=getByte();
		// Three bytes after the version are skipped, so the 4-byte size ends the 20-byte header.
		getByte();
		getByte();
		getByte();
		int size=getDWord();
		if(size<0)
			return;
		// The size is clipped to the bytes actually present.
		size=Math.min(size, dataBuffer.length-p);
		byte[] data=new byte[size];
		for(int i=0; i<size; i++)
			data[i]=(byte)getByte();
		// From here p indexes the pulse data only.
		dataBuffer=data;

		update_tape_info();
		reset();
		System.out.println(header+" VERSION "+version+": "+size+" bytes  "+total_time+" cycles");

	}

	/**
	 * Sums every pulse from the start; current_time takes the running total when the pointer
	 * reaches the saved position, which gives the time already played, and the position is then
	 * restored.
	 */
	public void update_tape_info(){
		int saved_pos=p;
		reset();
		total_time=current_time=0;
		while(!eoi){
			total_time+=get_next_pulse();
			if(p==saved_pos)
				current_time=total_time;
		}
		p=saved_pos;
		eoi=p>=dataBuffer.length;
	}

	public int get_next_pulse(){
		// Each byte counts eight cycles, e.g. 0x30 gives 384; a zero byte is read in version 1 as
		// a 24-bit little-endian count (0 becomes 1), otherwise as 2048.
		int delay=getByte()<<3;
		if(delay==0){
			if(version==1){
				delay=getByte()|(getByte()<<8)|(getByte()<<16);
				if(delay==0)
					delay=1;
			}
			else
				delay=2048;
		}
		return delay;
	}

	public int get_previous_pulse(){
		// Stepping back leaves data unread, so end of input is cleared.
		eoi=false;
		// A zero four bytes back suggests a long pulse ends at p; a zero five, six or seven bytes
		// back instead makes it read only the single byte before p as a short pulse.
		if(version==1 && p>3 && dataBuffer[p-4]==0){
			if(p>4 && dataBuffer[p-5]==0){
				p--;
				return (dataBuffer[p]&255)<<3;
			}
			if(p>5 && dataBuffer[p-6]==0){
				p--;
				return (dataBuffer[p]&255)<<3;
			}
			if(p>6 && dataBuffer[p-7]==0){
				p--;
				return (dataBuffer[p]&255)<<3;
			}
			p-=4;
			int delay=(dataBuffer[p+1]&255)|((dataBuffer[p+2]&255)<<8)|((dataBuffer[p+3]&255)<<16);
			return delay==0?1:delay;
		}
		p--;
		return (dataBuffer[p]&255)<<3;
	}
	
	@Override
	public void write(String filename){
		// The split is at the last dot, so the extension is replaced with .tap.
		String[] temp=filename.split("\\.(?=[^\\.]+$)");
		Application.writeFile(new File(temp[0]+".tap"),write());
	}

	private byte[] write(){
		// Signature bytes, version 1 at index 12, then three zero bytes.
		int[] header=new int[]{67,54,52,45,84,65,80,69,45,82,65,87,1,0,0,0};
		byte[] data=new byte[dataBuffer.length+20];
		for(int i=0;i<header.length;i++)
			data[i]=(byte)header[i];
		// The data length is stored little-endian in bytes 16 to 19.
		data[16]=(byte)dataBuffer.length;
		data[17]=(byte)(dataBuffer.length>>8);
		data[18]=(byte)(dataBuffer.length>>16);
		data[19]=(byte)(dataBuffer.length>>24);
		System.arraycopy(dataBuffer, 0, data, 20, dataBuffer.length);
		return data;
	}
}
