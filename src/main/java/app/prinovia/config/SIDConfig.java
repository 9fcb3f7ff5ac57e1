/*
 * Turns command-line style options into a pending configuration bit mask and action flags, then
 * applies both to the emulated machine. command walks the arguments, sends names prefixed with '-'
 * or '+' to the option switch and other names to load, then commits the collected bits once
 * through updateUIState. applyAction does the second half: it consumes the pending action flags,
 * loads or resets as they ask, and hands the changed configuration bits to applyState. Bits 0 and
 * 1 choose the CIA chips, bits 2 and 3 the video model, and bit 4 the SID engine.
 */
package app.prinovia.config;

import app.Application;
import app.prinovia.SIDPLA;

import config.CBMConfig;
import config.ConfigConstants;

import gameloop.GameLoopController;

import java.io.File;

import model.commodore64.C64Core;
import model.commodore64.cartridge.CartridgeImage;

import mos.videochip.vicii.DecodeVICII;

public class SIDConfig extends CBMConfig {
    /**
     * Stored by loadCartridge and built into the cartridge port only when applyAction next sees
     * LOAD_CRT.
     */
    CartridgeImage image;
    /**
     * Mask being built during one command call; it starts from requestedStatus and is committed at
     * the end.
     */
    protected int newState;
    private long TTL;

    public SIDConfig(String name) {
        super (name);

        // 3 sets bits 0 and 1 and clears the rest, which applyState reads as the new chip for both
        // CIAs, the PAL video model and SID engine type 0.
        defaultState = 3;
        setConfigFlagMask(defaultState);
        setDriveActionFlagMask(ConfigConstants.UPDATEDRIVEWIDGETS);
    }

    @Override
    public void createSettingsUI(boolean full) {
    }

    @Override
    public void command(String[] args) {
        int pos = 0;
        newState = requestedStatus;
        while (pos < args.length) {
            // Single-character arguments are skipped, so a lone '-' or '+' is neither an option
            // nor a file name.
            if (args[pos].length() > 1) {
                char identifier = args[pos].charAt(0);
                // The returned index lets an option that takes a value consume it, and the pos++
                // below then steps past that value.
                if (identifier == '-' || identifier == '+')
                    pos = command(args[pos].substring(1), identifier, args, pos);
                else
                    load(args[pos], 8);
            }
            pos++;
        }
        // Options are committed together, so "-pal -ntsc" ends as NTSC because only the last write
        // to bits 2 and 3 counts.
        updateUIState(newState);
    }

    private void load(String filename, int device) {
        File file = Application.getFile(filename);
        if (file != null) {
            // Only a .prg suffix, in any letter case, goes to the program buffer; anything else
            // goes to the disk loader for device 8.
            if (filename.toLowerCase().endsWith(".prg")) {
                getFileFormat("prg").prepareFileBuffer(filename);
                setActionFlagMask(ConfigConstants.AUTO_RUN);
            } else {
                super.loadDisk(filename, device, -1);
            }
        }
    }

    /**
     * Handles one option and returns the index of the last argument it used; unknown names are
     * printed and otherwise ignored.
     */
    protected int command(String command, char identifier, String[] args, int pos) {

        switch (command) {
            case "warp":
                // A '-' prefix turns warp mode on and '+' turns it off.
                GameLoopController.setWarpMode(identifier == '-');
                break;
            case "hardreset":
                setActionFlagMask(ConfigConstants.HARDRESET);
                break;
            case "softreset":
                setActionFlagMask(ConfigConstants.RESETPENDING);
                break;
            case "default":
                // newState is reloaded so later options in the same call start from the restored
                // state, not from earlier options.
                restoreState();
                newState = requestedStatus;
                break;
            case "debugcart":
                setActionFlagMask(ConfigConstants.TESTBENCH);
                break;
            case "limitcycles":
                pos++;
                if (pos < args.length) {
                    try {
                        // Read as decimal; a malformed or missing value leaves TTL and the action
                        // flags unchanged.
                        TTL = Long.parseLong(args[pos], 10);
                        setActionFlagMask(ConfigConstants.SET_TTL);

                    } catch (Exception ignored) {
                    }
                }
                break;
            case "ciamodel":
                pos++;
                if (pos < args.length) {
                    switch (args[pos]) {
                        case "0":
                            // 0 clears both CIA bits and 1 sets both; any other value is consumed
                            // and ignored.
                            newState &= ~3;
                            break;
                        case "1":
                            newState |= 3;
                            break;
                    }
                }
                break;
            case "pal":
                newState &= ~(0xC);
                break;
            case "ntsc":
                newState &= ~(0xC);
                newState |= 4;
                break;
            case "ntscold":
                newState |= 0xC;
                break;
            case "sidenginemodel":
                pos++;
                if (pos < args.length) {
                    switch (args[pos]) {
                        case "256":
                            newState &= ~16;
                            break;
                        case "257":
                            newState |= 16;
                            break;
                        default:
                            System.out.println(args[pos]);
                            break;
                    }
                }
                break;
            // This option and the next two consume their value so it is not taken for a file name,
            // but the value has no effect.
            case "VICIIfilter":
                pos++;
                if (pos < args.length) {
                }
                break;
            case "VICIIpalette":
                pos++;
                if (pos < args.length) {
                }
                break;
            case "exitscreenshot":
                pos++;
                if (pos < args.length) {
                }
                break;
            default:
                System.out.println(command);
        }
        return pos;
    }

    private void setButton(String name, int buttonPOS) {
    }

