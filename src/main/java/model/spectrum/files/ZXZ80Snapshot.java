/*
 * Reads and writes Z80 snapshot files against a ZXSpectrumPLA machine. load treats a nonzero PC in
 * bytes 6-7 as a version-1 file with a 48K RAM image at offset 30. Otherwise it reads an extended
 * header (23 bytes means V2, anything else V3) for model, paging, AY registers and PC. It then
 * reads memory blocks, each holding a length, a page number and compressed data. save always
 * writes the 23-byte extended layout. Both directions use the ED ED count value run-length scheme,
 * with the static tempBuffer as scratch for compression.
 */
package model.spectrum.files;

import app.Application;

import files.FileFormat;

import java.io.File;
import java.util.Arrays;

import model.spectrum.ZXSpectrumPLA;

public class ZXZ80Snapshot extends FileFormat {

	private static final byte []tempBuffer = new byte[65536];

	public ZXZ80Snapshot(){
		super("z80");
	}

	@Override
	public void prepareFileBuffer(byte[] buffer){
		super.prepareFileBuffer(buffer);
	}

	/**
	 * Restores the snapshot into the given machine.
	 *
	 * @param pla
	 * @return configuration flags
	 */
	public int load(ZXSpectrumPLA pla){
		// The low bits hold the chosen model number (0, 1, 3 or 4), and 0x20 is added when flag
		// bit 2 (AY audio) is set.
		int configFlags = 0;
		reset();
		// Extended header fields start right after the 30-byte base header.
		set_pointer(30);
		int PC = (dataBuffer[6] & 0xFF) << 8 | dataBuffer[7] & 0xFF;
		if(PC != 0){
			System.out.println("Restore V1");
			pla.setModel(1);
			configFlags |= 1;
			pla.hardReset();
			pla.z80.state.restoreState(dataBuffer);
			// Bit 5 of byte 12 marks the V1 memory image as compressed.
			restoreV1(pla,(dataBuffer[12] & 0x20) != 0);
		}
		else{
			final int headerLength = getWord();
			PC = getWord();
			final int hardwareMode = getByte();
			final int lastOut = getByte();
			getByte();
			final int flag = getByte();
			if((flag & 4) != 0) configFlags |= 0x20;
			// Flag byte 37, bit 7, swaps the model: hardware 0 gives model 1, or model 0 when set;
			// 128K modes give 3, or 4 when set.
			final boolean mod = (flag & 0x80) != 0;
			final int lastAFOut = getByte();
			int mode = 0;
			// V2 and V3 number the 128K hardware differently: 3/4 in V2 and 4/6 in V3.
			if(headerLength == 23){
				System.out.println("Restore V2: mode= " + hardwareMode);
				switch(hardwareMode){
				case 0:
					pla.setModel(mod ? 0 : 1);
					configFlags |= mod ? 0 : 1;
					break;
				case 3:case 4:
					pla.setModel(mod ? 4 : 3);
					configFlags |= mod ? 4 : 3;
					mode = 1;
					break;
				default:
					System.out.println("Unsupported V2 Hardware mode:" + hardwareMode);
				}
			}
			else{
				System.out.println("Restore V3: mode= " + hardwareMode);
				switch(hardwareMode){
				case 0:
					pla.setModel(mod ? 0 : 1);
					configFlags |= mod ? 0 : 1;
					break;
				case 4:case 6:
					pla.setModel(mod ? 4 : 3);
					configFlags |= mod ? 4 : 3;
					mode = 1;
					break;
				default:
					System.out.println("Unsupported V3 Hardware mode:" + hardwareMode);
				}
			}
			pla.hardReset();
			pla.z80.state.restoreState(dataBuffer);
			// PC comes from the extended header, since the base header holds zero there.
			pla.z80.PC = pla.z80.currentPC = PC;
			// Bytes 39-54 load the 16 AY registers in order; the latched register number from byte
			// 38 is selected afterwards.
			for(int i = 0; i < 16; ++i){
				pla.audio.setRegister(i);
				pla.audio.setData(getByte());
			}
			// The port 7ffd paging byte is applied only in 128K mode.
			if(mode == 1) pla.set7ffd(lastOut);
			pla.audio.setRegister(lastAFOut);

			// p sits at 55 (32 + 23) here, so this skips any V3 header bytes beyond 23. Example: a
			// header length of 54 moves p to 86.
			set_pointer(p + headerLength - 23); // advance to blocks

			while(!eoi){
				final int length = getWord();
				final int block = getByte();
				// 48K pages 4, 5 and 8 go to banks 2, 0 and 5; 128K page n goes to bank n - 3. Any
				// other page number is not restored.
				switch(mode){
				case 0: switch(block){
					case 4:restorePage(pla.banks[2],length);break;
					case 5:restorePage(pla.banks[0],length);break;
					case 8:restorePage(pla.banks[5],length);break;
					}
					break;
				case 1:switch(block){
					case 3:restorePage(pla.banks[0],length);break;
					case 4:restorePage(pla.banks[1],length);break;
					case 5:restorePage(pla.banks[2],length);break;
					case 6:restorePage(pla.banks[3],length);break;
					case 7:restorePage(pla.banks[4],length);break;
					case 8:restorePage(pla.banks[5],length);break;
					case 9:restorePage(pla.banks[6],length);break;
					case 10:restorePage(pla.banks[7],length);break;
					}break;
				}
			}
		}
		// Bits 1-3 of byte 12 give the border colour, matching how save writes borderLatch << 1.
		pla.gpu.setBorder((dataBuffer[12] & 0xF) >> 1);
		return configFlags;
	}

