package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.*;

import model.commodore64.C64PLA;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The serial EEPROM of a GMod2 cartridge, inserted from a .crt image into a C64's cartridge port
 * and driven through IO1 ($DE00: bit 6 CS, bit 5 CLK, bit 4 DI; DO is read in bit 7).
 */
class M93C86Test {

	private C64PLA pla;

	@BeforeEach
	void insert() {
		pla = new C64PLA("c64");
		// The EEPROM's busy time is measured on emulated cycles, so the clock speed must be set
		// before any write.
		pla.setClockSpeed(985248);
		// A GMod2 image (type 60) with one 8K flash bank at $8000.
		byte[] crt = new byte[0x40 + 0x10 + 0x2000];
		System.arraycopy("C64 CARTRIDGE   ".getBytes(), 0, crt, 0, 16);
		crt[0x13] = 0x40;
		crt[0x14] = 1;
		// Type 60 is GMod2.
		crt[0x17] = 60;
		System.arraycopy("CHIP".getBytes(), 0, crt, 0x40, 4);
		crt[0x46] = 0x20;
		crt[0x47] = 0x10;
		// Chip type 2 is flash, and its load address high byte, $80, follows.
		crt[0x49] = 2;
		crt[0x4c] = (byte) 0x80;
		crt[0x4e] = 0x20;
		CartridgeImage image = new CartridgeImage();
		image.populate(crt);
		pla.cartridgePort.createCartridge(image);
	}

	void io1(int value) {
		pla.AB = 0xde00;
		pla.DATA = value;
		pla.iosetByte();
	}

	int readData() {
		pla.AB = 0xde00;
		return pla.iogetByte() & 0x80;
	}

	/**
	 * Selects the chip and clocks in `count` bits of `bits`, MSB first.
	 */
	void send(int bits, int count) {
		io1(0x40);
		for (int i = count - 1; i >= 0; i--) {
			int di = (bits >> i & 1) << 4;
			// DI is set with CLK low, then CLK is raised so the chip takes the bit on the rising
			// edge.
			io1(0x40 | di);
			io1(0x60 | di);
		}
	}

	int readWord(int address) {
		// READ is start bit 1 and opcode 10, then 10 address bits: 3 + 10 = 13 bits.
		send(0b110 << 10 | address, 13);
		assertEquals(0, readData(), "dummy bit");
		int word = 0;
		for (int i = 0; i < 16; i++) {
			io1(0x40);
			io1(0x60);
			// DO arrives in bit 7 and is shifted down to bit 0.
			word = word << 1 | readData() >> 7;
		}
		io1(0);
		return word;
	}

	void write(int address, int word) {
		// WRITE is 101 plus the address plus 16 data bits: 3 + 10 + 16 = 29 bits.
		send((0b101 << 10 | address) << 16 | word, 29);
		io1(0);
	}

	@Test
	void writeAfterEwenIsReadBack() {
		send(0b10011 << 8, 13); // EWEN
		io1(0);
		write(0x123, 0xbeef);
		io1(0x40);
		assertEquals(0, readData(), "busy");
		// The write stays busy until this clock moves on.
		pla.sidController.clock.tick += 5000;
		assertEquals(0x80, readData(), "ready");
		io1(0);
		assertEquals(0xbeef, readWord(0x123));
	}

	@Test
	void writeWithoutEwenLeavesTheCell() {
		write(0x200, 0x1234);
		// Without EWEN the write is ignored, and a cell never written reads as all ones.
		assertEquals(0xffff, readWord(0x200));
	}
}
