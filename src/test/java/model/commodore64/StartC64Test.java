package model.commodore64;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import app.ApplicationManager;

import files.FileLoader;

import gameloop.GameLoopController;

import java.io.File;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.Launch;

import ui.Components;

class StartC64Test {

	@TempDir
	File dir;

	@Test
	void positionalPrgIsPutInMemoryAtTheIdleAddressAndLimitCyclesEndsTheRun() throws Exception {
		// The stand-in KERNAL idles at $E5D4, where the PRG is put in memory, so the cartridge
		// idles there too: LDA $0801, BEQ (back), STA $D7FF, JMP *
		final int[] code = new int[0x5df];
		// Reset starts at $E000, which jumps straight to the idle address.
		System.arraycopy(new int[] { 0x4c, 0xd4, 0xe5 }, 0, code, 0, 3);
		// This code runs at $E5D4. It loops until $0801 is nonzero, then writes that byte to
		// $D7FF, which ends the run with it as the exit code.
		System.arraycopy(new int[] { 0xad, 0x01, 0x08, 0xf0, 0xfb, 0x8d, 0xff, 0xd7, 0x4c, 0xdc, 0xe5 }, 0, code, 0x5d4, 11);
		final File crt = Launch.ultimax(dir, code);
		final File prg = new File(dir, "test.prg");
		// Load address $0801, low byte first, then one byte, 0x33, which comes back as the exit
		// code.
		Files.write(prg.toPath(), new byte[] { 0x01, 0x08, 0x33 });
		assertEquals(0x33, Launch.run(60, "c64", "-console", "-debugcart", crt.getPath(), prg.getPath()));
		// JMP $E000 never writes $D7FF, so the run ends at the limit with the code -debugcart set,
		// even a limit shorter than the frame already scheduled at the start
		Launch.ultimax(dir, 0x4c, 0x00, 0xe0);
		// crt still names test.crt, which the call above overwrote with the JMP $E000 image.
		assertEquals(1, Launch.run(60, "c64", "-console", "-debugcart", crt.getPath(), "-limitcycles", "10000"));
	}

	@Test
	void snapshotMenuSavesAndLoadsTheMachine() throws Exception {
		ApplicationManager.initialise();
		final StartC64 c64 = (StartC64) ApplicationManager.getApp("c64");
		c64.startUp(new String[0]);
		final FileLoader snapshots = Components.getSnapshotFileLoader();
		final File zsf = new File(dir, "test.zsf");
		assertTimeoutPreemptively(ofSeconds(60), () -> {
			// The power-on reset runs with the first frames.
			while (c64.pla.masterClock.tick < 100_000)
				Thread.sleep(10);
			// The marker is saved, then overwritten. Seeing 0x55 again can only come from loading
			// the snapshot.
			c64.pla.updateRAM(0x0400, 0x55);
			choose(snapshots.getAction(3, c64.id), snapshots, 2, zsf);
			// The save runs off this thread, so a non-empty file is the sign it has been written.
			while (zsf.length() == 0)
				Thread.sleep(10);
			c64.pla.updateRAM(0x0400, 0x11);
			choose(snapshots.getAction(1, c64.id), snapshots, 1, zsf);
			while (c64.pla.getRAM(0x0400) != 0x55)
				Thread.sleep(10);
		});
		GameLoopController.exit();
	}

	/**
	 * Runs the action of a Snapshot menu item and approves the file in the chooser it opens.
	 */
	static void choose(Action menuItem, FileLoader loader, int chooser, File file) throws Exception {
		// invokeLater, because the action opens the chooser and may not return until it closes.
		// invokeAndWait would then never come back.
		SwingUtilities.invokeLater(() -> menuItem.actionPerformed(null));
		// A one-element array lets the lambda on the event thread hand the chooser back.
		final FileLoader.CustomJFileChooser[] fileChooser = new FileLoader.CustomJFileChooser[1];
		do {
			Thread.sleep(10);
			// Polling continues until the chooser's dialog is showing, since only then does
			// approving a file reach the action.
			SwingUtilities.invokeAndWait(() -> fileChooser[0] = loader.chooser(chooser));
		} while (!fileChooser[0].dialogBox.isVisible());
		SwingUtilities.invokeAndWait(() -> {
			fileChooser[0].setSelectedFile(file);
			fileChooser[0].approveSelection();
		});
	}
}
