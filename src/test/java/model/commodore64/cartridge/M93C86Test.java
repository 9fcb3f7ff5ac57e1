package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.*;

import gameloop.MasterClock;

import org.junit.jupiter.api.Test;

class M93C86Test {

	final MasterClock clock = new MasterClock() {
		{
			cycles_per_second = 985248;
		}

		@Override
		public void clockCycle() {
		}
	};
	final M93C86 eeprom = new M93C86(clock);

	/**
	 * An IO1 write of the GMod2: bit 6 CS, bit 5 CLK, bit 4 DI, passed on as GMOD2 does.
	 */
	void io1(int value) {
		eeprom.chipSelect((value & 0x40) != 0);
		if (eeprom.selected) {
			eeprom.clock((value & 0x20) != 0);
			eeprom.data((value & 0x10) != 0);
		}
	}

	/**
	 * Selects the chip and clocks in `count` bits of `bits`, MSB first.
	 */
	void send(int bits, int count) {
		io1(0x40);
		for (int i = count - 1; i >= 0; i--) {
			int di = (bits >> i & 1) << 4;
			io1(0x40 | di);
			io1(0x60 | di);
		}
	}

	int readWord(int address) {
		send(0b110 << 10 | address, 13);
		assertEquals(0, eeprom.readData(), "dummy bit");
		int word = 0;
		for (int i = 0; i < 16; i++) {
			io1(0x40);
			io1(0x60);
			word = word << 1 | eeprom.readData() >> 7;
		}
		io1(0);
		return word;
	}

	void write(int address, int word) {
		send((0b101 << 10 | address) << 16 | word, 29);
		io1(0);
	}

	@Test
	void writeAfterEwenIsReadBack() {
		send(0b10011 << 8, 13); // EWEN
		io1(0);
		write(0x123, 0xbeef);
		io1(0x40);
		assertEquals(0, eeprom.readData(), "busy");
		clock.tick += 5000;
		assertEquals(0x80, eeprom.readData(), "ready");
		io1(0);
		assertEquals(0xbeef, readWord(0x123));
	}

	@Test
	void writeWithoutEwenLeavesTheCell() {
		write(0x200, 0x1234);
		assertEquals(0xffff, readWord(0x200));
	}
}
