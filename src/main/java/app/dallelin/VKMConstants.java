/*
 * Translates key names used by the VKM mapping table into java.awt.event.KeyEvent virtual key
 * codes, returning -1 for any name it does not know so the caller skips that line.
 */
package app.dallelin;

import java.awt.event.KeyEvent;

public class VKMConstants {

	/**
	 * Named keys match exactly and case sensitively, so "return" gives -1 while "Return" gives
	 * VK_ENTER; single letters accept either case for one code, e.g. "q" and "Q" both give VK_Q,
	 * and digits give VK_0 to VK_9.
	 */
	public static int getKeyEvent(String id) {
		switch (id) {// @formatter:off
		case "BackSpace":
			return KeyEvent.VK_BACK_SPACE;
		case "Delete":
			return KeyEvent.VK_DELETE;
		case "Return":
			return KeyEvent.VK_ENTER;
		case "Left":
			return KeyEvent.VK_LEFT;
		case "0": return KeyEvent.VK_0;
		case "1": return KeyEvent.VK_1;
		case "2": return KeyEvent.VK_2;
		case "3": return KeyEvent.VK_3;
		case "4": return KeyEvent.VK_4;
		case "5": return KeyEvent.VK_5;
		case "6": return KeyEvent.VK_6;
		case "7": return KeyEvent.VK_7;
		case "8": return KeyEvent.VK_8;
		case "9": return KeyEvent.VK_9;
		case "a":
		case "A": return KeyEvent.VK_A;
		case "b":
		case "B": return KeyEvent.VK_B;
		case "c":
		case "C": return KeyEvent.VK_C;
		case "d":
		case "D": return KeyEvent.VK_D;
		case "e":
		case "E": return KeyEvent.VK_E;
		case "f":
		case "F": return KeyEvent.VK_F;
		case "g":
		case "G": return KeyEvent.VK_G;
		case "h":
		case "H": return KeyEvent.VK_H;
		case "i":
		case "I": return KeyEvent.VK_I;
		case "j":
		case "J": return KeyEvent.VK_J;
		case "k":
		case "K": return KeyEvent.VK_K;
		case "l":
		case "L": return KeyEvent.VK_L;
		case "m":
		case "M": return KeyEvent.VK_M;
		case "n":
		case "N": return KeyEvent.VK_N;
		case "o":
		case "O": return KeyEvent.VK_O;
		case "p":
		case "P": return KeyEvent.VK_P;
		case "q":
		case "Q": return KeyEvent.VK_Q;
		case "r":
		case "R": return KeyEvent.VK_R;
		case "s":
		case "S": return KeyEvent.VK_S;
		case "t":
		case "T": return KeyEvent.VK_T;
		case "u":
		case "U": return KeyEvent.VK_U;
		case "v":
		case "V": return KeyEvent.VK_V;
		case "w":
		case "W": return KeyEvent.VK_W;
		case "x":
		case "X": return KeyEvent.VK_X;
		case "y":
		case "Y": return KeyEvent.VK_Y;
		case "z":
		case "Z": return KeyEvent.VK_Z;
		// Names outside this list, including other named keys, fall through to -1.
		default:
			return -1;
		}
		// @formatter:on
	}
}
