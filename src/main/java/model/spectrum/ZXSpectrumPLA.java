/*
 * Wires a Z80 core, the ULA video chip, beeper, AY and optional SID audio, keyboard, joystick and
 * a tape image into one emulated Spectrum, with behaviour selected by a model number. The CPU
 * reaches memory and ports through overridden bus hooks. Memory goes through four 16K slots in
 * bank, which paging writes repoint into the eight RAM pages of banks, and port accesses are
 * decoded from address bits. Each master clock tick first clocks the ULA, then runs or stalls the
 * CPU according to cpuMode, which the bus hooks set when the ULA reports contention, and then
 * advances the tape and audio plugin. setModel sets clock speed, ROM and 128K features, and the
 * constructor calls it with model 1.
 */
package model.spectrum;

import config.ConfigManager;

import debug.DebugUtils;

import gameloop.GameLoopController;
import gameloop.MasterClock;

import input.InputDevice;

import model.spectrum.config.ZXConfig;
import model.spectrum.config.ZXConfigUI;
import model.spectrum.files.TAPImage;

import pcb.ComputerPLA;
import pcb.GPU;
import pcb.signal.MaskableInterrupt;

import rom.ROMHandler;

import dalnolix.DecodeZ80;
import dalnolix.Z80;
import dalnolix.Z80Core;

public class ZXSpectrumPLA extends ComputerPLA {

    /**
     * Whether the paged ROM's tape-loading entry may be trapped; setROM sets it for each model and
     * ROM index.
     */
    private boolean trapsAvailable = true;

    /**
     * Last value written to the paging port: bits 0-2 pick the RAM page at 0xC000, bit 3 the
     * screen page, bit 4 the ROM, and bit 5 locks paging.
     */
    public int OUT7ffd = 0;
    public int OUT1ffd = 0;
    public int currentModel = 0;

    /**
     * Reads at or above this address keep the previous DATA and writes are dropped; setModel
     * lowers it to 0x8000 for model 0.
     */
    public int memoryTop = 0x10000;
    public boolean allowSnow = true;
    public boolean allowTraps = true;
    public boolean autoStop = true;

    /**
     * ANDed with an address and compared with 0x4000 to decide contention. 0xc000 matches only
     * 0x4000-0x7FFF, while 0x4000 also matches 0xC000-0xFFFF, for when a contended page is mapped
     * there.
     */
    private int contendedmask = 0xc000;
    /**
     * Both flags have bit 2 set, so isFetchCycle still reports a fetch. The clock masks them with
     * 3, leaving 2 for a plain stall or 3 for a stall followed by a deferred port read.
     */
    private static final int CONTENDED = 6;
    private static final int CONTENDEDIO = 7;

    boolean ear = false;
    boolean mic = false;
    boolean micHiToLo = false;
    /**
     * Set once the program drives MIC high and cleared by a fast load; the tape motor runs only
     * while it is set.
     */
    boolean micReady;
    boolean spectrum128;

    /**
     * True while the paging port accepts writes; a paging write with bit 5 set clears it until a
     * reset.
     */
    boolean allowRom128 = false;

    /**
     * Eight 16K RAM pages. bank holds the four slots the CPU sees, indexed by address >> 14, and
     * slot 0 is the ROM.
     */
    public final int banks[][] = new int[8][0x4000];
    private final int bank[][] = new int[4][];

    public final SpectrumAudioController spectrumAudioController;
    public final TAPImage tap = new TAPImage() {
        @Override
        protected boolean motorON() {
            // The tape advances only while play is on and the program has raised MIC.
            return play & micReady;
        }

        @Override
        protected void smartStop() {
            // Stops only after a MIC high-to-low edge recorded with autoStop on, then clears the
            // flag so one edge stops the tape once.
            if (micHiToLo) {
                stop();
                micHiToLo = false;
            }
        }

        @Override
        protected void setPulse(boolean state) {
            super.setPulse(state);
            // Mirrors the tape pulse into beeper.mic, which ULA port reads report in bit 6.
            beeper.mic = pulse;
        }

        @Override
        public boolean play() {

            if (super.play()) {
                zxConfig.datasette.cassetteAction = 2;
                return true;
            }

            return false;

        }

        @Override
        public void stop() {
            super.stop();
            zxConfig.datasette.cassetteAction = 5;
            if (fastLoad) {
                GameLoopController.setTempWarpMode(false);
            }
        }

        @Override
        protected int referenceClock() {
            return masterClock.cycles_per_second;
        }

        @Override
        public boolean fastLoader() {
            // Past the end of the tape there is no block to load, so the trap falls back to normal
            // execution.
            if (!eoi) {
                return currentBlock.fastLoad(ZXSpectrumPLA.this);
            }
            return false;
        }
    };

