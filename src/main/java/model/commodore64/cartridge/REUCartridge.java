/*
 * Emulates a RAM Expansion Unit. A register file in the IO2 page, decoded by the low five address
 * bits, programs DMA transfers between C64 memory and a banked expansion RAM. A command write
 * either starts the transfer at once or arms it for the CPU's next write to $FF00. transfer() then
 * halts the CPU, and clockCycle moves one byte per cycle in which the VIC-II leaves the bus free,
 * with updatebase() counting down the length. end() gives the bus back, maps the registers again
 * and, with autoload, restores the start registers. Three REUMemoryBank variants model 128K, 256K
 * and larger units over the same 512K arrays.
 */
package model.commodore64.cartridge;

import config.ConfigManager;

import java.util.HashMap;
import java.util.Map;

import model.commodore64.C64Core;
import model.commodore64.config.C64Config;

import mos.cpu.MOS6510;

import pcb.IOBank;

@SuppressWarnings({"ClassReferencesSubclass", "OverloadedMethodsWithSameNumberOfParameters", "MismatchedReadAndWriteOfArray", "MismatchedQueryAndUpdateOfCollection"})
public class REUCartridge extends C64Cartridge {

	// Transfer state machine: 0 is idle, 1 is armed and waiting for a $FF00 write, 2 holds the bus
	// for one cycle, and 3 moves bytes.
	private int mode;
	// VIC-II BA from the previous cycle, copied at the end of clockCycle.
	boolean BA;
	// Cache of 512K arrays keyed by bank number; getRAM reuses them, so resizing keeps their
	// contents.
	private final Map<Integer, int[]> ram = new HashMap<>();
	// Status bit 4 value: 0x10 for every size except 128K. reset and createREUBanks copy it into
	// status.
	private int df00_bit_4;
	// Wrap mask for the REU address, equal to the bank size minus one: 0x1FFFF for 128K, 0x7FFFF
	// otherwise.
	private int mask;
	// Masks bank numbers in get_bank: 0 up to 512K, 1 for 1M, 31 for 16M, so the bank array has
	// mask+1 entries.
	private int reu_bank_hi_mask;

	private boolean incrementC64;
	private boolean incrementREU;
	private boolean IRQAllowed;
	private boolean EOBirq; // End Of Block IRQ
	private boolean VEirq;  // Verify Error IRQ
	// Bit 7 is interrupt pending, 6 end of block, 5 verify error and 4 the size flag; reading
	// register 0 clears bits 5 to 7.
	private int status;
	private int command;
	private int baseaddress; // address in C64 memory
	// Shadow start registers. Register writes set both copies, and end() copies these back when
	// command bit 5 is set.
	private int loadbaseaddress;
	private int loadreuaddress;
	private int reubaseaddress; // address in REU
	private int transferlength;
	private int loadlength;
	private int interrupt;
	private int control;

	int[][] reu_banks;
	private int[] reu_bank;
	private final MOS6510 maincpu;
	REUMemoryBank memoryBank;
	// Last byte seen on the transfer; the 256K unit returns it for its unbacked upper half.
	private int floatingValue = 0xff;

	// 128K unit: addresses are masked with 0x1FFFF, so the 128K mirrors across the 512K window.
	private final REUMemoryBank reu1700 = new REUMemoryBank() {

		@Override
		public int getByte(int AB) {
			return reu_bank[AB & 0x1ffff];
		}

		@Override
		public int peek(int address) {
			return get_bank(address >> 19)[address & 0x1ffff];
		}

		@Override
		public void setByte(int AB, int DATA) {
			reu_bank[AB & 0x1ffff] = DATA;
		}
	};

	// 256K unit: offsets 0x40000-0x7FFFF have no storage and read as floatingValue; writes use the
	// inherited setByte.
	private final REUMemoryBank reu1764 = new REUMemoryBank() {

		@Override
		public int getByte(int AB) {
			return AB < 0x040000 ? reu_bank[AB] : floatingValue; // address 0x40000 - 0x7ffff = floating bus.
		}

		@Override
		public int peek(int address) {
			return (address & 0x07ffff) < 0x040000 ? get_bank(address >> 19)[address & 0x03ffff] : floatingValue;
		}
	};

