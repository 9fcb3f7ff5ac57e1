/*
 * Sets up the ZX Spectrum machine. This covers a file menu for loading snapshots and tapes and for
 * saving Z80 snapshots, reset actions routed through ZXConfig commands, and start-up wiring of the
 * GPU, VDU, keyboard and audio. The ZXSpectrumPLA from createPLA is returned for every PLA
 * request.
 */
package model.spectrum;

import config.ConfigManager;

import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;

import java.io.File;

import model.MicroComputer;
import model.spectrum.config.ZXConfig;
import model.spectrum.files.TAPLoader;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

public class StartZXSpectrum extends MicroComputer {
   /**
    * Field initializers run after the superclass constructor, so this cast sees whatever pla that
    * constructor set.
    */
   private final ZXSpectrumPLA zxpla = (ZXSpectrumPLA) pla;
   private final ZXConfig zxConfig = (ZXConfig) ConfigManager.getConfig(hostId);

   public StartZXSpectrum() {
      super(8);

      hardReset.addActionListener(e -> zxConfig.command(new String[]{"-hardreset"}));
      softReset.addActionListener(e -> zxConfig.command(new String[]{"-softreset"}));

      FileLoader fileLoader = new FileLoader(new FileFormat[]{zxConfig.getFileFormat("sna"), zxConfig.getFileFormat("tap"), zxConfig.getFileFormat("tzx"), zxConfig.getFileFormat("z80")}, "program", new File(paths.getFilename(hostId + "_PRG")));

      fileMenu.add(fileLoader.getAction(1));

      FileLoader save = new FileLoader(new FileFormat[]{zxConfig.getFileFormat("z80")}, "Z80 snapshot", new File(paths.getFilename(hostId + "_PRG"))) {
         @Override
         public void prepareForSave() {
            zxConfig.setActionFlagMask(128);

            if (!GameLoopController.isRunning)
               StartZXSpectrum.this.refreshMachineState();
         }
      };

      fileMenu.add(save.getAction(3));

      FileLoader tapLoader = new TAPLoader("TAP", new File(jarDir), zxConfig) {

         @Override
         public void newFile() {
            // A new tape starts with an empty TAP buffer.
            zxConfig.getFileFormat("tap").prepareFileBuffer(new byte[0]);
         }
      };

      fileMenu.add(zxConfig.datasette.tapeMenu(tapLoader));

      fileMenu.addSeparator();
      fileMenu.add(reset);
      fileMenu.addSeparator();
      fileMenu.add(suspend);
   }

   @Override
   protected void startGPU() {
      frame.setIconImage(getImage("assets/images/spectrum.png"));
      final VDU vdu = Components.getVDU("primary");
      zxpla.gpu.connectVDU(vdu);
      zxpla.gpu.start();
      vdu.setMode(false);
      vdu.connectInput(zxpla.keyboard);
      // Connects the plugin the audio controller has selected at start. Later enableSID, enableAY
      // and setStereo calls reconnect through the scheduler themselves.
      GameLoopController.scheduler.connectAudio(zxpla.spectrumAudioController.audioplugin);
      vdu.startRenderer(true);
   }

   @Override
   public byte[] requestDebugScreenshot() {
      return new byte[0];
   }

   @Override
   protected String[] getTests() {
      return new String[0];
   }

   @Override
   public void refreshMachineState() {
      zxpla.gpu.updatePalette();
      zxConfig.applyAction(zxpla);
   }

   @Override
   public PLA getPLA(final String type) {
      return pla;
   }

   @Override
   protected ComputerPLA createPLA() {
      return new ZXSpectrumPLA();
   }

   @Override
   public void updateDebugScreens() {
      zxpla.gpu.updateDebug();
   }

   @Override
   protected String extraStatus() {
      // Appends the GPU frame count after a space.
      return " " + zxpla.gpu.frames();
   }

}