    private boolean tapAvailable = false;
    private final ZXKeyboard zxKeyboard;

    public final Z80Core z80;
    public final ULA gpu;

    final ZXBeeper beeper;
    public final AY audio;
    private int cpuMode = 0;
    private final ZXConfig zxConfig;

    public ZXSpectrumPLA() {

        super("zxspectrum");

        zxConfig = (ZXConfig) ConfigManager.getConfig("zxspectrum");

        spectrumAudioController = new SpectrumAudioController(masterClock);
        beeper = spectrumAudioController.beeper;
        audio = spectrumAudioController.audio;

        // Default 48K layout: slot 1 holds page 5 (the screen), slot 2 page 2 and slot 3 page 0.
        // Slot 0 is filled by setROM.
        bank[3] = banks[0];
        bank[2] = banks[2];
        bank[1] = banks[5];

        // The interrupt is triggered only while allowTrigger is set and some flag is pending;
        // reset clears allowTrigger.
        MaskableInterrupt irq = new MaskableInterrupt() {
            @Override
            public void stateChange() {
                update();
            }

            @Override
            public void update() {
                flags = newFlag;
                trigger = allowTrigger && flags != 0;
            }

            @Override
            public void reset() {
                super.reset();
                allowTrigger = false;
            }
        };

        // The bus hooks below read gpu, which is assigned right after this call.
        cpu = z80 = new Z80(this, irq, new MaskableInterrupt()) {

            @Override
            protected void prepareRefreshCycle() {
                if (allowSnow && (IR.getValue() & contendedmask) == 0x4000 && currentModel != 5) {
                    gpu.snow(z80.R.value);
                }
            }

            @Override
            protected void refreshCycle() {
                super.refreshCycle();
                if (allowSnow && (AB & contendedmask) == 0x4000 && currentModel != 5) {
                }
            }

            // phase counter of the current I/O read
            int count = 0;

            // Handles the early (t2 true) and late phases of an IN. It returns false, and the real
            // read in readPort() happens once count reaches 2, either at once or after a
            // contention stall.
            @Override
            protected boolean readPort(boolean t2) {

                if (t2) {
                    count = 0;
                    readPortEarly();
                } else {
                    readPortLate();
                }
                return false;

            }

            // An even port, or an odd port in the contended range, stalls while the ULA contends.
            // Otherwise count starts at 1, so the next late phase reads at once: with the ULA
            // idle, port 0x7FFE sets count 1 and readPortLate makes it 2 and reads.
            private void readPortEarly() {
                if (gpu.contended && ((AB & 1) == 0 || ((AB & (contendedmask | 1)) == 0x4001))
                        && currentModel != 5) {
                    cpuMode |= CONTENDED;
                } else {
                    count = 1;
                }
            }

            // An odd port in the contended range keeps stalling, and on the second count it sets
            // CONTENDEDIO so the clock does the read after the stall. Other ports read directly on
            // count 2. closeINPort calls this again, so an access that stalled early still reaches
            // 2.
            private void readPortLate() {
                if ((AB & (contendedmask | 1)) == 0x4001 && gpu.contended && currentModel != 5) {
                    cpuMode |= ++count == 2 ? CONTENDEDIO : CONTENDED;
                } else {
                    if (++count == 2) {
                        readPort();
                    }
                }
            }

            @Override
            public void readPort() {

                // ULA port. Each zero bit in the high address byte selects one keyboard half-row,
                // and the rows are ANDed into the low five bits: AB 0xFEFE selects row 0 only, and
                // 0x00FE selects all eight. Bits 5 and 7 read high, and bit 6 reads high when EAR
                // or the tape signal is set.
                if ((AB & 1) == 0) {
                    DATA = 0x1f;
                    int bits = AB >> 8;
                    for (int i = 0; i < 8; i++) {
                        if ((bits & 1) == 0) {
                            DATA = DATA & zxKeyboard.readPort(i);
                        }
                        bits = bits >> 1;
                    }
                    DATA |= !ear && !beeper.mic ? 0xA0 : 0xE0;
                } else if ((AB & 0xff) == 0xcf && spectrumAudioController.sidON) {
                    DATA = spectrumAudioController.sid.io.getByte(AB >> 8);
                } else if ((AB & 0xff) == 0x1f) {
                    DATA = zx_joystick.port0.getValue();
                } else if (spectrumAudioController.enabled && (AB & 0xc002) == 0xC000) {
                    DATA = audio.getData();
                } else if (currentModel == 5) {
                    DATA = 0xff;
                } else {
                    // Unassigned port returns the ULA bus value. On 128K models with paging
                    // unlocked, an address with bits 15 and 1 clear also pages memory with that
                    // value.
                    DATA = gpu.bus;
                    if (allowRom128 && (AB & 0x8002) == 0x0000) {
                        set7ffd(DATA);
                    }
                }
                DL.value = DATA;
            }

            @Override
            protected int irqPortValue() {
                return 0xff;
            }

            @Override
            protected void closePort() {
                // Odd ports in the contended range add a stall at the end of the access.
                if ((AB & (contendedmask | 1)) == 0x4001 && gpu.contended
                        && currentModel != 5) {
                    cpuMode |= CONTENDED;
                }
            }

            @Override
            protected void closeINPort() {
                readPortLate();
            }

            @Override
            public void writePort() {

                // Bit 4 drives EAR and the beeper and bit 3 drives MIC. Bits 3-4 together set the
                // beeper level, so DATA 0x18 gives 3 and 0x08 gives 1.
                if ((AB & 1) == 0) {
                    gpu.setBorder(DATA);
                    beeper.beepON = ear = (DATA & 16) != 0;
                    // Computed before mic is updated, so it compares against the old level and is
                    // set only on a MIC high-to-low edge; smartStop reads it.
                    micHiToLo = autoStop & mic & (DATA & 0x08) == 0;
                    mic = (DATA & 0x08) == 0x08;
                    micReady |= mic;
                    // With the tape stopped, MIC going low also clears the signal read back on bit
                    // 6.
                    if (!tap.play) {
                        beeper.mic &= mic;
                    }
                    beeper.setLevel(DATA >> 3 & 0x03);
                }
                if ((AB & 0xff) == 0xcf) {
                    spectrumAudioController.sid.io.setByte(AB >> 8, DATA);
                }
                // AY ports need bit 15 set and bit 1 clear. Bit 14 chooses register select
                // (0xFFFD) over data write (0xBFFD).
                if ((AB & 0x8002) == 0x8000) {
                    if ((AB & 0x4000) != 0) {
                        audio.setRegister(DATA);
                    } else {
                        audio.setData(DATA);
                    }
                }
                if (allowRom128 && (AB & 0x8002) == 0x0000) {
                    set7ffd(DATA);
                }
            }

            @Override
            protected void writePort(boolean t2) {

                // The first phase of an OUT stalls under the same rule as readPortEarly. The
                // second writes and then stalls again for odd ports in the contended range.
                if (t2) {
                    if (gpu.contended && ((AB & 1) == 0 || ((AB & (contendedmask | 1)) == 0x4001))
                            && currentModel != 5) {
                        cpuMode |= CONTENDED;
                    }
                } else {
                    writePort();
                    if ((AB & (contendedmask | 1)) == 0x4001 && gpu.contended
                            && currentModel != 5) {
                        cpuMode |= CONTENDED;
                    }
                }
            }

            @Override
            public boolean isFetchCycle() {
                // A fetch is reported only in mode 0 or in a freshly flagged contention (6 or 7),
                // not during a stall (2, 3) or the resume tick (1).
                return super.isFetchCycle() && (cpuMode == 0 || (cpuMode & 4) == 4);
            }

            @Override
            protected void MREQ() {
                // Stalls when the address lies in contended RAM while the ULA contends.
                memory.AB = AB;
                if (gpu.contended && (AB & contendedmask) == 0x4000) {
                    cpuMode |= CONTENDED;
                }
            }

            @Override
            protected void MREQNoDelay() {
                // On model 5, MREQ, including its memory.AB update, is skipped.
                if (currentModel != 5) {
                    MREQ();
                }
            }

            @Override
            protected void setAB() {
                memory.AB = AB;
            }
        };

        // The ULA starts with page 5 as screen memory and shares the CPU's interrupt line.
        gpu = new ULA(masterClock, banks[5], irq, this);

        cpu.defaultState();

        ZXConfig config = (ZXConfig) ConfigManager.getConfig(hostID);

        keyboard = zxKeyboard = new ZXKeyboard(config.customJoystick) {
            @Override
            public void alt() {
                altKey();
            }
        };

        // currentModel starts at 0, so this call differs and runs the full model setup.
        setModel(1);

    }

