/*
 * Holds the VIC-20 machine settings and turns command-line options and UI changes into pending
 * work for the emulated machine. `command` parses arguments into a working copy of the status bits
 * (`newState`), file loads and action flags, then writes the status bits back and syncs the UI.
 * `applyAction` is then called with the machine: it acts on the set action flags in a fixed order
 * (ports, memory blocks, program load, auto-typed keys, reset, cycle limit) and pushes any changed
 * status bits into the machine. In the status bits, 0x20 selects NTSC when set, and the low five
 * bits (0x1f) are the RAM expansion block mask.
 */
package model.vic20.config;

import app.Application;

import config.CBMConfig;
import config.CBMConfigUI;
import config.ConfigConstants;
import config.ConfigManager;

import gameloop.GameLoopController;
import gameloop.Scheduler;

import input.CustomJoystick;
import input.InputDevice;

import java.io.File;

import model.vic20.VIC20PLA;

import mos.videochip.vic.DecodeVIC;

import ui.Components;

public class VIC20Config extends CBMConfig {

    /**
     * Index into `VIC20ConfigUI.cpNames` and the `getDevice` switch: 0 none, 1 keyboard joystick,
     * 2 gamepad, 3 custom. The settings panel writes it directly.
     */
    int controlPort = 1;

    /**
     * Five-bit expansion block mask chosen by `-memory` or `-default`; it only reaches the status
     * bits when an action with bit 0x80 runs `applyAction`.
     */
    private int memoryConfig = 0;

    /**
     * Cycle limit parsed from `-limitcycles`, handed to the scheduler when `SET_TTL` is acted on.
     */
    private long TTL;

    /**
     * Working copy of the status bits while `command` runs; `-pal`, `-ntsc` and `-default` edit
     * it, and it is written back once at the end.
     */
    protected int newState;

    public VIC20Config(String hostId) {
        super(hostId);
        setDriveActionFlagMask(ConfigConstants.UPDATEDRIVEWIDGETS);
        // Queuing `UPDATE_PORTS` here makes the first `applyAction` connect the default control
        // port device.
        setActionFlagMask(ConfigConstants.UPDATE_PORTS);
    }

    public CustomJoystick customJoystick = new CustomJoystick();

    @Override
    public void createSettingsUI(boolean full) {
        ((VIC20ConfigUI) ConfigManager.getConfigUI(hostID)).createSettingsUI(full);
    }

    @Override
    public void command(String[] args) {
        // Arguments of one character are skipped. A `-` or `+` prefix is an option, and anything
        // else is loaded into drive 8. The option handler returns the index of the last argument
        // it used, so values such as `-8 game.d64` are not read again as files.
        int pos = 0;
        newState = requestedStatus;
        for (; pos < args.length; pos++) {
            if (args[pos].length() > 1) {
                char identifier = args[pos].charAt(0);

                switch (identifier) {
                case '-', '+' -> {
                        pos = command(args[pos].substring(1), identifier, args, pos);
                    }
                default -> {
                        // anything that is not an option is a file to load
                        load(args[pos], 8);
                    }
                }
            }
        }
        // Runs after all arguments, so a later `-pal` or `-ntsc` overrides an earlier one;
        // `-default` discards status changes made by options before it.
        setConfigFlagMaskValue(newState);
        updateUIState();
    }

    private void load(String file, int drive) {
        // A file that `Application.getFile` cannot resolve is skipped without any message.
        File target = Application.getFile(file);
        if (target != null) {
            if (file.toLowerCase().endsWith(".prg")) {
                System.out.println("Attempting to load " + file);
                getFileFormat("prg").prepareFileBuffer(file);
                setActionFlagMask(ConfigConstants.AUTO_RUN);
            } else {
                // Any name without a .prg ending goes to the disk loader for the given drive.
                loadDisk(file, drive, -1);
            }
        }
    }

