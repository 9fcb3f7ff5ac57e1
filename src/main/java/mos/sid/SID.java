package mos.sid;

import debug.DebugUtils;

import gameloop.MasterClock;

import input.MouseDevice;

import java.util.Arrays;

import pcb.IOBank;

/**
 * Cycle-stepped MOS 6581/8580 SID: three voices, each a 24-bit phase accumulator feeding the
 * waveform generator and an ADSR envelope, the multimode filter and the master volume. clock()
 * runs once per SID cycle and output() gives the mixed sample of that cycle.
 */
public class SID extends SIDEngine {

	/**
	 * True while the reSID engine is selected in the C64 settings.
	 */
	public static boolean rs;

	/**
	 * Used when no mouse is connected: both pots read 0xFF.
	 */
	public static final MouseDevice nullMouse = new MouseDevice() {
		@Override
		public int readPOTX() {
			return 0xff;
		}

		@Override
		public int readPOTY() {
			return 0xff;
		}

		@Override
		public void resetmice() {
		}
	};

	/**
	 * Cycles per envelope step for each 4-bit rate: the datasheet attack times (2 ms to 8 s)
	 * divided by 256 steps, as measured on the chip.
	 */
	private static final int[] RATE = { 9, 32, 63, 95, 149, 220, 267, 313, 392, 977, 1954, 3126, 3907, 11720, 19532,
			31251 };

	private static final int ATTACK = 0, DECAY = 1, RELEASE = 2;

	// one-pole high-pass of the C64's output capacitor, about 16 Hz at 1 MHz
	private static final double DC_BLOCK = 2 * Math.PI * 16 / 1000000;

	protected final MasterClock clock;
	private final int[] regs = new int[0x19];
	private final Voice[] voice = { new Voice(0), new Voice(1), new Voice(2) };
	private MouseDevice mouse = nullMouse;

	private int model;
	private boolean filterOn = true;
	private double bias;
	private int voiceMask = 7;
	private double w0, invQ, vhp, vbp, vlp, dc;
	private int out;
	private int busValue, busTick;

	public SID(MasterClock clock) {
		this.clock = clock;
		for (int i = 0; i < 3; i++)
			voice[i].source = voice[(i + 2) % 3];
		reset();
	}

	private final class Voice {
		final int base;
		Voice source; // syncs and ring-modulates this voice
		int acc, shift = 0x7fffff, testCycles, wave;
		boolean msbRising;
		int env, state = RELEASE, rateCounter, expCounter;
		boolean holdZero = true;

		Voice(int number) {
			base = number * 7;
		}

		int control() {
			return regs[base + 4];
		}

		void clockOscillator() {
			if ((control() & 8) != 0) {
				// held by test: the shift register bits fade to ones after a while
				msbRising = false;
				// The test here is ==, not >=, so the reset happens only once per test period.
				if (++testCycles == (model == SIDResources.MOS6581 ? SIDResources.SHIFT_REGISTER_RESET_6581
						: SIDResources.SHIFT_REGISTER_RESET_8580))
					shift = 0x7fffff;
				return;
			}
			int prev = acc;
			// The 16-bit frequency is added each cycle to the 24-bit accumulator. For example,
			// $2000 wraps every 2048 cycles.
			acc = (acc + (regs[base] | regs[base + 1] << 8)) & 0xffffff;
			// msbRising is read by hard sync in clock(), after all three oscillators have stepped.
			msbRising = (~prev & acc & 0x800000) != 0;
			// the noise LFSR (taps 22 and 17) shifts when accumulator bit 19 rises
			if ((~prev & acc & 0x080000) != 0)
				shift = (shift << 1 | (shift >> 22 ^ shift >> 17) & 1) & 0x7fffff;
		}

		/**
		 * 12-bit waveform output. Selected waveforms are ANDed together, as the datasheet says;
		 * noise ANDed with another waveform also clears the used bits of the shift register.
		 */
		int waveform() {
			int control = control();
			int out = 0xfff;
			if ((control & 0x10) != 0) {
				// Ring modulation swaps the MSB for the XOR with the source MSB. A set MSB inverts
				// bits 22-11, which folds the sawtooth into a triangle.
				int msb = ((control & 4) != 0 ? acc ^ source.acc : acc) & 0x800000;
				out &= (msb != 0 ? ~acc : acc) >> 11 & 0xfff;
			}
			if ((control & 0x20) != 0)
				out &= acc >> 12;
			if ((control & 0x40) != 0)
				out &= (control & 8) != 0 || acc >> 12 >= ((regs[base + 2] | regs[base + 3] << 8) & 0xfff) ? 0xfff : 0;
			if ((control & 0x80) != 0) {
				// shift register bits 20, 18, 14, 11, 9, 5, 2 and 0 are output bits 11 to 4
				out &= shift >> 9 & 0x800 | shift >> 8 & 0x400 | shift >> 5 & 0x200 | shift >> 3 & 0x100
						| shift >> 2 & 0x80 | shift << 1 & 0x40 | shift << 3 & 0x20 | shift << 4 & 0x10;
				if ((control & 0x70) != 0)
					shift &= ~SIDResources.noise_masked_bits | (out & 0x800) << 9 | (out & 0x400) << 8
							| (out & 0x200) << 5 | (out & 0x100) << 3 | (out & 0x80) << 2 | (out & 0x40) >> 1
							| (out & 0x20) >> 3 | (out & 0x10) >> 4;
			}
			// With no waveform selected, the output is 0 rather than all ones.
			return (control & 0xf0) == 0 ? 0 : out;
		}

