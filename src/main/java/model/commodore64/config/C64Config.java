/*
 * Holds the C64 machine settings as bit flags and turns them into changes on a running machine.
 * `command` parses command-line style arguments into a scratch copy of the requested flags plus
 * queued action bits, then commits them. `applyAction(C64PLA)` later takes the flag differences
 * and pending actions and pushes each one into the emulated chips, ports, cartridges and
 * scheduler. The UI helpers redraw the settings panel from `requestedStatus`, so the panel shows
 * requested values even before `applyAction` has run.
 */
package model.commodore64.config;

import app.Application;

import config.CBMConfig;
import config.CBMConfigUI;
import config.ConfigConstants;
import config.ConfigManager;
import config.DefaultValues;

import debug.Convert;

import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;
import gameloop.Scheduler;

import input.CustomJoystick;
import input.InputDevice;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.Charset;

import model.commodore64.C64Core;
import model.commodore64.C64PLA;
import model.commodore64.cartridge.CartridgeImage;
import model.commodore64.cartridge.CartridgeManager;

import mos.sid.SID;
import mos.videochip.vicii.DecodeVICII;

import ui.Components;
import ui.video.PaletteManager;

public class C64Config extends CBMConfig {

    int[] passband = new int[]{90, 90};
    int[] gain = new int[]{97, 97};
    /**
     * Indexed by the SID model bit (0 or 1) when `FILTER` is applied, then divided by 1000, so
     * model 0 gets a filter bias of 500/1000 = 0.5 and model 1 gets 0.0.
     */
    int[] bias = new int[]{500, 0};
    /**
     * Handed to `pla.rsuser.setBaud` whenever the `RSBAUD` action is processed.
     */
    double rsuserbaud = 2400;
    /**
     * Passed as the second argument of `rsuser.enable` whenever the `RS232USER` flag changes.
     */
    boolean connectRS232 = false;
    boolean connectModem = true;
    /**
     * Mirrors the `MOUSE` flag, but the mouse device is enabled only if this is true and a control
     * port is also set to device code 3.
     */
    private boolean captureMouse;
    /**
     * Device code per control port, as resolved by `getDevice`: 1 keyboard joystick, 2 host
     * joystick, 3 mouse, 4 custom joystick. The defaults put the mouse on port 1 and the keyboard
     * joystick on port 2.
     */
    final int[] controlPort = new int[]{3, 1};
    /**
     * Scratch copy of `requestedStatus` while arguments are parsed; the option handler edits it
     * and `command(String[])` commits it once at the end.
     */
    protected int newState;
    /**
     * Cycle limit read by `limitcycles`; it is scaled by `ttlMultiplier` when `SET_TTL` is
     * applied.
     */
    private long TTL;
    final SIDConfig sidConfig;
    /**
     * Used only to show the save dialog for a PIA dump, starting in the application's jar
     * directory.
     */
    private final FileLoader binLoader = new FileLoader(new FileFormat[]{getFileFormat("bin")}, "", new File(Application.jarDir));
    public CartridgeManager cartridgeManager = new CartridgeManager();
    /**
     * Slot 0 uses the default key set; slot 1 is built from the arrow keys plus Ctrl.
     */
    public CustomJoystick[] customJoystick = new CustomJoystick[2];//port1 and port2

    /**
     * Queues `STEREOSID` and `UPDATE_PORTS` so that the first `applyAction` sets up the SID chips
     * and wires both control ports, even when no flag differs.
     */
    public C64Config(String name) {
        super(name);
        sidConfig = new SIDConfig(this);
        customJoystick[0] = new CustomJoystick();
        customJoystick[1] = new CustomJoystick(new int[]{KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_CONTROL});
        setDriveActionFlagMask(ConfigConstants.UPDATEDRIVEWIDGETS);
        setActionFlagMask(ConfigConstants.STEREOSID | ConfigConstants.UPDATE_PORTS);
    }