	@Override
	public void write(String filename){
		Application.writeFile(new File(filename),dataBuffer);
	}

	public void save(ZXSpectrumPLA pla){
		int size = 0;

		final byte[] z80State = pla.z80.state.getState();
		size += z80State.length;

		// Models below 3 are saved as three 48K pages, all others as eight 128K banks.
		final int mode = pla.currentModel < 3 ? 0 : 1;

		final byte[][] pages = new byte[mode == 0 ? 3 : 8][];

		switch(mode){
		case 0:
			pages[0] = createPage(pla.banks[2]);
			// The extra 3 bytes cover each block's two-byte length and its page number.
			size += pages[0].length + 3;

			pages[1] = createPage(pla.banks[0]);
			size += pages[1].length + 3;

			pages[2] = createPage(pla.banks[5]);
			size += pages[2].length + 3;
			break;
		case 1:
			for(int i = 0; i < 8; ++i){
				pages[i] = createPage(pla.banks[i]);
				size += pages[i].length + 3;
			}
		}

		// The 25 bytes hold the extra-header length word plus the 23-byte extended header.
		dataBuffer = new byte[size += 25];

		System.arraycopy(z80State, 0, dataBuffer, 0, z80State.length);

		dataBuffer[30] = 23; // Extra header length
		dataBuffer[31] = 0;
		// Program counter
		dataBuffer[32] = dataBuffer[6];
		dataBuffer[33] = dataBuffer[7];
		// Zeroing the base PC marks the file as extended, so load takes the V2/V3 path.
		dataBuffer[6] = dataBuffer[7] = 0;

		dataBuffer[12] |= pla.gpu.borderLatch << 1;

		// Case 4 falls through to case 3, so model 4 gets both the modify bit and hardware mode 3.
		switch(pla.currentModel){
		case 0:
			dataBuffer[37] = (byte)0x80;
			break;
		case 1:
		case 2:
			dataBuffer[34] = 0;
			break;
		case 4:
			dataBuffer[37] = (byte)0x80;
		case 3:
			dataBuffer[34] = 3;
		}

		if(pla.spectrumAudioController.enabled) dataBuffer[37] |= 4;// Use audio AY
		dataBuffer[35] = (pla.currentModel < 3 ? 0 : (byte)pla.OUT7ffd);
		dataBuffer[38] = (byte)pla.audio.getRegister();
		int pos = 39;
		for(int data : pla.audio.registers) dataBuffer[pos++] = (byte)data; // save current AY registers values

		final byte[] modes = mode == 0 ? mode48 : mode128;

		for(int i = 0;i < modes.length;i++){
			final int length = pages[i].length;
			// The block length is written low byte first.
			dataBuffer[pos++] = (byte) length;
			dataBuffer[pos++] = (byte) (length >> 8);
			dataBuffer[pos++] = modes[i];
			System.arraycopy(pages[i], 0, dataBuffer, pos, length);
			pos += length;
		}
	}

