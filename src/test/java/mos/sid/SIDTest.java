/*
 * Steps SID engines cycle by cycle on a test-owned clock and judges the sampled output by its
 * shape: the peak-to-peak swing over a window, and the mean difference between samples a lag
 * apart. run bumps clock.tick before each clock() call and keeps one output() sample per cycle.
 * write pokes offset and value pairs at $D400.
 */
package mos.sid;

import static org.junit.jupiter.api.Assertions.*;

import gameloop.MasterClock;

import org.junit.jupiter.api.Test;

class SIDTest {

	// frequency register 0x1000 gives a tone period of 2^24 / 0x1000 cycles
	static final int PERIOD = 4096;

	final MasterClock clock = new MasterClock() {
		{
			cycles_per_second = 985248;
		}

		@Override
		public void clockCycle() {
		}
	};

	static void write(SIDEngine sid, int... regValue) {
		for (int i = 0; i < regValue.length; i += 2)
			sid.io.setByte(0xd400 + regValue[i], regValue[i + 1]);
	}

	int[] run(SIDEngine sid, int cycles) {
		int[] out = new int[cycles];
		for (int i = 0; i < cycles; i++) {
			clock.tick++;
			sid.clock();
			out[i] = sid.output();
		}
		return out;
	}

	/**
	 * Peak to peak of the last `length` samples.
	 */
	static int swing(int[] out, int length) {
		return swing(out, out.length - length, length);
	}

	static int swing(int[] out, int from, int length) {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = from; i < from + length; i++) {
			min = Math.min(min, out[i]);
			max = Math.max(max, out[i]);
		}
		return max - min;
	}

	/**
	 * Mean difference between samples `lag` cycles apart, over the last tone period.
	 */
	static double difference(int[] out, int lag) {
		double sum = 0;
		// Needs out.length to be at least PERIOD + lag, or out[i - lag] falls below index 0; every
		// caller runs 20 periods or more.
		for (int i = out.length - PERIOD; i < out.length; i++)
			sum += Math.abs(out[i] - out[i - lag]);
		return sum / PERIOD;
	}

	@Test
	void toneRisesThroughTheAttackRepeatsAtItsFrequencyAndReleases() {
		SID sid = new SID(clock);
		// sawtooth, gate on, attack 8 (about 100 ms), sustain 15, volume 15
		write(sid, 0x01, 0x10, 0x05, 0x80, 0x06, 0xf0, 0x18, 0x0f, 0x04, 0x21);
		int[] out = run(sid, PERIOD * 60);
		assertTrue(swing(out, PERIOD, PERIOD) < swing(out, PERIOD * 10, PERIOD));
		assertTrue(swing(out, PERIOD * 10, PERIOD) < swing(out, PERIOD * 20, PERIOD));
		int full = swing(out, PERIOD);
		assertTrue(full > 10000);
		// One period apart the samples nearly match, so the wave repeats at PERIOD; half a period
		// apart a sawtooth differs by about half its swing, which is above the quarter bound.
		assertTrue(difference(out, PERIOD) < full / 100);
		assertTrue(difference(out, PERIOD / 2) > full / 4);

		// $20 drops the gate but keeps the sawtooth; with release 0 from register 6, the level
		// must fall within the next 12 periods.
		write(sid, 0x04, 0x20);
		out = run(sid, PERIOD * 12);
		assertTrue(swing(out, PERIOD) < full / 100);
	}

	@Test
	void filterChangesTheOutput() {
		SID sid = new SID(clock);
		// 50% pulse of period 1024 through the low-pass at cutoff 0 (about 220 Hz on the 6581)
		write(sid, 0x01, 0x40, 0x03, 0x08, 0x06, 0xf0, 0x17, 0x01, 0x18, 0x1f, 0x04, 0x41);
		// Frequency $4000 gives a period of 2^24 / $4000 = 1024 cycles, so each 1024-sample swing
		// covers one pulse cycle.
		int filtered = swing(run(sid, 50000), 1024);
		sid.enable_filter(false);
		int direct = swing(run(sid, 50000), 1024);
		sid.enable_filter(true);
		sid.adjust_filter_bias(5);
		int biased = swing(run(sid, 50000), 1024);
		assertTrue(filtered < direct / 4);
		assertTrue(biased > filtered * 2);
	}

	@Test
	void noiseDoesNotRepeatAtTheTonePeriod() {
		SID sid = new SID(clock);
		write(sid, 0x01, 0x10, 0x06, 0xf0, 0x18, 0x0f, 0x04, 0x81);
		int[] out = run(sid, PERIOD * 20);
		assertTrue(difference(out, PERIOD) > swing(out, PERIOD) / 8);
	}

	@Test
	void engineSwitchKeepsTheRegisters() {
		SIDCHIP chip = new SIDCHIP(clock, null, 6);
		SIDEngine sid = chip.getSID(0);
		write(sid, 0x01, 0x10, 0x06, 0xf0, 0x18, 0x0f, 0x04, 0x21);
		run(sid, 1000);
		// reSID gives getSID(0) a different engine object, which must already hold the registers
		// written to the first one; writes made under reSID carry back the other way.
		chip.reSIDEngineON(true);
		SIDEngine resid = chip.getSID(0);
		assertEquals(0x10, resid.io.peek(0xd401));
		assertEquals(0x21, resid.io.peek(0xd404));
		write(resid, 0x18, 0x0a);
		chip.reSIDEngineON(false);
		assertSame(sid, chip.getSID(0));
		assertEquals(0x0a, sid.io.peek(0xd418));
	}
}