    @Override
    protected int getDefaultSate() {
        // Reads the global value that `save()` writes, so saved settings become the defaults for
        // the next session.
        return Application.globalConfig.C64ConfigFlag;
    }

    @Override
    public void createSettingsUI(boolean full) {
        ((C64ConfigUI) ConfigManager.getConfigUI(hostID)).createSettingsUI(full);
    }

    @Override
    public void command(String[] args) {
        // Walks the arguments left to right. An argument of length 1 (even a lone "-") is skipped.
        // Arguments starting with '-' or '+' go to the option handler, which returns the index of
        // the last value it consumed; anything else is loaded as a file on device 8. Example:
        // ["-8", "a.d64", "-warp"]: pos 0 hands "8" over, the handler consumes index 1 and returns
        // 1, the loop moves to 2, and warp turns on.
        char identifier;
        // Starting from the requested state means flags not named in the arguments keep their
        // current values.
        newState = requestedStatus;
        int pos = 0;
        while (pos < args.length) {
            if (args[pos].length() > 1) {
                identifier = args[pos].charAt(0);
                switch (identifier) {
                    // short Arguments
                    case '-':
                    case '+':
                        pos = command(args[pos].substring(1), identifier, args, pos);
                        break;
                    //Filenames
                    default:
                        load(args[pos], 8);
                        break;
                }
            }
            pos++;
        }
        // Committed once after every argument, so options that touch the same bits combine in
        // order, and the later option wins.
        setConfigFlagMaskValue(newState);
        updateUIState();
    }

    /**
     * Picks a loader by lowercase extension: .prg, .crt and .reu go to their file formats, and any
     * other name is treated as a disk image for the given device. Nothing happens when `getFile`
     * returns null.
     */
    private void load(String filename, int device) {
        File file = Application.getFile(filename);
        if (file != null) {
            if (filename.toLowerCase().endsWith(".prg")) {
                getFileFormat("prg").prepareFileBuffer(filename);
                // `AUTO_RUN` by itself does nothing; `applyAction` reads it only while handling
                // `LOAD_PRG`.
                setActionFlagMask(ConfigConstants.AUTO_RUN);
            } else if (filename.toLowerCase().endsWith(".crt")) {
                getFileFormat("crt").prepareFileBuffer(filename);
            } else if (filename.toLowerCase().endsWith(".reu")) {
                getFileFormat("reu").prepareFileBuffer(filename);
            } else {
                loadDisk(filename, device, -1);
            }
        }
    }

