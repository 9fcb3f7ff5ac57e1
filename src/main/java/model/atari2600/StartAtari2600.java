/*
 * Sets up the Atari 2600 machine on the shared MicroComputer frame. The constructor wires the
 * menus, the two reset actions and the console select and reset buttons to the 2600 PLA and its
 * configuration. startGPU later connects the TIA to the primary display, the keyboard to that
 * display's input and the TIA audio to the scheduler, and makes the console buttons visible;
 * suspend hides them again. The two fields below are typed views of the superclass's pla and
 * hostId, so Java runs their initialisers only after super(2) has set those values.
 */
package model.atari2600;

import config.ConfigManager;
import config.KeyboardUI;

import gameloop.GameLoopController;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.MicroComputer;
import model.atari2600.config.Atari2600Config;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

public class StartAtari2600 extends MicroComputer {

	// reference to 2600 PLA
	private final Atari2600PLA atari2600PLA = (Atari2600PLA) pla;
	// reference to system configuration
	private final Atari2600Config atari2600Config = (Atari2600Config) ConfigManager.getConfig(hostId);

	public StartAtari2600() {
		super(2);

		// disable the edit menu, file menu only offers cartridge loading, reset and suspend
		editMenu.setEnabled(false);
		fileMenu.add(atari2600PLA.atari2600_cartridge.file_loader.getAction(1));
		fileMenu.addSeparator();
		fileMenu.add(reset);	
		fileMenu.addSeparator();
		fileMenu.add(suspend);

		// Both reset items send a command string to the configuration rather than calling the PLA
		// directly.
		hardReset.addActionListener((ActionEvent e) -> 
			atari2600Config.command(new String[] { "-hardreset" }));
		softReset.addActionListener((ActionEvent e) -> 
			atari2600Config.command(new String[] { "-softreset" }));

		// connect console switches to machine
		Components.gamereset.addItemListener((ItemEvent e) -> 
			atari2600PLA.keyboard_a.pressReset(e.getStateChange() == ItemEvent.SELECTED));

		// Swing sends a ChangeEvent for every button model change, such as armed or rollover, so
		// the last pressed state is kept and only a real change of isPressed is forwarded, giving
		// exactly one press and one release per click.
		Components.gameselect.addChangeListener(new ChangeListener() {
			private boolean pressed = false;

			@Override
			public void stateChanged(ChangeEvent e) {
				if (Components.gameselect.getModel().isPressed() != pressed)
					atari2600PLA.keyboard_a.pressSelect(pressed = !pressed);
			}
		});

		// Same edge filter as for select, forwarding the reset switch's press and release.
		Components.gamereset.addChangeListener(new ChangeListener() {
			private boolean pressed = false;

			@Override
			public void stateChanged(ChangeEvent e) {
				if (Components.gamereset.getModel().isPressed() != pressed)
					atari2600PLA.keyboard_a.pressReset(pressed = !pressed);
			}
		});
	}

	@Override
	protected void startGPU() {
		frame.setIconImage(getImage("assets/images/atari2600_badge.png"));
		// Get primary display and connect it to the TIA
		VDU vdu = Components.getVDU("primary");
		// The TIA is connected to the display before it is started.
		atari2600PLA.tia.connectVDU(vdu);
		atari2600PLA.tia.start();
		vdu.setMode(false);
		vdu.connectInput(atari2600PLA.keyboard);
		// initialise the keyboard editor panel
		((KeyboardUI) Components.getPanel("kbEditor")).init();
		// make the keyboard reflect system assumptions.
		atari2600PLA.keyboard.initialise();
		
		enableButtons(true);
		
		// Hands the TIA's audio output to the scheduler.
		GameLoopController.scheduler.connectAudio(atari2600PLA.tia.audio.audioplugin);
		
		vdu.startRenderer(true);
	}

	@Override
	public byte[] requestDebugScreenshot() {
		return Components.getVDU("primary").capture();
	}

	@Override
	protected String[] getTests() {
		// No self tests; an empty array is returned rather than null.
		return new String[0];
	}

	@Override
	public void refreshMachineState() {
			// The palette is refreshed before the configuration is applied to the PLA.
			atari2600PLA.tia.updatePalette();
			atari2600Config.applyAction(atari2600PLA);
	}

	@Override
	public PLA getPLA(String name) {
		// The name argument is not used; the single PLA is returned for any name.
		return pla;
	}

	@Override
	protected ComputerPLA createPLA() {
		return new Atari2600PLA(hostId);
	}

	@Override
	public void updateDebugScreens() {
		atari2600PLA.tia.updateDebug();
	}
	
	/**
	 * Only changes visibility; the listeners added in the constructor stay attached.
	 */
	private void enableButtons(boolean enable) {
		Components.gameselect.setVisible(enable);
		Components.gamereset.setVisible(enable);
	}

	@Override
	public void suspend() {
		super.suspend();
		enableButtons(false);
	}
}
