/*
 * Starts a C64 on a small cartridge and waits for it to switch the tape motor on. It then loads a
 * one-file T64 image through the tape loader until its data shows in memory, plays a TAP image,
 * and waits for CIA 1's FLAG interrupt bit.
 */
package model.commodore64;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import app.ApplicationManager;

import files.FileLoader;

import gameloop.GameLoopController;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.Launch;

import ui.Components;

class DatasetteTest {

	@TempDir
	File dir;

	@Test
	void tapeLoaderPutsAT64FileInMemoryAndPlaysATapIntoTheCiaFlag() throws Exception {
		// The cartridge switches the tape motor on (CPU port bit 5 low), marks $02 and idles:
		// LDA #$2F, STA $00, LDA #$07, STA $01, STA $02, JMP *
		final File crt = Launch.ultimax(dir, 0xa9, 0x2f, 0x85, 0x00, 0xa9, 0x07, 0x85, 0x01, 0x85, 0x02, 0x4c, 0x0a, 0xe0);
		// One file, $C000-$C003 at offset 96
		final byte[] t64 = new byte[99];
		System.arraycopy("C64S tape image file".getBytes(), 0, t64, 0, 20);
		t64[33] = 1;
		t64[34] = t64[36] = t64[64] = 1;
		t64[65] = (byte) 0x82;
		t64[67] = t64[69] = (byte) 0xc0;
		t64[68] = 3;
		t64[72] = 96;
		// These three data bytes load from $C000 on, and the wait below for 0x2c at $C002 checks
		// the third of them.
		t64[96] = 0x2a;
		t64[97] = 0x2b;
		t64[98] = 0x2c;
		final File t64File = new File(dir, "test.t64");
		Files.write(t64File.toPath(), t64);
		// Version 1, 100 pulses of 384 cycles
		final byte[] tap = new byte[20 + 100];
		System.arraycopy("C64-TAPE-RAW".getBytes(), 0, tap, 0, 12);
		tap[12] = 1;
		// Byte 16 holds the data length, 100, matching the pulse bytes after the 20-byte header.
		tap[16] = 100;
		for (int i = 20; i < tap.length; i++)
			tap[i] = 0x30;
		final File tapFile = new File(dir, "test.tap");
		Files.write(tapFile.toPath(), tap);

		ApplicationManager.initialise();
		final StartC64 c64 = (StartC64) ApplicationManager.getApp("c64");
		c64.startUp(new String[] { crt.getPath() });
		final C64PLA pla = (C64PLA) c64.pla;
		final FileLoader tape = pla.cbm1530.file_loader;
		assertTimeoutPreemptively(ofSeconds(60), () -> {
			// The power-on reset runs with the first frames.
			while (pla.masterClock.tick < 100_000)
				Thread.sleep(10);
			// The cartridge stores 7 at $02 right after its motor write, so the tape is chosen
			// only once the motor is running.
			while (pla.getRAM(0x02) != 0x07)
				Thread.sleep(10);
			StartC64Test.choose(tape.getAction(1), tape, 1, t64File);
			while (pla.getRAM(0xc002) != 0x2c)
				Thread.sleep(10);
			StartC64Test.choose(tape.getAction(1), tape, 1, tapFile);
			SwingUtilities.invokeAndWait(Launch.find(Components.getFrame("main").getJMenuBar().getComponents(), "Play")::doClick);
			// Bit 4 of CIA 1's register $0D is the FLAG interrupt, which the cassette read line
			// sets.
			while ((pla.cia1.peek(0x0d) & 0x10) == 0)
				Thread.sleep(10);
		});
		// Stops the game loop that the c64 app started.
		GameLoopController.exit();
	}
}