    /**
     * `command` is the option name without its sign, and `identifier` is that sign. An option that
     * takes a value pre-increments `pos` and checks the bound, so a missing value at the end is
     * just skipped. The return value is the index of the last argument consumed.
     */
    protected int command(String command, char identifier, String[] args, int pos) {

        switch (command) {
            case "kernal":
                if (++pos < args.length) {

                }
                break;
            // "-8 file" through "-11 file" load the next argument onto drive number 8 to 11.
            case "8":
                if (++pos < args.length) {
                    load(args[pos], 8);
                }
                break;
            case "9":
                if (++pos < args.length) {
                    load(args[pos], 9);
                }
                break;
            case "10":
                if (++pos < args.length) {
                    load(args[pos], 10);
                }
                break;
            case "11":
                if (++pos < args.length) {
                    load(args[pos], 11);
                }
                break;
            case "warp":
                // "-warp" turns warp mode on; "+warp" turns it off.
                GameLoopController.setWarpMode(identifier == '-');
                break;
            case "hardreset":
                setActionFlagMask(ConfigConstants.HARDRESET);
                break;
            case "softreset":
                setActionFlagMask(ConfigConstants.RESETPENDING);
                break;
            case "cartcrt":
                if (++pos < args.length) {
                    getFileFormat("crt").prepareFileBuffer(args[pos]);
                }
                break;
            case "default":
                // `restoreState` commits the defaults at once. `newState` is then reloaded, so
                // options later in the same command build on the defaults instead of the older
                // snapshot overwriting them at commit.
                restoreState();
                newState = requestedStatus;
                break;
            case "debugcart":
                // `TESTBENCH` also makes `applyAction` set `testBenchON` and add the `HARDRESET`
                // bits. All cartridges are removed and drive 0 gets the default 5.25" model.
                setActionFlagMask(ConfigConstants.TESTBENCH);
                cartridgeManager.clearALL();
                setDriveModel(0, default525());
                break;
            case "limitcycles":
                if (++pos < args.length) {
                    try {
                        // Parsed as a decimal long. A value that does not parse is ignored and
                        // `SET_TTL` is not queued.
                        TTL = Long.parseLong(args[pos], 10);
                        setActionFlagMask(ConfigConstants.SET_TTL);
                    } catch (Exception e) {
                    }
                }
                break;
            case "ciamodel":
                if (++pos < args.length) {
                    // "0" clears both CIA bits and "1" sets both; any other value leaves them
                    // unchanged.
                    switch (args[pos]) {
                        case "0":
                            newState &= ~(ConfigConstants.CIA1 | ConfigConstants.CIA2);
                            break;
                        case "1":
                            newState |= ConfigConstants.CIA1 | ConfigConstants.CIA2;
                            break;
                    }
                }
                break;
            case "pal":
                // `NTSCMask` lies within `OLDNTSCMask`: pal clears the whole field, ntsc clears it
                // and then sets only `NTSCMask`, and ntscold sets the whole field. These are the
                // three values `applyState` and `updateVICIIUI` switch on.
                newState &= ~ConfigConstants.OLDNTSCMask;
                break;
            case "ntsc":
                newState &= ~ConfigConstants.OLDNTSCMask;
                newState |= ConfigConstants.NTSCMask;
                break;
            case "ntscold":
                newState |= ConfigConstants.OLDNTSCMask;
                break;
            case "sidenginemodel":
                if (++pos < args.length) {
                    // "256" clears the `SID` bit and "257" sets it; any other value is only
                    // printed.
                    switch (args[pos]) {
                        case "256":
                            newState &= ~ConfigConstants.SID;
                            break;
                        case "257":
                            newState |= ConfigConstants.SID;
                            break;
                        default:
                            System.out.println(args[pos]);
                            break;
                    }
                }
                break;
            case "cpmcart":
                setActionFlagMask(ConfigConstants.LOAD_CPM);
                // Cartridge slot numbers used with `updateCRT`: 4 for CP/M, 3 for GeoRAM, 5 for
                // REU.
                cartridgeManager.updateCRT(4);
                break;
            case "georam":
                setActionFlagMask(ConfigConstants.LOAD_GEO);
                cartridgeManager.updateCRT(3);
                break;
            case "georamsize":
                if (++pos < args.length) {

                }
                break;
            case "reu":
                setActionFlagMask(ConfigConstants.ENABLE_REU);
                cartridgeManager.updateCRT(5);
                break;
            case "reusize":
                if (++pos < args.length) {
                    // Each size doubles the one before, and the slider position is its step count
                    // from 128: 128→0, 256→1, and so on up to 16384→7. Any other size leaves the
                    // slider where it is.
                    switch (args[pos]) {
                        case "128":
                            cartridgeManager.getREUSlider().setValue(0);
                            break;
                        case "256":
                            cartridgeManager.getREUSlider().setValue(1);
                            break;
                        case "512":
                            cartridgeManager.getREUSlider().setValue(2);
                            break;
                        case "1024":
                            cartridgeManager.getREUSlider().setValue(3);
                            break;
                        case "2048":
                            cartridgeManager.getREUSlider().setValue(4);
                            break;
                        case "4096":
                            cartridgeManager.getREUSlider().setValue(5);
                            break;
                        case "8192":
                            cartridgeManager.getREUSlider().setValue(6);
                            break;
                        case "16384":
                            cartridgeManager.getREUSlider().setValue(7);
                            break;
                    }
                }
                break;
            case "VICIIfilter":
                if (++pos < args.length) {

                }
                break;
            case "VICIIpalette":
                if (++pos < args.length) {
                    // Only a .vpl file is accepted. Its bytes become the "custom" VIC-II palette
                    // and the global default, and `CHANGE_PALETTE` makes the next `applyAction`
                    // select it.
                    if (args[pos].endsWith(".vpl")) {
                        File f = Application.getFile(args[pos]);
                        if (f != null) {
                            PaletteManager.createPalette("vicii", "custom", Application.readFile(f));
                            DefaultValues.viciiPalette = "custom";
                            setActionFlagMask(ConfigConstants.CHANGE_PALETTE);
                        }
                    } else {
                        System.out.println("Unsupported file type for palette. Requires .vpl");
                    }
                }
                break;
            case "exitscreenshot":
            case "exitscreenshotvicii":
                if (++pos < args.length) {

                }
                break;
            case "sid2address":
                if (++pos < args.length) {
                    // Addresses are parsed as hex. Option sidN sets address slot N-2, so
                    // sid2address writes slot 0 and sid8address writes slot 6.
                    sidConfig.updateSIDAddress(0, Convert.convertToInt(args[pos], 16));
                }
                break;
            case "sid3address":
                if (++pos < args.length) {
                    sidConfig.updateSIDAddress(1, Convert.convertToInt(args[pos], 16));
                }
                break;
            case "sid4address":
                if (++pos < args.length) {
                    sidConfig.updateSIDAddress(2, Convert.convertToInt(args[pos], 16));
                }
                break;
            case "sid5address":
                if (++pos < args.length) {
                    sidConfig.updateSIDAddress(3, Convert.convertToInt(args[pos], 16));

                }
                break;
            case "sid6address":
                if (++pos < args.length) {
                    sidConfig.updateSIDAddress(4, Convert.convertToInt(args[pos], 16));
                }
                break;
            case "sid7address":
                if (++pos < args.length) {
                    sidConfig.updateSIDAddress(5, Convert.convertToInt(args[pos], 16));

                }
                break;
            case "sid8address":
                if (++pos < args.length) {
                    sidConfig.updateSIDAddress(6, Convert.convertToInt(args[pos], 16));
                }
                break;
            case "stereosid":
                if (++pos < args.length) {
                    int number = Convert.convertToInt(args[pos]);
                    // Only 0 to 7 is accepted, and it is used directly as the selection index of
                    // `numberOfSIDs`.
                    if (number >= 0 && number < 8) {
                        sidConfig.numberOfSIDs.setSelectedIndex(number);
                    }
                }
                break;
            case "moncommands":
                if (++pos < args.length) {
                    File mon = Application.getFile(args[pos]);
                    if (mon != null && mon.exists()) {
                        byte[] buffer = Application.readFile(mon);
                        String filecontents = new String(buffer, Charset.defaultCharset());
                        // Lines are split on LF or CRLF. `MONCOMMANDS` hands them to the
                        // breakpoint handler on the next `applyAction`.
                        monCommands = filecontents.split("\\r?\\n");
                        setActionFlagMask(ConfigConstants.MONCOMMANDS);
                    } else {
                        System.out.println("File not found");
                    }
                } else {
                    System.out.println("missing filename");
                    System.out.println(command + " not implemented");
                }
                break;
            default:
                System.out.println(command + " not implemented");
                break;
        }
        return pos;
    }

