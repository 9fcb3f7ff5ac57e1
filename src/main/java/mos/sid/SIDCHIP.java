/*
 * Routes the six I/O banks' register accesses to emulated SID chips and mixes the active chips
 * into a mono or stereo audio plugin for the scheduler. Each SIDIO bank splits its page into eight
 * 32-byte slots by address bits 5-7, and each slot reads either a chip's io bank or the bank's
 * default. Chips are created lazily per number and per engine kind, so switching engines keeps
 * both sets. Whenever the set of referenced chips changes, recalculate or setExtraSIDS derives a
 * mask, fetches a cached or new plugin for it and connects it to GameLoopController.scheduler.
 */
package mos.sid;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;

import java.util.HashMap;
import java.util.Map;

import mos.resid.Sid;

import pcb.AUDIO;
import pcb.IOBank;

public class SIDCHIP extends AUDIO {

	private boolean reSIDON; // if true use the resid engine, else the SID engine

	private int digimaxMode = 0; // bit 0 : digimax1 enabled
	// bit 1 : digimax2 enabled

	private int type;
	/**
	 * Bit i set means SID i+1 is mixed, and SID 0 is implied. It starts at -1 so the constructor's
	 * recalculate, which finds no enabled bank and computes 0, installs a plugin.
	 */
	private int mask = -1;
	/**
	 * Count of chips besides SID 0; reSIDEngineON carries state for SIDs 0 through this number.
	 */
	private int numberOfExtraSIDS = 0;

	/**
	 * Engines keyed by SID number with bit 3 added for reSID, e.g. SID 2 is key 2 under the SID
	 * engine and key 10 under reSID.
	 */
	private final Map<Integer, SIDEngine> availableSids = new HashMap<Integer, SIDEngine>();
	/**
	 * Plugins cached by mask with bit 7 added for reSID, so createAudio builds each mask and
	 * engine pair once.
	 */
	private final Map<Integer, AUDIOPLUGIN> audio = new HashMap<Integer, AUDIOPLUGIN>();

	/**
	 * Latest samples for the two digimax channels, read by mixDigi, which only the single-chip
	 * plugin calls.
	 */
	public int digimax1 = 0;
	public int digimax2 = 0;
	public AUDIOPLUGIN audioplugin;

	// we implement the illusion of floating io
	private final SIDIO[] sidBanks = new SIDIO[6];

	public MasterClock clock;

	public SIDCHIP(MasterClock clock, final IOBank floating, int defaultBanks) {
		// Must be set before the banks are built, because each SIDIO constructor resolves its
		// default bank, which for the first banks is getSID(0) and constructs new SID(clock).
		this.clock = clock;
		// by default some or all of these banks come from the first sid chip
		for (int i = 0; i < defaultBanks; i++)
			sidBanks[i] = new SIDIO() {
				@Override
				protected IOBank getDefaultBank() {
					return getSID(0).io;
				};
			};
		// and some of them are floating
		for (int i = defaultBanks; i <= 5; i++)
			sidBanks[i] = new SIDIO() {
				@Override
				protected IOBank getDefaultBank() {
					return floating;
				}
			};
		// No bank is enabled yet, so this computes mask 0 and installs the single-chip plugin.
		recalculate();
	}

	/**
	 * IO bank that maps address lines A5-7 to SID chips or to its default bank
	 */
	private abstract class SIDIO implements IOBank {

		int activeSIDMask;
		private boolean enabled;
		// contains the mapping of adress lines A5-7 to the actual configuration
		// of banks
		private final int[] sidNumber = new int[8];
		/**
		 * Resolved banks for the numbers in sidNumber, indexed directly on every access.
		 */
		private final IOBank[] sidBank = new IOBank[8];

		public SIDIO() {
			reset();
		}

		protected abstract IOBank getDefaultBank();

		@Override
		public int getByte(int AB) {
			// Low byte bits 5-7 pick the slot: address 0x45 gives 0x45 >> 5 = 2. The full address
			// is passed on.
			return sidBank[(AB & 0xff) >> 5].getByte(AB);
		}

		@Override
		public void setByte(int AB, int DATA) {
			sidBank[(AB & 0xff) >> 5].setByte(AB, DATA);
		}

		@Override
		public int peek(int address) {
			return sidBank[(address & 0xff) >> 5].peek(address);
		}

		@Override
		public String dump(final boolean brief) {
			// Only slot 0 is dumped.
			return sidBank[0].dump(brief);
		}

