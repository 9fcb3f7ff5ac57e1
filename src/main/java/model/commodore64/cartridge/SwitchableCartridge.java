package model.commodore64.cartridge;

import model.commodore64.C64Core;
import model.commodore64.MemoryBank;

/*
  SwitchableCartridge
  
  Base class for all bank switchable cartridges
    
*/
public class SwitchableCartridge extends C64Cartridge {

	
	/*
	 * Cartridge image
	 */
	CartridgeImage image;
	
	
	public SwitchableCartridge(C64Core memory) {
		super(memory);
	}
	
	/*
	 * Constructor. Pass a cartridge image to it.
	 */
	public SwitchableCartridge(C64Core memory, CartridgeImage image) {
		super(memory);
		this.image = image;
	}
	
	
	/*
	 * Memory Banks
	 */
	final MemoryBank ultimax = getULTIMAX();
	/**
	 * Field initialisers run after super(memory) returns but before the constructor body, so these
	 * banks exist before image is set; the getters only build anonymous objects and read nothing
	 * from the image.
	 */
	final MemoryBank map__LB_CK = getMap__LB_CK();
	final MemoryBank map__LB_IK = getMap__LB_IK();
	final MemoryBank map___H_CK = getMap___H_CK();
	final MemoryBank map__LH_CK = getMap__LH_CK();
	final MemoryBank map___H_IK = getMap___H_IK();
	final MemoryBank map__LH_IK = getMap__LH_IK();
	
	
	/**
	 * Index of the bank whose ROML/ROMH arrays are currently loaded; it is saved by createState
	 * and restored by restoreState.
	 */
	int currentBank;
	
	//ROML / ROMH data of the current bank
	int[] roml, romh;
	
	
	/*
	 * Default architecture
	 */
	int defaultType() {
		// Throws NullPointerException if this object was built with the one-argument constructor
		// and populate has not been called yet.
		return image.defaultType;
	}
	
	
	/*
	 * Switch banking mode and re-route memory banks
	 */
	@Override
	void switchBankingMode(int newMode) {
		// Re-routing happens only on a real change, so repeated writes of the same mode keep the
		// current bank table.
		if (bankingMode != newMode) {
			bankingMode = newMode;
			initialise();
		}
	}
	
	
	/*
	 * Feed cartridge with data
	 */
	public void populate(CartridgeImage image) {
		this.image = image;
		// reset sets the default banking mode and then loads bank 0, so roml and romh are valid
		// before any read.
		reset();
	}
	
	
	/*
	 * Switch to bank
	 */
	void switchBank(int bank) {
		currentBank = bank;
		// roml and romh must be refreshed together; every read masks with 0x1FFF, so each array
		// needs at least 8K entries.
		roml = image.getCartridgeBank(bank, false); //set bytes from cartridge image
		romh = image.getCartridgeBank(bank, true); //set bytes from cartridge image
	}
	
	
	/*
	 * Set cartridge memory bank routing
	 */
	@Override
	void initialise() {

		MemoryBank[] c64Banks = memory.c64Banks;
		// The low three bits of the processor port select one of the eight entries in c64Banks,
		// giving a range of 0 to 7.
		int bank = memory.mos6510.peekIO() & 7; //get PLA mode
		// The mode numbers line up with the comments on the cases: 0 is 16K, 1 is 8K, 2 is Ultimax
		// and 3 is no cartridge. Any other value leaves c64Banks unchanged.
		switch (bankingMode) {
		case 0: //16K ROM
			c64Banks[0] = memory.map_______;
			c64Banks[1] = memory.map_______;
			c64Banks[2] = map___H_CK;
			c64Banks[3] = map__LH_CK;
			c64Banks[4] = memory.map_______;
			c64Banks[5] = memory.map_____I_;
			c64Banks[6] = map___H_IK;
			c64Banks[7] = map__LH_IK;
			break;
		case 1: //8K ROM
			c64Banks[0] = memory.map_______;
			c64Banks[1] = memory.map_____C_;
			c64Banks[2] = memory.map_____CK;
			c64Banks[3] = map__LB_CK;
			c64Banks[4] = memory.map_______;
			c64Banks[5] = memory.map_____I_;
			c64Banks[6] = memory.map_____IK;
			c64Banks[7] = map__LB_IK;
			break;
		case 2: //Ultimax
			c64Banks[0] = ultimax;
			c64Banks[1] = ultimax;
			c64Banks[2] = ultimax;
			c64Banks[3] = ultimax;
			c64Banks[4] = ultimax;
			c64Banks[5] = ultimax;
			c64Banks[6] = ultimax;
			c64Banks[7] = ultimax;
			break;
		case 3: //No Cartridge
			memory.setDefaultMemoryBanks();
			break;
		}
		// This runs after the table is rebuilt, so the Ultimax flag always matches the mode that
		// was just applied.
		memory.setULTIMAX(bankingMode == 2);
		// The active bank is re-read from the rebuilt table; without this step the core would keep
		// using the mapping that was in place before the switch.
		memory.currentC64Bank = c64Banks[bank];
	}
	
	
	/*
	 * I/O
	 */
	protected void writeROML() {	
	}
	