    /**
     * Handles one option name without its prefix and returns the updated argument index. Options
     * with a value advance `pos` past it; if the value is missing, `pos` ends at `args.length` and
     * the caller's loop stops.
     */
    protected int command(String command, char identifier, String[] args, int pos) {

        switch (command) {
        case "8" -> {
                pos++;
                if (pos < args.length)
                    load(args[pos], 8);
            }
        case "9" -> {
                pos++;
                if (pos < args.length)
                    load(args[pos], 9);
            }
        case "10" -> {
                pos++;
                if (pos < args.length)
                    load(args[pos], 10);
            }
        case "11" -> {
                pos++;
                if (pos < args.length)
                    load(args[pos], 11);
            }
        case "warp" -> {
                // A `-warp` prefix turns warp mode on, and `+warp` turns it off.
                GameLoopController.setWarpMode(identifier == '-');
            }
        case "hardreset" -> {
                setActionFlagMask(ConfigConstants.HARDRESET);
            }
        case "softreset" -> {
                setActionFlagMask(ConfigConstants.RESETPENDING);
            }
        case "default" -> {
                // Reloads the default status bits, so `newState` is read again afterwards, or the
                // final write in `command` would bring back the old bits.
                restoreState();
                newState = requestedStatus;
                memoryConfig = 0;
                setActionFlagMask(128);
            }
        case "debugcart" -> {
                setActionFlagMask(ConfigConstants.TESTBENCH);
            }
        // The value is read as a decimal long. If parsing fails, `TTL` and the action flags stay
        // unchanged.
        case "limitcycles" -> {
                pos++;
                if (pos < args.length) {
                    try {
                        TTL = Long.parseLong(args[pos], 10);
                        setActionFlagMask(ConfigConstants.SET_TTL);
                    } catch (Exception ignored) {

                    }
                }
            }
        case "pal" -> {
                newState &= ~0x20;
            }
        case "ntsc" -> {
                newState |= 0x20;
            }
        case "memory" -> {
                pos++;
                if (pos < args.length) {
                    // Each name maps to a block mask, for example `16k` to 6 (0b00110). An unknown
                    // name keeps the previous `memoryConfig` but still queues the 0x80 action.
                    switch (args[pos]) {
                    case "none" -> memoryConfig = 0;
                    case "all" -> memoryConfig = 31;
                    case "3k" -> memoryConfig = 1;
                    case "8k" -> memoryConfig = 2;
                    case "16k" -> memoryConfig = 6;
                    case "24k" -> memoryConfig = 14;
                    }
                    setActionFlagMask(128);
                }
            }
        // These options only use up their value argument so it is not taken for a file.
        case "VICfilter" -> {
                pos++;
                if (pos < args.length) {
                }
            }
        case "VICpalette" -> {
                pos++;
                if (pos < args.length) {
                }
            }
        case "exitscreenshot" -> {
                pos++;
                if (pos < args.length) {
                }
            }

        default -> {
                // Unknown option names are printed and otherwise ignored.
                System.out.println(command);
            }
        }

        return pos;
    }

    /**
     * Only device 3 enables the custom joystick, so choosing any other port turns it off. Values
     * outside 1 to 3, including 0, get `nullDevice`.
     */
    private InputDevice getDevice(VIC20PLA pla, int device) {

        customJoystick.enabled = device == 3;
        switch (device) {
        case 1 -> {
                return pla.keyboard.joystick;
            }
        case 2 -> {
                return Components.getJoystick();
            }
        case 3 -> {
                return customJoystick.joystick;
            }
        }
        return nullDevice;
    }