	// Full 512K window per array, used for 512K and all larger sizes.
	private final REUMemoryBank reu1750 = new REUMemoryBank();
	private final IOBank io = new IOBank() {

		@Override
		public int getByte(int AB) {
			switch (AB & 0x1f) {
				case 0x00:  // Status
					// interrupt pending bit is automatically cleared after having been read.
					int ret = status;
					// Clears the pending, end-of-block and verify-error bits (0xE0) after
					// capturing the value, then releases the IRQ line.
					status = (status & ~0xe0);
					memory.cartridgePort.cartridgeSetIRQ(true);
					return ret;
				case 0x01:  // Command
					return command;
				case 0x02:  // C64 Base Address low
					return baseaddress & 0xff;
				case 0x03: // C64 Base Address High
					return baseaddress >> 8;
				case 0x04: // REU Base Address Low
					return (reubaseaddress & 0xFF);
				case 0x05: // REU Base Address High
					return ((reubaseaddress >> 8) & 0xFF);
				case 0x06: // REU Base Address Bank (bits 0,1,2)
					// Unused upper bits read as 1, so bank 2 reads 0xFA.
					return (0xf8 | ((reubaseaddress >> 16) & 0xFF));
				case 0x07: // Transfer Length Low
					return (transferlength & 0xFF);
				case 0x08: // Transfer Length High
					return (transferlength >> 8);
				case 0x09: // Interrupt
					return (interrupt | 0x1f);
				case 0x0a: // Control
					return (control | 0x3f);
			}
			return 0xff;
		}

		@Override
		public void setByte(int AB, int DATA) {
			switch (AB & 0x1f) {
				// Bit 7 executes. With bit 4 clear, the transfer waits for the CPU's $FF00 write;
				// otherwise it starts now and spends one cycle in mode 2 before moving bytes.
				case 0x01: { // Command
					command = DATA;
					if ((command & 0x80) == 0x80) {
						// If we should execute immediately
						if ((command & 0x10) == 0x10) {       // FF00 trigger disabled
							transfer(); // start immediate
							mode = 0x2;
						} else {
							mode = 0x1;
						}
					}
					break;
				}
				case 0x02: { // C64 Base Address low
					loadbaseaddress = (loadbaseaddress & 0xff00) | DATA;
					baseaddress = loadbaseaddress;
					break;
				}
				case 0x03: { // C64 Base Address High
					loadbaseaddress = (loadbaseaddress & 0x00ff) | (DATA << 8);
					baseaddress = loadbaseaddress;
					break;
				}
				case 0x04: { // REU Base Address Low
					loadreuaddress = (loadreuaddress & 0xFFFF00) | DATA;
					reubaseaddress = loadreuaddress;
					break;
				}
				case 0x05: { // REU Base Address High
					loadreuaddress = (loadreuaddress & 0xFF00FF) | (DATA << 8);
					reubaseaddress = loadreuaddress;
					break;
				}
				case 0x06: { // REU Base Address Bank
					// Bits 3 and up pick the 512K array, masked by reu_bank_hi_mask, and bits 0-2
					// become address bits 16-18. For example, 0x0B selects array 1 and puts 3 in
					// bits 16-18.
					reu_bank = get_bank(DATA >> 3);
					loadreuaddress = (loadreuaddress & 0x00FFFF) | ((DATA & 7) << 16);
					reubaseaddress = (reubaseaddress & 0x00FFFF) | ((DATA & 7) << 16);
					break;
				}
				case 0x07: { // Transfer Length Low
					loadlength = (loadlength & 0xFF00) | DATA;
					transferlength = loadlength;
					break;
				}
				case 0x08: { // Transfer Length High
					loadlength = (loadlength & 0x00FF) | DATA << 8;
					transferlength = loadlength;
					break;
				}
				case 0x09: { // Interrupt
					// The low five bits always read back as 1. Setting the enable bit while a
					// matching event is already pending raises the interrupt at once; for example,
					// writing 0xC0 with status bit 6 set gives 0xDF & 0x40 != 0.
					interrupt = DATA | 0x1f;
					IRQAllowed = (interrupt & 0x80) == 0x80;
					EOBirq = (interrupt & 0x40) == 0x40;
					VEirq = (interrupt & 0x20) == 0x20;
					if (IRQAllowed && (interrupt & status & 0x60) != 0) {
						status = status | 0x80;
						memory.cartridgePort.cartridgeSetIRQ(false);
					}
					break;
				}
				case 0x0a: { // Control
					control = DATA;
					// A set bit fixes that address for the whole transfer; the 0x3F written by
					// reset lets both addresses increment.
					incrementREU = (control & 0x40) == 0;
					incrementC64 = (control & 0x80) == 0;
					break;
				}
			}
		}

		@Override
		public int peek(int AB) {
			// Reads status without the clear-on-read side effect.
			return (AB & 0x1f) == 0 ? status : getByte(AB);
		}

		@Override
		public String dump(boolean brief) {
			return "";
		}
	};
	private int DL;
	private boolean RW;
	private int type;

