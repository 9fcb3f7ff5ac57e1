package model.atari2600;

import config.ConfigManager;

import debug.DebugUtils;

import gameloop.GameLoopController;
import gameloop.MasterClock;

import input.InputDevice;

import java.awt.event.KeyEvent;

import model.atari2600.cartridge.Atari2600_Cartridge;
import model.atari2600.cartridge.Cartridge;
import model.atari2600.config.Atari2600Config;
import model.atari2600.config.Atari2600ConfigUI;
import model.atari2600.tia.TIA;

import mos.MOS6532;
import mos.cpu.MOS6507;

import pcb.ComputerPLA;
import pcb.GPU;

/**
 * Memory map and wiring for the Atari 2600: the CPU, RIOT, TIA, cartridge and joysticks.
 */
public class Atari2600PLA extends ComputerPLA {

    /**
     * The input device inserted into RIOT PA.<br>
     * This is what tells this class which joystick the CPU wants to read.
     */
    public final InputDevice connectToRIOT = new InputDevice() {
        @Override
        public int getValue() {
            // Joystick 0 fills the high nibble and joystick 1 the low nibble: 0xE and 0xF give
            // 0xEF.
            return (joystick1.getValue() & 0xF) | (joystick0.getValue() & 0xF) << 4;
        }
    };
    /**
     * The joystick io Port 0
     */
    public InputDevice joystick0;
    /**
     * The joystick io Port 1
     */
    public InputDevice joystick1;
    /**
     * The RIOT which holds input output, Timer and RAM
     *
     * @see MOS6532
     */
    public final MOS6532 riot;
    /**
     * The user interface for the Atari
     */
    public final AtariInput keyboard_a;
    public TIA tia;
    /**
     * The Atari 2600 cartridge loader
     *
     * @see Atari2600_Cartridge
     */
    public final Atari2600_Cartridge atari2600_cartridge;
    /**
     * The cartridge inserted in the ComputerPLA
     *
     * @see Cartridge
     */
    public Cartridge cartridge;
    /**
     * The CPU for the Atari 2600
     *
     * @see MOS6507
     */
    public final MOS6507 mos6507;

    protected Atari2600PLA(String hostid) {
        super(hostid);
        // The CPU is created first, and the RIOT's port A device is attached after the RIOT
        // exists.
        cpu = mos6507 = new MOS6507(this);
        riot = new MOS6532();
        tia = new TIA(this, masterClock);
        riot.PA.device = connectToRIOT;
        atari2600_cartridge = new Atari2600_Cartridge(this);
        cartridge = atari2600_cartridge.cartridge;
        keyboard = keyboard_a = new AtariInput(this, ((Atari2600Config) ConfigManager.getConfig(hostid)).customJoystick) {
            @Override
            public void alt() {
                Atari2600PLA.this.altKey();
            }
        };
        // Port 0 uses the keyboard's joystick; port 1 starts as a plain InputDevice that is not
        // driven by any key.
        tia.inpt4.device = joystick0 = keyboard.joystick;
        tia.inpt5.device = joystick1 = new InputDevice();
    }

    /**
     * Sets the CPU and TIA clock rates and hands them to the scheduler.
     */
    @Override
    public void updateGameLoop() {
        // Rounds the float to 1193192 cycles per second.
        masterClock.cycles_per_second = Math.round(1.1931916E06F);
        // 1193192 times 3 gives 3579576 for the TIA clock.
        tia.tiaClock.cycles_per_second = masterClock.cycles_per_second * 3; // The TIA runs at three times the CPU clock
        GameLoopController.scheduler.initialise_clocks(masterClock, tia.tiaClock, 50, 1);
    }

    @Override
    public void altKey() {
        switch (keyboard.alt_command) {
            case KeyEvent.VK_J:
                ((Atari2600ConfigUI) ConfigManager.getConfigUI(hostID)).swap_ports();
                break;
            default:
                super.altKey();
                break;
        }
    }

    @Override
    public GPU getCurrentGPU() {
        return tia;
    }