	protected void writeROMH() {	
	}
	
	
	/*
	 * VIC I/O
	 */
	@Override
	public int getGFX(int ab) {
		// The VIC fetches graphics from ROMH at the same offset. For example, ab 0x3ABC masks to
		// 0x1ABC.
		return romh[ab & 0x1FFF];
	}
	
	
	/*
	 * Ultimax Memory Bank
	 */
	MemoryBank getULTIMAX() {
		// In Ultimax mode only 0000-0FFF is RAM. The ranges 1000-7FFF and A000-CFFF are open bus,
		// so reads return the last value on the data bus.
		return new MemoryBank() {

			@Override
			public int getDATA() {
				//U2 (PLA)
				switch (memory.AB >> 12) { //4 bits are used to determine mode
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					//latch DB value
					return memory.DATA;
				case 8:
				case 9:
					return readROML();
				case 10:
				case 11:
				case 12:
					//latch DB value
					return memory.DATA;
				case 13:
					return memory.iogetByte();
				case 14:
				case 15:
					return readROMH();
				default:
					// Only page 0 (0000-0FFF) reaches this default branch, because every other
					// high nibble is listed above.
					return memory.ramBank[0][memory.AB];
				}
			}

			@Override
			public void setDATA() {
				//U2 (PLA)
				if ((memory.AB & 0xE000) == 0x8000) { //8000 - 9FFF (ROML)
					writeROML();
				}
				else if ((memory.AB & 0xE000) == 0xE000) { //E000 - FFFF (ROMH)
					writeROMH();
				}
				else if ((memory.AB & 0xF000) == 0xD000) { //D000 - DFFF (IO)
					memory.iosetByte();
				}
				//U1 (PLA)
				else if ((memory.AB & 0xF000) == 0) { //0000 - 0FFF (RAMBANK)
					memory.updateRAM(memory.AB, memory.DATA);
				}	
			}

			@Override
			public int peek(int ab) {
				//U2 (PLA)
				switch (ab >> 12) { //4 bits are used to determine mode
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					//latch DB value
					return memory.DATA;
				case 8:
				case 9:
					return peekROML(ab);
				case 10:
				case 11:
				case 12:
					//latch DB value
					return memory.DATA;
				case 13:
					return memory.ioPeekByte(ab);
				case 14:
				case 15:
					return peekROMH(ab);
				default:
					return memory.ramBank[0][ab];
				}
			}

			@Override
			public void poke(int ab, int b) {
			}
			
		};
	}
	
	
	
	/*
	 * Generic memory banks
	 */
	
