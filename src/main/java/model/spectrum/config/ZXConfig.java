/*
 * Holds the ZX Spectrum machine settings as bits of a config flag word and turns them, along with
 * one-shot action flags, into calls on a ZXSpectrumPLA. Input arrives from command-line arguments,
 * the file loaders built in createFileFormat, the settings UI and the datasette. Most of these
 * only record a buffer and set config or action bits. applyAction consumes those bits: it applies
 * changed config bits through applyState, runs any pending cassette command, handles joystick,
 * reset, snapshot, tape and save actions, and then refreshes the display. SNA files are rewritten
 * into the Z80 loader's layout so both formats share one load path, and save and getDefaultSate
 * tie the chosen bits to the global configuration.
 */
package model.spectrum.config;

import app.Application;

import config.Config;
import config.ConfigManager;
import config.ConfigUI;

import debug.DebugUtils;

import files.FileFormat;

import gameloop.GameLoopController;

import input.CustomJoystick;
import input.InputDevice;

import java.io.File;

import model.spectrum.ZXSpectrumPLA;
import model.spectrum.files.ZXZ80Snapshot;

import peripheral.Datasette;

import ui.Components;

public class ZXConfig extends Config {
    /**
     * 0 marks a TAP image and 1 a TZX image, as the loaders in createFileFormat set it; it is
     * passed with tapeBuffer to zx.loadTAP when action bit 0x20 is handled.
     */
    int tapeType = 0;
    byte[] tapeBuffer = new byte[0];

    public final Datasette datasette;

    public CustomJoystick customJoystick = new CustomJoystick();
    /**
     * Index of the control port choice: 0 none, 1 keyboard joystick, 2 gamepad, 3 custom;
     * getDevice maps it to an input device.
     */
    int controlPort = 1; // Joystick

    private final String hostID;

    public ZXConfig(String hostID) {
        super();

        // 0x80000 is the action bit that makes applyAction connect the device for controlPort, so
        // the first pass attaches the default joystick.
        setActionFlagMask(524288);

        datasette = new Datasette(hostID);
        this.hostID = hostID;
    }

    /** Tap load */
    public void loadTAPImage(byte[] buffer, int type) {
        tapeBuffer = buffer;
        tapeType = type;
        // Only bit 0x20 is set, so the tape loads without the reset that the file loaders request
        // with mask 35.
        setActionFlagMask(32);
    }

    @Override
    public void shutDown() {
        // no operation
    }

    @Override
    public void command(String[] commands) {
        for (int i = 0; i < commands.length; i++) {
            // Arguments of zero or one character are skipped, so a lone "-" or "+" is ignored.
            if (commands[i].length() <= 1)
                continue;

            char identifier = commands[i].charAt(0);
            // A leading '-' or '+' marks an option, and the helper returns the index to continue
            // from. Anything else is taken as a file path.
            if (identifier == '-' || identifier == '+') {
                i = command(commands[i].substring(1), identifier, commands, i);
            } else {
                load(commands[i]);
            }
        }
    }

    private void load(String path) {
        System.out.println(path);
        File file = Application.getFile(path);
        if (file != null) {
            // The extension is matched case-insensitively, and files with any other extension are
            // ignored without a message.
            if (path.toLowerCase().endsWith(".tap")) {
                getFileFormat("tap").prepareFileBuffer(path);
            } else if (path.toLowerCase().endsWith(".tzx")) {
                getFileFormat("tzx").prepareFileBuffer(path);
            } else if (path.toLowerCase().endsWith(".sna")) {
                getFileFormat("sna").prepareFileBuffer(path);
            } else if (path.toLowerCase().endsWith(".z80")) {
                getFileFormat("z80").prepareFileBuffer(path);
            }
        }
    }

    private InputDevice getDevice(ZXSpectrumPLA zx, int control_port) {
        // The custom joystick is active only while port 3 is chosen. Port 0 and unknown values
        // fall through to the null device.
        customJoystick.enabled = control_port == 3;
        switch (control_port) {
            case 1: return zx.keyboard.joystick;
            case 2: return Components.getJoystick();
            case 3: return customJoystick.joystick;
            default: return nullDevice;
        }
    }

