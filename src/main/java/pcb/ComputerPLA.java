/*
 * Adds host behaviour shared by emulated computers on top of the bus logic: keyboard alt-command
 * shortcuts for reset, copy, paste, full screen, warp and pause, a single-frame stepper, and
 * pasting clipboard text as typed keys. Each instance is tied to its configuration by host ID,
 * which reset and paste use to look it up in ConfigManager. Subclasses supply the GPU, timing and
 * RAM updates, and the keyboard field must be assigned before altKey runs.
 */
package pcb;

import config.ConfigManager;
import config.SettingsUI;

import gameloop.GameLoopController;

import input.CBMKeyboard;
import input.Keyboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Objects;

import ui.Components;

public abstract class ComputerPLA extends PLA {
	public double slaveAdjust = 1;
	public final String hostID;
	public boolean testBenchON;
	/**
	 * Static hook shared by every instance; by default it shuts the game loop down.
	 */
	public static Runnable testbenchCartridge = GameLoopController::shutDown;

	public ComputerPLA(String computerID) {
		hostID = computerID;
	}

	public Keyboard keyboard;

	public void altKey() {

		// Codes with no case do nothing; for reset, the keyboard's CTRL state is passed on to the
		// configuration.
		switch (keyboard.alt_command) {
			//reset
			case 82:
				ConfigManager.getConfig(hostID).reset(keyboard.CTRL);
				break;

			//copy
			case 127:
				copyFromScreen();
				break;

			//paste
			case 155:
				pasteFromClipboard();
				break;

			case 10:
				SettingsUI.fullScreen.toggleFullScreen(Components.getVDU("primary"));
				break;

			case 87:
				GameLoopController.toggleWarp();
				break;

			case 80:
				if (keyboard.CTRL) {
					skipFrame(getCurrentGPU());
				} else {
					GameLoopController.togglePause();
				}
				break;
		}

	}

	/**
	 * While the loop runs this only pauses it; once paused, it steps cycles until the GPU reports
	 * a new frame.
	 */
	private void skipFrame(GPU gpu) {
		if (GameLoopController.isRunning) {
			GameLoopController.pause();
		} else {
			gpu.frameDetected = false;
			int timeout = 1000000;
			while (!gpu.detectFrame() && timeout-- > 0) executeCycle();
			if (timeout < 0) {
				System.out.println("Timeout occurred during skip frame");
			}
		}
	}

	public boolean loadPRG(byte[] file, boolean autoRun) {
		return false;
	}

	public abstract GPU getCurrentGPU();

	public abstract void updateGameLoop();

	public abstract int getTime();

	public abstract int referenceCyclesPerSeconds();

	/**
	 * Bound once at construction, so calls reach the subclass's updateGameLoop.
	 */
	protected final Runnable setClockSpeed = this::updateGameLoop;

	public String id() {
		return "c";
	}

	@Override
	public abstract void updateRAM(int address, int value);

	public void gpuRefreshCycle() {
	}

	public void cleanState() {
	}

	public void copyFromScreen() {
	}

	public void pasteFromClipboard() {
		Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = c.getContents(null);
		if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			try {
				String result = (String) t.getTransferData(DataFlavor.stringFlavor);
				int[] input1 = CBMKeyboard.asciiToPetscii(result);
				// Only conversions of 1 to 65535 codes are queued; requireNonNull throws if the
				// host has no configuration.
				if (input1.length > 0 && input1.length < 65536)
					Objects.requireNonNull(ConfigManager.getConfig(hostID)).autokey(input1);
			} catch (UnsupportedFlavorException | IOException e) {
				e.printStackTrace();
			}
		}
	}
}
