package model.commodore64.cartridge;

import gameloop.MasterClock;

import java.util.Arrays;

/**
 * 93C86 Microwire serial EEPROM of the GMod2, 2 KB organised as 1024 16-bit words. While CS is
 * high, DI is taken on each rising CLK edge: a start bit, a 2-bit opcode and a 10-bit address,
 * then 16 data bits for WRITE and WRAL. READ puts a dummy 0 and then the words on DO, MSB first.
 * Writes and erases need EWEN, start when CS falls and keep the chip busy for a while; with CS
 * high again DO shows busy (0) or ready (1) until the next start bit.
 */
class M93C86 {

	/**
	 * DONE means a command is complete and waits for CS to fall, which starts program().
	 */
	private static final int IDLE = 0, COMMAND = 1, DATA = 2, READ = 3, DONE = 4;

	private final MasterClock clock;
	private final int[] words = new int[1024];

	boolean selected;
	private boolean clk, di, dout = true, status, writeEnabled;
	private int state, bits, value, opcode, address, busyUntil;

	public M93C86(MasterClock clock) {
		this.clock = clock;
		Arrays.fill(words, 0xffff);
	}

	public void chipSelect(boolean cs) {
		// Only a falling CS edge programs, and only after a completed command.
		if (selected && !cs)
			program();
		if (!cs) {
			state = IDLE;
			dout = true;
		}
		selected = cs;
	}

	public void clock(boolean high) {
		// Only a rising CLK edge shifts, and every edge is ignored while a write cycle is busy.
		if (high && !clk && selected && !busy())
			shift();
		clk = high;
	}

	public void data(boolean high) {
		di = high;
	}

	/**
	 * DO in bit 7.
	 */
	public int readData() {
		return peekData();
	}

	public int peekData() {
		// After a write starts, DO shows ready/busy until the next start bit; otherwise it shows
		// the shifted data.
		return (status ? !busy() : dout) ? 0x80 : 0;
	}

	public void reset() {
		state = IDLE;
		status = writeEnabled = false;
		dout = true;
	}

	private boolean busy() {
		// Comparing by difference keeps this right when tick wraps past the int range.
		return clock.tick - busyUntil < 0;
	}

	private void shift() {
		switch (state) {
		case IDLE:
			if (di) {
				status = false;
				state = COMMAND;
				bits = value = 0;
			}
			break;
		case COMMAND:
			value = value << 1 | (di ? 1 : 0);
			// The 12 bits are 2 opcode bits and 10 address bits. For opcode 0, address bits 9-8
			// pick the sub-command: 0 EWDS, 1 WRAL, 2 ERAL, 3 EWEN.
			if (++bits == 12) {
				opcode = value >> 10;
				address = value & 0x3ff;
				state = DONE;
				if (opcode == 2) {
					state = READ;
					bits = 16;
					dout = false; // dummy bit
				} else if (opcode == 1 || opcode == 0 && address >> 8 == 1) {
					state = DATA;
					bits = value = 0;
				} else if (opcode == 0 && address >> 8 != 2)
					writeEnabled = address >> 8 == 3; // EWEN, EWDS
			}
			break;
		case DATA:
			value = value << 1 | (di ? 1 : 0);
			if (++bits == 16)
				state = DONE;
			break;
		case READ:
			// sequential read runs on into the next word
			if (bits == 0) {
				// Once a word's 16 bits are out, the next word follows; after 1023 it wraps to 0.
				address = address + 1 & 0x3ff;
				bits = 16;
			}
			dout = (words[address] >> --bits & 1) != 0;
			break;
		}
	}

	/**
	 * CS falling after a complete WRITE, ERASE, ERAL or WRAL starts the self-timed write.
	 */
	private void program() {
		// EWEN and EWDS (opcode 0, sub-command 0 or 3) program nothing.
		if (state != DONE || !writeEnabled || opcode == 0 && address >> 8 != 1 && address >> 8 != 2)
			return;
		switch (opcode) {
		case 1:
			words[address] = value;
			break;
		case 3:
			words[address] = 0xffff;
			break;
		default:
			Arrays.fill(words, address >> 8 == 1 ? value : 0xffff); // WRAL, ERAL
		}
		// a write cycle takes about 2 ms
		busyUntil = clock.tick + clock.cycles_per_second / 500;
		status = true;
	}
}