		/**
		 * Every slot goes back to the default bank with number 0, which recalculate counts as SID
		 * 0 only.
		 */
		public void reset() {
			for (int i = 0; i < sidBank.length; i++) {
				sidBank[i] = getDefaultBank();
				sidNumber[i] = 0;
			}
		}

		/**
		 * A number above 0 maps the slot to that chip's io, and 0 or less restores the default
		 * bank. The mix only follows when recalculate runs next.
		 */
		public void assign(int bank, int number) {
			if (number > 0)
				activeSIDMask = activeSIDMask | (1 << number);
			else
				activeSIDMask = activeSIDMask & ~(1 << SIDCHIP.this.mask);
			sidNumber[bank] = number;
			sidBank[bank] = number > 0 ? getSID(number).io : getDefaultBank();
		}
	}

	/**
	 * The model is stored so engines created later by getSID get it too; cached engines of both
	 * kinds are updated.
	 */
	public void switch_type(int type) {
		this.type = type;
		for (Map.Entry<Integer, SIDEngine> entry : availableSids.entrySet())
			entry.getValue().set_chip_model(type);
	}

	/**
	 * The engine is created on first request for this number and engine kind, with the current
	 * model, and reused afterwards.
	 */
	public SIDEngine getSID(int number) {
		int key = number | (reSIDON ? 8 : 0);
		if (availableSids.containsKey(key))
			return availableSids.get(key);
		else {
			SIDEngine newSid = reSIDON ? new Sid() : new SID(clock);
			newSid.set_chip_model(type);
			availableSids.put(key, newSid);
			return newSid;
		}
	}

	/**
	 * Resets every cached engine, including those of the engine kind not in use.
	 */
	public void reset() {
		for (Map.Entry<Integer, SIDEngine> entry : availableSids.entrySet())
			entry.getValue().reset();
	}

	/**
	 * Marks the bank enabled so recalculate counts its slots; the mix itself changes only in
	 * recalculate.
	 */
	public IOBank getSIDBank(int number) {
		sidBanks[number].enabled = true;
		return sidBanks[number];
	}

	public void releaseSIDBank(int number) {
		sidBanks[number].enabled = false;
	}

	/**
	 * ORs a bit for each slot's SID number across enabled banks, then drops bit 0 because SID 0 is
	 * always mixed. E.g. slots holding 0 and 2 give 0b101, shifted to 0b10, so createAudio mixes
	 * SIDs 0 and 2.
	 */
	public void recalculate() {
		int mask = 0;
		for (SIDIO sidio : sidBanks)
			if (sidio.enabled)
				for (int sidNumber : sidio.sidNumber)
					mask |= 1 << sidNumber;
		mask >>= 1;
		if (this.mask != mask) {
			this.mask = mask;
			audioplugin = getAudioPlugin(mask);
			GameLoopController.scheduler.connectAudio(audioplugin);
		}
	}

	/**
	 * States are read before the flag flips because getSID picks the engine kind from reSIDON;
	 * afterwards the same numbers resolve to the other kind's engines, which receive the saved
	 * states. The plugin is rebuilt for the same mask under the new engine key.
	 */
	public void reSIDEngineON(boolean reSIDON) {
		// if engine changes, restore states to preserve settings.
		if (this.reSIDON ^ reSIDON) {
			byte[][] currentState = new byte[numberOfExtraSIDS + 1][];
			for (int i = 0; i < currentState.length; i++)
				currentState[i] = getSID(i).getState();
			this.reSIDON = reSIDON;
			audioplugin = getAudioPlugin(mask);
			GameLoopController.scheduler.connectAudio(audioplugin);
			for (int i = 0; i < currentState.length; i++)
				getSID(i).restoreState(currentState[i]);
		}
	}

	public void setExtraSIDS(int number) {
		numberOfExtraSIDS = number;
		// For number 0 to 7 this sets the low number bits: 2 gives 0x7f >> 5 = 3, so SIDs 1 and 2
		// join SID 0.
		final int mask = (0x7f) >> (7 - number);
		if (this.mask != mask) {
			this.mask = mask;
			audioplugin = getAudioPlugin(mask);
			GameLoopController.scheduler.connectAudio(audioplugin);
		}
	}

