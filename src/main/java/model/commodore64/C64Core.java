/*
 * Emulates the memory map and I/O wiring of a C64-style machine. CPU bus reads and writes go
 * through getDATA/setDATA to whichever MemoryBank in c64Banks is current. Each bank chooses, per
 * address, between RAM held as four 16K slices in ramBank, the ROM image rom_2, or the I/O
 * dispatcher, which routes 0xd000-0xdfff by page to the VIC-II, the SID banks, colour RAM, the
 * CIAs or the expansion pages. The VIC-II reads memory through one of four VICIIBUS objects,
 * chosen from the inverted low bits of CIA2 port A, and ULTIMAX mode swaps in buses that take
 * graphics from the cartridge. ramBank and gfxbanks are filled by updateMemoryBlocks,
 * updateGFXMemoryBlocks or the setRAM methods, and these must run before getRAM or setVICIIBus are
 * used.
 */
package model.commodore64;

import debug.ConsoleWindow;
import debug.MachineMonitor;
import debug.MemoryDump;

import gameloop.GameLoopController;
import gameloop.MasterClock;
import gameloop.Scheduler;

import input.MouseDevice;

import java.util.Arrays;

import model.commodore64.cartridge.CartridgePort;

import mos.MOS6526;
import mos.cpu.MOS6510;
import mos.sid.SIDCHIP;
import mos.videochip.vicii.VICII;
import mos.videochip.vicii.VICIIBUS;

import pcb.ComputerPLA;
import pcb.IOBank;
import pcb.StateMachine;

import rom.ROMHandler;

public abstract class C64Core extends ComputerPLA {
	// This stores the bottom 2bits VA(15->0) VICII bank - (0,0x4000,0x8000,0xC000)
	private int vicBankMask = 0;
	// Sometimes we may want to use custom IC logic, as opposed to that
	// supported by the PLA (default) - we use this as we defer to
	// external classes to set the VICII bank mask
	public boolean customICLogic = false;

	/**
	 * Last bank number worked out by setVICIIBus() from CIA2 port A; the custom IC logic compares
	 * new selections against it.
	 */
	private int currentVICBank;

	/**
	 * Added to every debugger peek address before it is wrapped to 16 bits; for example, 0xfff0
	 * with an offset of 0x20 reads 0x0010.
	 */
	public int peekOffset = 0;
	/**
	 * ORed with 0-3 in updateGFXMemoryBlocks, giving block IDs 12-15, the same IDs the CPU RAM
	 * slices start with.
	 */
	public int VA16_17 = 12;
	public final MouseDevice mouse;

	/**
	 * The 16K array the VIC-II currently fetches from; set only by setVICIIBus(int), so it stays
	 * null until that runs.
	 */
	protected int[] gfxram;
	public final int[][] gfxbanks = new int[4][];

	public StateMachine cartridgeCycle;

	/**
	 * Index is the VIC bank number 0-3; vicBusUltimax holds the matching buses used while ULTIMAX
	 * is set.
	 */
	private final VICIIBUS[] vicBus = new VICIIBUS[4];
	private final VICIIBUS[] vicBusUltimax = new VICIIBUS[4];

	private VICIIBUS[] currentVicBus;

	/**
	 * Block type passed to getMemoryBlock for CPU RAM and for graphics RAM; 16 is also the type
	 * that resetRAM and the snapshot code use.
	 */
	private int currentMemoryBlock;
	private int currentGFXMemoryBlock;

	// Zone extension bits
	public final int[] memoryBlockID;
	public final MemoryBlockManager memoryBlockManager;

	public int zone;

	protected boolean ULTIMAX;

	public final CartridgePort cartridgePort;

	public final int memoryBlockMask;

	/**
	 * Debugger read, chosen by peekBank: 1 reads RAM only; 2 reads rom_2 for 0xa000-0xbfff and
	 * 0xd000-0xffff and the current bank elsewhere; 3 forces the I/O view of page 0xd000; 4 reads
	 * 0; any other value uses the current bank. ioPeekByte is used instead of iogetByte so the
	 * serial hook in iogetByte is not triggered.
	 */
	@Override
	public int peek(int peekAddress) {
		int address = (peekAddress + peekOffset) & 0xffff;
		switch (peekBank) {
		case 1:
			return getRAM(address);
		case 2:
			// ROMs banked in?
			return (address < 0xa000 || (address & 0xf000) == 0xc000) ? currentC64Bank.peek(address) : rom_2[address];
		case 3:
			// IO banked in
			return (address & 0xf000) == 0xd000 ? ioPeekByte(address) : currentC64Bank.peek(address);
		case 4:
			return 0;
		}
		return currentC64Bank.peek(address);
	}

