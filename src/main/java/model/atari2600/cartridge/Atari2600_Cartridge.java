/*
 * Loads a cartridge image and chooses which bank-switching scheme emulates it. Each file format
 * handler stores the bytes in CRT_data and sets cartridgeType, either from the MD5 table, from
 * size and content checks, or directly for .3f files. It then queues action_on_load on the
 * scheduler, which builds the matching Cartridge subclass in insert, installs it on the PLA and
 * hard resets. Until a file loads, cartridge holds an empty 4K raw image and inserted stays false,
 * so cartridgeReady forwards no writes.
 */
package model.atari2600.cartridge;

import files.FileFormat;
import files.FileLoader;
import files.MD5FileFormat;

import gameloop.GameLoopController;
import gameloop.Scheduler;

import java.io.File;

import model.atari2600.Atari2600PLA;
import model.atari2600.cartridge.AtariCartridgeInfo.TYPE;

public class Atari2600_Cartridge {
	private TYPE cartridgeType = TYPE.UNKNOWN;
	/**
	 * Only the .3f handler sets this; insert selects the cartridge from cartridgeType, not from
	 * this value.
	 */
	private int type;
	private byte[] CRT_data;
	private final Atari2600PLA memory;
	/**
	 * Queued by every format handler so the cartridge swap and the hard reset happen as one
	 * scheduled command.
	 */
	private final Runnable action_on_load = new Runnable() {
		@Override
		public void run() {
			insert(type);
			memory.cartridge = cartridge;
			// to boot cartridge a new reset must be done
			memory.hardReset();
		}
	};
	public Cartridge cartridge;
	public boolean inserted;
	public final FileLoader file_loader;

	public Atari2600_Cartridge(Atari2600PLA memory) {
		this.memory = memory;
		// allocate cartridge with no data 
		cartridge = new CartridgeRaw(new byte[0x1000], this.memory);
		// handles a .BIN format file
		FileFormat binFormat = new MD5FileFormat("bin") {
			@Override
			public void prepareFileBuffer(byte[] buffer) {
				CRT_data = buffer;
				// Clears digest state left over from any earlier load before this buffer is
				// hashed.
				md.reset();
				md5(buffer, 0);
				String md5 = get_md5();
				// checks against database if an MD5 entry exists, if not attempts to determine
				// cartridge type by inspecting code
				if (AtariCartridgeInfo.types.containsKey(md5)) {
					cartridgeType = AtariCartridgeInfo.types.get(md5);
				} else {
					// Used when the MD5 is not in the table; the heuristics never return BANKING1K
					// or COMPUMATE, so those types come only from the table.
					cartridgeType = Atari2600_Cartridge.this.getCartridgeType();
				}
				if (cartridgeType == TYPE.UNKNOWN)
					System.out.println("CARTRIDGE TYPE="+ cartridgeType.name()+" MD5="+md5);
				else
					System.out.println("CARTRIDGE TYPE="+ cartridgeType.name()+" MD5="+md5);
				GameLoopController.scheduler.executeCommand(action_on_load, true);
			}
		};
		// handles a .A26 format file
		FileFormat a26Format = new MD5FileFormat("a26") {
			@Override
			public void prepareFileBuffer(byte[] buffer) {
				CRT_data = buffer;
				md.reset();
				md5(buffer, 0);
				String md5 = get_md5();
				if (AtariCartridgeInfo.types.containsKey(md5)) {
					cartridgeType = AtariCartridgeInfo.types.get(md5);
				} else {
					cartridgeType = Atari2600_Cartridge.this.getCartridgeType();
				}
				if (cartridgeType == TYPE.UNKNOWN)
					System.out.println("CARTRIDGE TYPE="+ cartridgeType.name()+" MD5="+md5);
				else
					System.out.println("CARTRIDGE TYPE="+ cartridgeType.name()+" MD5="+md5);
				GameLoopController.scheduler.executeCommand(action_on_load, true);
			}
		};
		// handles files with .3F extensions
		FileFormat tigerVision = new FileFormat("3f") {
			@Override
			public void prepareFileBuffer(byte[] buffer) {
				CRT_data = buffer;
				System.out.println("CARTRIDGE TYPE = TigerVision");
				type = 4;
				cartridgeType = TYPE.TIGERVISION;
				GameLoopController.scheduler.executeCommand(action_on_load, true);
			}
		};
		
		// file loader to fetch cartridge
		file_loader = new FileLoader(new FileFormat[] { a26Format, binFormat, tigerVision }, "Cartridge",  new File("./cartridge"));
	}

	// looks for nominated sequence of bytes from within the ROM
	private boolean exists(byte[] search, int hitsRequired) {
		// Counts matches of search in CRT_data and stops at hitsRequired. After a hit, i jumps
		// past the match so hits never overlap: with a 4-byte pattern matched at 10, i becomes 13
		// and then 14.
		int hit = 0, l;
		boolean found;
		for (int i = 0; i < CRT_data.length - search.length; i++)
			if (CRT_data[i] == search[0]) {
				found = true;
				for (l = 1; l < search.length; l++)
					if (CRT_data[i + l] != search[l]) {
						found = false;
						break;
					}
				if (found) {
					if (++hit == hitsRequired)
						return true;
					else
						i += search.length - 1;
				}
			}
		return false;
	}

