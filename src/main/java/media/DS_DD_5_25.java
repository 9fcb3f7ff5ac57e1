package media;

import pcb.signal.IO;
import pcb.signal.Input;

public class DS_DD_5_25 extends FloppyDisk {

  public boolean allowClockReporting = false;
  private boolean SYNC;
  private int shifter;
  private int bit_counter;
  private IO data_port = new IO();
  private Input SOE;
  private boolean BYTE_READY;

  private int write_data;

  public boolean lock_BYTE;

  public DS_DD_5_25() {
    super(84);
    // Track sizes assume a 1 MHz clock at 300 RPM, listed for two sides of 84 half tracks each.
    rawData = new DiskSurfaceHalfTracks(DiskImageTypes.getCbmDosDefaultTrackSizes(1_000_000, 300), 8100) {
      @Override
      public void reset() {
        super.reset();
        // Each full revolution records the clock ticks since the previous one; RPM_valid becomes
        // true only after two completed revolutions.
        current_cycles_per_second = clock.tick - last_RPM_check;
        last_RPM_check = clock.tick;
        if (RPM_valid_next) {
          RPM_valid_next = false;
          RPM_valid = true;
        } else if (!RPM_valid) {
          RPM_valid_next = true;
        }
        ip.run();
      }
    };
    prepareForNewDevice();
    directoryTrack = 34;
  }

  public void connect(IO data_port, Input SOE) {
    this.data_port = data_port;
    this.SOE = SOE;
  }

  public void set_stepper_speed(int stepper) {
    if (this.stepper != stepper) {
      this.stepper = stepper;
    }
  }

  @Override
  public void set_track() {
    dirChanged |= dirTrack & writeON;
    super.set_track();
  }

  /**
   * Advances the stepper count and, once it reaches the stepper value, rotates the disk by one bit. In write mode the next bit of the
   * data port byte is written to the surface; in read mode the bit under the head is shifted in and SYNC detection is updated.
   *
   * @return true if the disk was actually rotated.
   */
  @Override
  public boolean rotateDisk() {
    // Fractional stepping: with stepper_interval 8 and stepper 26, one bit passes on most calls
    // and the remainder carries over, so bit timing follows the zone speed.
    stepper_count += stepper_interval;
    if (stepper_count >= stepper) {
      stepper_count -= stepper;
      rawData.rotate();
      if (writeON) {
        // The byte is written most significant bit first; write_data is shifted left after each
        // bit.
        rawData.setNextBit((write_data & 0x80) == 0x80);
        write_data <<= 1;
        // A fresh byte is fetched from the data port when the counter reaches 7, before it wraps
        // to 0, so the next byte is ready for the following bit.
        if (++bit_counter == 7) {
          write_data = data_port.read();
          changed = true;
        }
      } else {
        // read the bits from the currently selected disk.
        data_port.device.value = shifter & 0xFF;
        shifter <<= 1;
        shifter |= rawData.getNextBit();
        // While in SYNC, a 0 entering the shifter ends SYNC; otherwise SYNC starts after ten
        // consecutive 1 bits, and bits are counted only outside SYNC.
        if (SYNC) set_SYNC((shifter & 0x02) == 0x02);
        else {
          bit_counter++;
          set_SYNC((shifter & 0x3FF) == 0x3FF);// do not change to 0x3FE
        }
      }
      // Keeps bit_counter in 0..7 for both read and write paths, so a byte boundary is seen every
      // eight rotations.
      bit_counter &= 7;
      set_BYTE_READY();
      return true;
    }
    return false;
  }

  /**
   * put the r/w head in read or write mode.
   *
   * @param set: false => put in write mode, true => put in read mode.
   */
  public void set_rw_head(boolean set) {
    // Entering write mode drops SYNC and preloads the first byte to write from the data port.
    if (!set) {
      set_SYNC(false);
      write_data = data_port.read();
      writeON = true;
      imageUpdated = true;
    } else {
      dirChanged |= dirTrack;
      writeON = false;
    }
  }

  public void set_BYTE_READY() {
    // Toggles BYTE_READY only when it differs from the wanted state (SOE set, eight bits in, no
    // SYNC); while lock_BYTE is set an active BYTE_READY is held and cannot drop here.
    if (BYTE_READY ^ (SOE.trigger && (bit_counter == 7) && !SYNC) && (!lock_BYTE || !BYTE_READY)) {
      BYTE_READY = !BYTE_READY;
      if (BYTE_READY) BYTE_set.run();
      else BYTE_reset.run();
    }
  }

  public void clear_BYTE_READY() {
    if (BYTE_READY) {
      BYTE_READY = false;
      BYTE_reset.run();
    }
  }

  @Override
  public void set_SYNC(boolean SYNC) {
    if (this.SYNC ^ SYNC) {
      this.SYNC = SYNC;
      if (SYNC) {
        SYNC_set.run();
        // Entering SYNC restarts byte framing, so the first byte after a sync mark counts from bit
        // 0 and no stale byte is flagged ready.
        bit_counter = 0;
        clear_BYTE_READY();
      } else SYNC_reset.run();
    }
  }

  @Override
  public void prepareForNewDevice() {
    super.prepareForNewDevice();
    stepper_interval = 8;
    BYTE_READY = false;
    SYNC = false;
    lock_BYTE = false;
    track_number = 34;
    rawData.setTrack(34);
  }

  @Override
  protected void createState() {
    super.createState();
    // Fields are written in the same order restoreState reads them; both lists must change
    // together.
    ssw(0, SYNC ? 1 : 0);
    ssw(0, BYTE_READY ? 1 : 0);
    ssw(1, shifter);
    ssw(1, bit_counter);
    ssw(0, write_data);
  }

  @Override
  public void restoreState(byte[] state) {
    super.restoreState(state);
    SYNC = ssr(0) == 1;
    BYTE_READY = ssr(0) == 1;
    shifter = ssr(1);
    bit_counter = ssr(1);
    write_data = ssr(0);
  }
}
