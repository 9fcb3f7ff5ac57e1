/*
 * Sequential little-endian reader over a byte buffer that the file formats build on.
 * prepareFileBuffer stores the bytes, reset rewinds the pointer p, and the get methods advance it.
 * eoi turns true as the last byte is read, after which getByte yields 0.
 */
package files;

import app.Application;

import java.io.File;

public class FileFormat{
	public boolean eoi=true;

	String[] suffixes;
	public String header;
	public byte[] dataBuffer=new byte[0];
	public int p;

	protected int version;

	public FileFormat(String suffix){
		suffixes=new String[]{suffix};
	}

	public FileFormat(String[] suffixes){
		this.suffixes=suffixes;
	}

	public boolean containsSuffix(String name){
		for(String s:suffixes)
			if(name.toLowerCase().endsWith(s))
				return true;
		return false;
	}

	public void prepareFileBuffer(String fileName){
		prepareFileBuffer(Application.readFile(new File(fileName)));
	}

	public void prepareFileBuffer(File file){
		prepareFileBuffer(Application.readFile(file));
	}

	public void prepareFileBuffer(byte[] buffer){
		dataBuffer=buffer;
	}

	public void apply(){}

	public void write(String filename){}

	public void reset(){
		// An empty buffer starts at end of input, so every read returns 0.
		eoi=dataBuffer.length==0;
		p=0;
	}

	protected void set_pointer(int pointer){
		p=pointer;
		eoi=p>=dataBuffer.length-1;
	}

	protected byte[] getByteArray(int length){
		// The length is clipped to the bytes that are left.
		length=Math.min(length, dataBuffer.length-p);
		byte[] arr=new byte[length];
		System.arraycopy(dataBuffer, p, arr, 0, length);
		p+=length;
		eoi=p>=dataBuffer.length-1;
		return arr;
	}

	public int getByte(){
		if(eoi)
			return 0;
		// The flag is set before the read, so the last byte is still returned; with 3 bytes, p=2
		// sets eoi and returns byte 2, and later calls return 0.
		eoi=p>=dataBuffer.length-1;
		return dataBuffer[p++]&255;
	}

	public int getWord(){
		// Java evaluates the left operand first, so the low byte is read first.
		return getByte()|(getByte()<<8);
	}

	protected int getDWord(){
		return getWord()|(getWord()<<16);
	}

	public int getWordH(){
		return (getByte()<<8)|getByte();
	}

	//high word first
	protected int getDWordH(){
		return (getWordH()<<16)|getWordH();
	}

	protected String getString(int length){
		StringBuilder t=new StringBuilder();
		boolean valid=true;
		for(int i=0;i<length;i++){
			int c=getByte();
			// Appending stops at the first zero byte, but all length bytes are still consumed so
			// the pointer stays aligned.
			if(valid&=c!=0)
				t.append((char)c);
		}
		return t.toString();
	}
}