	REUCartridge(C64Core memory) {
		super(memory);
		maincpu = memory.mos6510;
	}

	@Override
	public void clockCycle() {
		switch (mode) {
			case 0x0:
				break;
			case 0x1:
				// Start the transfer when the CPU writes to $ff00
				if (memory.AB == 0xff00 && !maincpu.RW) {
					transfer();
					// Goes straight to mode 3, without the one-cycle hold used for immediate
					// starts.
					mode = 0x3;
				}
				break;
			case 0x2: // hold the bus for one cycle
				mode++;
				break;
			case 0x3:
				switch (type) {
					case 0x00:
						// VICII while pre-empting the CPU
						if (memory.vicii.BA) {
							memory.AB = baseaddress;
							memoryBank.setByte(reubaseaddress, floatingValue = memory.getDATA());
							updatebase();
						}
						break;
					case 0x01:
						// VICII while pre-empting the CPU
						// CPUWriteBack
						if ((BA && transferlength != 1) || memory.vicii.BA || memory.vicii.REUBA) {
							memory.AB = baseaddress;
							write(memoryBank.getByte(reubaseaddress));
						}
						break;
					case 0x02:
						if (memory.vicii.BA) {
							memory.AB = baseaddress;
							swap();
						}
						break;
					case 0x03:
						if (memory.vicii.BA) {
							memory.AB = baseaddress;
							verify();
						}
						break;
					case 0x04:
						if (memory.vicii.BA) {
							memory.AB = baseaddress;
							failed();
						}
						break;
				}
				break;
		}
		BA = memory.vicii.BA;
	}

	// Takes two cycles per byte. The first reads the REU byte into DL and stores the C64 byte in
	// its place; the second writes DL to C64 memory and advances through write().
	private void swap() {
		if (RW) { // swap next byte
			DL = memoryBank.getByte(reubaseaddress);
			memoryBank.setByte(reubaseaddress, floatingValue = memory.getDATA());
		} else {
			write(DL);
		}
		RW = !RW;
	}

	// Stores data at memory.AB, which the caller set to baseaddress, then advances the addresses.
	// floatingValue becomes the REU byte at the new address.
	private void write(int data) {
		memory.DATA = data;
		memory.setDATA();
		updatebase();
		floatingValue = memoryBank.getByte(reubaseaddress);
	}

	// On a mismatch it switches to type 4, so the next free bus cycle ends the transfer in
	// failed(). The addresses still advance past the failing byte.
	private void verify() {
		if (memory.getDATA() != memoryBank.getByte(reubaseaddress)) {
			type = 0x04; // verify error
			status |= 0x20;
			if (VEirq && IRQAllowed) {
				status |= 0x80;
				memory.cartridgePort.cartridgeSetIRQ(false);
			}
		}
		updatebase();
	}

