package model.commodore128;

import input.CBMKeyboard;
import input.CustomJoystick;

import java.awt.event.KeyEvent;

import pcb.ComputerPLA;
import pcb.signal.IO;

/**
 * The C128 keyboard: the C64 matrix plus three extra rows (K0-K2, driven from VIC-IIe $D02F and
 * read on the CIA1 port B columns), the CAPS LOCK key (CPU port bit 6) and the 40/80 DISPLAY key
 * (MMU $D505 bit 7).
 */
public abstract class C128_Keyboard extends CBMKeyboard {
	public boolean caps_lock;
	public boolean Display_40_80_pressed;
	/**
	 * The K0-K2 lines: a 0 in bit n selects extra row n for a column read at $DC01.
	 */
	public final IO extra_port = new IO();
	// Active low, like PA: bit c of extraRow[k] is 0 while the key at row Kk, column c is held.
	private final int[] extraRow = { 0xff, 0xff, 0xff };

	protected C128_Keyboard(ComputerPLA pla, CustomJoystick[] customJoy) {
		super(pla, customJoy);
	}

	/**
	 * Host key to extra matrix position, row * 8 + column, or -1. The rows are
	 * K0: HELP 8 5 TAB 2 4 7 1, K1: ESC + - LINEFEED ENTER 6 9 3, K2: ALT 0 . UP DOWN LEFT RIGHT
	 * NOSCROLL. The host arrow keys stay on the main cursor keys, so the top cursor keys are not
	 * mapped.
	 */
	private static int extraKey(KeyEvent e) {
		// Keypad keys are matched first. Keypad Enter becomes extra ENTER, while the main Enter
		// falls through and returns -1.
		if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_NUMPAD8:
				return 1;
			case KeyEvent.VK_NUMPAD5:
				return 2;
			case KeyEvent.VK_NUMPAD2:
				return 4;
			case KeyEvent.VK_NUMPAD4:
				return 5;
			case KeyEvent.VK_NUMPAD7:
				return 6;
			case KeyEvent.VK_NUMPAD1:
				return 7;
			case KeyEvent.VK_ADD:
				return 9;
			case KeyEvent.VK_SUBTRACT:
				return 10;
			case KeyEvent.VK_ENTER:
				return 12;
			case KeyEvent.VK_NUMPAD6:
				return 13;
			case KeyEvent.VK_NUMPAD9:
				return 14;
			case KeyEvent.VK_NUMPAD3:
				return 15;
			case KeyEvent.VK_NUMPAD0:
				return 17;
			case KeyEvent.VK_DECIMAL:
				return 18;
			default:
				return -1;
			}
		}
		switch (e.getKeyCode()) {
		case KeyEvent.VK_F9:// HELP
			return 0;
		case KeyEvent.VK_PAGE_DOWN:// TAB (the keyboard map gives host Tab to CTRL)
			return 3;
		case KeyEvent.VK_END:// ESC (the keyboard map gives host Escape to RUN/STOP)
			return 8;
		case KeyEvent.VK_F10:// LINE FEED
			return 11;
		case KeyEvent.VK_F11:// ALT (the host Alt key is taken by the emulator)
			return 16;
		case KeyEvent.VK_F12:// NO SCROLL
			return 23;
		default:
			return -1;
		}
	}

	@Override
	protected boolean check_extra(KeyEvent e, boolean key_pressed) {
		final int key = extraKey(e);
		if (key < 0) {
			// Returning false leaves the key to the main matrix.
			return false;
		}
		if (key_pressed) {
			// key >> 3 is the row and key & 7 the column. Keypad 6 (13) clears bit 5 of
			// extraRow[1].
			extraRow[key >> 3] &= ~(1 << (key & 7));
		} else {
			extraRow[key >> 3] |= 1 << (key & 7);
		}
		return true;
	}

	@Override
	public void reset_keyboard() {
		super.reset_keyboard();
		// Done after the base reset so the extra keys are released too.
		extraRow[0] = extraRow[1] = extraRow[2] = 0xff;
	}

	@Override
	public int port1() {
		int ret = super.port1();
		final int k = extra_port.read();
		// Each K line driven low pulls down the columns of its held keys; port B bits set as
		// outputs keep their driven level, as in the main matrix.
		for (int row = 0; row < 3; row++) {
			// With several K lines low, their rows are ANDed together.
			if ((k & (1 << row)) == 0) {
				// & binds before |: port B bits that are outputs with a 1 are kept high, whatever
				// keys are held.
				ret &= extraRow[row] | port[1].output & port[1].mask;
			}
		}
		return ret;
	}

	/**
	 * Key 118 is the 40/80 DISPLAY key, a locking key: pressed stays down until released again.
	 */
	@Override
	public boolean processKey(int key, boolean pressed) {
		// Key 118 never reaches the base class.
		if (key == 118) {
			Display_40_80_pressed = pressed;
			return true;
		}
		return super.processKey(key, pressed);
	}
}
