/*
 * FileFormat that feeds bytes into an MD5 digest and renders the result as lowercase hex; if the
 * digest cannot be created the exception is ignored and md stays null.
 */
package files;

import java.security.MessageDigest;

public class MD5FileFormat extends FileFormat{
	protected MessageDigest md;

	public MD5FileFormat(String suffix){
		super(suffix);
		try{
			md=MessageDigest.getInstance("MD5");
		}
		catch(Exception ignored){}
	}

	protected String get_md5(){
		// digest() also resets the digest for the next run.
		byte[] b=md.digest();
		StringBuilder md5=new StringBuilder();

		for(byte value:b)
			md5.append(Integer.toString((value&0xff)+0x100,16).substring(1));

		return md5.toString();
	}

	protected void md5(byte[] a, int start){
		for(int i=start;i<a.length;i++)
			md.update(a[i]);
	}

	protected void md5_byte(int b){
		md.update((byte)(b&255));
	}

	protected void md5_word(int w){
		// The low byte goes in first.
		md.update((byte)(w&255));
		md.update((byte)(w>>8));
	}

}
