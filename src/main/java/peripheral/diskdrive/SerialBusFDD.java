/*
 * Holds the serial-bus floppy drive for one device number and switches between 1541, 1571 and 1581
 * emulation. A model is built on first use and cached, then wired to the shared bus, its LEDs and
 * either the 5.25" or 3.5" medium. The matching disk-image format is then chosen.
 * updateDriveMechanics is the periodic step: it passes drive RAM to the current format and may
 * type an autoload command once a disk is inserted.
 */
package peripheral.diskdrive;

import config.CBMConfigUI;
import config.ConfigManager;

import debug.SystemLog;

import files.DiskImageFormat;

import gameloop.MasterClock;

import java.util.HashMap;
import java.util.Map;

import media.DS_DD_3_5;
import media.DS_DD_5_25;

import pcb.signal.SerialBus;

public abstract class SerialBusFDD
{
  public static final int NONE = 0;
  public static final int C1541 = 1;
  public static final int C1571 = 2;
  public static final int C1581 = 3;
  int requestedModel;
  int currentModel = NONE;
  FloppyDrive currentDriveModel;

  final int driveNumber;
  private final int deviceMask;
  private final int atnaMask;
  private final int fsMask;
  private final SerialBus serialBus;

  private final Map<Integer, FloppyDrive> drives = new HashMap<>();
  private final DS_DD_3_5 floppyDisk35;
  private final DS_DD_5_25 floppyDisk525;

  private DiskImageFormat currentDOS;
  private final DiskImageFormat cbm_dos;
  private final DiskImageFormat cbmDOS10;
  private final String hostId;

  SerialBusFDD(int driveNumber, SerialBus serialBus, String hostId)
  {
    this.driveNumber = driveNumber;
    this.hostId = hostId;
    // Each device number owns three adjacent bus bits, since the shift binds looser than the
    // arithmetic. Drive 8 gives 2, 4 and 8; drive 9 gives 16, 32 and 64.
    this.deviceMask = 1 << (driveNumber - 8) * 3 + 1;
    this.atnaMask = deviceMask << 1;
    this.fsMask = atnaMask << 1;
    this.serialBus = serialBus;
    // The "cbm" format owns the 5.25" disk and "cbm10" owns the 3.5" disk; the casts assume those
    // media types.
    currentDOS = cbm_dos = ConfigManager.getConfig(hostId).getDiskImageFormat("cbm", driveNumber);
    this.floppyDisk525 = (DS_DD_5_25) cbm_dos.disk;
    cbmDOS10 = ConfigManager.getConfig(hostId).getDiskImageFormat("cbm10", driveNumber);
    this.floppyDisk35 = (DS_DD_3_5) cbmDOS10.disk;
  }

  public abstract void updateModel(int model);

  void changeModel(int model)
  {
    if(currentModel == model) return;
    currentModel = model;
    LED led = ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).getLED(driveNumber, 0);
    LED power = ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).getLED(driveNumber, 1);
    // Both LEDs are powered only when a real model is chosen, so NONE leaves them dark.
    led.power(power.power = model != NONE, 0);
    power.power(power.power = model != NONE, 0);
    floppyDisk525.prepareForNewDevice();
    floppyDisk35.prepareForNewDevice();
    // Sets this device's CLK, DATA and SRQ lines through its own mask bits before a drive takes
    // them over.
    serialBus.setCLK(deviceMask);
    serialBus.setDATA(true, deviceMask | atnaMask | fsMask);
    serialBus.setSRQIN(true, deviceMask);
    // A cached drive is reused, so switching back to a model keeps its earlier object.
    if(drives.containsKey(model)) currentDriveModel = drives.get(model);
    else
    {
      switch(model)
      {
        case C1541:
          currentDriveModel = new CBM1541(driveNumber, deviceMask, atnaMask, serialBus, floppyDisk525, led,
                                          hostId);
          break;
        case C1571:
          currentDriveModel = new CBM1571(driveNumber, deviceMask, atnaMask, fsMask, serialBus, floppyDisk525, led,
                                          hostId);
          break;
        case C1581:
          currentDriveModel = new CBM1581(driveNumber, deviceMask, serialBus, floppyDisk35, power, led, hostId);
          break;
        default:
          // NONE or an unknown value stops here, so no drive is connected or reset.
          currentDriveModel.floppyDisk.dirChanged = false;
          return;
      }
      drives.put(model, currentDriveModel);
    }
    // Only the 1581 uses the 3.5" format; every other model uses the 5.25" one.
    currentDOS = currentModel == C1581 ? cbmDOS10 : cbm_dos;
    currentDriveModel.connect_disk();
    currentDriveModel.hardReset();
    currentDriveModel.floppyDisk.change_disk();
    currentDOS.resetStatus();
  }

  void setReferenceClock(MasterClock referenceClock)
  {
    final DS_DD_5_25 floppyDisk525 = this.floppyDisk525;
    // Both media share one reference clock.
    floppyDisk35.clock = floppyDisk525.clock = referenceClock;
    SystemLog.out("Reference clock set");
  }

  void updateDriveMechanics()
  {
    // With no drive selected there is no RAM or disk to update.
    if(currentModel == NONE) return;
    currentDOS.statusChanged(currentDriveModel.getRAM());
    currentDriveModel.floppyDisk.updateDisk();

    if(currentDOS.autoload && currentDriveModel.floppyDisk.inserted)
    {
      // Cleared first, so the command is typed only once per autoload request.
      currentDOS.autoload = false;
      // types LOAD"<name>",<drive>,1 followed by RUN
      int[] start = {76, 79, 65, 68, 34};
      int[] end = {34, 44, 48 + driveNumber, 44, 49, 13, 82, 85, 78, 13};
      String name = currentDOS.files_2[currentDOS.selectedFile].name;

      int[] loadStringBuffer = new int[start.length + name.length() + end.length];
      int q = 0;
      for(int i : start) loadStringBuffer[q++] = i;
      // Each character of the file name is stored as its char code.
      for(int i = 0, l = name.length(); i < l; ++i) loadStringBuffer[q++] = name.charAt(i);
      for(int i : end) loadStringBuffer[q++] = i;
      ConfigManager.getConfigUI(hostId).getToggleButton("drivegpu").setSelected(false);
      ConfigManager.getConfig(hostId).autokey(loadStringBuffer);
    }
  }

  void allowClockReporting(boolean set)
  {
    // Only the 5.25" medium is affected.
    floppyDisk525.allowClockReporting = set;
  }
}