	private void failed() {
		// If the byte after the mismatch is the last one and matches, end of block is reported as
		// well.
		if (transferlength == 1 && memory.getDATA() == memoryBank.getByte(reubaseaddress)) {
			endoftransfer();
		}
		type = 0x03;
		end();
	}

	// Advances each address unless the control register fixes it. The C64 address wraps at 16 bits
	// and the REU address at mask, without carrying into the array selection. A length of 1 marks
	// the last byte: end of block is flagged and the transfer ends.
	private void updatebase() {
		if (incrementC64) {
			baseaddress++;
			baseaddress &= 0xffff;
		}
		if (incrementREU) {
			reubaseaddress++;
			reubaseaddress &= mask;
		}

		if (transferlength == 1) {
			endoftransfer();
			end();
		} else {
			transferlength--;
		}
	}

	// Bank numbers beyond the installed size wrap; with a mask of 1, bank 3 gives array 1.
	private int[] get_bank(int bank) {
		return reu_banks[bank & reu_bank_hi_mask];
	}

	// Rounds the image length up to a power of two to choose the size; 204800 bytes gives 262144,
	// so size 1 (256K). Bytes are copied unsigned, array by array, until the image runs out. An
	// empty image gives the 128K unit.
	public void create(byte[] buffer) {
		int size = Integer.highestOneBit(buffer.length - 1) << 1;
		if (size <= 128 << 10)
			createREUBanks(0);
		else if (size <= 256 << 10)
			createREUBanks(1);
		else if (size <= 512 << 10)
			createREUBanks(2);
		else if (size <= 1 << 20)
			createREUBanks(3);
		else if (size <= 2 << 20)
			createREUBanks(4);
		else if (size <= 4 << 20)
			createREUBanks(5);
		else if (size <= 8 << 20)
			createREUBanks(6);
		else
			createREUBanks(7);

		int bank_size = mask + 1;
		int offset = 0;
		for (int b = 0; b <= reu_bank_hi_mask && offset < buffer.length; b++)
			for (int i = 0; i < bank_size && offset < buffer.length; )
				reu_banks[b][i++] = buffer[offset++] & 0XFF;
	}

	// The size code 0-7 is clamped and means 128K << size. 128K and 256K use one array and their
	// own bank class. From 512K up, the bank mask is the top bits of the size: 4M (size 5) gives
	// (0x3FFFFF & 0xF80000) >> 19 = 7, so eight arrays. The code is recorded in the config and the
	// registers are reset.
	public void createREUBanks(int size) {
		if (size > 7)
			size = 7;
		else if (size < 0)
			size = 0;
		int bank_size = 512 << 10;
		int bufferSize = 128 << 10 << size;

		df00_bit_4 = (size == 0) ? 0 : 0x10;
		status &= ~0x10;
		status |= df00_bit_4;
		if (size == 0) {
			bank_size = 128 << 10;
			reu_bank_hi_mask = 0;
			memoryBank = reu1700;
		} else if (size == 1) {
			reu_bank_hi_mask = 0;
			memoryBank = reu1764;
		} else {
			reu_bank_hi_mask = (bufferSize - 1 & 0xf80000) >> 19;
			memoryBank = reu1750;
		}

		reu_banks = new int[reu_bank_hi_mask + 1][];
		for (int b = 0; b <= reu_bank_hi_mask; b++)
			reu_banks[b] = getRAM(b);
		mask = bank_size - 1;
		CartridgeManager cartridgeManager = ((C64Config)ConfigManager.getConfig(memory.hostID)).cartridgeManager;
		cartridgeManager.reuSize = size;
		reset();
	}

	// Sets the end-of-block bit. When both the global enable and the end-of-block interrupt are
	// on, it also marks the interrupt pending and pulls the IRQ line.
	private void endoftransfer() {
		status |= 0x40;
		if (IRQAllowed && EOBirq) {
			status |= 0x80;
			memory.cartridgePort.cartridgeSetIRQ(false);
		}
	}