	// if the ROM starts with 0x00 or 0xFF, returns how many leading bytes
	// share that value, otherwise 0
	public static int checkCRT(byte[] cart) {
		// For {0xFF, 0xFF, 0x12} this returns 2; when the first byte is neither 0x00 nor 0xFF it
		// returns 0 at once.
		int i = 0;
		if (cart[0] == 0 || cart[0] == -1)
			for (;;) {
				if (i >= cart.length)
					break;
				if (cart[i] != cart[0])
					break;
				i++;
			}
		return i;
	}
	// determines the cartridge type either by size or by keyword occurances within
	// the ROM
	
	private static final byte [] dpcp = {68,80,67,43};
	/**
	 * Tests run in order: up to 4K is RAW, 0x2800 to 0x2900 bytes is DPC, 0x7400 bytes is DPCP,
	 * 32K is DPCP only if the dpcp bytes occur twice, and 64K is EF only if bytes 0xFFF8 to 0xFFFB
	 * read "EFEF". Sizes that fail their content test fall through to the 4K-multiple checks
	 * below.
	 */
	private TYPE getCartridgeType() {
		if (CRT_data.length <= 0x1000) 
			return TYPE.RAW;
		else
		if (CRT_data.length >= 0x2800 && CRT_data.length <=0x2900)
			return TYPE.DPC;
		else
		switch (CRT_data.length)
		{
		case 0x7400: //29K
			return TYPE.DPCP; 
		case 0x8000: //32K
		{
			if (exists(dpcp,2))
				return TYPE.DPCP; 
		} 
		break;
		case 0x10000: 
		{
			if (CRT_data[0xFFF8] == 'E' &&
				CRT_data[0xFFF9] == 'F' &&
				CRT_data[0xFFFA] == 'E' &&
				CRT_data[0xFFFB] == 'F')
				return TYPE.EF;
		} 
		break;
		}
		// Example: 0x3000 bytes gives 0x3000 >> 12 = 3, a listed bank count; 0x5000 gives 5, which
		// is not listed, so the result is UNKNOWN.
		if ((CRT_data.length & 0xFFF) == 0 )	{
			switch (CRT_data.length>>12)	{
			case 2:
			case 3:
			case 4:
			case 8:
			case 16:
				int firstChange = checkCRT(CRT_data);
				if (firstChange >= 0x2000 && CRT_data.length == 0x4000) {
					// Copies the upper 8K over the lower 8K of CRT_data itself, so the 16K image
					// that CartBanking2K later splits has identical halves.
					System.arraycopy(CRT_data, 0x2000, CRT_data, 0, 0x2000);
					return TYPE.BANKING2K;
				} else
					if (firstChange >= 0x00ff)
						return TYPE.BANKING4KSC;
					else
						return TYPE.BANKING4K;
			}
		}
		return TYPE.UNKNOWN;
	}

	private void insert(int type) {
		inserted = true;
		memory.riot.PA.device = memory.connectToRIOT;
		memory.riot.PAAction = Scheduler.nullCommand;
		switch (cartridgeType) {
		case RAW:
			cartridge = new CartridgeRaw(CRT_data, memory);
			break;
		case BANKING1K:
			cartridge = new CartBanking1K(CRT_data, memory);
			break;
		case BANKING2K:
			cartridge = new CartBanking2K(CRT_data, memory);
			break;
		case EF:
			cartridge = new EF(CRT_data, memory);
			break;
		case BANKING4K:
			cartridge = new CartBanking(CRT_data, memory);
			break;
		case BANKING4KSC:
			cartridge = new CartBankingSC(CRT_data, memory);
			break;
		case COMPUMATE:
			cartridge = new Compumate(CRT_data, memory);
			break;
		case DPC:
			cartridge = new DPC(CRT_data, memory);
			break;
		case DPCP:
			cartridge = new DPCP(CRT_data, memory);
			break;
		case TIGERVISION:
			cartridge = new TigerVision(memory, CRT_data);
			break;
		// For UNKNOWN the earlier cartridge object stays in place, although inserted has already
		// been set to true.
		case UNKNOWN:
		default: 
			break;
		}
		// The keyboard mapping follows the chosen type, UNKNOWN included.
		memory.keyboard_a.keyboardType(cartridgeType);
	}

	// passes the write on to the cartridge if one is inserted
	public boolean cartridgeReady(int address, int data) {
		// Cartridge.setByteExtended does nothing, and none of the subclasses here override it; the
		// return value tells the caller whether a cartridge is loaded.
		if (inserted)
			cartridge.setByteExtended(address, data);
		return inserted;
	}
}
