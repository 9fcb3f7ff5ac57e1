/*
 * Runs the C128 two ways. Through Launch with -go64 and a debug cartridge, the exit code is the
 * byte the cartridge writes to $D7FF. As a started application, its toolbar buttons are clicked on
 * the Swing thread. Each click is followed by polling the machine state it should change, inside a
 * timeout, and GameLoopController.exit then stops the loop.
 */
package model.commodore128;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import app.ApplicationManager;

import gameloop.GameLoopController;

import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.Launch;

import ui.Components;

class StartC128Test {

	@TempDir
	File dir;

	@Test
	void go64DebugCartEndsWithTheByteWrittenToD7FF() throws Exception {
		// The stand-in ROMs cannot boot C128 mode, so -go64 brings the Ultimax cartridge up: LDA
		// #$2A, STA $D7FF, JMP *
		final File crt = Launch.ultimax(dir, 0xa9, 0x2a, 0x8d, 0xff, 0xd7, 0x4c, 0x05, 0xe0);
		final File png = new File(dir, "exit.png");
		assertEquals(0x2a, Launch.run(60, "c128", "-console", "-debugcart", crt.getPath(), "-go64", "-exitscreenshot",
				png.getPath()));
		// The exit screenshot must decode as an image, and its width must be 384.
		assertEquals(384, ImageIO.read(png).getWidth());
	}

	@Test
	void toolbarPresses4080AndSwapsTheScreens() throws Exception {
		ApplicationManager.initialise();
		final StartC128 c128 = (StartC128) ApplicationManager.getApp("c128");
		c128.startUp(new String[0]);
		final C128PLA pla = c128.c128pla;
		assertTimeoutPreemptively(ofSeconds(20), () -> {
			// invokeAndWait runs the click on the event thread, but the machine takes up the press
			// on its own thread, so the flag is polled.
			SwingUtilities.invokeAndWait(Components.button80::doClick);
			while (!pla.c128Keyboard.Display_40_80_pressed) {
				Thread.sleep(10);
			}
			SwingUtilities.invokeAndWait(Components.swapScreenButton::doClick);
			// After the swap, the VIC-II draws on the secondary VDU and the VDC on the primary
			// one.
			while (pla.vicii.vdu != Components.getVDU("secondary")) {
				Thread.sleep(10);
			}
			assertSame(Components.getVDU("primary"), pla.vdc.vdu);
			// A second click releases 40/80, leaving the key as it was before the test.
			SwingUtilities.invokeAndWait(Components.button80::doClick);
			while (pla.c128Keyboard.Display_40_80_pressed) {
				Thread.sleep(10);
			}
		});
		GameLoopController.exit();
	}
}