    @Override
    public int getTime() {
        return 0;
    }

    @Override
    public void updateRAM(int address, int data) {
    }

    public void reset() {
        hardReset();
    }

    /**
     * Resets the scheduler, TIA, RIOT, CPU, cartridge and keyboard.
     */
    @Override
    public void hardReset() {
        // The scheduler is reset first, then TIA and RIOT, then the CPU, then cartridge and
        // keyboard.
        GameLoopController.scheduler.reset();
        tia.reset();
        riot.reset();
        softReset();
        cartridge.reset();
        keyboard_a.reset();
    }

    /**
     * Resets the CPU only.
     */
    public void softReset() {
        mos6507.defaultState();
    }

    @Override
    public int idleAddress() {
        return 0;
    }

    /**
     * This will simulate the Atari 2600
     *
     * @return A master clock that steps the CPU, the audio and the RIOT
     */
    @Override
    protected MasterClock initialiseClock() {
        return new MasterClock() {
            @Override
            public void clockCycle() {
                // CPU
                cpu.clockCycle();
                if (GameLoopController.ENABLE_AUDIO)
                    tia.audio.audioplugin.clockCycle();
                riot.cycle();
            }
        };
    }
    @Override
    public void setClockSpeed(int clockSpeed) {
    }

    /**
     * Needs the protection from the Cartridges to be in place.
     */
    @Override
    public int getDATA() {
        // A12 set selects the cartridge; the cartridge's cs() handles the access and DATA is
        // returned as it stands afterwards.
        if ((AB & 0x1000) == 0x1000) { //Cartridge location.
            cartridge.cs();
            return DATA;
        } else if ((AB & 0x1080) == 0)
            return DATA = tia.getByte(AB);
        else if ((AB & 0x1280) == 0x80)
            return DATA = riot.ram[AB & 0x7F];
        else if ((AB & 0x1280) == 0x280) {
            if ((AB & 0x7) == 2) {
                return DATA = keyboard_a.SWCHB;
            } else
                return DATA = riot.getByte(AB);
        }
        // Any other address leaves DATA unchanged, so the previous bus value is returned.
        return DATA;
    }

    /**
     * Needs the protection from the Cartridges to be in place.
     */
    @Override
    public void setDATA() {
        // Writes use the same decoding as reads, but TIA writes go through the cartridge first.
        if ((AB & 0x1280) == 0x80)
            riot.ram[AB & 0x7F] = DATA;
        else if ((AB & 0x1280) == 0x280)
            riot.setByte(AB, DATA);
        else if ((AB & 0x1080) == 0) {
            // The cartridge decides whether the TIA receives the write.
            if (atari2600_cartridge.cartridgeReady(AB, DATA)) //The cartridge decides whether the TIA receives the write.
                tia.setByte(AB, DATA);
        } else cartridge.cs();
    }

    @Override
    public int peek(int address) {
        // Only cartridge and RAM are peeked; TIA and RIOT registers return 0, so peeking never
        // touches their state.
        if ((address & 0x1000) == 0x1000)
            return cartridge.peek(address);
        else if ((address & 0x1280) == 0x80)
            return riot.ram[address & 0x7F];
        else
            return 0;
    }

    @Override
    public String getStateLabels() {
        return super.getStateLabels() + " Raster  Cycle";
    }

    @Override
    public String getStateValues() {
        return super.getStateValues() + " " + DebugUtils.leftPad(5, tia.raster) + "   " + DebugUtils.leftPad(3, tia.getCycle());
    }
    @Override
    public void gpuRefreshCycle() {
        // Only marks the next frame for display; drawing is left to the TIA.
        tia.displayThisFrame = true;
    }

    @Override
    protected void createState() {}
    @Override
    public byte[] getState() {
        return new byte[0];
    }

    @Override
    public void restoreState(byte[] state) {}

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public int getSnapshotSize() {
        return 0;
    }

    @Override
    public int referenceCyclesPerSeconds() {
        return masterClock.cycles_per_second;
    }
}
