package model.vic20;

import static org.junit.jupiter.api.Assertions.assertEquals;

import config.ConfigManager;

import gameloop.Scheduler;

import java.io.File;

import javax.imageio.ImageIO;

import model.vic20.config.VIC20Config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pcb.ComputerPLA;

import portal.Launch;

class VIC20Test {

	@TempDir
	File dir;

	@Test
	void startsWithExpansionAndNtscAndEndsAtTheCycleLimit() throws Exception {
		// The stand-in KERNAL never reaches the idle point where a PRG is put in memory, so the run
		// ends at the limit with the code -debugcart starts with.
		final File png = new File(dir, "exit.png");
		assertEquals(1, Launch.run(60, "vic20", "-console", "-debugcart", "-memory", "24k", "-ntsc", "-limitcycles",
				"2000000", "-exitscreenshot", png.getPath()));
		assertEquals(568, ImageIO.read(png).getWidth());
	}

	/**
	 * Runs code the monitor writes at $1000: LDA $A000, STA $910F. The debug cartridge ends the
	 * run with the byte written to $910F, which is the RAM byte at $A000 only with block 5 fitted.
	 */
	private static int run(VIC20PLA pla, String memory) {
		final VIC20Config config = (VIC20Config) ConfigManager.getConfig("vic20");
		config.command(new String[] { "-memory", memory });
		config.applyAction(pla);
		pla.peekAddress = 0xa000;
		pla.writeByte(0x2a);
		pla.peekAddress = 0x1000;
		for (int b : new int[] { 0xad, 0x00, 0xa0, 0x8d, 0x0f, 0x91, 0x4c, 0x06, 0x10 }) {
			pla.writeByte(b);
		}
		pla.testBenchON = true;
		pla.cpu.setPC(0x1000);
		for (int i = 0; i < 1000 && pla.testBenchON; i++) {
			pla.cpu.clockCycle();
		}
		return Scheduler.exitCode;
	}

	@Test
	void debugCartExitCodeIsTheByteWrittenToD910F() {
		final VIC20PLA pla = new VIC20PLA("vic20");
		pla.switchVideo(true);
		// From reset into the KERNAL's idle loop, where the monitor would stop the machine.
		for (int i = 0; i < 20; i++) {
			pla.cpu.clockCycle();
		}
		final Runnable exit = ComputerPLA.testbenchCartridge;
		ComputerPLA.testbenchCartridge = () -> {
		};
		try {
			assertEquals(0x2a, run(pla, "all"));
			// Without expansion RAM at $A000 the read leaves the last bus value, the address high
			// byte.
			assertEquals(0xa0, run(pla, "none"));
		} finally {
			ComputerPLA.testbenchCartridge = exit;
			Scheduler.exitCode = 0;
		}
	}
}