	/**
	 * Writes value to the inherited peekAddress field's address through the current bank; no bank
	 * here overrides poke, so this always lands in RAM, even under ROM or I/O.
	 */
	@Override
	public void poke(int value) {
		currentC64Bank.poke(peekAddress, value);
	}

	/**
	 * Configuration with all RAM. AB and DATA are the inherited bus fields. Subclasses that do not
	 * override setDATA therefore write into the RAM underneath their ROM areas.
	 */
	public class Map_______ implements MemoryBank {
		@Override
		public int getDATA() {
			return getRAM(AB);
		}

		@Override
		public void setDATA() {
			updateRAM(AB, DATA);
		}

		@Override
		public int peek(int address) {
			return getRAM(address);
		}

		@Override
		public void poke(int peekAddress, int value) {
			updateRAM(peekAddress, value);
		}
	}

	/**
	 * RAM with I/O at 0xd000-0xdfff for both reads and writes.
	 */
	class Map_____I_ extends Map_______ {
		@Override
		public int getDATA() {
			return ((AB & 0xf000) == 0xd000) ? iogetByte() : getRAM(AB);
		}

		@Override
		public void setDATA() {
			if ((AB & 0xf000) == 0xd000) {
				iosetByte();
			} else {
				updateRAM(AB, DATA);
			}
		}

		@Override
		public int peek(int address) {
			return (address & 0xf000) == 0xd000 ? ioPeekByte(address) : getRAM(address);
		}
	}

	/**
	 * The 0xa000 mask matches 0xa000-0xbfff and 0xe000-0xffff (bits 15 and 13 set), and the 0xd000
	 * mask then catches 0xd000-0xdfff, so all three ranges read from rom_2. For example, 0xe123
	 * reads ROM, while 0xc000 fails both masks and reads RAM.
	 */
	class Map___B_CK extends Map_______ {
		@Override
		public int getDATA() {
			return ((AB & 0xa000) == 0xa000) ? rom_2[AB] : ((AB & 0xd000) == 0xd000) ? rom_2[AB] : getRAM(AB);
		}

		@Override
		public int peek(int address) {
			return ((address & 0xa000) == 0xa000) ? rom_2[address]
					: ((address & 0xd000) == 0xd000) ? rom_2[address] : getRAM(address);
		}
	}

	/**
	 * Same ROM ranges as Map___B_CK, but 0xd000-0xdfff is I/O. Because setDATA is inherited from
	 * Map_____I_, writes to that page reach the chips.
	 */
	class Map___B_IK extends Map_____I_ {
		@Override
		public int getDATA() {
			return ((AB & 0xa000) == 0xa000) ? rom_2[AB] : ((AB & 0xd000) == 0xd000) ? iogetByte() : getRAM(AB);
		}

		@Override
		public int peek(int address) {
			return ((address & 0xa000) == 0xa000) ? rom_2[address]
					: ((address & 0xd000) == 0xd000) ? ioPeekByte(address) : getRAM(address);
		}
	}

	/**
	 * 0xe000-0xffff reads ROM; 0xd000 fails the 0xe000 test (0xd000 & 0xe000 = 0xc000) and goes to
	 * I/O.
	 */
	class Map_____IK extends Map_____I_ {
		@Override
		public int getDATA() {
			return ((AB & 0xe000) == 0xe000) ? rom_2[AB] : ((AB & 0xd000) == 0xd000) ? iogetByte() : getRAM(AB);
		}

		@Override
		public int peek(int address) {
			return ((address & 0xe000) == 0xe000) ? rom_2[address]
					: ((address & 0xd000) == 0xd000) ? ioPeekByte(address) : getRAM(address);
		}
	}

	/**
	 * Everything from 0xd000 upward reads rom_2, and everything below reads RAM.
	 */
	class Map_____CK extends Map_______ {
		@Override
		public int getDATA() {
			return (AB < 0xd000) ? getRAM(AB) : rom_2[AB];
		}

		@Override
		public int peek(int address) {
			return address < 0xd000 ? getRAM(address) : rom_2[address];
		}
	}