	/**
	 * The same key createAudio stores under, so a reSID plugin and a SID plugin for one mask stay
	 * apart.
	 */
	private AUDIOPLUGIN getAudioPlugin(int mask) {
		int key = mask | (reSIDON ? 128 : 0);
		if (audio.containsKey(key))
			return audio.get(key);
		else
			return createAudio(mask);
	}

	/**
	 * Any enabled digimax channel halves gain, e.g. setting mask 1 and then 2 gives mode 3 and
	 * gain 0.5; clearing both restores 1.0.
	 */
	public void setDigiMax(int mask, boolean set) {
		if (set)
			digimaxMode |= mask;
		else
			digimaxMode = digimaxMode & ~mask;
		gain = digimaxMode > 0 ? 0.5 : 1.0;
	}

	/**
	 * Mode 3 averages the two channels, e.g. 100 and 300 give 200.
	 */
	private int mixDigi() {
		switch (digimaxMode) {
		case 1:
			return digimax1;
		case 2:
			return digimax2;
		case 3:
			return (digimax1 + digimax2) >> 1;
		default:
			return 0;
		}
	}

	private AUDIOPLUGIN createAudio(int mask) {
		int shift = (mask << 1) | 1; // shift mask left and set ls
										// bit to cater for sid 0
		SIDEngine[] activeSID = new SIDEngine[Integer.bitCount(shift)];
		int pos = 0;
		for (int i = 0; i < 8; i++) {
			if ((shift & 1) == 1)
				activeSID[pos++] = getSID(i);
			shift >>= 1;
		}
		AUDIOPLUGIN newAudioPlugin;
		// activeSID contains active devices
		switch (activeSID.length) { // assign left and right channels depending
									// on length of activeSID[]
		// 3, 5 and 7 SIDs assume that the last SID goes through both
		// channels
		case 2:
			// Even positions feed the left channel and odd ones the right; each channel averages
			// its chips and applies gain per cycle.
			newAudioPlugin = new SIDAUDIO(clock, activeSID) {
				protected int out() {
					return (int) (SIDCHIP.this.gain * activeSID[0].output());
				}

				protected int out2() {
					return (int) (SIDCHIP.this.gain * activeSID[1].output());
				}
			};
			break;
		case 3:
			newAudioPlugin = new SIDAUDIO(clock, activeSID) {
				protected int out() {
					return (int) (SIDCHIP.this.gain * (activeSID[0].output() + activeSID[2].output()) / 2);
				}

				protected int out2() {
					return (int) (SIDCHIP.this.gain * (activeSID[1].output() + activeSID[2].output()) / 2);
				}
			};
			break;
		case 4:
			newAudioPlugin = new SIDAUDIO(clock, activeSID) {
				protected int out() {
					return (int) (SIDCHIP.this.gain * (activeSID[0].output() + activeSID[2].output()) / 2);
				}

				protected int out2() {
					return (int) (SIDCHIP.this.gain * (activeSID[1].output() + activeSID[3].output()) / 2);
				}
			};
			break;
		case 5:
			newAudioPlugin = new SIDAUDIO(clock, activeSID) {
				protected int out() {
					return (int) (SIDCHIP.this.gain * (activeSID[0].output() + activeSID[2].output() + activeSID[4].output()) / 3);
				}

				protected int out2() {
					return (int) (SIDCHIP.this.gain * (activeSID[1].output() + activeSID[3].output() + activeSID[4].output()) / 3);
				}
			};
			break;
		case 6:
			newAudioPlugin = new SIDAUDIO(clock, activeSID) {
				protected int out() {
					return (int) (SIDCHIP.this.gain * (activeSID[0].output() + activeSID[2].output() + activeSID[4].output()) / 3);
				}

				protected int out2() {
					return (int) (SIDCHIP.this.gain * (activeSID[1].output() + activeSID[3].output() + activeSID[5].output()) / 3);
				}
			};
			break;
		case 7:
			newAudioPlugin = new SIDAUDIO(clock, activeSID) {
				protected int out() {
					return (int) (SIDCHIP.this.gain * (activeSID[0].output() + activeSID[2].output() + activeSID[4].output() + activeSID[6]
							.output()) / 4);
				}

				protected int out2() {
					return (int) (SIDCHIP.this.gain * (activeSID[1].output() + activeSID[3].output() + activeSID[5].output() + activeSID[6]
							.output()) / 4);
				}
			};
			break;
		case 8:
			newAudioPlugin = new SIDAUDIO(clock, activeSID) {
				protected int out() {
					return (int) (SIDCHIP.this.gain * (activeSID[0].output() + activeSID[2].output() + activeSID[4].output() + activeSID[6]
							.output()) / 4);
				}

				protected int out2() {
					return (int) (SIDCHIP.this.gain * (activeSID[1].output() + activeSID[3].output() + activeSID[5].output() + activeSID[7]
							.output()) / 4);
				}
			};
			break;
		case 0:
		case 1:
		default:
			// Single-chip plugin: it clocks only SID 0, adds the digimax mix to its output and
			// writes two bytes per sample instead of four.
			newAudioPlugin = new AUDIOPLUGIN(false, clock) {
				int output = 0;
				final SIDEngine sid = getSID(0);

				@Override
				public void clockCycle() {
					// The chip is clocked even when ON is false, so emulation keeps time without
					// producing sound.
					sid.clock();
					if (ON) {
						sample += sampleincrement;
						// sample tracks the fractional sample position; crossing 1 emits the
						// average gathered so far, before this cycle's output is added.
						if (sample > 1) {
							sample = sample - 1;
							getWaveform();
						}
						output += sid.output() + mixDigi();
					}
				}

				@Override
				public void getWaveform() {
					// Period is ticks since the last emitted sample, at least 1 to avoid dividing
					// by zero; lastClock lives on SIDCHIP, so plugins share it.
					int period = SIDCHIP.this.clock.tick - SIDCHIP.this.lastClock;
					if (period == 0)
						period = 1;
					SIDCHIP.this.lastClock = SIDCHIP.this.clock.tick;
					// Gain is applied after averaging here, while the stereo out methods apply it
					// per cycle. E.g. output 6000 over 30 ticks at gain 0.5 gives 100.
					int out = (int) (output / period * SIDCHIP.this.gain);
					output = 0;
					// Writes a 16-bit big-endian sample; the scheduler is told once the buffer is
					// exactly full.
					buffer[index++] = (byte) ((out & 0xff00) >> 8);
					buffer[index++] = (byte) (out & 0xff);
					if (index == buffer.length)
						GameLoopController.scheduler.audioOut();
				}
			};
			break;
		}
		audio.put(mask | (reSIDON ? 128 : 0), newAudioPlugin);
		return newAudioPlugin;
	}