    /**
     * On model 5, an address whose top nibble is 1 sets OUT1ffd. The ROM index takes OUT7ffd bit 4
     * as bit 0 and OUT1ffd bit 2 as bit 1, so 0x10 with 0x04 gives ROM 3. Other models, or model 5
     * with address bit 14 set, update OUT7ffd and remap slot 3, the screen page and the ROM.
     */
    public void set7ffd(int value) {

        if (currentModel == 5 && (AB & 0xf000) == 0x1000) {

            OUT1ffd = value;
            setROM(((OUT7ffd & 0x10) >> 4) | ((OUT1ffd & 0x04) >> 1));

            if ((OUT1ffd & 0x01) == 1) {
                System.out.println("Special mode not implemented!");
            }

        } else if (currentModel != 5 || (AB & 0x4000) != 0) {

            OUT7ffd = value;
            bank[3] = banks[value & 0x07];
            gpu.setMemory((value & 0x08) == 0 ? banks[5] : banks[7]);
            if (currentModel == 5) {
                setROM(((OUT7ffd & 0x10) >> 4) | ((OUT1ffd & 0x04) >> 1));
                // On model 5, pages 4-7 (bit 2) are contended; on other 128K models, odd pages
                // (bit 0). Mask 0x4000 extends contention to 0xC000-0xFFFF.
                contendedmask = (value & 4) != 0 ? 0x4000 : 0xc000;
            } else {
                setROM((value & 0x10) >> 4);
                contendedmask = (value & 1) != 0 ? 0x4000 : 0xc000;
            }

            allowRom128 = (value & 0x20) == 0;
        }

    }