	/**
	 * Only 0xd000-0xdfff reads rom_2, which serves as the character ROM view; writes there still
	 * reach RAM.
	 */
	class Map_____C_ extends Map_______ {
		@Override
		public int getDATA() {
			return ((AB & 0xf000) == 0xd000) ?  rom_2[AB] : getRAM(AB);
		}

		@Override
		public int peek(int address) {
			return (address & 0xf000) == 0xd000 ? rom_2[address] : getRAM(address);
		}
	}

	public final MemoryBank map_______ = new Map_______();
	public final MemoryBank map_____I_ = new Map_____I_();
	public final MemoryBank map___B_CK = new Map___B_CK();
	public final MemoryBank map___B_IK = new Map___B_IK();
	public final MemoryBank map_____IK = new Map_____IK();
	public final MemoryBank map_____CK = new Map_____CK();
	public final MemoryBank map_____C_ = new Map_____C_();

	// Now the real music starts
	public final SIDCHIP sidController;

	// Access to the ROM banks
	public final int[] rom_2;

	// RAM
	public int[] ram = new int[0x10000];

	// IO banks for 0xd400-0xd7ff and 0xde00-0xdfff
	protected final IOBank d4xxIO;

	public IOBank d5xxIO;
	protected IOBank d6xxIO;
	public IOBank d7xxIO;
	public IOBank dexxIO;
	public IOBank dfxxIO;

	// These are the 8 basic configurations
	public final MemoryBank[] c64Banks = new MemoryBank[8];
	// Use this for dealing with the memory configurations of basic C64
	public MemoryBank currentC64Bank;

	// Convenience
	public final int[][] ramBank = new int[4][];

	protected int[] colorRAM = new int[0x400];

	public final MOS6510 mos6510;
	public final VICII vicii;

	public final MOS6526 cia1;
	public final MOS6526 cia2;

	/**
	 * getCPU and getVICII run before any subclass field initialisers, and the CPU must exist
	 * before the CIAs because they take its IRQ and NMI lines. The maps read rom_2 only when they
	 * are accessed, so assigning it last is enough.
	 */
	public C64Core(String hostID) {
		super(hostID);

		// Each bank is shifted to its base address; for example, bankNumber 2 gives 0x8000. The
		// even banks (0x0000 and 0x8000) get the bus that can see the character ROM.
		for (int bankNumber = 0; bankNumber < 4; bankNumber++) {
			int bank = bankNumber << 14;
			vicBus[bankNumber] = ((bankNumber & 1) == 0 ? new MaskedChargenVICIIBUS(bank) : new MaskedVICIIBUS(bank));
			vicBusUltimax[bankNumber] = new Ultimax(bank);
		}
		currentVicBus = vicBus;

		// 16 is the default block type, matching resetRAM and the snapshot code.
		currentMemoryBlock = 16;
		currentGFXMemoryBlock = 16;

		// Extension bit
		memoryBlockID = new int[] { 12, 13, 14, 15 };
		memoryBlockManager = new MemoryBlockManager();

		zone = 7;

		ULTIMAX = false;

		// Lower 14 bits (16k) for the x64
		memoryBlockMask = 0x3fff;

		// Also stores the CPU in the inherited cpu field, which softReset restores later.
		cpu = mos6510 = getCPU();
		vicii = getVICII();

		// Setup the CIAs with the requisite locations
		cia1 = new MOS6526(mos6510.IRQ) {
			@Override
			protected String getName() {
				return "CIA1";
			}

			@Override
			protected int getStart() {
				return 0xdc00;
			}
		};

		// Connected to VICII bus via bottom 2bits of PA
		cia2 = new MOS6526(mos6510.NMI) {
			@Override
			protected String getName() {
				return "CIA2";
			}

			@Override
			protected int getStart() {
				return 0xdd00;
			}

			// With custom logic, port A's low bits are inverted, so 0b11 gives bank 0. A direct
			// switch between banks 1 and 2 selects bank 3 for this cycle without recording it. For
			// example, from current bank 1, a read of ...01 gives new bank 2, so bank 3 is used.
			@Override
			public void updatePortACycle0() {
				if (customICLogic) {
					int newVICBank = ~cia2.PA.read() & 3;
					if ((newVICBank == 1 && currentVICBank == 2) || (newVICBank == 2 && currentVICBank == 1)) {
						setVICIIBus(3);
					} else {
						setVICIIBus(newVICBank);
					}
				} else {
					setVICIIBus();
				}
			}

			// With custom logic, the old and new bank numbers are ORed while banks 0-2 are
			// current; for example, 1 to 2 gives 3, and 0 to 2 gives 2. From bank 3, only a switch
			// to bank 0 takes effect.
			@Override
			protected void updatePortACycle0Mask() {
				if (customICLogic) {
					int newVICBank = ~cia2.PA.read() & 3;
					if (newVICBank != currentVICBank) {
						switch (currentVICBank) {
						case 0:
						case 1:
						case 2:
							setVICIIBus(newVICBank | currentVICBank);
							break;
						case 3:
							if (newVICBank == 0) {
								setVICIIBus(0);
							}
							break;
						}
					}
				} else {
					setVICIIBus();
				}

			}

			// Serial output is driven first. With custom logic, the final bank is applied and
			// recorded in currentVICBank here.
			@Override
			public void updatePortA() {
				serialOUT();
				if (customICLogic) {
					setVICIIBus();
				}
			}
		};

		// Reads return the last value on the data bus and writes are dropped; this object is
		// handed to the SID controller.
		IOBank floatingIO = new IOBank() {
			@Override
			public int getByte(int AB) {
				return DATA;
			}

			@Override
			public void setByte(int AB, int DATA) {
			}

			@Override
			public int peek(int address) {
				return DATA;
			}

			@Override
			public String dump(boolean brief) {
				return "";
			}
		};

		// The third argument is 1 when hostID is "c128" and 4 otherwise. Banks 0-5 are then taken
		// for pages d4-d7, de and df.
		sidController = new SIDCHIP(getSIDClock(), floatingIO, hostID.equals("c128") ? 1 : 4);
		d4xxIO = sidController.getSIDBank(0);
		d5xxIO = sidController.getSIDBank(1);
		d6xxIO = sidController.getSIDBank(2);
		d7xxIO = sidController.getSIDBank(3);
		dexxIO = sidController.getSIDBank(4);
		dfxxIO = sidController.getSIDBank(5);

		setDefaultMemoryBanks();

		// Simulate switch on. Time to find a basic screen!
		currentC64Bank = c64Banks[7];
		
		cartridgePort = new CartridgePort(this);
		cartridgeCycle = cartridgePort.getCartridgeCycle();

		rom_2 = ROMHandler.getSystemROM(hostID, "c64");

		mouse = getMouse();
	}