    /**
     * Selects position `buttonPOS` in the grouped button set named `name` on this host's settings
     * UI.
     */
    protected void setButton(String name, int buttonPOS) {
        ConfigManager.getConfigUI(hostID).getGroupedButtons(name).setButton(buttonPOS);
    }

    /**
     * Handles only the flags set in `differences`, and reads each new value from `status`, not
     * `requestedStatus`. Flags that did not change are never pushed into the hardware again.
     */
    protected void applyState(int differences, C64PLA pla) {
        if ((differences & ConfigConstants.CIA1) != 0) {
            pla.cia1.newCIA = (status & ConfigConstants.CIA1) != 0;
        }
        if ((differences & ConfigConstants.CIA2) != 0) {
            pla.cia2.newCIA = (status & ConfigConstants.CIA2) != 0;
        }
        if ((differences & ConfigConstants.OLDNTSCMask) != 0) {
            switch (status & ConfigConstants.OLDNTSCMask) {
                case 0b00_00:
                    pla.vicii.requestMode(DecodeVICII.MODEL.PAL);
                    break;
                case ConfigConstants.NTSCMask:
                    pla.vicii.requestMode(DecodeVICII.MODEL.NTSC);
                    break;
                case ConfigConstants.OLDNTSCMask:
                    pla.vicii.requestMode(DecodeVICII.MODEL.NTSCOLD);
                    break;
            }
        }
        if ((differences & ConfigConstants.GREYDOT) != 0) {
            pla.vicii.grey_dot = (status & ConfigConstants.GREYDOT) != 0;
            System.out.println("GREY DOT=" + ((status & ConfigConstants.GREYDOT) != 0));
        }
        if ((differences & ConfigConstants.SID) != 0) {
            int set = (status & ConfigConstants.SID) != 0 ? 1 : 0;
            // `SID` bit set selects engine type 1, clear selects type 0.
            pla.sidController.switch_type(set);
        }
        if ((differences & ConfigConstants.MOUSE) != 0) {
            captureMouse = (status & ConfigConstants.MOUSE) != 0;
            // The mouse is active only if capture is on and one of the ports holds device code 3.
            // The toggle button is kept in step so a capture change from elsewhere shows in the
            // UI.
            pla.mouse.enabled = captureMouse && (controlPort[0] == 3 || controlPort[1] == 3);
            ConfigManager.getConfigUI(hostID).getToggleButton("mouse").setSelected(captureMouse);
        }
        if ((differences & ConfigConstants.RS232USER) != 0) {
            pla.rsuser.enable((status & ConfigConstants.RS232USER) != 0, connectRS232);
        }
        if ((differences & ConfigConstants.DACUSER) != 0) {
            pla.setUserportDAC((status & ConfigConstants.DACUSER) != 0);
        }
        if ((differences & ConfigConstants.SYNCSCREEN) != 0) {
            pla.vicii.syncRefreshRate((status & ConfigConstants.SYNCSCREEN) != 0);
        }
        if ((differences & ConfigConstants.ENABLERESID) != 0) {
            // Sets the static `SID.rs` and the controller's engine, then queues `STEREOSID` so the
            // SID setup is applied again for the new engine.
            SID.rs = (status & ConfigConstants.ENABLERESID) != 0;
            pla.sidController.reSIDEngineON((status & ConfigConstants.ENABLERESID) != 0);
            setActionFlagMask(ConfigConstants.STEREOSID);
        }
        if ((differences & ConfigConstants.DISABLERESIDFILTER) != 0) {
            // The flag is inverted, so a set bit disables the filter. Only SID 0 is affected.
            pla.sidController.getSID(0).enable_filter((status & ConfigConstants.DISABLERESIDFILTER) == 0);
        }
        if ((differences & ConfigConstants.CUSTOMICLOGIC) != 0) {
            pla.customICLogic = (status & ConfigConstants.CUSTOMICLOGIC) != 0;
        }
        if ((differences & ConfigConstants.DRIVEGPU) != 0) {
            pla.setDriveGPU((status & ConfigConstants.DRIVEGPU) != 0);
        }
        if ((differences & ConfigConstants.MODEMOFF) != 0) {
            // Also inverted: `MODEMOFF` set means the modem is disconnected.
            pla.rsuser.rs232.connectModem = (status & ConfigConstants.MODEMOFF) == 0;
        }
    }

