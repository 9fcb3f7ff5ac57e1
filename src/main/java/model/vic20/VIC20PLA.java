/*
 * Models the VIC20 board: the address decoder routes CPU reads and writes to RAM, ROMs, the VIC
 * and the two 6522 VIAs. The decoder also wires those chips to the serial bus, tape unit, keyboard
 * and joystick. Each master-clock cycle runs the VIC, then pending delayed work, then the CPU
 * (once per multiplier step), then both VIAs, then tape pulses. Optional RAM blocks are switched
 * by setMemory, and only ram and colour RAM go into snapshots. hardReset clears chips and memory
 * before resetting the CPU.
 */
package model.vic20;

import config.ConfigManager;

import gameloop.GameLoopController;
import gameloop.MasterClock;
import gameloop.Scheduler;

import input.CBMKeyboard;
import input.CustomJoystick;
import input.InputDevice;

import model.vic20.config.VIC20Config;

import mos.MOS6522;
import mos.cpu.MOS6502;
import mos.videochip.vic.VIC;

import pcb.ComputerPLA;
import pcb.GPU;
import pcb.signal.SerialBus;

import peripheral.CBM1530;
import peripheral.diskdrive.DiskDriveController;

import rom.ROMHandler;

/** Memory map and chip wiring of the VIC20. */
public class VIC20PLA extends ComputerPLA {

  protected final int Sbus_mask = 1;
  public final DiskDriveController diskDriveController;
  public final SerialBus serialBus = new SerialBus();
  /**
   * PAL starts false, so the first switchVideo(true) changes the clock rate; NTSC is the default
   * until then.
   */
  boolean PAL;
  /**
   * Block flags gate reads of 0x2000 to 0x7fff and both reads and writes of 0xa000 to 0xbfff.
   */
  boolean block1 = false;
  boolean block2 = false;
  boolean block3 = false;
  boolean block5 = false;
  boolean expansionRAM = false;
  /**
   * Covers 0x0000 to 0xbfff, so any address below 0xc000 indexes it directly.
   */
  private final int[] ram = new int[0xc000];
  private final int[] basic;
  private final int[] chargen;
  /**
   * Colour RAM holds one 4-bit value per cell, masked with 0xf on every write.
   */
  private final int[] colorram = new int[1024];
  private final int[] kernalPAL;
  private final int[] kernalNTSC;
  private int[] kernal;
  final MOS6502 mos6502;
  public final MOS6522 VIA1;
  final MOS6522 VIA2;
  public final VIC vic;
  public final CBM1530 cbm1530;
  private final VIC20Config config;
  /**
   * update tells each clock cycle to run update(); it is set by a port A write or a CA2 input
   * request.
   */
  private boolean update;
  private boolean delayedSerial;
  private boolean setVIA1CA2toInput;
  /**
   * Counts master cycles left before VIA1 CA2 is dropped.
   */
  private int VIA1CA2count;
  public final VIC_20_joystick vic_20_joystick;