	protected abstract MOS6510 getCPU();

	protected abstract VICII getVICII();

	public void enableREU(boolean set) {

	}

	/**
	 * The value is kept in DATA so that colour RAM reads and floating I/O can return the last
	 * value on the bus.
	 */
	@Override
	public int getDATA() {
		DATA = currentC64Bank.getDATA();
		return DATA;
	}

	@Override
	public void setDATA() {
		currentC64Bank.setDATA();
	}

	/**
	 * Dispatches on bits 8-11 of AB. For example, 0xd418 gives 4, so the read goes to d4xxIO;
	 * 0xd9ff gives 9, which returns colorRAM[0x1ff] in the low nibble with the upper nibble taken
	 * from DATA.
	 */
	public int iogetByte() {
		switch ((AB >> 8) & 0xf) {
		case 0:
		case 1:
		case 2:
		case 3:
			return vicii.getByte(AB);
		case 4:
			return d4xxIO.getByte(AB);
		case 5:
			return d5xxIO.getByte(AB);
		case 6:
			return d6xxIO.getByte(AB);
		case 7:
			return d7xxIO.getByte(AB);
		case 8:
		case 9:
		case 10:
		case 11:
			return (DATA & 0xf0) | (colorRAM[AB & 0x3ff] & 0x0f);
		case 12:
			return cia1.getByte(AB);
		case 13:
			// Reading CIA2 register 0 first calls serialIN, so port A reflects the serial input.
			if ((AB & 0x0f) == 0) {
				serialIN();
			}
			return cia2.getByte(AB);
		case 14:
			return dexxIO.getByte(AB);
		case 15:
			return dfxxIO.getByte(AB);
		default:
			return DATA;
		}
	}