		void clockEnvelope() {
			int ad = regs[base + 5], sr = regs[base + 6];
			int period = RATE[state == ATTACK ? ad >> 4 : state == DECAY ? ad & 15 : sr & 15];
			// a 15-bit counter: lowering the rate below the count makes it run round (ADSR bug)
			rateCounter = (rateCounter + 1) & 0x7fff;
			// The counter must hit the period exactly; a count above it runs on until it wraps.
			if (rateCounter != period)
				return;
			rateCounter = 0;
			// decay and release step more slowly as the level falls
			int expPeriod = env > 0x5d ? 1 : env > 0x36 ? 2 : env > 0x1a ? 4 : env > 0x0e ? 8 : env > 6 ? 16 : env > 0 ? 30 : 1;
			// Attack is linear, so it skips the exponential divider.
			if (state != ATTACK && ++expCounter < expPeriod)
				return;
			expCounter = 0;
			if (holdZero)
				return;
			if (state == ATTACK) {
				env = env + 1 & 0xff;
				if (env == 0xff)
					state = DECAY;
			} else {
				// Decay stops at the sustain level times $11; for example, sustain $A stops at
				// $AA. Release goes on down to 0.
				if (state == RELEASE || env != (sr >> 4) * 0x11)
					env = env - 1 & 0xff;
				if (env == 0)
					holdZero = true;
			}
		}

		void writeControl(int value) {
			int old = control();
			// A rising gate starts the attack and a falling gate starts the release. This is
			// called before regs is updated so old holds the previous control.
			if ((value & ~old & 1) != 0) {
				state = ATTACK;
				holdZero = false;
			} else if ((~value & old & 1) != 0)
				state = RELEASE;
			if ((value & ~old & 8) != 0) {
				acc = 0;
				testCycles = 0;
			} else if ((~value & old & 8) != 0)
				shift = (shift << 1 | 1) & 0x7fffff; // test forces a one into the shift register
		}
	}

	@Override
	public void clock() {
		for (Voice v : voice) {
			v.clockOscillator();
			v.clockEnvelope();
		}
		// hard sync: the source's accumulator MSB rising resets this accumulator
		for (Voice v : voice)
			if ((v.control() & 2) != 0 && v.source.msbRising)
				v.acc = 0;
		int filt = filterOn ? regs[0x17] : 0, mode = regs[0x18];
		int zero = model == SIDResources.MOS6581 ? 0x380 : 0x800;
		int vi = 0, vnf = 0;
		for (int i = 0; i < 3; i++) {
			Voice v = voice[i];
			// The wave is updated before the mute check, so OSC3 follows voice 3 even when it is
			// muted.
			v.wave = v.waveform();
			int o = (v.wave - zero) * v.env >> 7;
			if ((voiceMask >> i & 1) == 0)
				continue;
			if ((filt >> i & 1) != 0)
				vi += o;
			else if (i != 2 || (mode & 0x80) == 0)
				vnf += o;
		}
		// two-integrator state-variable filter
		vlp -= w0 * vbp;
		vbp -= w0 * vhp;
		vhp = vbp * invQ - vlp - vi;
		double vf = -((mode & 0x10) != 0 ? vlp : 0) - ((mode & 0x20) != 0 ? vbp : 0) - ((mode & 0x40) != 0 ? vhp : 0);
		// the 6581 mixer has a DC offset, so volume writes alone make sound
		double vo = (vnf + vf + (model == SIDResources.MOS6581 ? 0x400 : 0)) * (mode & 15) / 8;
		// The DC estimate follows the output slowly and is subtracted from it.
		dc += (vo - dc) * DC_BLOCK;
		// The result is clamped to the 16-bit sample range.
		out = Math.max(-32768, Math.min(32767, (int) (vo - dc)));
	}

	@Override
	public int output() {
		return out;
	}

	@Override
	public void set_chip_model(int model) {
		this.model = model;
		// The model picks the cutoff curve and the resonance scale, so the coefficients are
		// recomputed.
		setFilter();
	}

	@Override
	public void reset() {
		Arrays.fill(regs, 0);
		for (Voice v : voice) {
			v.acc = v.env = v.rateCounter = v.expCounter = 0;
			v.shift = 0x7fffff;
			v.state = RELEASE;
			v.holdZero = true;
		}
		vhp = vbp = vlp = 0;
		busValue = 0;
		setFilter();
	}

