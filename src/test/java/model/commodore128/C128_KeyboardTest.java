package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;

import config.KeyboardUI;

import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ui.Components;

class C128_KeyboardTest {
	/**
	 * Shared by all tests. Each test leaves keys released and $D02F at $FF, so test order does not
	 * matter.
	 */
	private static C128PLA pla;

	@BeforeAll
	static void powerOn() {
		pla = new C128PLA("c128");
		// C128 mode with the extended keys on (keyboard mode 1).
		pla.softReset();
	}

	private static void write(int address, int data) {
		pla.AB = address;
		pla.DATA = data;
		pla.iosetByte();
	}

	private static int read(int address) {
		pla.AB = address;
		return pla.iogetByte();
	}

	private static void key(int code, int location, boolean pressed) {
		final KeyEvent e = new KeyEvent(new JPanel(), pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code,
				KeyEvent.CHAR_UNDEFINED, location);
		if (pressed) {
			pla.keyboard.keyPressed(e);
		} else {
			pla.keyboard.keyReleased(e);
		}
	}

	@Test
	void extraRowsAreReadOnTheColumnsTheKLinesSelect() {
		// As the KERNAL sets CIA1: port A drives no row, port B is all input.
		write(0xdc02, 0xff);
		write(0xdc00, 0xff);
		write(0xdc03, 0x00);
		key(KeyEvent.VK_NUMPAD8, KeyEvent.KEY_LOCATION_NUMPAD, true);// K0, column 1
		key(KeyEvent.VK_END, KeyEvent.KEY_LOCATION_STANDARD, true);// ESC: K1, column 0
		// $D02F drives the K lines; a 0 bit selects a line. K0 alone reads $FD (column 1), K1
		// alone $FE (column 0), both $FC, none $FF.
		write(0xd02f, 0xfe);
		assertEquals(0xfe, read(0xd02f));
		assertEquals(0xfd, read(0xdc01));
		write(0xd02f, 0xfd);
		assertEquals(0xfe, read(0xdc01));
		write(0xd02f, 0xfc);
		assertEquals(0xfc, read(0xdc01));
		write(0xd02f, 0xff);
		assertEquals(0xff, read(0xdc01));
		key(KeyEvent.VK_NUMPAD8, KeyEvent.KEY_LOCATION_NUMPAD, false);
		write(0xd02f, 0xfe);
		// With numpad 8 released, K0 reads $FF even though ESC is still held, because ESC is on
		// K1.
		assertEquals(0xff, read(0xdc01));
		key(KeyEvent.VK_END, KeyEvent.KEY_LOCATION_STANDARD, false);
		write(0xd02f, 0xff);
	}

	@Test
	void hostTabAndEscapeAreCtrlAndRunStopAsTheKeyboardMapSays() {
		// The map and the matrix as the C128's start loads them.
		((KeyboardUI) Components.getPanel("kbEditor")).init();
		pla.keyboard.initialise();
		write(0xdc02, 0xff);
		write(0xdc00, 0x7f);// row 7: CTRL is column 2, RUN/STOP column 7
		write(0xdc03, 0x00);
		// $FF on $D02F keeps the extra rows out of the read.
		write(0xd02f, 0xff);
		key(KeyEvent.VK_TAB, KeyEvent.KEY_LOCATION_STANDARD, true);
		// $FB has only bit 2 low, which is CTRL; $7F further on has bit 7 low, which is RUN/STOP.
		assertEquals(0xfb, read(0xdc01));
		key(KeyEvent.VK_TAB, KeyEvent.KEY_LOCATION_STANDARD, false);
		key(KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD, true);
		assertEquals(0x7f, read(0xdc01));
		key(KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD, false);
		assertEquals(0xff, read(0xdc01));
	}

	@Test
	void fortyEightyKeyClearsBit7OfMmuD505() {
		// Bit 0 clear keeps the Z80 selected as reset left it, so only the register changes.
		write(0xd505, 0x80);
		assertEquals(0x80, read(0xd505) & 0x80);
		// Bit 7 stays clear only while key 118 is held; release sets it again.
		pla.c128Keyboard.processKey(118, true);
		assertEquals(0, read(0xd505) & 0x80);
		pla.c128Keyboard.processKey(118, false);
		assertEquals(0x80, read(0xd505) & 0x80);
	}

	@Test
	void capsLockClearsBit6OfCpuPort() {
		// Reset leaves every port bit an input; a port write recomputes the configuration.
		pla.c128Keyboard.caps_lock = true;
		// The flag only reaches the port when the configuration is recomputed.
		pla.mos6510.changeMemConfig();
		assertEquals(0, pla.mos6510.peekIO() & 0x40);
		pla.c128Keyboard.caps_lock = false;
		pla.mos6510.changeMemConfig();
		assertEquals(0x40, pla.mos6510.peekIO() & 0x40);
	}
}