  public VIC20PLA(String computerID) {
    super(computerID);
    cpu = mos6502 = new MOS6502(this);
    // VIA1 interrupts the CPU through NMI, VIA2 through IRQ. A port A write on VIA1 defers the
    // serial ATN check to the next clock cycle.
    VIA1 =
        new MOS6522(mos6502.NMI) {
          @Override
          protected void portAUpdate() {
            update = delayedSerial = true;
          }
        };
    VIA2 = new MOS6522(mos6502.IRQ);
    // Switching VIA1 port A to input starts a 407-cycle countdown, after which update() sets CA2
    // false.
    VIA1.PA.initialiseInput =
        () -> {
          setVIA1CA2toInput = true;
          update = true;
          VIA1CA2count = 407;
        };
    vic = new VIC(this, colorram);
    config = (VIC20Config) ConfigManager.getConfig(computerID);
    keyboard =
        new CBMKeyboard(this, new CustomJoystick[] {config.customJoystick}) {
          @Override
          protected int kbBufferSize() {
            return 0xc6;
          }

          @Override
          protected int kbBufferLocation() {
            return 0x0277;
          }

          @Override
          protected int kbBufferMaxSize() {
            return 0x0289;
          }

          @Override
          protected void alt() {
            VIC20PLA.this.altKey();
          }

          @Override
          protected void restore() {
            // When CA1 is set, pulsing it false then true gives VIA1 an edge on CA1.
            if (VIA1.CA1.trigger) {
              VIA1.CA1.setState(false);
              VIA1.CA1.setState(true);
            }
          }
        };
    VIA2.connectdevice(keyboard);
    char[][] matrix = {
      {'P', 'H', '=', '0', '8', '6', '4', '2'},
      {'O', 'U', '[', 'o', 'u', 't', 'e', 'q'},
      {'N', '|', ';', 'k', 'h', 'f', 's', 'V'},
      {'M', 'T', '.', 'm', 'b', 'c', 'z', ' '},
      {'D', '/', ',', 'n', 'v', 'x', 'S', 'X'},
      {'R', '\'', 'l', 'j', 'g', 'd', 'a', 'C'},
      {'E', ']', 'p', 'i', 'y', 'r', 'w', '`'},
      {'B', 'L', '-', '9', '7', '5', '3', '1'}
    };
    keyboard.initialise(matrix);
    vic_20_joystick = new VIC_20_joystick();
    // Joystick lines are split: port0 feeds VIA1 port A, port1 feeds VIA2 port B.
    VIA1.PA.device = vic_20_joystick.port0;
    VIA2.PB.device = vic_20_joystick.port1;

    basic = ROMHandler.getSystemROM(hostID, "vic20basic");
    chargen = ROMHandler.getSystemROM(hostID, "vic20chargen");
    kernalPAL = ROMHandler.getSystemROM(hostID, "vic20pal");
    kernalNTSC = ROMHandler.getSystemROM(hostID, "vic20ntsc");
    diskDriveController =
        new DiskDriveController(serialBus, hostID) {
          @Override
          public void updateDrives() {
            super.updateDrives();
            updateGameLoop();
          }
        };
    cbm1530 = new CBM1530(this);
    VIA1.CA2.stateChange = () -> cbm1530.set_CMSC(VIA1.CA2.trigger);
    // VIA2 CA2 drives serial CLK inverted: trigger false sets CLK under Sbus_mask, true clears it.
    // CB2 does the same for DATA.
    VIA2.CA2.stateChange =
        () -> {
          if (!VIA2.CA2.trigger) {
            serialBus.setCLK(Sbus_mask);
          } else {
            serialBus.clrCLK(Sbus_mask);
          }
        };
    VIA2.CB2.stateChange = () -> serialBus.setDATA(!VIA2.CB2.trigger, Sbus_mask);
  }

  /**
   * Get the current GPU.
   *
   * @return the current GPU.
   */
  @Override
  public GPU getCurrentGPU() {
    return vic;
  }

  /** Reinitialise the scheduler clocks for the current video standard and drives. */
  @Override
  public void updateGameLoop() {
    if (diskDriveController.drivesAvailable()) {
      GameLoopController.scheduler.initialise_clocks(
          masterClock, diskDriveController.driveClock, PAL ? 50 : 60, 1);
    } else {
      GameLoopController.scheduler.initialise_clocks(masterClock, PAL ? 50 : 60);
    }
  }

  /**
   * Returns the computers timestamp.
   *
   * <p>Not yet implemented.
   *
   * @return the computers timestamp
   */
  @Override
  public int getTime() {
    return 0;
  }

  /**
   * Write data to RAM.
   *
   * @param address the RAM location
   * @param data the data to be stored.
   */
  @Override
  public void updateRAM(int address, int data) {
    ram[address] = data;
  }