    protected void applyState(int flags, ZXSpectrumPLA zx) {
        // Bits used here are 0x1f model, 0x20 AY, 0x40 fast load, 0x80 snow, 0x100 traps, 0x200
        // auto stop, 0x400 stereo, 0x800 SID on and 0x1000 SID type; flags holds the changed bits
        // and status holds their new values.
        boolean updateAY = (flags & 0x20) != 0;

        if ((flags & 0x1f) != 0) {
            int mode = status & 0x1f;

            zx.setModel(mode);

            // A model change decides AY on its own: only models 0 to 2 then take the AY bit from
            // status. For example, status 0x21 selects model 1 with AY on.
            updateAY = mode < 3;
            // Mask 3 asks for a hard reset, which applyAction performs in this same pass because
            // applyState runs before the action flags are read.
            setActionFlagMask(3);
        }

        if ((flags & 0x80) != 0) {
            zx.allowSnow = (status & 0x80) != 0;
        }

        if ((flags & 0x40) != 0) {
            zx.tap.setFastLoad((status & 0x40) != 0);
        }

        if ((flags & 0x100) != 0) {
            zx.allowTraps = (status & 0x100) != 0;
        }

        if ((flags & 0x200) != 0) {
            zx.autoStop = (status & 0x200) != 0;
        }

        if ((flags & 0x400) != 0) {
            zx.spectrumAudioController.setStereo((status & 0x400) != 0);
        }

        if ((flags & 0x1000) != 0) {
            // A set bit selects SID type 1 and a clear bit selects type 0, matching the 6581/8580
            // buttons in the UI.
            int sidmodel = (status & 0x1000) != 0 ? 1 : 0;

            zx.spectrumAudioController.switch_sid_type(sidmodel);
        }

        if ((flags & 0x800) != 0) {
            zx.spectrumAudioController.enableSID((status & 0x800) != 0);
            zx.updateGameLoop();

            System.out.println("UPDATE SID");
        }

        if (updateAY) {
            zx.spectrumAudioController.enableAY((status & 0x20) != 0);
        }
    }

    public void applyAction(ZXSpectrumPLA zx) {
        // Changed config bits are applied before any action, so a model switch and the reset it
        // requests happen in one pass.
        int configDifferent = getConfigDifferences();

        if (configDifferent != 0) {
            applyState(configDifferent, zx);
        }

        // Cassette commands and display updates run on every pass, whether or not any action flags
        // are set.
        tapeAction(zx);

        int flags = getActionFlag();

        if (flags != 0) {
            if ((flags & 0x80000) != 0) {
                zx.zx_joystick.connect(getDevice(zx, controlPort));
            }
            boolean requestReset = (flags & 1) != 0;
            if (requestReset) {
                // Bit 0 alone gives a soft reset, and bits 0 and 1 together (mask 3) give a hard
                // reset.
                if ((flags & 3) == 3) {
                    zx.hardReset();
                } else {
                    zx.softReset();
                }
            }
            if ((flags & 4) != 0) {
                // The Z80 loader's return value replaces the low six config bits (model and AY),
                // so the settings follow the loaded snapshot.
                clearAndSetConfigFlagMask(63, ((ZXZ80Snapshot) getFileFormat("z80")).load(zx));

                getConfigDifferences(); // update the current state.
                updateUIState();
            }
            if ((flags & 0x20) != 0) {
                zx.loadTAP(tapeBuffer, tapeType);
                ((ZXConfigUI) ConfigManager.getConfigUI(hostID)).tapePreview.preview(zx.tap);
            }
            if ((flags & 0x80) != 0) {
                ((ZXZ80Snapshot) getFileFormat("z80")).save(zx);
            }
        }

        zx.gpuRefreshCycle();
    }