    /**
     * Runs in a fixed order: changed flags, drive actions, tape, cartridge updates, then queued
     * actions. `gpuRefreshCycle` is always called last, even when nothing was pending.
     */
    public void applyAction(C64PLA pla) {

        int differences = getConfigDifferences();

        if (differences != 0) {
            applyState(differences, pla);
        }
        applyDriveAction(pla.diskDriveController);
        tapeAction(pla.cbm1530);

        if (cartridgeManager.updateRequired) {
            cartridgeManager.apply(pla);
        }

        int actionFlag = getActionFlag();
        if (actionFlag != 0) {
            // The subclass hook sees the action bits before the built-in handling below, but not
            // the `HARDRESET` bits added for `TESTBENCH`.
            applyAction(pla, actionFlag);

            if ((actionFlag & ConfigConstants.TESTBENCH) != 0) {
                pla.testBenchON = true;
                // Added only to the local copy. The reset block runs only when `RESETPENDING` is
                // also present, and then the full `HARDRESET` bit pattern picks a hard reset.
                actionFlag |= ConfigConstants.HARDRESET;
            }
            if ((actionFlag & ConfigConstants.UPDATE_PORTS) != 0) {
                // Port 1 drives CIA1 port B and port 2 drives CIA1 port A. Port 1's mouse gets
                // mask 0x40 and port 2's gets 0x80. If both ports pick the mouse, 0x80 wins
                // because it is assigned last.
                customJoystick[0].enabled = controlPort[0] == 4;
                customJoystick[1].enabled = controlPort[1] == 4;

                int ctrl1 = controlPort[0];
                if (ctrl1 == 3) {
                    pla.mouseMask = 0x40;
                }
                pla.cia1.PB.device2 = getDevice(pla, ctrl1);

                int ctrl2 = controlPort[1];
                if (ctrl2 == 3) {
                    pla.mouseMask = 0x80;
                }
                if (ctrl2 == 4) {//port 2 uses the second custom joystick
                    // Both ports store code 4 for "custom joystick", so port 2's code is raised to
                    // 5 to reach the second custom joystick instead of the first.
                    ctrl2++;
                }
                pla.cia1.PA.device2 = getDevice(pla, ctrl2);

                pla.mouse.enabled = captureMouse && (ctrl1 == 3 || ctrl2 == 3);
            }
            if ((actionFlag & ConfigConstants.STEREOSID) != 0) {
                sidConfig.apply(pla);
            }
            if ((actionFlag & ConfigConstants.CHANGE_PALETTE) != 0) {
                pla.vicii.selectPalette("custom");
            }
            if ((actionFlag & ConfigConstants.LOAD_REU) != 0) {
                pla.cartridgePort.insertREU(getFileFormat("reu").dataBuffer);
            }
            if ((actionFlag & ConfigConstants.FILTER) != 0) {//Init of the SID filter bias
                // The model is taken from the requested `SID` bit. Example: with the bit clear,
                // model 0 gives `bias[0]` / 1000 = 0.5.
                int model = (requestedStatus & ConfigConstants.SID) != 0 ? 1 : 0;
                pla.sidController.getSID(0).adjust_filter_bias((double) bias[model] / 1000);
            }
            if ((actionFlag & ConfigConstants.PIADUMP) != 0) {
                FileFormat bin = getFileFormat("bin");
                bin.dataBuffer = piaDump(pla);
                // The dump is taken at once, but the save dialog runs on its own thread so this
                // method does not wait for the user.
                new Thread(() -> {
                    binLoader.chooser(2).popupFileSelector("Save " + hostID + " PIA", "Save");
                }, "Save PIA").start();
            }
            if ((actionFlag & ConfigConstants.RSBAUD) != 0) {
                pla.rsuser.setBaud(rsuserbaud);
            }
            boolean resetPending = (actionFlag & ConfigConstants.RESETPENDING) != 0;
            if ((actionFlag & ConfigConstants.LOAD_PRG) != 0) {
                boolean autoLoad = (actionFlag & ConfigConstants.AUTO_RUN) != 0;
                // The load waits until the CPU is idle. With `AUTO_RUN`, the PETSCII codes 82, 85,
                // 78, 58, 13 type "RUN:" and Return. With no reset pending, a 40,000 TTL is armed
                // that would request a hard reset; the idle callback cancels it, so the reset only
                // fires if the load never starts in time.
                pla.mos6510.execute_at_idle(() -> {
                    if (pla.loadPRG(getFileFormat("prg").dataBuffer, true)) {
                        if (autoLoad) {
                            // types RUN: followed by return
                            pla.keyboard.autoPetscii(new int[]{82, 85, 78, 58, 13}, false);
                        }
                    }
                    if (!resetPending) {
                        GameLoopController.scheduler.cancelTTL();
                    }
                }, true);
                if (!resetPending) {
                    Runnable r = () -> {
                        setActionFlagMask(ConfigConstants.HARDRESET);
                    };
                    GameLoopController.scheduler.set_TTL(40_000, r);
                }
            }
            if ((actionFlag & ConfigConstants.AUTOKEY) != 0) {
                // Passes `!resetPending` as the flag, so typing is set up differently when a reset
                // is in the same batch.
                pla.keyboard.autoPetscii(autokey, !resetPending);
            }
            if (resetPending) {
                // The drive GPU is switched off, and its toggle cleared, before any reset. The
                // idle address is refreshed after the reset, so later `execute_at_idle` work uses
                // the post-reset value.
                pla.setDriveGPU(false);
                ConfigManager.getConfigUI(hostID).getToggleButton("drivegpu").setSelected(false);
                if ((actionFlag & ConfigConstants.HARDRESET) == ConfigConstants.HARDRESET) {
                    pla.hardReset();
                } else {
                    pla.softReset();
                }
                pla.mos6510.updateIdleAddress();
                System.out.println("RESET");
            }
            if ((actionFlag & ConfigConstants.SET_TTL) != 0) {
                Scheduler scheduler = GameLoopController.scheduler;
                // The parsed limit times `ttlMultiplier`, with the scheduler's default TTL as the
                // second argument.
                scheduler.set_TTL(TTL * ttlMultiplier(), scheduler.defaultTTL);
            }
            if ((actionFlag & ConfigConstants.MONCOMMANDS) != 0) {
                GameLoopController.breakpoint(monCommands);
                // Cleared after being handed over, so the same monitor commands are not passed on
                // again by a later action.
                monCommands = new String[0];
            }
        }
        pla.gpuRefreshCycle();
    }