	@Override
	protected void set_voice_mask(int mask) {
		voiceMask = mask;
	}

	@Override
	public void enable_filter(boolean enable) {
		filterOn = enable;
	}

	/**
	 * @param dac_bias shift of the cutoff control voltage, in volts
	 */
	@Override
	public void adjust_filter_bias(double dac_bias) {
		bias = dac_bias;
		setFilter();
	}

	@Override
	public void setMouse(MouseDevice mouse) {
		this.mouse = mouse;
	}

	private void setFilter() {
		// 11-bit cutoff, moved by the bias at 256 steps per volt
		int fc = (regs[0x15] & 7 | regs[0x16] << 3) + (int) (bias * 256);
		w0 = 2 * Math.PI * cutoff(model, Math.max(0, Math.min(2047, fc))) / 1000000;
		// Resonance is in bits 7-4 of $17; resonance 0 gives Q 0.707.
		invQ = 1 / (0.707 + (regs[0x17] >> 4) / (model == SIDResources.MOS6581 ? 15.0 : 7.5));
	}

	/**
	 * Cutoff frequency in Hz for an 11-bit cutoff value: linear on the 8580, a steep S-curve on
	 * the 6581.
	 */
	protected double cutoff(int model, int fc) {
		if (model == SIDResources.MOS8580)
			return 30 + fc * 6.1;
		// The midpoint, fc 1400, gives 220 + 9000 Hz.
		return 220 + 18000 / (1 + Math.exp((1400 - fc) / 180.0));
	}

	private void write(int reg, int value) {
		busValue = value;
		busTick = clock.tick;
		// Writes to read-only registers still drive the floating bus value.
		if (reg > 0x18)
			return;
		if (reg < 0x15 && reg % 7 == 4)
			voice[reg / 7].writeControl(value);
		regs[reg] = value;
		// Any write to $15-$18 changes cutoff, resonance or routing, so the coefficients are
		// recomputed.
		if (reg >= 0x15)
			setFilter();
	}

	/**
	 * The last value on the data bus fades to 0 once its lifetime is over.
	 */
	@Override
	void updateBus() {
		if (clock.tick - busTick > (model == SIDResources.MOS6581 ? SIDResources.FLOATING_OUTPUT_TTL_6581
				: SIDResources.FLOATING_OUTPUT_TTL_8580))
			busValue = 0;
	}

	@Override
	protected IOBank createIO() {
		return new IOBank() {
			@Override
			public int getByte(int address) {
				int reg = address & 0x1f;
				// only POTX, POTY, OSC3 and ENV3 are read; the rest give the floating bus
				if (reg >= 0x19 && reg <= 0x1c) {
					busValue = peek(reg);
					busTick = clock.tick;
				}
				return busValue;
			}

			@Override
			public void setByte(int address, int value) {
				write(address & 0x1f, value);
			}

			/**
			 * Shows the written value of the write-only registers.
			 */
			@Override
			public int peek(int address) {
				int reg = address & 0x1f;
				switch (reg) {
				case 0x19:
					return mouse.readPOTX() & 0xff;
				case 0x1a:
					return mouse.readPOTY() & 0xff;
				case 0x1b:
					return voice[2].wave >> 4;
				case 0x1c:
					return voice[2].env;
				default:
					// Addresses above $1C show the floating bus.
					return reg < 0x19 ? regs[reg] : busValue;
				}
			}

			@Override
			public String dump(boolean brief) {
				StringBuilder s = new StringBuilder("SID:\n");
				for (int i = 0; i < 0x20; i += 16) {
					s.append(">C:").append(DebugUtils.hex(4, i)).append("  ");
					for (int j = i; j < i + 16; j++) {
						s.append(DebugUtils.hex(2, peek(j))).append(' ');
						if ((j & 3) == 3)
							s.append(' ');
					}
					s.append('\n');
				}
				return s.toString();
			}
		};
	}

	@Override
	protected void createState() {
		// The field order here must match restoreState.
		ssw(regs);
		for (Voice v : voice) {
			ssw(2, v.acc);
			ssw(2, v.shift);
			ssw(0, v.env);
			ssw(0, v.state);
			ssw(1, v.rateCounter);
			ssw(0, v.expCounter);
			ssw(0, v.holdZero ? 1 : 0);
		}
	}

	@Override
	public void restoreState(byte[] state) {
		ss_pos = 0;
		snapshot = state;
		ssr(regs);
		for (Voice v : voice) {
			v.acc = ssr(2);
			v.shift = ssr(2);
			v.env = ssr(0);
			v.state = ssr(0);
			v.rateCounter = ssr(1);
			v.expCounter = ssr(0);
			v.holdZero = ssr(0) != 0;
		}
		// w0 and invQ derive from the restored registers.
		setFilter();
	}

	@Override
	public boolean include() {
		return true;
	}
}