    public void tapeAction(ZXSpectrumPLA zx) {
        ZXConfigUI ui = (ZXConfigUI) ConfigManager.getConfigUI(hostID);
        // Codes 2 to 6 drive the tape and 7 returns early. Any other positive code just clears the
        // pending action with a zero button mask.
        if (datasette.cassetteAction > 0) {
            int mask = 0;
            switch (datasette.cassetteAction) {
                case 2:
                    // Mask 0x2 reaches updateCassetteButtons only when play reports success.
                    mask = zx.tap.play() ? 0x2 : 0;
                    break;
                case 3:
                    zx.tap.rewind();
                    break;
                case 4:
                    zx.tap.ffwd();
                    break;
                case 5:
                    zx.tap.stop();
                    break;
                case 6:
                    zx.tap.eject();
                    // After eject an empty TAP buffer is loaded, so the machine and the preview
                    // show no tape.
                    zx.loadTAP(new byte[0], 0);
                    ui.tapePreview.preview(zx.tap);
                    break;
                case 7:
                    // the pending action and the display are left untouched
                    return;
            }

            datasette.cassetteAction = 0;
            datasette.updateCassetteButtons(mask);
        }

        // The counter is left-padded to three digits, so 7 is shown as "007".
        ui.getLabel("tapecounter").setText(DebugUtils.leftPad(datasette.timer + "", 3, '0'));

        ui.tapePreview.selectBlock(zx.tap.idxHeader);

        int cyclesPerSeconds = zx.referenceCyclesPerSeconds();

        // Tape positions are counted in machine cycles, and dividing by the reference rate gives
        // whole seconds.
        int current_tape_time = (int) (zx.tap.currentPosition / cyclesPerSeconds);
        int total_tape_time = (int) (zx.tap.calculatedSize / cyclesPerSeconds);

        // Progress is scaled to 0..2000: 30 s of a 120 s tape gives 30*2000/120 = 500. A total of
        // 0 shows full and avoids dividing by zero.
        datasette.progressBar.setValue(total_tape_time == 0 ? 2000 : (current_tape_time * 2000) / total_tape_time);
        ui.getLabel("progress")
                .setText(' ' + Application.timerOutput(current_tape_time, false) + " / " +
                        Application.timerOutput(total_tape_time, true) + ' ');
    }

    protected int command(String cmd, char identifier, String[] commands, int i) {
        switch (cmd) {
            // '-warp' turns warp mode on and '+warp' turns it off.
            case "warp":
                GameLoopController.setWarpMode((identifier == '-'));
                break;
            case "hardreset": {
                setActionFlagMask(3);
                break;
            }
            case "softreset": {
                setActionFlagMask(1);
                break;
            }
            // Unknown options are printed and ignored. i comes back unchanged, so no option here
            // consumes the following arguments.
            default: {
                System.out.println(cmd);
                break;
            }
        }
        return i;
    }

    @Override
    public void createSettingsUI(boolean fullCompatibility) {
        ( (ZXConfigUI) ConfigManager.getConfigUI("zxspectrum")).createSettingsUI(fullCompatibility);
    }