    /**
     * Fills ROM slot 0 for the current model. Trapping is enabled for ROM 1 on models 3 and 4, ROM
     * 3 on model 5, and for the single ROM of the other models.
     */
    private void setROM(int rom) {
        switch (currentModel) {
            case 3:
                bank[0] = ROMHandler.getROM("zx128_rom" + rom, "default");
                trapsAvailable = rom == 1;
                break;
            case 4:
                bank[0] = ROMHandler.getROM("zxplus2_rom" + rom, "default");
                trapsAvailable = rom == 1;
                break;
            case 5:
                bank[0] = ROMHandler.getROM("zxplus3_rom" + rom, "default");
                trapsAvailable = rom == 3;
                break;
            default:
                bank[0] = ROMHandler.getROM("zx48_rom", "default");
                trapsAvailable = true;
                break;
        }
    }

    /**
     * Switches between 48K and 128K behaviour: tape mode, AY, ROM 0, paging unlock and clock
     * speed. In 48K mode it also restores the fixed page layout.
     */
    private void set128(boolean set) {
        spectrum128 = set;
        tap.spectrum48KMode = !spectrum128;
        spectrumAudioController.enableAY(set);
        setROM(0);
        allowRom128 = spectrum128;
        if (!spectrum128) {
            contendedmask = 0xc000;
            bank[3] = banks[0];
            gpu.setMemory(banks[5]);
        }
        updateGameLoop();
        // Recomputed after spectrum48KMode changed above, then the tape preview is refreshed.
        tap.calculateSize();
        ((ZXConfigUI) ConfigManager.getConfigUI(hostID)).tapePreview.preview(tap);
    }