    /**
     * Turns a port device code into an input device; any code outside 1 to 5, for example 0, gives
     * `nullDevice`.
     */
    private InputDevice getDevice(C64Core pla, int device) {
        switch (device) {
            case 1:
                return pla.keyboard.joystick;
            case 2:
                return Components.getJoystick();
            case 3:
                return pla.mouse;
            case 4:
                return customJoystick[0].joystick;
            case 5:
                return customJoystick[1].joystick;
            default:
                return nullDevice;
        }
    }

    /**
     * Empty hook called with the raw action bits before the shared handling; subclasses add
     * machine-specific actions here.
     */
    protected void applyAction(C64PLA pla, int actionFlag) {
    }

    /**
     * Scale applied to the `limitcycles` value; 1 here, so the limit is used as given.
     */
    protected int ttlMultiplier() {
        return 1;
    }

    @Override
    public void shutDown() {
        CBMConfigUI configUI = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
        configUI.getSerialUI().close();
    }

    @Override
    public void restoreState() {
        // Commits `defaultState` straight away and redraws the UI; `applyAction` then pushes the
        // differences into the machine.
        setConfigFlagMaskValue(defaultState);
        updateUIState();
    }

    /**
     * Built from `requestedStatus`. The filter and modem buttons show the inverse of their flag
     * bits, because a set bit means off.
     */
    @Override
    protected void updateUIState() {
        setButton("cia1", (requestedStatus & ConfigConstants.CIA1) == 0 ? 0 : 1);
        setButton("cia2", (requestedStatus & ConfigConstants.CIA2) == 0 ? 0 : 1);
        updateVICIIUI(requestedStatus);
        setButton("sid", (requestedStatus & ConfigConstants.SID) == 0 ? 0 : 1);

        ConfigManager.getConfigUI(hostID).getToggleButton("resid").setSelected((requestedStatus & ConfigConstants.ENABLERESID) != 0);
        ConfigManager.getConfigUI(hostID).getToggleButton("filter").setSelected((requestedStatus & ConfigConstants.DISABLERESIDFILTER) == 0);
        ConfigManager.getConfigUI(hostID).getToggleButton("icglue").setSelected((requestedStatus & ConfigConstants.CUSTOMICLOGIC) != 0);
        ConfigManager.getConfigUI(hostID).getToggleButton("syncscreen").setSelected((requestedStatus & ConfigConstants.SYNCSCREEN) != 0);
        ConfigManager.getConfigUI(hostID).getToggleButton("modem").setSelected((requestedStatus & ConfigConstants.MODEMOFF) == 0);
    }