	/**
	 * Write counterpart of iogetByte, using the same page split.
	 */
	public void iosetByte() {
		switch ((AB >> 8) & 0xf) {
		case 0:
		case 1:
		case 2:
		case 3:
			vicii.setByte(AB, DATA);
			break;
		case 4:
			d4xxIO.setByte(AB, DATA);
			break;
		case 5:
			d5xxIO.setByte(AB, DATA);
			break;
		case 6:
			d6xxIO.setByte(AB, DATA);
			break;
		case 7:
			// The first write to 0xd7ff while the test bench is on stores the exit code and runs
			// testbenchCartridge instead of writing to d7xxIO. Clearing the flag makes this happen
			// only once.
			if (testBenchON && AB == 0xd7ff) {
				testBenchON = false;
				Scheduler.exitCode = DATA;
				testbenchCartridge.run();
				break;
			}
			d7xxIO.setByte(AB, DATA);
			break;
		case 8:
		case 9:
		case 10:
		case 11:
			// Colour RAM keeps only the low nibble.
			colorRAM[AB & 0x3ff] = DATA & 0xf;
			break;
		case 12:
			cia1.setByte(AB, DATA);
			// Called after each CIA1 write; the hook is empty here.
			check_lp();
			break;
		case 13:
			cia2.setByte(AB, DATA);
			break;
		case 14:
			dexxIO.setByte(AB, DATA);
			break;
		case 15:
			dfxxIO.setByte(AB, DATA);
			break;
		}
	}

	/**
	 * Retrieves IO byte. Caller ensures that the address has range of 0xd000 to 0xdfff
	 * 
	 * @param peekAddress
	 * @return values for Vic, Sid, CIAs
	 */
	public int ioPeekByte(int peekAddress) {
		// Unlike iogetByte, this path never calls serialIN. Page 7 is read through getByte rather
		// than peek.
		switch ((peekAddress >> 8) & 0xf) {
		case 0:
		case 1:
		case 2:
		case 3:
			return vicii.peek(peekAddress);
		case 4:
			return d4xxIO.peek(peekAddress);
		case 5:
			return d5xxIO.peek(peekAddress);
		case 6:
			return d6xxIO.peek(peekAddress);
		case 7:
			return d7xxIO.getByte(peekAddress);
		case 8:
		case 9:
		case 10:
		case 11:
			// Upper 4bits come from the data bus
			return (DATA & 0xf0) | (colorRAM[peekAddress & 0x3ff] & 0x0f);
		case 12:
			return cia1.peek(peekAddress);
		case 13:
			return cia2.peek(peekAddress);
		case 14:
			return dexxIO.peek(peekAddress);
		case 15:
			return dfxxIO.peek(peekAddress);
		default:
			return DATA;
		}
	}

	protected MasterClock getSIDClock() {
		return masterClock;
	}

	/**
	 * Empty hooks here; iogetByte, iosetByte and CIA2 port A updates call them.
	 */
	protected void serialIN() {}
	
	public void serialOUT() {}

	protected void check_lp() {}

	public void updateGameLoop(MasterClock masterClock) {
	}

	/**
	 * The index is the memory configuration number: bits 0-1 choose how much ROM is mapped, and
	 * bit 2 swaps the character ROM for I/O. For example, 1 maps the character ROM only, 5 maps
	 * I/O only, and 0 and 4 are both all RAM.
	 */
	public void setDefaultMemoryBanks() {
		c64Banks[0] = map_______;
		c64Banks[1] = map_____C_;
		c64Banks[2] = map_____CK;
		c64Banks[3] = map___B_CK;
		c64Banks[4] = map_______;
		c64Banks[5] = map_____I_;
		c64Banks[6] = map_____IK;
		c64Banks[7] = map___B_IK;
	}