    public void applyAction(VIC20PLA pla) {
        int actionFlag = getActionFlag();

        // Drive and tape actions are handled on every call, even when no action flag is set.
        applyDriveAction(pla.diskDriveController);
        tapeAction(pla.cbm1530);

        if (actionFlag != 0) {

            if ((actionFlag & ConfigConstants.TESTBENCH) != 0) {
                // debug cart: enable the test bench and force a hard reset
                pla.testBenchON = true;
                // Only the local copy is changed. `resetPending` is read after this line, so these
                // added bits also count toward the reset decision below.
                actionFlag |= ConfigConstants.HARDRESET;
            }

            if ((actionFlag & ConfigConstants.UPDATE_PORTS) != 0) {
                pla.vic_20_joystick.connect(getDevice(pla, controlPort));
            }

            boolean resetPending = (actionFlag & ConfigConstants.RESETPENDING) != 0;
            if ((actionFlag & 0x80) != 0) {
                // just change config, no reset
                clearAndSetConfigFlagMask(31, memoryConfig);
            }

            if ((actionFlag & ConfigConstants.LOAD_PRG) != 0) {
                // Bit 8 decides whether `RUN` and Return are typed after a successful load.
                boolean autoLoad = (actionFlag
                        & 8) != 0;
                // The load is put off until the CPU is idle; once it runs, it cancels the timeout
                // set below unless a reset was also requested.
                pla.cpu.execute_at_idle(() -> {
                    if (pla.loadPRG(getFileFormat("prg").dataBuffer, true) && autoLoad) {
                        pla.keyboard.autoPetscii(
                                new int[] { 'R', 'U', 'N', ':', 13 },
                                false);
                    }
                    if (!resetPending) {
                        GameLoopController.scheduler.cancelTTL();
                    }
                }, true);

                if (!resetPending) {
                    // hard reset if the program has not been loaded before the time runs out
                    Runnable r = () -> {
                        setActionFlagMask(ConfigConstants.HARDRESET);
                    };
                    // 40,000 is the timeout handed to the scheduler, and the callback only queues
                    // a hard reset for a later `applyAction`.
                    GameLoopController.scheduler.set_TTL(40_000L, r);

                }
            }

            if ((actionFlag & ConfigConstants.AUTOKEY) != 0) {
                pla.keyboard.autoPetscii(autokey, !resetPending);
            }

            if (resetPending) {
                // A hard reset needs every `HARDRESET` bit; a partial match falls back to a soft
                // reset.
                if ((actionFlag & ConfigConstants.HARDRESET) == ConfigConstants.HARDRESET) {
                    pla.hardReset();
                } else {
                    pla.softReset();
                }
            }
            if ((actionFlag & ConfigConstants.SET_TTL) != 0) {
                Scheduler scheduler = GameLoopController.scheduler;
                // The cycle limit from `-limitcycles` is paired with the scheduler's own default
                // timeout action.
                scheduler.set_TTL(TTL, scheduler.defaultTTL);
            }

        }

        // Status bits that differ from what the machine last applied are pushed through
        // `applyState`; the screen is refreshed on every call.
        int differences = getConfigDifferences();
        if (differences != 0) {
            applyState(differences, pla);
        }
        pla.gpuRefreshCycle();
    }

    @Override
    public void restoreState() {
        setConfigFlagMaskValue(defaultState);
        updateUIState();
    }

    protected void setButton(String name, int buttonPOS) {
        // Looks up the named button group in this host's config UI; the UI must already be
        // registered with `ConfigManager`.
        ConfigManager.getConfigUI(hostID).getGroupedButtons(name).setButton(buttonPOS);
    }

    @Override
    protected void updateUIState() {
        // The `vic` group lists NTSC first, so a clear 0x20 bit (PAL) selects index 1.
        setButton("vic", (requestedStatus & 0x20) == 0 ? 1 : 0);
        // Maps each known block mask to its button, for example 14 to index 4 (`24k`). Any other
        // mask leaves the memory buttons as they are.
        switch (requestedStatus & 0x1f) {
        case 0 -> setButton("memoryblocks", 0);
        case 1 -> setButton("memoryblocks", 1);
        case 2 -> setButton("memoryblocks", 2);
        case 6 -> setButton("memoryblocks", 3);
        case 14 -> setButton("memoryblocks", 4);
        case 31 -> setButton("memoryblocks", 5);
        }
    }

    protected void applyState(int differences, VIC20PLA pla) {

        if ((differences & 0x20) != 0) {
            // PAL (bit clear) and NTSC (bit set) each set the VIC chip model and the matching
            // video timing; `switchVideo` gets true only for PAL.
            switch (status & 0x20) {
            case 0 -> {
                    pla.vic.requestMode(DecodeVIC.MODEL.PAL);
                    pla.switchVideo(true);
                }
            case 32 -> {
                    pla.vic.requestMode(DecodeVIC.MODEL.NTSC);
                    pla.switchVideo(false);
                }
            }
        }
        if ((differences & 0x1f) != 0) {
            // Passes the whole five-bit mask whenever any block bit changed.
            pla.setMemory(status & 0x1f);
        }
    }

    @Override
    public void shutDown() {
        CBMConfigUI configUI = ((CBMConfigUI) ConfigManager.getConfigUI(hostID));
        configUI.getSerialUI().close();
    }
}