	/**
	 * A negative bank means no mapping and is ignored.
	 */
	public void assign(int bank, int number) {
		if (bank < 0)
			return;
		// upper bits select the SID bank, lower 3 bits the slot within it
		sidBanks[bank >> 3].assign(bank & 7, number);

	}

	/**
	 * Stereo plugin that clocks all active chips each cycle, while subclasses choose which chips
	 * feed each channel.
	 */
	private abstract class SIDAUDIO extends AUDIOPLUGIN {
		int output1 = 0;
		int output2 = 0;
		final SIDEngine[] activeSID;

		public SIDAUDIO(MasterClock clock, SIDEngine[] activeSID) {
			super(true, clock);
			this.activeSID = activeSID;
		}

		@Override
		public void clockCycle() {
			for (SIDEngine sid : activeSID)
				sid.clock();

			if (ON) {
				sample += sampleincrement;
				if (sample > 1) {
					sample = sample - 1;
					getWaveform();
				}
				output1 += out();
				output2 += out2();
			}
		}

		protected abstract int out();

		protected abstract int out2();

		@Override
		public void getWaveform() {
			int period = SIDCHIP.this.clock.tick - SIDCHIP.this.lastClock;
			if (period == 0)
				period = 1;
			SIDCHIP.this.lastClock = SIDCHIP.this.clock.tick;
			// Averages each channel over the period, e.g. 20 ticks with output1 4000 gives 200,
			// written as 0x00 then 0xC8; each frame is four bytes, left then right.
			int out1 = output1 / period;
			int out2 = output2 / period;
			output2 = 0;
			output1 = 0;
			buffer[index++] = (byte) ((out1 & 0xff00) >> 8);
			buffer[index++] = (byte) (out1 & 0xff);
			buffer[index++] = (byte) ((out2 & 0xff00) >> 8);
			buffer[index++] = (byte) (out2 & 0xff);
			if (index == buffer.length)
				GameLoopController.scheduler.audioOut();
		}
	}

	/**
	 * Forwards to every cached engine of both kinds.
	 */
	public void updateBus() {
		for (Map.Entry<Integer, SIDEngine> entry : availableSids.entrySet())
			entry.getValue().updateBus();

	}

}