	MemoryBank getMap__LB_CK() {
		// The name tells the table apart: L and H mark which of ROML and ROMH are mapped, B marks
		// BASIC in place of ROMH at A000, and CK/IK mean character ROM or I/O at D000, with KERNAL
		// at E000.
		return new MemoryBank() {

			@Override
			public int getDATA() {
				//U2 (PLA)
				switch (memory.AB >> 12) { //4 bits are used to determine mode
				case 8:
				case 9:
					return readROML();
				case 10:
				case 11:
				case 13:
				case 14:
				case 15:
					// rom_2 is indexed by the full address, so it has to span the whole 64K space.
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				//U2 (PLA)
				if ((memory.AB & 0xE000) == 0x8000) { //8000 - 9FFF (ROML)
					writeROML();
				}
				//U1 (PLA)
				memory.updateRAM(memory.AB, memory.DATA);	
			}

			@Override
			public int peek(int ab) {
				//U2 (PLA)
				switch (ab >> 12) { //4 bits are used to determine mode
				case 8:
				case 9:
					return peekROML(ab);
				case 10:
				case 11:
				case 13:
				case 14:
				case 15:
					return memory.rom_2[ab];
				default:
					return memory.getRAM(ab);
				}
			}

			@Override
			public void poke(int ab, int b) {
			}
			
		};
	}
	
	
	MemoryBank getMap__LB_IK() {
		return new MemoryBank() {

			@Override
			public int getDATA() {
				//U2 (PLA)
				switch (memory.AB >> 12) { //4 bits are used to determine mode
				case 8:
				case 9:
					return readROML();
				case 10:
				case 11:
				case 14:
				case 15:
					return memory.rom_2[memory.AB];
				case 13:
					return memory.iogetByte();
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				//U2 (PLA)
				if ((memory.AB & 0xE000) == 0x8000) { //8000 - 9FFF (ROML)
					writeROML();
				}
				//U1 (PLA)
				if ((memory.AB & 0xF000) == 0xD000) { //DXXX (I/O)
					memory.iosetByte();
				}
				else {
					memory.updateRAM(memory.AB, memory.DATA);
				}
			}

			@Override
			public int peek(int ab) {
				//U2 (PLA)
				switch (ab >> 12) { //4 bits are used to determine mode
				case 8:
				case 9:
					return peekROML(ab);
				case 10:
				case 11:
				case 14:
				case 15:
					return memory.rom_2[ab];
				case 13:
					return memory.ioPeekByte(ab);
				default:
					return memory.getRAM(ab);
				}
			}

			@Override
			public void poke(int ab, int b) {
			}
			
		};
	}
	
	
	MemoryBank getMap___H_CK() {
		return new MemoryBank() {

			@Override
			public int getDATA() {
				//U2 (PLA)
				switch (memory.AB >> 12) { //4 bits are used to determine mode
				case 10:
				case 11:
					return readROMH();
				case 13:
				case 14:
				case 15:
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				//U2 (PLA)
				if ((memory.AB & 0xE000) == 0xA000) { //A000 - BFFF (ROMH)
					writeROMH();
				}
				//U1 (PLA)
				memory.updateRAM(memory.AB, memory.DATA);	
			}

			@Override
			public int peek(int ab) {
				//U2 (PLA)
				switch (ab >> 12) { //4 bits are used to determine mode
				case 10:
				case 11:
					return peekROMH(ab);
				case 13:
				case 14:
				case 15:
					return memory.rom_2[ab];
				default:
					return memory.getRAM(ab);
				}
			}

			@Override
			public void poke(int ab, int b) {
			}
			
		};
	}
	
	
	
	MemoryBank getMap__LH_CK() {
		return new MemoryBank() {

			@Override
			public int getDATA() {
				//U2 (PLA)
				switch (memory.AB >> 12) { //4 bits are used to determine mode
				case 8:
				case 9:
					return readROML();
				case 10:
				case 11:
					return readROMH();
				case 13:
				case 14:
				case 15:
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				//U2 (PLA)
				if ((memory.AB & 0xE000) == 0x8000) { //8000 - 9FFF (ROML)
					writeROML();
				}
				else if ((memory.AB & 0xE000) == 0xA000) { //A000 - BFFF (ROMH)
					writeROMH();
				}
				//U1 (PLA)
				memory.updateRAM(memory.AB, memory.DATA);	
			}

			@Override
			public int peek(int ab) {
				//U2 (PLA)
				switch (ab >> 12) { //4 bits are used to determine mode
				case 8:
				case 9:
					return peekROML(ab);
				case 10:
				case 11:
					return peekROMH(ab);
				case 13:
				case 14:
				case 15:
					return memory.rom_2[ab];
				default:
					return memory.getRAM(ab);
				}
			}

			@Override
			public void poke(int ab, int b) {
			}
			
		};
	}
	
	
	
	MemoryBank getMap___H_IK() {
		return new MemoryBank() {

			@Override
			public int getDATA() {
				//U2 (PLA)
				switch (memory.AB >> 12) { //4 bits are used to determine mode
				case 10:
				case 11:
					return readROMH();
				case 13:
					return memory.iogetByte();
				case 14:
				case 15:
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				//U2 (PLA)
				if ((memory.AB & 0xE000) == 0xA000) { //A000 - BFFF (ROMH)
					writeROMH();
				}
				//U1 (PLA)
				if ((memory.AB & 0xF000) == 0xD000) { //DXXX (I/O)
					memory.iosetByte();
				}
				else {
					memory.updateRAM(memory.AB, memory.DATA);	
				}
			}

			@Override
			public int peek(int ab) {
				//U2 (PLA)
				switch (ab >> 12) { //4 bits are used to determine mode
				case 10:
				case 11:
					return peekROMH(ab);
				case 13:
					return memory.ioPeekByte(ab);
				case 14:
				case 15:
					return memory.rom_2[ab];
				default:
					return memory.getRAM(ab);
				}
			}

			@Override
			public void poke(int ab, int b) {
			}
			
		};
	}
	
	
	
	MemoryBank getMap__LH_IK() {
		return new MemoryBank() {

			@Override
			public int getDATA() {
				//U2 (PLA)
				switch (memory.AB >> 12) { //4 bits are used to determine mode
				case 8:
				case 9:
					return readROML();
				case 10:
				case 11:
					return readROMH();
				case 13:
					return memory.iogetByte();
				case 14:
				case 15:
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				//U2 (PLA)
				if ((memory.AB & 0xE000) == 0x8000) { //8000 - 9FFF (ROML)
					writeROML();
				}
				else if ((memory.AB & 0xE000) == 0xA000) { //A000 - BFFF (ROMH)
					writeROMH();
				}
				//U1 (PLA)
				if ((memory.AB & 0xF000) == 0xD000) { //DXXX (I/O)
					memory.iosetByte();
				}
				else {
					memory.updateRAM(memory.AB, memory.DATA);	
				}
			}

			@Override
			public int peek(int ab) {
				//U2 (PLA)
				switch (ab >> 12) { //4 bits are used to determine mode
				case 8:
				case 9:
					return peekROML(ab);
				case 10:
				case 11:
					return peekROMH(ab);
				case 13:
					return memory.ioPeekByte(ab);
				case 14:
				case 15:
					return memory.rom_2[ab];
				default:
					return memory.getRAM(ab);
				}
			}

			@Override
			public void poke(int ab, int b) {
			}
			
		};
	}

	
	/*
	 * Read/Peek Cart Memory
	 */
	
	protected int readROML() {
		// Reads use the address on the core's bus; peeks take an explicit address and have no side
		// effects.
		return roml[memory.AB & 0x1FFF];
	}
	
	protected int readROMH() {
		return romh[memory.AB & 0x1FFF];
	}
	
	protected int peekROML(int ad) {
		return roml[ad & 0x1FFF];
	}
	
	protected int peekROMH(int ad) {
		return romh[ad & 0x1FFF];
	}
	

	/*
	 * Reset cartridge
	 */
	@Override
	public void reset() {
		// The mode must be set before the bank, because switching the mode re-routes the tables
		// while roml and romh are only reloaded by switchBank.
		switchBankingMode(defaultType());
		switchBank(0);
	}
	
	/*
	 * Eject cartridge
	 */
	@Override
	public void eject() {
		memory.cartridgePort.resetCartridgeInterrupts();
		memory.setDefaultMemoryBanks();
		memory.setULTIMAX(false);
		// The cartridge interrupts are reset first and the memory map is restored before the port
		// configuration is reset.
		memory.cartridgePort.config.reset(true);
	}
	
	
	/*
	 * Return memory bytes for power-down.
	 */
	@Override
	public byte[] getImage() {
		// This returns the image's buffer itself rather than a new array.
		return image.buffer;
	}
	
	/*
	 * Restore memory bytes while power-down.
	 */
	@Override
	public void restoreSnapshot(byte[] memory) {
		//do nothing
	}
	
	
	
	
	 /*
	 * Modifies snapshot buffer by adding system state information
	 */
	@Override
	protected void createState() {
		// The write order here must match the read order in restoreState: bankingMode first, then
		// currentBank.
		ssw(0, bankingMode);
		ssw(0, currentBank);
	}
	
	
	/*
	 * Modify system state using restored snapshot data
	 */
	@Override
	public void restoreState(byte[] snapshot) {
		// The read position is rewound so that ssr reads the fields from the start of the given
		// snapshot.
		ss_pos = 0;
		this.snapshot = snapshot;
		switchBankingMode(ssr(0));
		switchBank(ssr(0));
	}

}