	/**
	 * When flag is set, the load address comes from the file's first two bytes (little-endian);
	 * otherwise it comes from the BASIC start at 0x2b/0x2c. The two header bytes are skipped
	 * either way. For example, bytes 01 08 plus 8 data bytes load at 0x0801-0x0808, and end
	 * becomes 0x0809. Files of 2 bytes or fewer change nothing and return false.
	 */
	@Override
	public boolean loadPRG(byte[] file, boolean flag) {
        if (file.length > 2) {
        	int filelength = 0;
        	// Read the EOB if any
			int eob = ramBank[0][0x38] << 8 | ramBank[0][0x37];
			int start = flag ? (file[0] & 0xff) | ((file[1] & 0xff) << 8) : ramBank[0][0x2B] | (ramBank[0][0x2C] << 8);
			int offset = (flag ? 2 : 2);
        	for (int index=0; index < file.length - offset; index++) {
        		int addr = index + start;
        		updateRAM(addr & 0xffff, file[index + offset] & 0xff);
        	}
        	// Set up the zero page as after a kernal load
        	int end = start + file.length - offset;
        	end &= 0xffff;
        	updateRAM(0xb, 0x4c);
        	updateRAM(0xf, 2);
        	updateRAM(0x23, 8);
        	// Writes end into the pointer pairs at 0x2d, 0x2f and 0x31, low byte first.
        	for (int pointer = 0x2d; pointer < 0x32; pointer += 2) {
        		updateRAM(pointer, end & 0xff);
        		updateRAM(pointer+1, end >> 8);
        	}
        	updateRAM(0x36, 0xa0);
        	updateRAM(0x49, 0);
        	updateRAM(0x90, 0x40);
        	updateRAM(0x94, 0x40);
        	updateRAM(0xa3, 0x40);
        	updateRAM(0xae, end & 0xff);
        	updateRAM(0xaf, end >> 8);
        	updateRAM(0xb7, filelength);
        	updateRAM(0xb8, 1);
        	updateRAM(0xb9, 0x60);
        	updateRAM(0xba, 0);
        	// filelength stays 0, so the filename pointer equals the value read from 0x37/0x38.
        	int filenameptr = eob - filelength;
        	updateRAM(0xbb, filenameptr & 0xff);
        	updateRAM(0xbc, filenameptr >> 8);
        	updateRAM(0xc3, 1);
        	updateRAM(0xc4, 8);
        	cia1.setByte(0x7, 0x4);
        	cia1.setByte(0xf, 0x8);
	        // Returns true when the load address matches the BASIC start, ignoring bit 0.
	        return (start & 0xfffe) == ((ramBank[0][0x2B] | ramBank[0][0x2C] << 8) & 0xfffe);
		}
		return false;
	}
	
	/**
	 * Acts only when the state actually changes. It swaps the bus set and then reapplies the
	 * current bank.
	 */
	public void setULTIMAX(boolean set) {
		if (set ^ ULTIMAX) {
			ULTIMAX = set;
			currentVicBus = ULTIMAX ? vicBusUltimax : vicBus;
			setVICIIBus();
		}
	}

	/**
	 * The port bits are inverted: 0b11 selects bank 0 and 0b00 selects bank 3.
	 */
	public void setVICIIBus() {
		currentVICBank = ~cia2.PA.read() & 3;
		setVICIIBus(currentVICBank);
	}
	
	/**
	 * bank must be 0-3. For example, bank 2 sets the mask to 0x8000 and the VIC-II reads
	 * gfxbanks[2]. gfxbanks must already be filled.
	 */
	public void setVICIIBus(int bank) {
		vicBankMask = bank << 14;
		gfxram = gfxbanks[bank];
		vicii.bus = currentVicBus[bank];
	}

	/**
	 * address is an offset within the 16K bank. In bank 1, offset 0x3f puts 0x403f on AB.
	 */
	public void refreshDRAM(int address) {
		AB = vicBankMask | address;
		DATA = gfxram[address];
	}

	/**
	 * mask is the bank's base address, so AB shows the full 16-bit address while the data comes
	 * from the 16K gfxram. The phi1 fetch leaves its byte on DATA.
	 */
	public class MaskedVICIIBUS implements VICIIBUS {
		protected final int mask;

		public MaskedVICIIBUS(int mask) {
			this.mask = mask;
		}

		@Override
		public void getGFXBytePhi1(int address) {
			DATA = getGFXBytePhi2(address);
		}

		@Override
		public int getGFXBytePhi2(int address) {
			AB = mask | address;
			return gfxram[address];
		}

		@Override
		public int getColor(int address) {
			return vicii.colorram[address];
		}
	}

	/**
	 * Offsets 0x1000-0x1fff read the character ROM at rom_2[0xd000 | offset]. For example, offset
	 * 0x1800 in bank 2 sets AB to 0x9800 and returns rom_2[0xd800].
	 */
	public class MaskedChargenVICIIBUS extends MaskedVICIIBUS {
		MaskedChargenVICIIBUS(int mask) {
			super(mask);
		}

		@Override
		public int getGFXBytePhi2(int address) {
			AB = mask | address;
			// Is the character rom banked in?
			return (address & 0x3000) == 0x1000 ? rom_2[address | 0xd000] : gfxram[address];
		}
	}