    /**
     * Touches only the groups flagged in differences and reads their new values from status;
     * differences 0x4 with status 0x4 requests NTSC and leaves CIAs and SID alone.
     */
    protected void applyState(int differences, C64Core pla) {
        if ((differences & 1) != 0) {
            pla.cia1.newCIA = (status & 1) != 0;
        }
        if ((differences & 2) != 0) {
            pla.cia2.newCIA = (status & 1) != 0;
        }
        if ((differences & 0xC) != 0) {
            switch (status & 0xC) {
                case 0x00:
                    pla.vicii.requestMode(DecodeVICII.MODEL.PAL);
                    break;
                case 0x4:
                    pla.vicii.requestMode(DecodeVICII.MODEL.NTSC);
                    break;
                case 0xC:
                    pla.vicii.requestMode(DecodeVICII.MODEL.NTSCOLD);
                    break;
            }
        }
        if ((differences & 0x10) != 0) {
            int set = ((status & 0x10) != 0 ? 1 : 0);
            pla.sidController.switch_type(set);
        }
    }

    /**
     * HARDRESET is folded into the local flags by the cartridge and test-bench steps before the
     * reset decision, so this order matters; configuration differences follow, and gpuRefreshCycle
     * runs on every call.
     */
    public void applyAction(SIDPLA pla) {
        int actionFlag = getActionFlag();
        if (actionFlag != 0) {
            boolean loadCRT = (actionFlag & ConfigConstants.LOAD_CRT) != 0;
            if ((actionFlag & ConfigConstants.TESTBENCH) != 0) {
                pla.testBenchON = true;
                // Any cartridge is ejected unless one is being loaded in the same pass, which then
                // replaces it.
                if (!loadCRT) {
                    pla.cartridgePort.eject();
                }
                // Added only to the local copy: it picks the kind of reset when RESETPENDING is
                // set but causes no reset by itself.
                actionFlag |= ConfigConstants.HARDRESET;
            }
            if (loadCRT) {
                pla.cartridgePort.createCartridge(image);
                pla.cartridgePort.owner[3] = 1;
                actionFlag |= ConfigConstants.HARDRESET;
            }
            boolean resetPending = ((actionFlag & ConfigConstants.RESETPENDING) != 0);
            if ((actionFlag & ConfigConstants.LOAD_PRG) != 0) {
                boolean autoLoad = (actionFlag & ConfigConstants.AUTO_RUN) != 0;
                // Loaded when the CPU reaches its idle point; with AUTO_RUN set, the keyboard then
                // types RUN: and return.
                pla.mos6510.execute_at_idle(() -> {
                    if (pla.loadPRG(getFileFormat("prg").dataBuffer, true) && autoLoad) {
                        pla.keyboard.autoPetscii(new int[]{'R', 'U', 'N', ':', 0x0D}, false);
                    }
                    if (!resetPending) {
                        GameLoopController.scheduler.cancelTTL();
                    }
                }, true);
                // A time-to-live of 40,000 requests a reset on expiry; the idle callback cancels
                // it after loading, so the reset fires only if idle is not reached in time.
                if (!resetPending) {
                    Runnable r = () -> setActionFlagMask(ConfigConstants.RESETPENDING);
                    GameLoopController.scheduler.set_TTL(40_000L, r);
                }
            }
            if ((actionFlag & ConfigConstants.AUTOKEY) != 0)
                pla.keyboard.autoPetscii(autokey, !resetPending);
            if (resetPending) {
                if ((actionFlag & ConfigConstants.HARDRESET) == ConfigConstants.HARDRESET)
                    pla.hardReset();
                else
                    pla.softReset();
            }
            // The limitcycles value times ttlMultiplier, with the scheduler's defaultTTL as the
            // expiry handler.
            if ((actionFlag & ConfigConstants.SET_TTL) != 0)
                GameLoopController.scheduler.set_TTL(TTL * ttlMultiplier(), GameLoopController.scheduler.defaultTTL);
        }
        int differences = getConfigDifferences();
        if (differences != 0) {
            applyState(differences, pla);
        }
        pla.gpuRefreshCycle();
    }

    /**
     * Protected so a subclass can scale the limitcycles value; 1 leaves it as given.
     */
    protected int ttlMultiplier() {
        return (1);
    }

    @Override
    public void shutDown() {
    }

    @Override
    public void restoreState() {
        updateUIState(defaultState);
    }


    /**
     * The changed bits returned by setConfigFlagMaskValue choose which button groups are
     * refreshed.
     */
    private void updateUIState(int newStatus) {
        int diff = setConfigFlagMaskValue(newStatus);
        if ((diff & 1) != 0) {
            setButton("cia1", (newStatus & 1) == 0 ? 0 : 1);
        }
        if ((diff & 2) != 0) {
            setButton("cia2", (newStatus & 2) == 0 ? 0 : 1);
        }

        if ((diff & 0xC) != 0) {
            switch (newStatus & 0xC) {
                case 0x00:
                    setButton("vicii", 2);
                    break;
                case 0x4:
                    setButton("vicii", 0);
                    break;
                case 0xC:
                    setButton("vicii", 1);
                    break;
            }
        }
        if ((diff & 0x10) != 0) {
            setButton("sid", (defaultState & 0x10) == 0 ? 0 : 1);
        }
    }

    @Override
    public void loadCartridge(CartridgeImage image) {
        this.image = image;
        setActionFlagMask(ConfigConstants.LOAD_CRT);
    }

    @Override
    protected void createState() {
    }

    @Override
    public void restoreState(byte[] state) {
    }

    @Override
    public boolean include() {
        return false;
    }
}
