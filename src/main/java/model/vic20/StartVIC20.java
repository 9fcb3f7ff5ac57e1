/*
 * Builds the VIC20 host on top of MicroComputer. The constructor takes the VIC20PLA and
 * VIC20Config for this hostId and adds PRG loading, tape, disk-image, reset, snapshot and
 * application entries to the menus. It finishes by selecting PAL video. startGPU later joins the
 * VIC chip to the primary VDU, keyboard and audio. Snapshot registrations are rebuilt from the
 * live PLA parts each time a handler is requested.
 */
package model.vic20;

import app.ApplicationManager;

import config.CBMConfigUI;
import config.ConfigManager;
import config.KeyboardUI;
import config.SnapshotHandler;

import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import media.DiskFileLoader;

import model.MicroComputer;
import model.vic20.config.VIC20Config;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

/** Commodore VIC20 computer. */
public class StartVIC20 extends MicroComputer {

  private final VIC20PLA vic20pla;
  private final VIC20Config vic20Config;

  public StartVIC20() {
    super(7);
    // pla must already hold the VIC20PLA that createPLA returns, or this cast throws.
    vic20pla = (VIC20PLA) pla;
    vic20Config = (VIC20Config) ConfigManager.getConfig(hostId);

    FileLoader fileLoader =
        new FileLoader(
            new FileFormat[] {vic20Config.getFileFormat("prg")},
            "prg",
            new File(paths.getFilename(hostId + "_PRG")));
    fileMenu.add(fileLoader.getAction(1));
    fileMenu.add(vic20pla.cbm1530.menu());
    DiskFileLoader diskFileLoader =
        ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).getDiskFileLoader();
    // One entry for each device number 8 to 11, the same numbers getPLA maps to drive PLAs.
    JMenu disk = new JMenu("Attach Disk Image");
    disk.add(new JMenuItem(diskFileLoader.getAction(1, 8)));
    disk.add(new JMenuItem(diskFileLoader.getAction(1, 9)));
    disk.add(new JMenuItem(diskFileLoader.getAction(1, 10)));
    disk.add(new JMenuItem(diskFileLoader.getAction(1, 11)));
    fileMenu.add(disk);
    vic20Config.reset(true);
    // Both resets go through the config's command parser rather than calling the PLA directly.
    hardReset.addActionListener((ActionEvent e) -> vic20Config.command(new String[] {"-hardreset"}));
    softReset.addActionListener((ActionEvent e) -> vic20Config.command(new String[] {"-softreset"}));
    fileMenu.add(reset);
    fileMenu.add(snapshotMenu);
    fileMenu.add(suspend);
    final JMenuItem testbench = new JMenuItem("TestBench");
    testbench.addActionListener((ActionEvent ev) -> ApplicationManager.startApp("testbench", new String[] { hostId }));
    final JMenuItem assembler = new JMenuItem("Assembler");
    assembler.addActionListener((ActionEvent e) -> ApplicationManager.getApp("assembler").startUp(new String[] {hostId}));
    appMenu.add(assembler);
    appMenu.add(testbench);
    // kernal is only assigned inside switchVideo, so this must run before the CPU fetches from
    // 0xe000 to 0xffff. It also moves the clock from its default NTSC flag to the PAL rate.
    vic20pla.switchVideo(true);
    resetSnapshotHandler();
  }

  @Override
  public SnapshotHandler getSnapshotHandler() {
    // Re-registering on each request means the handler always names the current config, memory,
    // CPU, VIC, VIA and serial bus objects.
    resetSnapshotHandler();
    return snapshot;
  }

  /**
   * clear comes first so that repeated calls don't stack duplicate entries. The PLA then adds its
   * own entries last.
   */
  private void resetSnapshotHandler() {
    snapshot.clear();
    snapshot.register("VIC20SETTINGS", vic20Config);
    snapshot.register("VIC20MEM", vic20pla);
    snapshot.register("MAINCPU", vic20pla.mos6502.state);
    snapshot.register("VIC", vic20pla.vic);
    snapshot.register("VIA1", vic20pla.VIA1);
    snapshot.register("VIA2", vic20pla.VIA2);
    snapshot.register("SBUS", vic20pla.serialBus);
    vic20pla.registerSnapshot(snapshot);
  }

  @Override
  protected void startGPU() {
    frame.setIconImage(getImage("assets/images/c64.png"));
    // The VDU is connected before the VIC starts, and the keyboard editor panel is initialised
    // before the keyboard so that both share the same mapping.
    VDU vdu = Components.getVDU("primary");
    vic20pla.vic.connectVDU(vdu);
    vic20pla.vic.start();
    vdu.setMode(false);
    vdu.connectInput(vic20pla.keyboard);
    ((KeyboardUI) Components.getPanel("kbEditor")).init();
    vic20pla.keyboard.initialise();
    ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).updateWidgets();
    // Audio is attached to the scheduler before rendering begins.
    GameLoopController.scheduler.connectAudio(vic20pla.vic.audio.audioplugin);
    vdu.startRenderer(true);
  }

  @Override
  public byte[] requestDebugScreenshot() {
    return vic20pla.vic.vdu.requestScreenshot(568, 284, 24, 284, 27, 284, vic20pla.vic.palettes[1]);
  }

  @Override
  protected String[] getTests() {
    return new String[] {"z64kvic20"};
  }

  @Override
  public void refreshMachineState() {
    vic20pla.vic.updatePalette();
    vic20Config.applyAction(vic20pla);
  }

  /**
   * Prefixes "8:" to "11:" select a drive's PLA and "c:" selects the computer. Any other string is
   * printed and yields null, so callers must check for it.
   */
  @Override
  public PLA getPLA(String type) {
    switch (type) {
      case "8:":
        return vic20pla.diskDriveController.getDrivePLA(8);
      case "9:":
        return vic20pla.diskDriveController.getDrivePLA(9);
      case "10:":
        return vic20pla.diskDriveController.getDrivePLA(10);
      case "11:":
        return vic20pla.diskDriveController.getDrivePLA(11);
      case "c:":
        return pla;
      default:
        System.out.println("unknown type " + type);
    }
    return null;
  }

  @Override
  protected ComputerPLA createPLA() {
    return new VIC20PLA(hostId);
  }

  @Override
  public void updateDebugScreens() {
    vic20pla.vic.updateDebug();
  }
}
