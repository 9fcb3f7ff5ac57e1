package mos.videochip;

import config.DefaultValues;

import gameloop.MasterClock;

import model.spectrum.ZXBeeper;

import pcb.GPU;
import pcb.signal.SerialBus;

import ui.Components;
import ui.video.PaletteManager;
import ui.video.VideoSignal;

/**
 * The DriveGPU decodes a video signal from the DATA and CLK lines of the serial bus.
 * <br>
 * It takes 1 cycle to decode 1 pixel
 */
public class DriveGPU extends GPU {
	private final SerialBus serialBus;
	private int syncStart = 0;
	private int hsyncSize = 0, stableSyncEnd = 0;
	private int stableSyncCount = 0;
	private int cycle = 0;
	private int cyclesDetected = 0;

	private int totalCycles;
	private boolean drawNow = false;
	private boolean syncON;
	private int color;
	public ZXBeeper beeper;

	public DriveGPU(SerialBus serialBus, MasterClock clock) {
		this.serialBus = serialBus;
		currentPalette = PaletteManager.createPalette("vicii", DefaultValues.viciiPalette);
		beeper = new ZXBeeper(clock);
		beeper.setLevel(2);
		reset();
	}

	public void clockCycle() {
		beeper.beepON = serialBus.Motor;
		beeper.audioplugin.clockCycle();
		// DATA sets bit 0 and a low CLK sets bit 1, so values 0-1 carry a pixel colour and 2-3
		// mean sync.
		int newVoltage = serialBus.DATA ? 1 : 0;
		if (!serialBus.CLK) {
			newVoltage |= 2;
		}
	
		switch (newVoltage) {
			case 0:// no sync, color taken from DATA
			case 1:
				if (syncON)syncOFF();
				color = newVoltage;
				break;
			case 2:// CLK low: sync
			case 3:
				if (!syncON) {// Flank detection
					syncON = true;
					// Distance between two sync rising edges is the measured line length in
					// cycles.
					cyclesDetected = pos - syncStart;
					syncStart = pos;
					color = 0;
				}
				break;
		}
	
		// Wraps the line counter at the last locked line length; 64 until a stable sync has been
		// seen.
		if (cycle == totalCycles) cycle = 0;
	
		if (cycle++ == 0) videoSignal.hSync.enable(true, pos);
		if (cycle == stableSyncEnd) videoSignal.hSync.enable(false, pos);
	
		// A pending redraw is done 24 cycles into a line so the frame is cut at a fixed point
		// after the sync pulse.
		if (cycle == 24 && drawNow) {
			drawNow = false;
			syncStart -= pos;// Right adjust image on screen after resize
			paintScreen(false);
		}
	
		pixels[pos++] = color;
	
		// Forces a paint if no stable sync arrives, so pos stays bounded at about 40000 pixels.
		if (pos > 40000) paintScreen(true);
	}

	/**
	 * Measures the pulse that just ended and only accepts a new line geometry after five equal
	 * pulses in a row.
	 */
	private void syncOFF() {
		syncON = false;
		int newSize = pos - syncStart;
		if (newSize != hsyncSize) {
			hsyncSize = newSize;
			// A change after a locked run of five schedules a redraw; the counter restarts either
			// way.
			if (stableSyncCount == 5) drawNow = true;// redraw image AFTER all syncpulses yielded the same result
			stableSyncCount = 0;
		} else {
			if (stableSyncCount < 5) {
				if (++stableSyncCount == 5) {
					stableSyncEnd = hsyncSize;
					if (totalCycles != cyclesDetected) totalCycles = cyclesDetected;// new line length
					cycle = 0;// correct line relative to syncpulse (=left-right position of image on screen)
				}
			}
		}
	}

	@Override
	public void restoreState(byte[] state) {

	}

	@Override
	public boolean include() {
		return false;
	}

	@Override
	protected void createState() {

	}

	@Override
	protected VideoSignal getVideoSignal() {
		return Components.getVideo(0);
	}

	@Override
	public String get_name() {
		return "DriveGPU";
	}

	@Override
	protected void switchModel() {
		videoSignal.setDotClock(1000000);
	}

	@Override
	protected void prepareForDisplay() {
		videoSignal.allowDynamicResize = true;
		videoSignal.setDotClock(1000000 );
	}

	@Override
	public void reset() {
		totalCycles = 64;
	}
}
