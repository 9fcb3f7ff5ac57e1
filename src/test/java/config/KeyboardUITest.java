/*
 * Checks the keyboard editor panel. Remapping SPACE to F12 is undone by Cancel, and once saved the
 * mapping is read back by a fresh KeyboardUI and reaches the C64 keyboard matrix as seen through
 * CIA 1. A second test checks that clicking RESTORE and SHIFT LOCK and pressing a key leaves the 0
 * key's mapping alone.
 */
package config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.Application;

import input.CBMKeyboard.KEYBOARD_KEY;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import model.commodore64.C64PLA;

import org.junit.jupiter.api.Test;

import portal.Launch;

import ui.Components;

class KeyboardUITest {

	/**
	 * Calls each key listener directly on the calling thread, so the editor sees the press at once
	 * without focus or the event queue.
	 */
	private static void press(Component button, int keyCode) {
		KeyEvent e = new KeyEvent(button, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
		for (KeyListener l : button.getKeyListeners())
			l.keyPressed(e);
	}

	/**
	 * The bus address and data must be set before iosetByte performs the write.
	 */
	private static void io(C64PLA pla, int address, int data) {
		pla.AB = address;
		pla.DATA = data;
		pla.iosetByte();
	}

	@Test
	void keyRemappedInTheStandardKeysIsUndoneByCancelOrSavedAndUsedOnTheNextStart() throws Exception {
		// The saved map is named after the current input locale and is deleted before and after
		// the test. An earlier run's file therefore cannot be loaded, and none is left behind.
		final File saved = new File(Application.jarDir, "config/keyboard/" + InputContext.getInstance().getLocale() + ".kb");
		saved.delete();
		try {
			SwingUtilities.invokeAndWait(() -> {
				final JPanel editor = Components.getPanel("kbEditor");
				final AbstractButton space = Launch.find(editor.getComponents(), "space"), save = Launch.find(editor.getComponents(), "save");
				space.setSelected(true);
				press(space, KeyEvent.VK_F12);
				assertEquals(KeyEvent.VK_F12, KEYBOARD_KEY.space.keyboard_mapping);
				Launch.find(editor.getComponents(), "cancel").doClick();
				assertEquals(KeyEvent.VK_SPACE, KEYBOARD_KEY.space.keyboard_mapping);
				assertFalse(save.isEnabled());
				press(space, KeyEvent.VK_F12);
				save.doClick();
				// Zeroing the mapping means only the saved file can bring back F12 on the next
				// start.
				KEYBOARD_KEY.space.keyboard_mapping = 0;
			});
			// The next start builds the editor again, which loads the saved file.
			new KeyboardUI().init();
			final C64PLA pla = new C64PLA("c64");
			pla.keyboard.initialise();
			// Port A of CIA 1 is set to all outputs and port B to all inputs, so writing 0x7f to
			// $DC00 drives just row 7 low.
			io(pla, 0xdc02, 0xff);
			io(pla, 0xdc00, 0x7f);// row 7, where SPACE is column 4
			io(pla, 0xdc03, 0x00);
			pla.keyboard.keyPressed(new KeyEvent(Components.getVDU("primary"), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F12,
					KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
			pla.AB = 0xdc01;
			// 0xef is 1110 1111: only bit 4 reads low, which is column 4, where SPACE sits.
			assertEquals(0xef, pla.iogetByte());
		} finally {
			saved.delete();
		}
	}

	@Test
	void restoreAndShiftLockLeaveTheZeroKeyAlone() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			final Container rows = (Container) Components.getPanel("kbEditor").getComponent(0);
			final JLabel status = (JLabel) ((Container) rows.getComponent(0)).getComponent(0);
			final int zero = KEYBOARD_KEY.kb_0.keyboard_mapping;
			// RESTORE ends the second row of drawn keys and SHIFT LOCK is second in the third.
			for (Component key : new Component[] { ((Container) rows.getComponent(2)).getComponent(14), ((Container) rows.getComponent(3)).getComponent(1) }) {
				((AbstractButton) key).doClick();
				// Each key is first selected by the click, then F12 goes to it through the
				// component's normal event dispatch.
				key.dispatchEvent(new KeyEvent(key, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
			}
			assertEquals(zero, KEYBOARD_KEY.kb_0.keyboard_mapping);
			// The status label must not start with kb_0 after either key.
			assertFalse(status.getText().startsWith("kb_0"));
		});
	}
}