	// Hands the bus back to the CPU and maps the registers into IO2 again, which transfer() had
	// unmapped.
	private void end() {
		command &= 0x7f;
		command |= 0x10;
		if ((command & 0x20) == 0x20) {
			// restore initial values
			reubaseaddress = loadreuaddress;
			baseaddress = loadbaseaddress;
			transferlength = loadlength;
		}
		maincpu.start(2);
		maincpu.REUAEC = true;
		memory.enableREU(false);
		memory.startCPU();
		mode = 0x0;
		setIO2(io);
	}

	// A length of 0 means 65536 bytes. RW starts true for every type but fetch, so swap begins
	// with its read phase. The CPU is halted and the registers unmapped; the caller sets the next
	// mode.
	private void transfer() {
		type = command & 3;
		if (transferlength == 0)
			transferlength = 0x10000;
		RW = type != 0x01; // fetch next byte for Read and Swap
		mode = 0x00;
		maincpu.REUAEC = false; // take over the bus
		memory.enableREU(true);
		maincpu.stop(2);
		memory.stopCPU();
		resetIO2();
	}

	@Override
	public void connect() {
		// Bit 0 of the port mode marks an REU as present; RetroReplay checks it before handing IO2
		// back.
		memory.cartridgePort.mode |= 1;
		memory.cartridgeCycle = memory.cartridgePort.getCartridgeCycle();
		// reset and the fill loop read reu_banks, so create or createREUBanks must have run first.
		reset();

		// Fills each array with 256-byte blocks of FF 00 00 FF repeated, alternating with blocks
		// of 00 FF FF 00.
		for (int[] r : reu_banks) {
			int s = 0xff;
			int m = 0x00;
			for (int i = 0; i < r.length; ) {
				for (int b = 0; b < 0x40; b++) {
					r[i++] = s;
					r[i++] = m;
					r[i++] = m;
					r[i++] = s;
				}
				s ^= 0xff;
				m ^= 0xff;
			}
		}
	}

	@Override
	public void eject() {
		memory.cartridgePort.resetCartridgeInterrupts();
		memory.cartridgePort.mode &= ~1;
		memory.cartridgeCycle = memory.cartridgePort.getCartridgeCycle();
	}

	@Override
	public void reset() {
		// Status keeps only the size bit, and command 0x10 has the $FF00 trigger disabled.
		status = df00_bit_4;
		command = 0x10;

		type = 0;
		// clear all registers with known state
		baseaddress = 0; // address in C64 memory
		reubaseaddress = 0; // address in REU
		transferlength = 0xffff;
		interrupt = 0x1f;
		VEirq = EOBirq = IRQAllowed = false;
		// Written through the register path so that the increment flags are recomputed.
		io.setByte(0x0a, 0x3f); // control
		memory.cartridgePort.cartridgeSetIRQ(true);
		reu_bank = get_bank(0);
		mode = 0;
		setIO2(io);
		floatingValue = 0xff;
	}

	// Returns the cached 512K array for a bank, allocating it on first use.
	int[] getRAM(int bank) {
		if (ram.containsKey(bank))
			return ram.get(bank);
		int[] newRAM = new int[512 << 10];
		ram.put(bank, newRAM);
		return newRAM;
	}

	// Base bank view: getByte and setByte index the selected array directly, while peek takes the
	// array from address bits 19 and up and the offset from the low 19 bits.
	class REUMemoryBank implements IOBank {

		@Override
		public int getByte(int AB) {
			return reu_bank[AB];
		}

		@Override
		public void setByte(int AB, int DATA) {
			reu_bank[AB] = DATA;
		}

		@Override
		public int peek(int address) {
			return get_bank(address >> 19)[address & 0x07ffff];
		}

		@Override
		public String dump(boolean brief) {
			return "";
		}
	}
}
