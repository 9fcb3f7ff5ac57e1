package model.commodore64;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import gameloop.GameLoopController;

import international.LanguageManager;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.Launch;

class CopyPasteTest {

	@TempDir
	File dir;

	@Test
	void editCopyTakesTheScreenTextAndPasteFillsTheKeyboardBuffer() throws Exception {
		// The cartridge does what the KERNAL would: screen at $0400, keyboard buffer of 10 and
		// empty, "HELLO" in screen codes on the first line, then it idles at $E5D4.
		final int[] code = new int[0x5d7];
		System.arraycopy(new int[] { 0xa9, 0x15, 0x8d, 0x18, 0xd0, 0xa9, 0x0a, 0x8d, 0x89, 0x02, 0xa9, 0x00, 0x85, 0xc6, 0xa2,
				0x04, 0xbd, 0x1d, 0xe0, 0x9d, 0x00, 0x04, 0xca, 0x10, 0xf7, 0x4c, 0xd4, 0xe5, 0x00, 0x08, 0x05, 0x0c, 0x0c,
				0x0f }, 0, code, 0, 34);
		System.arraycopy(new int[] { 0x4c, 0xd4, 0xe5 }, 0, code, 0x5d4, 3);
		final File crt = Launch.ultimax(dir, code);
		ApplicationManager.initialise();
		final StartC64 c64 = (StartC64) ApplicationManager.getApp("c64");
		c64.startUp(new String[] { crt.getPath() });
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		assertTimeoutPreemptively(ofSeconds(60), () -> {
			// The power-on reset runs with the first frames.
			while (c64.pla.masterClock.tick < 100_000)
				Thread.sleep(10);
			while (c64.pla.getRAM(0x0400) != 0x08)
				Thread.sleep(10);
			// The Edit menu's items, as the machine made them.
			SwingUtilities.invokeAndWait(((AbstractButton) LanguageManager.createItem(1, "copy", c64.id))::doClick);
			assertTrue(((String) clipboard.getData(DataFlavor.stringFlavor)).startsWith("hello"));
			clipboard.setContents(new StringSelection("RUN\n"), null);
			SwingUtilities.invokeAndWait(((AbstractButton) LanguageManager.createItem(1, "paste", c64.id))::doClick);
			// The last key goes in once the KERNAL has taken the others.
			while (c64.pla.getRAM(0xc6) != 3)
				Thread.sleep(10);
		});
		GameLoopController.exit();
		assertEquals(0x52, c64.pla.getRAM(0x0277));
		assertEquals(0x55, c64.pla.getRAM(0x0278));
		assertEquals(0x4e, c64.pla.getRAM(0x0279));
	}
}
