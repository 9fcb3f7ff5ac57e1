package app.prinovia;

import static org.junit.jupiter.api.Assertions.*;

import app.ApplicationManager;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.Launch;

class StartPrinoViaTest {
	private static StartPrinoVia vsid;
	private static SIDPLA sidpla;

	@TempDir
	static Path dir;

	@BeforeAll
	static void machine() {
		vsid = (StartPrinoVia) ApplicationManager.getApp("vsid");
		sidpla = (SIDPLA) vsid.pla;
		GameLoopController.setComputer(vsid);
		vsid.startGPU();
		sidpla.updateGameLoop();
	}

	/**
	 * Two songs at $1000. init stores A at $03 and starts voice 1 (volume 15, triangle, gate,
	 * frequency $2000); play at $101C counts at $02 and sets the frequency to $4200 (992 Hz).
	 * Song 1 plays on the VBI, song 2 on the CIA timer.
	 */
	static File tune() throws IOException {
		int[] code = { 0x85, 0x03, 0xa9, 0x0f, 0x8d, 0x18, 0xd4, 0xa9, 0x00, 0x8d, 0x05, 0xd4,
				0xa9, 0xf0, 0x8d, 0x06, 0xd4, 0xa9, 0x20, 0x8d, 0x01, 0xd4, 0xa9, 0x11, 0x8d, 0x04, 0xd4, 0x60,
				0xe6, 0x02, 0xa9, 0x42, 0x8d, 0x01, 0xd4, 0x60 };
		byte[] sid = new byte[0x7c + code.length];
		// PSID v2 header with big-endian fields: data at $7C, load address $1000, init $1000, play
		// $101C, 2 songs, start song 1, speed bit 1 set (song 2 on CIA), name starting 'T'.
		int[] header = { 'P', 'S', 'I', 'D', 0, 2, 0, 0x7c, 0x10, 0, 0x10, 0, 0x10, 0x1c, 0, 2, 0, 1, 0, 0, 0, 2, 'T' };
		for (int i = 0; i < header.length; i++)
			sid[i] = (byte) header[i];
		for (int i = 0; i < code.length; i++)
			sid[0x7c + i] = (byte) code[i];
		return Files.write(dir.resolve("test.sid"), sid).toFile();
	}

	/**
	 * Runs frames as the game loop does: the machine's changes, then a frame of cycles.
	 */
	static void frames(int count) {
		for (int f = 0; f < count; f++) {
			vsid.refreshMachineState();
			// One frame is a fiftieth of a second of cycles.
			for (int c = 0; c < sidpla.masterClock.cycles_per_second / 50; c++)
				GameLoopController.scheduler.clock_cycle.execute();
		}
	}

	/**
	 * Play calls counted at $02 over 50 frames.
	 */
	static int playsPerSecond() {
		int plays = sidpla.getRAM(2);
		frames(50);
		// The mask keeps the byte counter right when it wraps past $FF.
		return (sidpla.getRAM(2) - plays) & 0xff;
	}

	/**
	 * Frequency of the last audio buffer, from the rises through its mean.
	 */
	static double frequency() {
		AUDIOPLUGIN audio = sidpla.sidController.audioplugin;
		int n = audio.buffer.length / 2;
		int[] s = new int[n];
		double mean = 0;
		for (int i = 0; i < n; i++) {
			// The buffer holds big-endian 16-bit samples, read from index on, oldest first.
			int p = (audio.index + 2 * i) % audio.buffer.length;
			mean += s[i] = (short) (audio.buffer[p] << 8 | audio.buffer[p + 1] & 0xff);
		}
		mean /= n;
		int rises = 0;
		boolean low = false;
		// A band of ±200 around the mean keeps noise from counting as extra rises.
		for (int v : s) {
			if (v < mean - 200)
				low = true;
			else if (v > mean + 200 && low) {
				low = false;
				rises++;
			}
		}
		// n samples span n * sampleincrement cycles, so rises / (that time in seconds) gives Hz.
		return rises * audio.sampleincrement * sidpla.masterClock.cycles_per_second / n;
	}

	@Test
	void tunePlaysThroughTheSID() throws IOException {
		vsid.psid.prepareFileBuffer(tune());
		frames(10);
		assertEquals(0, sidpla.getRAM(3), "init gets song 1 as 0");
		assertEquals(50, playsPerSecond(), 1, "play on each frame");
		// A frequency register of $4200 gives $4200 * clock / 2^24 Hz.
		assertEquals(992, frequency(), 50, "frequency set by play");
	}

	@Test
	void subtuneGoesToInitAndPlaysAtItsSpeed() throws IOException {
		vsid.psid.prepareFileBuffer(tune());
		vsid.playSong(2);
		frames(10);
		assertEquals(1, sidpla.getRAM(3), "init gets song 2 as 1");
		assertEquals(60, playsPerSecond(), 1, "play on CIA 1 timer A at $4025");
		vsid.playSong(3);
		// An out-of-range song leaves the current song unchanged.
		assertEquals(2, vsid.song, "the tune has no song 3");
	}

	/**
	 * The vsid start with the debug cartridge: play writes the exit code to $D7FF; the player has
	 * no picture, so the exit screenshot is black.
	 */
	@Test
	void vsidDebugCartEndsWithTheBytePlayWrites() throws Exception {
		byte[] sid = Files.readAllBytes(tune().toPath());
		// play: LDA #$2A STA $D7FF RTS
		System.arraycopy(new byte[] { (byte) 0xa9, 0x2a, (byte) 0x8d, (byte) 0xff, (byte) 0xd7, 0x60 }, 0, sid, 0x7c + 0x1c, 6);
		File png = dir.resolve("exit.png").toFile();
		assertEquals(0x2a, Launch.run(60, "vsid", "-console", "-debugcart", Files.write(dir.resolve("exit.sid"), sid).toString(),
				"-exitscreenshot", png.getPath()));
		assertEquals(400, ImageIO.read(png).getWidth());
	}

	@Test
	void fileThatIsNotAPSIDIsRefused() throws IOException {
		vsid.message = "";
		vsid.psid.prepareFileBuffer(Files.write(dir.resolve("readme.sid"), "not a tune".getBytes()).toFile());
		assertEquals("Not a PSID file", vsid.message);
		byte[] cut = Files.readAllBytes(tune().toPath());
		// Exactly $7C bytes is a whole header with no data.
		vsid.psid.prepareFileBuffer(Arrays.copyOf(cut, 0x7c));
		assertEquals("Not a PSID file", vsid.message, "header without data");
	}
}