    @Override
    public void gpuRefreshCycle() {
        gpu.displayThisFrame = true;
    }

    public void loadTAP(byte buffer[], int tapeType) {
        // tapeType 1 parses TZX data and any other value TAP. Traps stay off when the parsed tape
        // is already at its end.
        if (tapeType == 1) {
            tap.prepareTZX(buffer);
        } else {
            tap.prepareTAP(buffer);
        }
        tapAvailable = !tap.eoi;
        tap.calculateSize();
    }

    @Override
    public void restoreState(byte savedState[]) {
    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    protected void createState() {
    }

    @Override
    public GPU getCurrentGPU() {
        return gpu;
    }

    @Override
    public void updateGameLoop() {
        // Model 2 runs at 3,527,500 Hz, models 3 and up at 3,546,900 Hz and the rest at 3,500,000
        // Hz. Clocks are scheduled at 50 frames per second, and the SID clock is added only when
        // the SID is on.
        if (currentModel == 2) {
            masterClock.cycles_per_second = 3_527_500;
        } else {
            masterClock.cycles_per_second = currentModel >= 3 ? 3_546_900 : 3_500_000;
        }

        spectrumAudioController.sidClock.cycles_per_second = 1_000_000;

        if (spectrumAudioController.sidON) {
            GameLoopController.scheduler.initialise_clocks(masterClock, spectrumAudioController.sidClock, 50.0, 1);
        } else {
            GameLoopController.scheduler.initialise_clocks(masterClock, 50.0);
        }
    }

    @Override
    public int getTime() {
        return 0;
    }

    @Override
    public int referenceCyclesPerSeconds() {
        return masterClock.cycles_per_second;
    }

    @Override
    public int peek(int address) {
        // Reads through the current slots with no memoryTop check; 0xC123 reads slot 3 at offset
        // 0x0123.
        return bank[address >> 14][address & 0x3fff];
    }

    @Override
    public int getDATA() {
        // On a fetch at this ROM entry with traps allowed and a tape loaded, playback starts. A
        // successful fast load returns 0xC9, the Z80 RET opcode, so the routine returns at once;
        // otherwise the case falls through to a normal read.
        switch (AB) {
            case 0x0556: // LD-BYTES
                if (trapsAvailable && z80.isFetchCycle() && tapAvailable && allowTraps) {
                    tap.play();
                    if (tap.fastLoad && tap.fastLoader()) {   // fastLoad
                        micReady = false;
                        DATA = 0xc9;
                        break;
                    }
                }

            default:
                // At or above memoryTop DATA keeps its previous value, such as for 0x9000 on model
                // 0.
                DATA = AB < memoryTop ? bank[AB >> 14][AB & 0x3fff] : DATA;
        }

        return DATA;
    }

    @Override
    public void setDATA() {
        // ROM below 0x4000 and addresses at or above memoryTop ignore writes.
        if (AB > 0x3fff && AB < memoryTop) {
            bank[AB >> 14][AB & 0x3fff] = DATA;
        }
    }

    public final ZX_joystick zx_joystick = new ZX_joystick();

    public static class ZX_joystick {

        private InputDevice joy = new InputDevice();

        final InputDevice port0 = new InputDevice() {
            @Override
            public int getValue() {
                // reverse the order of the four direction bits, keep fire (bit 4), then invert
                int data = joy.getValue();
                // Joy value 0x01 reverses to 0x08 and inverts to 0x17; 0x11 keeps fire and gives
                // 0x18 ^ 0x1f = 0x07.
                int newValue = data & 0x0f;
                int reverse = 0;
                for (int i = 0; i < 4; i++) {
                    reverse = reverse << 1;
                    reverse |= newValue & 1;
                    newValue = newValue >> 1;
                }
                data = (data & 0x10) | reverse;
                data = data ^ 0x1f;
                return data & 0x1f;
            }
        };

        public void connect(InputDevice joy) {
            // Sets the previously connected device's value to 0xff before replacing it.
            this.joy.value = 0xff;
            this.joy = joy;
        }

    }

    @Override
    protected MasterClock initialiseClock() {
        return new MasterClock() {
            {
                cycles_per_second = 3_500_000;

            }

            @Override
            public void clockCycle() {

                // The ULA is clocked before the CPU, so contention it reports this tick is seen by
                // the decision below.
                ZXSpectrumPLA pla = ZXSpectrumPLA.this;
                ((ULA) pla.gpu).clockCycle();

                switch (pla.cpuMode) {

                    // Modes 0 and 1 run the CPU; 1 marks the first tick after a stall and is reset
                    // to 0.
                    case 0:
                    case 1:
                        if (pla.cpuMode == 1) {
                            pla.cpuMode = 0;
                        }
                        pla.cpu.clockCycle();
                        break;

                    // A fresh flag such as 7 becomes 3 here and is handled as a stall in the same
                    // tick.
                    case 6:
                    case 7: // CONTENDED
                        pla.cpuMode &= 3;   // advance the cpuMode to 2 or 3, then fall through
                    case 2:
                    case 3: // IO decision CONTENDED0 - CONTENDED1
                        // While the ULA contends, the CPU does not clock. Once it is free, mode 3
                        // first does the deferred port read with the attribute latch on the bus,
                        // and mode 1 lets the CPU run next tick.
                        if (!gpu.contended) {
                            if (pla.cpuMode == 3) {
                                gpu.bus = ((ULA) gpu).attributeLatch;
                                z80.readPort();
                            }
                            pla.cpuMode = 1;
                        }
                        break;

                }

                // Tape and audio advance every tick, even while the CPU is stalled.
                pla.tap.clockcycle();
                pla.spectrumAudioController.audioplugin.clockCycle();

            }
        };
    }

    public void setModel(int model) {
        // Acts only on a change of model. Model 0 limits memory to 0x8000, and models 3 and up
        // enable 128K features.
        if (currentModel != model) {
            currentModel = model;
            memoryTop = model == 0 ? 0x8000 : 0x10000;
            ((ULA) gpu).setModel(model);
            set128(model >= 3);
        }
    }

    @Override
    public void setClockSpeed(int clockSpeed) {
    }

    @Override
    protected int idleAddress() {
        return 0x15de;
    }

    @Override
    public void updateRAM(int address, int data) {
        // Writes below 0x4000 are ignored, but unlike setDATA there is no memoryTop limit.
        if (address >= 0x4000) {
            bank[address >> 14][address & 0x3fff] = data;
        }
    }

    @Override
    public void hardReset() {
        // After the soft reset, the ULA, audio and tape are reset too.
        softReset();
        gpu.reset();
        spectrumAudioController.reset();
        tap.hardReset();
    }

    public void softReset() {
        // Restores the default paging: page 5 as screen, page 0 at 0xC000, both port values 0, the
        // 48K contention mask and ROM 0. Paging unlocks again on 128K models.
        cpu.defaultState();
        allowRom128 = spectrum128;
        gpu.setMemory(banks[5]);
        OUT1ffd = 0;
        OUT7ffd = 0;
        bank[3] = banks[0];
        contendedmask = 0xc000;
        setROM(0);
    }

    @Override
    public String disassemble(boolean fetchCycle) {
        return DecodeZ80.disassemble(this, fetchCycle);
    }

    @Override
    public String getStateLabels() {
        return super.getStateLabels()
                + "  GFX  ATT  BUS  T             GPU";
    }

    @Override
    public String getStateValues() {
        // Adds ULA latches, bus value, ticks since gpu.lastClock against 70908 on 128K or 69888 on
        // 48K, and the contention flag.
        return super.getStateValues()
                + " " + DebugUtils.hex(4, gpu.gfxLatch) + " " + DebugUtils.hex(2, gpu.attributeLatch) + " " + DebugUtils.hex(2, gpu.bus) + " " + (masterClock.tick - gpu.lastClock) + "/" + (spectrum128 ? 70908 : 69888) + " " + gpu.contended;
    }

}