    @Override
    protected FileFormat createFileFormat(String type) {
        switch (type) {
            /** Tape Image */
            case "tap":
                return new FileFormat(type) {
                    @Override
                    public void prepareFileBuffer(byte[] fileBuffer) {
                        tapeBuffer = fileBuffer;
                        tapeType = 0;
                        // 35 is 0x23: a hard reset (bits 0 and 1) followed by a tape load (0x20)
                        // on the next applyAction.
                        setActionFlagMask(35);
                    }
                };
            case "tzx":
                return new FileFormat(type) {
                    @Override
                    public void prepareFileBuffer(byte[] fileBuffer) {
                        tapeBuffer = fileBuffer;
                        tapeType = 1;
                        setActionFlagMask(35);
                    }
                };

            /** Snapshot Image */
            case "sna":
                return new FileFormat(type) {
                    @Override
                    public void prepareFileBuffer(byte[] fileBuffer) {
                        int fileLength = fileBuffer.length;
                        // A 48K SNA file is 27 header bytes plus 49152 bytes of RAM from 0x4000,
                        // and any other size is rejected.
                        if (fileLength != 49179) {
                            System.out.println("Incorrect SNA file size:" + fileLength);
                            return;
                        }

                        // SP is stored little-endian at offset 23. SNA keeps PC on the stack, so
                        // PC is read from RAM at SP, which sits at file offset 27 + SP - 0x4000;
                        // SP 0x8000 reads offsets 16411 and 16412.
                        int _sp = ((fileBuffer[23] & 0xff) | ((fileBuffer[24] & 0xff) << 8));
                        int _pc = (fileBuffer[27 + _sp - 0x4000] & 0xff) |
                                ((fileBuffer[28 + _sp - 0x4000] & 0xff) << 8);

                        // Builds a 30-byte header in the layout the Z80 loader reads, followed by
                        // the 49152 RAM bytes.
                        dataBuffer = new byte[49182];

                        dataBuffer[0] = fileBuffer[22];
                        dataBuffer[1] = fileBuffer[21];
                        dataBuffer[2] = fileBuffer[13];
                        dataBuffer[3] = fileBuffer[14];
                        dataBuffer[4] = fileBuffer[9];
                        dataBuffer[5] = fileBuffer[10];
                        dataBuffer[6] = (byte) _pc;
                        dataBuffer[7] = (byte) (_pc >> 8);
                        // PC has been taken off the stack, so SP moves up by two and wraps at 16
                        // bits: 0xFFFE becomes 0x0000.
                        _sp += 2;
                        _sp &= 65535;
                        dataBuffer[8] = (byte) _sp;
                        dataBuffer[9] = (byte) (_sp >> 8);
                        dataBuffer[10] = fileBuffer[0];
                        dataBuffer[11] = fileBuffer[20];
                        dataBuffer[12] = (byte) (fileBuffer[26] << 1);
                        dataBuffer[13] = fileBuffer[11];
                        dataBuffer[14] = fileBuffer[12];
                        dataBuffer[15] = fileBuffer[5];
                        dataBuffer[16] = fileBuffer[6];
                        dataBuffer[17] = fileBuffer[3];
                        dataBuffer[18] = fileBuffer[4];
                        dataBuffer[19] = fileBuffer[1];
                        dataBuffer[20] = fileBuffer[2];
                        dataBuffer[21] = fileBuffer[8];
                        dataBuffer[22] = fileBuffer[7];
                        dataBuffer[23] = fileBuffer[15];
                        dataBuffer[24] = fileBuffer[16];
                        dataBuffer[25] = fileBuffer[17];
                        dataBuffer[26] = fileBuffer[18];
                        dataBuffer[27] = fileBuffer[19];
                        dataBuffer[28] = fileBuffer[19];
                        dataBuffer[29] = fileBuffer[25];

                        // RAM is copied unchanged from file offset 27 to buffer offset 30.
                        System.arraycopy(fileBuffer, 27, dataBuffer, 30, 49152);

                        // Passing the buffer to the Z80 loader sets its snapshot-load action bit.
                        getFileFormat("z80").prepareFileBuffer(dataBuffer);
                    }
                };
                case "z80":
            // Any unknown type also gets the Z80 loader.
            default: // Format default (Z80).
                return new ZXZ80Snapshot(){
                    @Override
                    public void prepareFileBuffer(byte[] fileBuffer) {
                        super.prepareFileBuffer(fileBuffer);
                        // Action bit 4 makes applyAction load the snapshot into the machine.
                        setActionFlagMask(4);
                    }
                };
        }
    }

    public void save(int flag) {
        // Only the bits in flag are replaced with their requested values, and the other global
        // bits stay as they were.
        Application.globalConfig.ZXConfigFlag &= ~(flag);
        Application.globalConfig.ZXConfigFlag |= (requestedStatus & (flag));
    }

    @Override
    protected int getDefaultSate() {
        // The saved global flags become the defaults that restoreState returns to.
        return Application.globalConfig.ZXConfigFlag;
    }

    @Override
    protected void updateUIState() {
        ConfigUI configUI = ConfigManager.getConfigUI(hostID);

        configUI.getToggleButton("snow").setSelected((requestedStatus & 0x80) != 0);
        configUI.getToggleButton("ay").setSelected((requestedStatus & 0x20) != 0);
        // Model buttons are indexed by the low five bits, the same code that applyState passes to
        // setModel.
        configUI.getGroupedButtons("model").setButton(requestedStatus & 0x1f);

        configUI.getGroupedButtons("sid").setButton(requestedStatus & 0x1000);

        // The checkbox reads "Mono output", so it is ticked when the stereo bit 0x400 is clear.
        configUI.getToggleButton("stereo").setSelected((requestedStatus & 0x400) == 0);

        configUI.getToggleButton("fasttape").setSelected((requestedStatus & 0x40) != 0);
        configUI.getToggleButton("stop").setSelected((requestedStatus & 0x200) != 0);
        configUI.getToggleButton("traps").setSelected((requestedStatus & 0x100) != 0);
    }

    @Override
    public void restoreState() {
        // The requested bits are reset to the defaults first, and then the widgets are synced to
        // them.
        setConfigFlagMaskValue(defaultState);
        updateUIState();
    }
}
