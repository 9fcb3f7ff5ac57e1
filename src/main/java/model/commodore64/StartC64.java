/*
 * Builds the C64 front end around the PLA from the superclass, cast to C64PLA. The constructor
 * resets the configuration and adds menus for program, tape, disk and cartridge loading and for
 * helper apps. The snapshot registry is rebuilt from scratch each time a handler is requested:
 * settings, cartridge, memory, CPU, video, CIAs, SID and serial bus first, then the drives.
 * startGPU connects the keyboard and VIC-II to the primary display and starts rendering. getPLA
 * maps debugger prefixes to a drive or computer PLA.
 */
package model.commodore64;

import app.ApplicationManager;

import config.CBMConfigUI;
import config.ConfigConstants;
import config.ConfigManager;
import config.KeyboardUI;
import config.SnapshotHandler;

import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import media.DiskFileLoader;

import model.MicroComputer;
import model.commodore64.cartridge.C64CartridgeFileLoader;
import model.commodore64.config.C64Config;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

public class StartC64 extends MicroComputer {
	protected final C64PLA c64pla;
	private final C64Config c64Config;

	public StartC64(final int id) {
		super(id);
		c64Config = (C64Config) ConfigManager.getConfig(hostId);
		c64pla = (C64PLA) pla;
		c64Config.reset(true);
		// The reset menu items go through the config command path instead of calling the PLA
		// directly.
		hardReset.addActionListener(listener -> c64Config.command(new String[] { "-hardreset" }));
		softReset.addActionListener(listener -> c64Config.command(new String[] { "-softreset" }));
		final FileLoader fileLoader = new FileLoader(new FileFormat[] { c64Config.getFileFormat("prg") }, "prg",
				new File(paths.getFilename(hostId + "_PRG")));
		fileMenu.add(fileLoader.getAction(1));
		// --- 1530 Menu ---//
		fileMenu.add(c64pla.cbm1530.menu());
		// --- Disk Menu ---//
		final DiskFileLoader diskFileLoader = ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).getDiskFileLoader();
		final JMenu disk = new JMenu("Attach Disk Image");
		// One attach entry per drive number, 8 to 11.
		disk.add(new JMenuItem(diskFileLoader.getAction(1, 8)));
		disk.add(new JMenuItem(diskFileLoader.getAction(1, 9)));
		disk.add(new JMenuItem(diskFileLoader.getAction(1, 10)));
		disk.add(new JMenuItem(diskFileLoader.getAction(1, 11)));
		fileMenu.add(disk);
		// --- Cartridge File Loader ---//
		final FileLoader crtLoader = new C64CartridgeFileLoader("Cartridge", new File(paths.getFilename("c64_CARTRIDGE")), c64Config);
		fileMenu.add(crtLoader.getAction(1));
		// --- TestBench ---//
		final JMenuItem testbench = new JMenuItem("TestBench");
		testbench.addActionListener(i -> ApplicationManager.startApp("testbench", new String[] { hostId }));
		final JMenuItem assembler = new JMenuItem("Assembler");
		assembler.addActionListener(i -> ApplicationManager.getApp("assembler").startUp(new String[] { hostId }));
		appMenu.add(assembler);
		appMenu.add(testbench);
		// --- File Menu Assemble ---//
		fileMenu.add(reset);
		fileMenu.add(snapshotMenu);
		fileMenu.add(suspend);
		final JMenuItem sidPlay = new JMenuItem("SID Player");
		appMenu.add(sidPlay);
		sidPlay.addActionListener(i -> ApplicationManager.getApp("prinovia").startUp(new String[] { hostId }));
		c64pla.setDefaultMemoryBanks();
		resetSnapshotHandler();
	}

	@Override
	public SnapshotHandler getSnapshotHandler() {
		// Re-registers everything first, so the returned handler reflects the current drives and
		// cartridge.
		resetSnapshotHandler();
		return snapshot;
	}

	private void resetSnapshotHandler() {
		snapshot.clear();
		snapshot.register("C64SETTINGS", c64Config);
		snapshot.register("C64CART", c64pla.cartridgePort);
		// The memory key is this id's application short name, upper-cased, followed by MEM.
		snapshot.register(ConfigConstants.getApplicationShortName(id).toUpperCase() + "MEM", c64pla);
		snapshot.register("MAINCPU", c64pla.mos6510.state);
		snapshot.register("VIC-II", c64pla.vicii);
		snapshot.register("CIA1", c64pla.cia1);
		snapshot.register("CIA2", c64pla.cia2);
		snapshot.register("SID", c64pla.sidController.getSID(0));
		snapshot.register("SBUS", c64pla.serialBus);
		c64pla.registerSnapshot(snapshot);
	}

	@Override
	public void cleanState() {
		c64pla.cleanState();
	}

	@Override
	protected void startGPU() {
		frame.setIconImage(getImage("assets/images/c64.png"));
		final VDU vdu = Components.getVDU("primary");
		vdu.connectInput(c64pla.keyboard);
		// connect the VIC-II video chip to the display.
		c64pla.vicii.connectVDU(vdu);
		c64pla.vicii.start();
		vdu.setMode(false);
		// keyboard editor
		((KeyboardUI) Components.getPanel("kbEditor")).init();
		// The keyboard is initialised after the keyboard editor panel.
		c64pla.keyboard.initialise();
		((CBMConfigUI) ConfigManager.getConfigUI(hostId)).updateWidgets();
		GameLoopController.scheduler.connectAudio(c64pla.sidController.audioplugin);
		vdu.startRenderer(true);
	}

	@Override
	protected String[] getTests() {
		return new String[] { "z64kc64" };
	}

	@Override
	public void refreshMachineState() {
		c64pla.vicii.updatePalette();
		c64Config.applyAction(c64pla);
	}

	@Override
	public void refreshSnapshot() {
		c64Config.applyAction(c64pla);
		c64pla.registerSnapshot(snapshot);
	}

	@Override
	public byte[] requestDebugScreenshot() {
		final boolean ntsc = c64pla.vicii.ntsc;
		// The capture window's vertical bounds depend on NTSC or PAL, and palette 1 is used.
		return c64pla.vicii.vdu.requestScreenshot(0x60, 0x180, ntsc ? 0x7 : 0x15, ntsc ? 0xf7 : 0x110, c64pla.vicii.palettes[0x1]);
	}

	@Override
	public PLA getPLA(final String type) {
		// Debugger prefixes "8:" to "11:" return that drive's PLA, "c:" returns the computer, and
		// anything else returns null.
		switch (type) {
		case "8:":
			return c64pla.diskDriveController.getDrivePLA(8);
		case "9:":
			return c64pla.diskDriveController.getDrivePLA(9);
		case "10:":
			return c64pla.diskDriveController.getDrivePLA(10);
		case "11:":
			return c64pla.diskDriveController.getDrivePLA(11);
		case "c:":
			return c64pla;
		default:
			return null;
		}
	}

	@Override
	protected ComputerPLA createPLA() {
		return new C64PLA(hostId);
	}

	@Override
	public void updateDebugScreens() {
		c64pla.vicii.updateDebug();
	}
}