    /**
     * Maps the video field and grey-dot bit to a button: PAL gives 3, or 4 with grey dot; NTSC
     * gives 0, or 2 with grey dot; old NTSC always gives 1.
     */
    protected void updateVICIIUI(int newStatus) {
        switch (newStatus & ConfigConstants.OLDNTSCMask) {
            case 0b00_00:
                setButton("vicii", (newStatus & ConfigConstants.GREYDOT) == 0 ? 3 : 4);
                break;
            case ConfigConstants.NTSCMask:
                setButton("vicii", (newStatus & ConfigConstants.GREYDOT) == 0 ? 0 : 2);
                break;
            case ConfigConstants.OLDNTSCMask:
                setButton("vicii", 1);
                break;
        }
    }

    @Override
    public void loadCartridge(CartridgeImage image) {
        // Every cartridge insert, including .crt files given as arguments, also queues a hard
        // reset.
        cartridgeManager.updateCRT(image);
        setActionFlagMask(ConfigConstants.HARDRESET);
    }

    @Override
    protected FileFormat createFileFormat(String type) {
        // "crt" parses the bytes into a `CartridgeImage` and inserts it. "reu" keeps the bytes,
        // queues both the REU load and enable, and selects cartridge slot 5. "bin" only writes its
        // buffer. Every other type comes from the superclass.
        switch (type) {
            case "crt":
                return new FileFormat("crt") {
                    @Override
                    public void prepareFileBuffer(byte[] buffer) {
                        dataBuffer = buffer;
                        CartridgeImage image = new CartridgeImage();
                        image.populate(dataBuffer);
                        C64Config.this.loadCartridge(image);
                    }

                };
            case "reu":
                return new FileFormat("reu") {
                    @Override
                    public void prepareFileBuffer(byte[] buffer) {
                        dataBuffer = buffer;
                        C64Config.this.setActionFlagMask(ConfigConstants.LOAD_REU | ConfigConstants.ENABLE_REU);
                        C64Config.this.cartridgeManager.updateCRT(5);
                    }

                };
            case "bin":
                return new FileFormat("bin") {
                    @Override
                    public void write(String filename) {
                        Application.writeFile(new File(filename), dataBuffer);
                    }

                };
        }
        return super.createFileFormat(type);
    }

    public void toggleMouse() {
        toggleConfigFlagMask(ConfigConstants.MOUSE);
    }

    public void save() {
        // Bits 5 and 7 to 10 (mask 0x7A0) are cleared, so those settings are never stored in the
        // persisted default.
        Application.globalConfig.C64ConfigFlag = requestedStatus & ~(0b0111_1010_0000);
    }

    /**
     * Copies the 16 blocks from `getMemoryBlock(16, i)` back to back into a 256 KiB buffer,
     * keeping the low 8 bits of each int. Bytes past the copied data stay zero.
     */
    protected byte[] piaDump(C64PLA pla) {
        final byte[] pia = new byte[256 * 1024];
        int pos = 0;
        for (int i = 0; i < 16; i++) {
            int[] ram = pla.memoryBlockManager.getMemoryBlock(16, i);
            for (int data : ram) {
                pia[pos++] = (byte) data;
            }
        }
        return pia;
    }

}
