package model.commodore128;

import config.CBMConfigUI;
import config.ConfigConstants;
import config.ConfigManager;
import config.KeyboardUI;
import config.SnapshotHandler;

import gameloop.GameLoopController;

import model.commodore64.StartC64;

import pcb.ComputerPLA;

import ui.Components;
import ui.video.VDU;

/**
 * Commodore 128: the C64 front end on the C128 PLA, with the VDC on a second screen and the
 * C128 toolbar buttons (dual screen, swap screens, CAPS LOCK and 40/80 DISPLAY).
 */
public class StartC128 extends StartC64 {
	public final C128PLA c128pla;

	public StartC128() {
		super(4);
		// This cast holds only while createPLA returns a C128PLA.
		c128pla = (C128PLA) pla;
		Components.swapScreenButton.addActionListener(e -> c128pla.swapScreen());
		// The 40/80 key goes through the config (bit 0x8000, as "-vdc" sets it) so it is applied
		// on the game loop thread.
		Components.button80.addActionListener(
				e -> ConfigManager.getConfig(hostId).setConfigFlagMask(ConfigConstants.VDC80COLACTIVE, Components.button80.isSelected()));
		// This runs only after c128pla is set, because the override below registers parts of
		// c128pla.
		getSnapshotHandler();
	}

	@Override
	public SnapshotHandler getSnapshotHandler() {
		// The C64 entries and the snapshot handler come first; the C128 entries are added to that
		// same handler.
		super.getSnapshotHandler();
		// C128MEM holds RAM bank 1 and the MMU; bank 0 and the CPU port are kept in the C64 format,
		// so a C64 snapshot loads too.
		snapshot.register("C64MEM", c128pla.c64Snapshot);
		snapshot.register("VDC", c128pla.vdc);
		return snapshot;
	}

	@Override
	protected void startGPU() {
		frame.setIconImage(getImage("assets/images/c64.png"));
		final VDU vdu = Components.getVDU("primary");
		// Both screens take the keyboard; the primary one is connected last so it has the focus.
		Components.getVDU("secondary").connectInput(c128pla.keyboard);
		vdu.connectInput(c128pla.keyboard);
		// VIC-II and VDC go to the screens the swap setting picks.
		c128pla.configureScreens();
		c128pla.vicii.start();
		c128pla.vdc.start();
		vdu.setMode(false);
		((KeyboardUI) Components.getPanel("kbEditor")).init();
		c128pla.keyboard.initialise();
		((CBMConfigUI) ConfigManager.getConfigUI(hostId)).updateWidgets();
		GameLoopController.scheduler.connectAudio(c128pla.sidController.audioplugin);
		enableButtons(true);
		vdu.startRenderer(true);
	}

	@Override
	protected String[] getTests() {
		return new String[] { "z64kc128", "z64kc128c64" };
	}

	@Override
	public void refreshMachineState() {
		super.refreshMachineState();
		c128pla.vdc.updatePalette();
		final C128_Keyboard keyboard = c128pla.c128Keyboard;
		// CAPS LOCK is read on the CPU port, so a change of the button is applied here, on the
		// game loop thread.
		if (keyboard.caps_lock != Components.capsLock.isSelected()) {
			keyboard.caps_lock = !keyboard.caps_lock;
			// The memory configuration is recomputed so the CPU port shows the new CAPS LOCK
			// level.
			c128pla.mos6510.changeMemConfig();
		}
		// "-vdc" presses the 40/80 key too; the button shows the key's state.
		if (Components.button80.isSelected() != keyboard.Display_40_80_pressed) {
			// setSelected fires no ActionEvent, so syncing the button does not write the config
			// flag back.
			Components.button80.setSelected(keyboard.Display_40_80_pressed);
		}
	}

	@Override
	protected ComputerPLA createPLA() {
		return new C128PLA(hostId);
	}

	@Override
	public void updateDebugScreens() {
		super.updateDebugScreens();
		c128pla.vdc.updateDebug();
	}

	/**
	 * These buttons are shown only while the C128 runs; suspend hides them again.
	 */
	private static void enableButtons(boolean enable) {
		Components.dualScreenButton.setVisible(enable);
		Components.swapScreenButton.setVisible(enable);
		Components.capsLock.setVisible(enable);
		Components.button80.setVisible(enable);
	}

	@Override
	public void suspend() {
		super.suspend();
		enableButtons(false);
		// Closes the VDC window and stops its renderer.
		Components.dualScreenButton.setSelected(false);
	}
}