	/**
	 * Offsets 0x3000-0x3fff come from cartridge slot 3's getGFX, and the rest come from gfxram.
	 */
	class Ultimax extends MaskedVICIIBUS {
		Ultimax(int mask) {
			super(mask);
		}

		@Override
		public int getGFXBytePhi2(int address) {
			AB = mask | address;
			return (address & 0x3000) == 0x3000 ? cartridgePort.c64Cartridge[3].getGFX(address) : gfxram[address];
		}
	}

	/**
	 * The ID is recorded so updateMemoryBlocks can fetch the slice again when the block type
	 * changes.
	 */
	public void setRAM0x0000(int block) {
		memoryBlockID[0] = block;
		ramBank[0] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, block);
	}

	public void setRAM0x4000(int block) {
		memoryBlockID[1] = block;
		ramBank[1] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, block);
	}

	public void setRAM0x8000(int block) {
		memoryBlockID[2] = block;
		ramBank[2] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, block);
	}

	public void setRAM0xc000(int block) {
		memoryBlockID[3] = block;
		ramBank[3] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, block);
	}

	/**
	 * Changes the type and refetches all four slices from the IDs already recorded.
	 */
	public void updateMemoryBlocks(int type) {
		currentMemoryBlock = type;
		ramBank[0] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, memoryBlockID[0]);
		ramBank[1] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, memoryBlockID[1]);
		ramBank[2] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, memoryBlockID[2]);
		ramBank[3] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, memoryBlockID[3]);
	}

	public void updateGFXMemoryBlocks() {
		updateGFXMemoryBlocks(currentGFXMemoryBlock);
	}

	/**
	 * Refills the four graphics arrays and then reapplies the bank, so gfxram never points at an
	 * outdated array.
	 */
	public void updateGFXMemoryBlocks(int type) {
		currentGFXMemoryBlock = type;
		for (int i = 0; i < gfxbanks.length; i++) {
			gfxbanks[i] = memoryBlockManager.getMemoryBlock(currentGFXMemoryBlock, VA16_17 | i);
		}
		setVICIIBus();
	}

	/**
	 * The top two bits pick the slice; for example, 0x9abc reads slice 2 at index 0x1abc. AB must
	 * be within 0-0xffff.
	 */
	@Override
	public int getRAM(int AB) {
		return ramBank[AB >> 14][AB & 0x3fff];
	}

	protected void resetRAM() {
		updateMemoryBlocks(16);
		updateGFXMemoryBlocks(16);
	}

	/**
	 * The cpu field is restored first, then the cartridge is reset, then the CPU state and memory
	 * configuration are rebuilt, in that order.
	 */
	public void softReset() {
		cpu = mos6510;
		cartridgePort.reset();
		mos6510.defaultState();
		mos6510.changeMemConfig();
	}

	/**
	 * Fills RAM with the power on pattern and clears the colour RAM.
	 */
	protected void clearRam() {
		// 256 passes of 256 bytes cover 64K, each pass writing a 128-byte run of ram0 followed by
		// one of ram1. 0x0000-0x09ff is all zero; from 0x0a00 the runs are 0xff then 0x00; from
		// 0x4000 they are inverted; from 0xc000 they switch back.
		int p = 0;

		int ram0 = 0, ram1 = 0;
		for (int i = 0; i < 256; i++) {
			if (p == 2560) {
				ram0 = 255;
				ram1 = 0;
			}
			if (p == 16384) {
				ram0 = 0;
				ram1 = 255;
			}
			if (p == 49152) {
				ram0 = 255;
				ram1 = 0;
			}

			for (int j = 0; j < 128; j++) {
				updateRAM(p++, ram0);
			}
			for (int j = 0; j < 128; j++) {
				updateRAM(p++, ram1);
			}
		}
		Arrays.fill(colorRAM, 0);
	}

	/**
	 * Dumps the VIC-II, the first SID bank and both CIAs.
	 */
	protected void peekIO(ConsoleWindow console) {
		console.writeln(vicii.dump(true));
		console.writeln(d4xxIO.dump(true));
		console.writeln(cia1.dump(true));
		console.writeln(cia2.dump(true));
	}
	
	/**
	 * Matches only exact base addresses and returns 0 on success; any other address returns 2.
	 */
	protected int peekIO(int address, ConsoleWindow console) {
		switch (address) {
		case 0xd000:
			console.writeln(vicii.dump(false));
			return 0;
		case 0xd400:
			console.writeln(d4xxIO.dump(false));
			return 0;
		case 0xd500:
			console.writeln(d5xxIO.dump(false));
			return 0;
		case 0xDC00:
			console.writeln(cia1.dump(false));
			return 0;
		case 0xDD00:
			console.writeln(cia2.dump(false));
			return 0;
		}
		return 2;
	}
	
	/**
	 * Unknown commands return 1. "rd"/"reudump" returns 3 unless cartridgePort.owner[2] is 5, and
	 * needs exactly two addresses, returning 6 when fewer are given. It returns 2 for a negative
	 * start or an end above 0xffffff, and 7 when the end is before the start.
	 */
	@Override
	public int command(String[] arg, ConsoleWindow console) {
		switch (arg[0]) {
		case "io":
			if (arg.length == 1) {
				peekIO(console);
			} else {
				int[] convertedArgs = MachineMonitor.getConvertedArgs(arg);
				return peekIO(convertedArgs[0], console);
			}
			return 0;
		case "vd":
			console.writeln(vicii.DumpIO());
			return 0;
		case "rd":
		case "reudump":
			if (cartridgePort.owner[2] != 5) {
				return 3;
			}
			switch (arg.length) {
			case 1:
			case 2:
				return 6;
			case 3:
				int[] args = MachineMonitor.getConvertedArgs(arg);
				if (args[0] < 0) {
					return 2;
				}
				if (args[1] < args[0]) {
					return 7;
				}
				if (args[1] > 0xffffff) {
					return 2;
				}
				int[] dump = cartridgePort.reuDump(args[0], args[1]);
				int d = 0;
				int start = args[0];
				// Each line gets a 3-byte little-endian address and up to 16 bytes. For example,
				// 20 bytes from 0x10000 give a line of 16 bytes and then a line at 0x10010 with 4
				// bytes.
				while (d < dump.length) {
					byte[] data = new byte[3 + Math.min(16, dump.length - d)];
					data[0] = (byte) start;
					data[1] = (byte) (start >> 8);
					data[2] = (byte) (start >> 16);
					for (int i = 3; i < data.length;) {
						data[i++] = (byte) dump[d++];
					}
					console.write(new MemoryDump(12, data));
					start += 16;
				}
				return 0;
			default:
				return 1;
			}
		}
		return 1;
	}

	protected abstract MouseDevice getMouse();

	/**
	 * <pre>
	 * snapshot - 	masterClock.tick
	 * 				mos6510.output
	 * 				mos6510.input
	 * 				mos6510.ddr
	 * 				RAM
	 * </pre>
	 */
	@Override
	protected void createState() {
		// Field order must match restoreState. RAM is saved from block type 16, IDs 12-15.
		ssw(3, masterClock.tick);
		ssw(0, mos6510.output);
		ssw(0, mos6510.input);
		ssw(0, mos6510.ddr);
		for (int ramBank = 0; ramBank < 4; ramBank++) {
			ssw(memoryBlockManager.getMemoryBlock(16, ramBank + 12));
		}
	}

	@Override
	public void restoreState(byte[] state) {
		boolean newSS = state.length != 65540;
		ss_pos = 0;
		snapshot = state;
		if (newSS) {
			ssr(3);
		}
		mos6510.output = ssr(0);
		if (newSS) {
			mos6510.input = ssr(0);
		}
		mos6510.ddr = ssr(0);
		if (!newSS) {
			// Skipped value in old snapshots
			ssr(1);
		}
		for (int ramBank = 0; ramBank < 4; ramBank++) {
			ssr(memoryBlockManager.getMemoryBlock(16, ramBank + 12));
		}
	}

	@Override
	public void cleanState() {
		mos6510.changeMemConfig();
		setVICIIBus();
	}

	@Override
	public boolean include() {
		return true;
	}
	
	@Override
	public void updateGameLoop() {
		// Uses 60 frames per second for NTSC and 50 otherwise.
		GameLoopController.scheduler.initialise_clocks(masterClock, vicii.ntsc ? 60.0 : 50.0);
	}

	public void stopCPU() {
	}

	public void startCPU() {
	}

	/**
	 * Reports the SID clock's rate.
	 */
	@Override
	public int referenceCyclesPerSeconds() {
		return sidController.clock.cycles_per_second;
	}	

}