  @Override
  public int getDATA() {
    // Decodes by 4K page (AB >> 12). For 0x9010, page 9 and sub-block 0x000 give vic.getByte(0);
    // bit 0x10 then ANDs in VIA1's register. Pages with a clear block flag leave DATA at its
    // previous bus value.
    switch (AB >> 12) {
      case 0:
        if (AB < 0x400 || expansionRAM) {
          DATA = ram[AB];
        }
        break;
      case 1:
        DATA = ram[AB];
        break;
      case 2:
      case 3:
        if (block1) {
          DATA = ram[AB];
        }
        break;
      case 4:
      case 5:
        if (block2) {
          DATA = ram[AB];
        }
        break;
      case 6:
      case 7:
        if (block3) {
          DATA = ram[AB];
        }
        break;
      case 8:
        DATA = chargen[AB & 0xfff];
        break;
      case 9:
        switch (AB & 0xf00) {
          case 0x000:
          case 0x100:
          case 0x200:
          case 0x300:
            // The VIC answers only in 0x9000 to 0x90ff; elsewhere in 0x9000 to 0x93ff the base is
            // 0xff, so only a selected VIA shapes the result.
            DATA = ((AB & 0x300) == 0) ? vic.getByte(AB & 0xf) : 0xff;
            if ((AB & 0x10) == 0x10) DATA &= VIA1.getByte(AB);
            if ((AB & 0x20) == 0x20) DATA &= VIA2.getByte(AB);
            break;
          case 0x400:
          case 0x500:
          case 0x600:
          case 0x700:
            // Colour RAM supplies only the low 4 bits; the upper 4 come from the previous DATA.
            DATA = (DATA & 0xf0) | colorram[AB & 0x3ff];
            break;
          default:
            break;
        }
        break;
      case 10:
      case 11:
        if (block5) {
          DATA = ram[AB];
        }
        break;
      case 12:
      case 13:
        DATA = basic[AB & 0x1fff];
        break;
      case 14:
      case 15:
        DATA = kernal[AB & 0x1fff];
        break;
    }
    return DATA;
  }

