package model.vic20;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import app.ApplicationManager;

import config.ConfigManager;

import gameloop.GameLoopController;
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
	void startsFromTheCommandLineAndEndsAtTheCycleLimit() throws Exception {
		// The stand-in KERNAL never reaches the idle point where a PRG is put in memory, so the run
		// ends at the limit with the code -debugcart starts with.
		final File png = new File(dir, "exit.png");
		// The run is stopped at 2,000,000 cycles and ends with exit code 1. The screenshot is
		// written as it ends.
		assertEquals(1, Launch.run(60, "vic20", "-console", "-debugcart", "-limitcycles", "2000000", "-exitscreenshot",
				png.getPath()));
		assertEquals(568, ImageIO.read(png).getWidth());
	}

	@Test
	void expansionAndNtscOptionsApplyAtTheStart() {
		ApplicationManager.initialise();
		final StartVIC20 vic20 = (StartVIC20) ApplicationManager.getApp("vic20");
		final VIC20PLA pla = (VIC20PLA) vic20.pla;
		vic20.startUp(new String[] { "-memory", "24k", "-ntsc" });
		assertTimeoutPreemptively(ofSeconds(30), () -> {
			// 1022727 is the NTSC VIC-20 clock. Its arrival shows -ntsc has been applied.
			while (pla.masterClock.cycles_per_second != 1022727)
				Thread.sleep(10);
		});
		GameLoopController.exit();
		// 24K fills blocks 1 to 3, so $6000 holds what is written there.
		pla.peekAddress = 0x6000;
		// The machine is already stopped, so only this write can set the byte.
		pla.writeByte(0x2a);
		assertEquals(0x2a, pla.peek(0x6000));
	}

	/**
	 * Runs code the monitor writes at $1000: LDA $A000, STA $910F. The debug cartridge ends the
	 * run with the byte written to $910F, which is the RAM byte at $A000 only with block 5 fitted.
	 */
	private static int run(VIC20PLA pla, String memory) {
		final VIC20Config config = (VIC20Config) ConfigManager.getConfig("vic20");
		config.command(new String[] { "-memory", memory });
		// The memory option is applied straight to this board, without a restart.
		config.applyAction(pla);
		pla.peekAddress = 0xa000;
		// The loop below keeps writing without setting an address, so writeByte is relied on to
		// move peekAddress on by one each time.
		pla.writeByte(0x2a);
		pla.peekAddress = 0x1000;
		// The closing JMP $1006 jumps to itself, so the CPU idles if the store does not stop the
		// loop.
		for (int b : new int[] { 0xad, 0x00, 0xa0, 0x8d, 0x0f, 0x91, 0x4c, 0x06, 0x10 }) {
			pla.writeByte(b);
		}
		pla.testBenchON = true;
		pla.cpu.setPC(0x1000);
		// The write to $910F clears testBenchON. The 1000-cycle cap ends the loop if it never
		// does.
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
		// Replaced with a no-op for the duration. It is restored, with exitCode, in the finally,
		// so other tests see both unchanged.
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