	private static final byte mode48[] = {4,5,8};
	private static final byte mode128[] = {3,4,5,6,7,8,9,10};

	/**
	 * Fills 0x4000-0xFFFF through updateRAM. In compressed data, ED ED n v writes n copies of v,
	 * and a lone ED followed by any other byte writes ED and then that byte. Example: ED ED 05 00
	 * writes five zeros.
	 */
	private void restoreV1(ZXSpectrumPLA pla,boolean compressed){
		int address = 0x4000;
		if(compressed){
			boolean edDetected = false;

			while(address < 65536){
				final int test = getByte();
				if(test == 0xED){
					if(edDetected){
						edDetected = false;
						final int number = getByte();
						final int value = getByte();
						for(int s = 0;s < number && address < 0x10000;s++) pla.updateRAM(address++,value);
					}
					else edDetected = true;
				}
				else{
					if(edDetected) pla.updateRAM(address++,0xED);
					if(address < 65536){
						pla.updateRAM(address++,test);
						edDetected = false;
					}
				}
			}
		}
		else while(address < 65536) pla.updateRAM(address++,getByte());
	}

	/**
	 * Decodes one block into a 16K bank, stopping after length input bytes or 0x4000 output cells,
	 * whichever comes first.
	 */
	private void restorePage(int[] restoreBlock,int length){
		int start = 0;

		boolean edDetected = false;
		final int end_pos = p + length;
		final int end = 0x4000;
		while((p < end_pos) && (start < end)){
			final int test = getByte();
			if(test == 0xED){
				if(edDetected){
					edDetected = false;
					final int number = getByte();
					final int value = getByte();
					for(int s = 0;s < number && start < end;s++) restoreBlock[start++] = value;
				}
				else edDetected = true;
			}
			else{
				if(edDetected) restoreBlock[start++] = 0xED;
				if(start < end){
					restoreBlock[start++] = test;
					edDetected = false;
				}
			}
		}
	}

	/**
	 * Run-length encodes a 16K bank, capping runs at 255 so the count fits in one byte. The
	 * initial -1 makes the first call to populate carry a count of 0, which writes nothing.
	 */
	private static byte[] createPage(int[] block){
		Arrays.fill(tempBuffer, (byte) 0);
		int start = 0;
		int pos = 0;
		int count = 0;
		int currentByte = -1;
		while(start < 0x4000){
			final int nextByte = block[start++];
			if(nextByte != currentByte || count == 255){
				pos = populate(currentByte, count, pos);
				count = 1;
			}
			else count++;
			currentByte = nextByte;
		}
		pos = populate(currentByte, count, pos);
		// tempBuffer is reused on each call, so the result is copied out at its exact length.
		final byte[] compressed = new byte[pos];
		System.arraycopy(tempBuffer, 0, compressed, 0, pos);
		return compressed;
	}

	/**
	 * Runs longer than 4, and ED runs of 2 or more, become ED ED count value; shorter runs are
	 * written as they are. Examples: six 00s become ED ED 06 00, and two EDs become ED ED 02 ED. A
	 * lone ED followed by ten 00s gives ED 00 ED ED 09 00.
	 */
	private static int populate(int currentByte,int count,int pos){
		// The byte right after a single ED is always written as a literal.
		if(count > 0 && pos > 0 && tempBuffer[pos - 1] == (byte) 0xED && currentByte != 0xED){
			tempBuffer[pos++] = (byte) currentByte;
			count--;
		}
		if(count > 4 || (currentByte == 0xED && count > 1)){
			tempBuffer[pos++] = (byte) 0xED;
			tempBuffer[pos++] = (byte) 0xED;
			tempBuffer[pos++] = (byte) count;
			tempBuffer[pos++] = (byte) currentByte;
		}
		else{
			for(int i = 0; i < count; ++i) tempBuffer[pos++] = (byte) currentByte;
		}
		return pos;
	}



}