  @Override
  public void setDATA() {
    // Writes to 0x0000 to 0x7fff always reach ram, whatever the block flags. Pages 8 and 12 to 15
    // have no case and ignore writes.
    switch (AB >> 12) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        ram[AB] = DATA;
        break;
      case 9:
        switch (AB & 0xf00) {
          case 0x000:
            vic.setByte(AB, DATA);
            break;
          case 0x100:
          case 0x200:
          case 0x300:
            break;
          case 0x400:
          case 0x500:
          case 0x600:
          case 0x700:
            colorram[AB & 0x3ff] = DATA & 0xf;
            return;
          default:
            return;
        }
        // Reached only from 0x9000 to 0x93ff. Address bits 0x10 and 0x20 select VIA1 and VIA2, so
        // one address can write both.
        if ((AB & 0x10) == 0x10) VIA1.setByte(AB, DATA);
        if ((AB & 0x20) == 0x20) VIA2.setByte(AB, DATA);
        // 0x910f has bit 0x10 set, so VIA1 also receives this byte. The testbench hook fires only
        // once, since it clears testBenchON.
        if (AB == 0x910f) {
          if (testBenchON) {
            testBenchON = false;
            Scheduler.exitCode = DATA;
            testbenchCartridge.run();
            System.out.println("TESTBENCH EXIT CODE=" + DATA);
          }
        }
        break;
      case 10:
      case 11:
        // Block 5 writes use the block5 flag, the same one that gates reads.
        if (block5) ram[AB] = DATA;
        break;
    }
  }

  @Override
  public int peek(int address) {
    // Mirrors getDATA for the monitor but never calls the VIC or VIAs. Other I/O addresses return
    // the last DATA.
    switch (address >> 12) {
      case 0:
        if (expansionRAM || address < 0x400) return ram[address];
        break;
      case 1:
        return ram[address];
      case 2:
      case 3:
        if (block1) return ram[address];
        break;
      case 4:
      case 5:
        if (block2) return ram[address];
        break;
      case 6:
      case 7:
        if (block3) return ram[address];
        break;
      case 8:
        return chargen[address & 0xfff];
      case 9:
        switch (address & 0xf00) {
          case 0x400:
          case 0x500:
          case 0x600:
          case 0x700:
            return colorram[address & 0x3ff];
          default:
            return DATA;
        }
      case 10:
      case 11:
        if (block5) return ram[address];
        break;
      case 12:
      case 13:
        return basic[address & 0x1fff];
      case 14:
      case 15:
        return kernal[address & 0x1fff];
    }
    return DATA;
  }

  /** Monitor and assembler writes at peekAddress reach RAM and colour RAM, not the ROMs or chips. */
  @Override
  public void poke(int value) {
    if ((peekAddress & 0xfc00) == 0x9400) {
      colorram[peekAddress & 0x3ff] = value & 0xf;
    } else if (peekAddress < 0xc000) {
      ram[peekAddress] = value;
    }
  }

  @Override
  protected MasterClock initialiseClock() {
    return new MasterClock() {
      @Override
      public void clockCycle() {
        vic.clockCycle();
        if (update) update();
        // The CPU runs once per multiplier step; unsupported multipliers stop it.
        switch (config.cpuMultiplier) {
          case 4:
            cpu.clockCycle();
          case 3:
            cpu.clockCycle();
          case 2:
            cpu.clockCycle();
          case 1:
            cpu.clockCycle();
            break;
          default:
            break;
        }
        VIA1.clockcycle();
        VIA2.clockcycle();
        if (cbm1530.motorON && cbm1530.getPulse()) {
          VIA2.CA1.setState(true);
          VIA2.CA1.setState(false);
        }
      }

      @Override
      public void powerCycle() {
        diskDriveController.updateDriveMechanics();
      }
    };
  }

  /**
   * Cell l gets l & 0xf, so cell 0x13 becomes 3.
   */
  private void clearcolorram() {
    for (int l = 0; l < colorram.length; l++) {
      colorram[l] = l & 0xf;
    }
  }

  @Override
  public void setClockSpeed(int clockSpeed) {
    masterClock.cycles_per_second = clockSpeed;
    updateGameLoop();
  }

  private void update() {
    // Counts down from 407; the call that reaches 0 drops CA2 and ends the countdown.
    if (setVIA1CA2toInput) {
      if (--VIA1CA2count == 0) {
        VIA1.CA2.setState(false);
        setVIA1CA2toInput = false;
      }
    }
    if (delayedSerial) {
      delayedSerial = false;
      serialOUT();
    }
    // With no countdown running, update clears after one pass, so a delayed serial check costs a
    // single cycle.
    update = VIA1CA2count > 0;
  }

  private void serialOUT() {
    // ATN is asserted when port A bit 7 reads 0. The drives are notified only when that level
    // changes.
    if (serialBus.ATN != ((VIA1.PA.read() & 0x80) == 0)) {
      serialBus.ATN = !serialBus.ATN;
      diskDriveController.ATN();
    }
  }

  @Override
  protected int idleAddress() {
    return 0xe5ef;
  }

  /* State saving */
  @Override
  protected void createState() {
    ssw(ram);
    ssw(colorram);
  }

  @Override
  public void restoreState(byte[] state) {
    ss_pos = 0;
    snapshot = state;
    ssr(ram);
    ssr(colorram);
  }

  @Override
  public boolean include() {
    return true;
  }

  /* VIC20 joystick lines are split between VIA1 port A and VIA2 port B. */
  public class VIC_20_joystick {

    private InputDevice joy = new InputDevice();

    /** VIA1 port A: serial bus CLK/DATA, cassette sense and four joystick lines. */
    final InputDevice port0 =
        new InputDevice() {
          @Override
          public int getValue() {
            // Bit 7 is always set; bits 0, 1 and 6 report CLK, DATA and cassette sense. Joystick
            // bits 0 to 2 move to bits 2 to 4 and bit 4 moves to bit 5, so joy 0xff yields 0xbf
            // plus the serial bits.
            int serial = 128;
            if (serialBus.CLK) {
              serial |= 1;
            }
            if (serialBus.DATA) {
              serial |= 2;
            }
            if (cbm1530.CSS) {
              serial |= 64;
            }
            return serial
                | (((joy.getValue() & 0x7) << 2))
                | (((joy.getValue() & 0x10) << 1));
          }
        };

    /** VIA2 port B bit 7 carries the remaining joystick line. */
    final InputDevice port1 =
        new InputDevice() {
          @Override
          public int getValue() {
            // Only joystick bit 3 matters, reported as port B bit 7: clear gives 0x7f, set gives
            // 0xff.
            return ((joy.getValue() & 0x8) == 0) ? 0x7f : 0xff;
          }
        };

    public void connect(InputDevice joy) {
      // The outgoing device is left at 0xff before it is replaced.
      this.joy.value = 0xff;
      this.joy = joy;
    }
  }

  public void switchVideo(boolean PAL) {
    if (this.PAL != PAL) {
      this.PAL = PAL;
      // The clock and game loop change only on a real switch, but the kernal ROM is chosen on
      // every call.
      masterClock.cycles_per_second = PAL ? 1108405 : 1022727;
      updateGameLoop();
    }
    kernal = PAL ? kernalPAL : kernalNTSC;
  }

  @Override
  public void hardReset() {
    // Chips and memory are cleared before softReset, so the CPU restarts against a cleared
    // machine.
    GameLoopController.scheduler.reset();
    VIA1.reset();
    VIA2.reset();
    vic.reset();
    clearRam();
    clearcolorram();
    diskDriveController.reset();
    softReset();
  }

  private void clearRam() {
    int p = 0;
    int ram0 = 0;
    int ram1 = 255;
    // 384 rounds of 64 zeros then 64 bytes of 255 fill 384 × 128 = 49152 = 0xc000 cells, exactly
    // the ram array.
    for (int i = 0; i < 384; i++) {
      for (int j = 0; j < 64; j++) {
        ram[p++] = ram0;
      }
      for (int j = 0; j < 64; j++) {
        ram[p++] = ram1;
      }
    }
  }

  /** Reset the CPU to its default state. */
  public void softReset() {
    cpu.defaultState();
  }

  /** GPU test / debug output screen refresh. */
  @Override
  public void gpuRefreshCycle() {
    vic.displayThisFrame = true;
  }

  /**
   * Attempt to load a prg file into RAM and update the BASIC and KERNAL pointers.
   *
   * @param file the prg file contents, including the 2 byte load address
   * @param flag load at the file's own address instead of the start of BASIC
   * @return true if the file was loaded
   */
  @Override
  public boolean loadPRG(byte[] file, boolean flag) {
    if (file.length > 2) {
      int filelength = 0;
      int eob = ram[0x38] << 8 | ram[0x37];
      // With flag set, start is the file's little-endian header; otherwise it is the pointer at
      // 0x2b/0x2c. A 10-byte file with header 0x01 0x10 loads 8 bytes at 0x1001, giving end
      // 0x1009.
      int start = flag ? (file[0] & 0xff) | (file[1] & 0xff) << 8 : ram[0x2b] | (ram[0x2c] << 8);
      int offset = flag ? 2 : 2;
      for (int l = 0; l < file.length - offset; l++) {
        // Writes go straight to ram through updateRAM, bypassing the block flags, and addresses
        // wrap at 0xffff. An end address of 0xc000 or above would fall outside ram.
        updateRAM((l + start) & 0xffff, file[l + offset] & 0xff);
      }
      int end = ((start + file.length - offset) & 0xffff);
      updateRAM(0x0b, 0x4c);
      updateRAM(0x0f, 2);
      updateRAM(0x23, 8);
      // Sets the three pointer pairs at 0x2d, 0x2f and 0x31 to end, low byte first.
      for (int a = 0x2d; a < 0x32; a += 2) {
        updateRAM(a, end & 0xff);
        updateRAM(a + 1, end >> 8);
      }
      updateRAM(0x36, 0xa0);
      updateRAM(0x49, 0x0);
      updateRAM(0x90, 0x40);
      updateRAM(0x94, 0x40);
      updateRAM(0xa3, 0x40);
      updateRAM(0xae, end & 0xff);
      updateRAM(0xaf, end >> 8);
      updateRAM(0xb7, filelength);
      updateRAM(0xb8, 1);
      updateRAM(0xb9, 96);
      updateRAM(0xba, 0x00);
      // The pointer stored at 0xbb/0xbc is derived from the word at 0x37/0x38 read before loading.
      int filenameptr = eob - filelength;
      updateRAM(0xbb, filenameptr & 0xff);
      updateRAM(0xbc, filenameptr >> 8);
      updateRAM(0xc3, 1);
      updateRAM(0xc4, 8);
      System.out.println("Program loaded");
      return true;
    }
    return false;
  }

  public void setMemory(int mode) {
    // Each bit enables one area: 1 is low expansion RAM, then 2, 4, 8 and 16 for blocks 1, 2, 3
    // and 5. For example, mode 0x13 enables expansion RAM, block 1 and block 5.
    expansionRAM = (mode & 1) == 1;
    block1 = (mode & 2) == 2;
    block2 = (mode & 4) == 4;
    block3 = (mode & 8) == 8;
    block5 = (mode & 16) == 16;
  }

  @Override
  public int getRAM(int AB) {
    // Reads ram without the block flags; AB must be below 0xc000.
    return ram[AB];
  }

  @Override
  public int referenceCyclesPerSeconds() {
    return masterClock.cycles_per_second;
  }
}
