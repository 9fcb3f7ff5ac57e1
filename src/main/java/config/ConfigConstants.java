/*
 * Integer constants shared across the program: application IDs with their short names, and bit
 * masks for the config and action words in Config. Most flags are single powers of two, but
 * several groups reuse the same bits (GO64 and VDCACTIVE are both 128). A value therefore has
 * meaning only together with the word and machine it is tested against.
 */
package config;

public class ConfigConstants {
//---------------------------------------------------
// Application ID's	
//---------------------------------------------------
	public static final int PORTAL = 0;
	public static final int ASSEMBLER = 1;
	public static final int ATARI2600 = 2;
	public static final int C64 = 3;
	public static final int C128 = 4;
	public static final int PRINOVIA = 5;
	public static final int TB = 6;
	public static final int VIC20 = 7;
	public static final int ZXSPECTRUM = 8;
	public static final int GLOBALSETTINGS = 9; 

	/**
	 * The returned names are the ids ConfigManager switches on. PRINOVIA maps to "vsid"; PORTAL,
	 * GLOBALSETTINGS and any unknown ID fall through to "portal".
	 */
	public static String getApplicationShortName(int applicationID) {
		switch(applicationID) {
			case ASSEMBLER:
				return "assembler";
			case ATARI2600:
				return "atari2600";
			case C64:
				return "c64";
			case C128:
				return "c128";
			case PRINOVIA:
				return "vsid";
			case TB:
				return "testbench";
			case VIC20:
				return "vic20";
			case ZXSPECTRUM:
				return "zxspectrum";
			default:
				return "portal";
		}
	}

//---------------------------------------------------
// for all programs
//---------------------------------------------------
	public static final int RESETPENDING = 1;		// in fact this is a soft reset where the memory is kept
	/**
	 * 3 is 1 | 2, so it contains the RESETPENDING bit.
	 */
	public static final int HARDRESET = 3;
	public static final int LOAD_PRG = 4;
	public static final int AUTO_RUN = 8;
	
	public static final int CHANGE_PALETTE = 16;
	public static final int CASSETTEACTION = 32;

	public static final int MONCOMMANDS = 64;
//---------------------------------------------------

	public static final int CIA1 = 1;
	public static final int CIA2 = 2;

	public static final int NTSCMask = 4;

	/**
	 * 12 covers the NTSCMask bit (4) plus bit 8, which has no name of its own.
	 */
	public static final int OLDNTSCMask = 12;

	public static final int SID = 16;
	public static final int MOUSE = 32;
	public static final int VDC64 = 64;
	public static final int VDCACTIVE = 128;
	public static final int C256 = 256;

	public static final int RS232USER = 512;
	public static final int DACUSER = 1024;

	public static final int GREYDOT = 2048;
	public static final int SYNCSCREEN = 4096;
	public static final int ENABLERESID = 8192;
	public static final int DISABLERESIDFILTER = 16384;
	
	public static final int VDC80COLACTIVE = 32768;
	public static final int CUSTOMICLOGIC = 65536;
	public static final int DRIVEGPU = 131072;
	public static final int MODEMOFF = 262144;
	
	/**
	 * -1953 is ~1952 in two's complement, and 1952 = 1024 + 512 + 256 + 128 + 32. ANDing a word
	 * with it clears exactly those five bits, the values of DACUSER, RS232USER, C256, VDCACTIVE
	 * and MOUSE, and keeps all others.
	 */
	public static final int saveStateMask = -1953;
//---------------------------------------------------
	
//---------------------------------------------------
// specific C64
//---------------------------------------------------
	public static final int GO64 = 128;
	/**
	 * This group starts at 128 and overlaps the shared bits above, for example TESTBENCH 256
	 * equals C256 and AUTOKEY 512 equals RS232USER.
	 */
	public static final int TESTBENCH = 256;
	public static final int AUTOKEY = 512;
	public static final int LOAD_CRT = 1024; 
	public static final int ENABLE_REU = 2048; 
	public static final int LOAD_REU = 4096; 
	public static final int LOAD_GEO = 8192;
	public static final int LOAD_CPM = 16384;
    public static final int RSBAUD = 32768; 
	public static final int STEREOSID = 65536;
	public static final int PIADUMP = 131072;
	public static final int FILTER = 262144; 
	public static final int UPDATE_PORTS = 524288; 
	public static final int UPDATE_KEYBOARD = 1048576; 
	/**
	 * sets the TTL logic
	 */
	public static final int SET_TTL = 2097152;
	
	
//---------------------------------------------------
//	drives
//---------------------------------------------------

	public static final int DRIVE8MODEL = 1;
	/**
	 * One bit per drive in device order: 1 for drive 8 up to 8 for drive 11.
	 */
	public static final int DRIVE9MODEL = 2;
	public static final int DRIVE10MODEL = 4;
	public static final int DRIVE11MODEL = 8;
	
	/**
	 * MODELMASK below is 1 + 2 + 4 + 8 + 16 = 31, the four drive bits plus this one.
	 */
	public static final int UPDATEDRIVEWIDGETS = 16;
	
// combination of the flags above.. do not change!!
	public static final int MODELMASK = 31;
	
//---------------------------------------------------
// specific Spectrum	
//---------------------------------------------------

	public static final int SPECTRUM16 = 0;
	/**
	 * The model values 0-5 are sequential numbers, not bits; the flags from AYENABLED begin at 32,
	 * above every model number.
	 */
	public static final int SPECTRUM48K = 1;
	public static final int SPECTRUM48KNTSC = 2;
	public static final int SPECTRUM128 = 3;
	public static final int SPECTRUMPLUS2 = 4;
	public static final int SPECTRUMPLUS2A = 5;

	public static final int AYENABLED = 32;
	public static final int FASTTAPE = 64;
	public static final int SNOWENABLED = 128;
	public static final int TRAPS = 256;
	public static final int AUTOSTOP = 512;
	public static final int STEREOOUTPUT = 1024;

	public static final int SPECTRUMSID = 2048;
	public static final int SPECTRUMNEWSID = 4096;
	
	/**
	 * Same value as SNOWENABLED.
	 */
	public static final int SAVEZ80 = 128;
	
	/**
	 * This group uses 1 through 32 and 128 and skips 64.
	 */
	public static final int EXPANSIONRAM = 1;
	public static final int BLOCK1 = 2;
	public static final int BLOCK2 = 4;
	public static final int BLOCK3 = 8;
	public static final int BLOCK5 = 16;
	public static final int VICNTSC = 32;
	public static final int UPDATE_MEM = 128; 
}
