package media;

import java.util.Arrays;

/**
 * Emulates a rotating disk with different densities on each track. Any individual track will start at the start index and end on the end index,
 * minus 1 clock cycles. There is a shared pointer for the reading and writing of bits, one cycle at a time.
 *
 * There is also a peek pointer used for things like writing to a disk image and viewing the data in some fashion. The peek pointer is
 * initialised when setPeekTrack() is called and then advanced every time a bit, byte or word is accessed, looping to the track's start pointer
 * when reaching the end of its track buffer.
 */
public class DiskSurface implements RawData {

  public int pointer;
  int peekPointer;
  int peekStart, peekEnd;
  /**
   * The raw bit data of all tracks, 32 bits per element.
   */
  public final int[] raw;

  private int start, end;
  final int[] offsets;
  final int[] trackSize;
  final int[] defaultTrackSize;
  private int sideOffset = 0;
  private int currentTrack;
  int peekTrack;
  final int maxTrackSize;

  /**
   * Sets up a new set of track information for a disk surface. The following abbreviations are used:
   *
   * DT = track size in bytes
   *
   * defaultTrackSize is an array of DT values for each track number (0..max). This value is set to trackSize as a base. Whenever a new disk image
   * is acquired, it's trackSize[] array will be repopulated with the correct DT values again.
   *
   * maxTrackSize is the number of bytes assigned in buffer for a track (same size for all tracks). defaultTrackSize[] contains all of the DT
   * values for each track number, and must always be smaller or equal to the buffer size.
   *
   * @param defaultTrackSize array of track sizes.
   * @param maxTrackSize     maximum track size.
   */
  public DiskSurface(int[] defaultTrackSize, int maxTrackSize) {
    this.maxTrackSize = maxTrackSize;
    this.offsets = new int[defaultTrackSize.length];
    this.trackSize = new int[defaultTrackSize.length];
    this.defaultTrackSize = defaultTrackSize;
    // align the track size to 32bit boundaries.
    if ((maxTrackSize & 0x03) != 0) {
      maxTrackSize &= ~0x03;
      maxTrackSize += 4;
    }
    raw = getRaw();
    for (int i = 1; i < offsets.length; i++) {
      offsets[i] = offsets[i - 1] + maxTrackSize;
    }
    System.arraycopy(defaultTrackSize, 0, trackSize, 0, defaultTrackSize.length);
  }

  protected int[] getRaw() {
    offsets[0] = 0;
    return new int[((maxTrackSize + 3) >> 2) * offsets.length];
  }

/* BASIC POSITION AND POINTER MANIPULATION */

  public void rotate() {
    if (++pointer >= end) reset();
  }

/* BIT LEVEL ACCESS */

  public int getNextBit() {
    // Bits are stored most significant first within each int, so bit position 0 is bit 31 of
    // raw[0].
    return (raw[pointer >> 5] >> (~pointer & 0x1F)) & 1;
  }

  public void setNextBit(boolean set) {
    int bit = 1 << (~pointer & 0x1F);
    if (set) raw[pointer >> 5] |= bit;
    else raw[pointer >> 5] &= ~bit;
  }

  public int getGetByte() {
    int p = pointer >> 5;
    // Selects the byte within the int holding the pointer, top byte first; e.g. bit position 8
    // gives shift 16.
    int shift = 8 * (~(pointer >> 3) & 0x03);
    return (raw[p] >> shift) & 0xFF;
  }

  public int getHeadOffset() {
    return (pointer - start) >> 1;
  }

  public void writeByte(int data) {
    int p = pointer >> 5;
    int shift = 8 * (~(pointer >> 3) & 0x03);
    int temp = raw[p];
    temp &= ~(0xFF << shift);
    temp |= (data << shift);
    raw[p] = temp;
  }

  public int getGetWord() {
    int p = pointer >> 5;
    // Bit 4 of the pointer chooses the low half-word; otherwise the upper 16 bits are returned.
    return (pointer & 0x10) == 0x10 ? raw[p] & 0xFFFF : raw[p] >>> 16;
  }

  public int getGetPeekWord() {
    int p = peekPointer >> 5;
    boolean check = (peekPointer & 0x10) == 0x10;
    peekPointer += 16;
    if (peekPointer >= peekEnd) peekPointer = peekStart;
    return check ? raw[p] & 0xFFFF : raw[p] >>> 16;
  }

  public void writeWord(int data) {
    int p = pointer >> 5;
    if ((pointer & 0x10) == 0x10) {
      raw[p] &= ~0xFFFF;
      raw[p] |= data;
    } else {
      raw[p] &= 0xFFFF;
      raw[p] |= (data << 16);
    }
  }

  @Override
  public int peekNextBit() {
    // Advances before reading, so the first bit returned after setPeekTrack is the second bit of
    // the track.
    if (++peekPointer >= peekEnd) peekPointer = peekStart;
    return (raw[peekPointer >> 5] >> (~peekPointer & 0x1F)) & 1;
  }

  void setRange(int start, int end) {
    // Ranges are in bytes and are converted to bit positions; invalid or reversed ranges are
    // ignored and the current range stays.
    if (start < 0 || start >= end || (end + 3) >> 2 > raw.length) return;
    int currentSize = this.end - this.start;
    int currentPos = pointer - this.start;
    this.start = start << 3;
    this.end = end << 3;
    int newSize = this.end - this.start;
    // Keeps the head at the same relative angle when the track length changes; e.g. 40% into an
    // old track lands 40% into the new one. A head at or past the end lands on the new end, so the
    // next rotate wraps to the start.
    pointer = ((currentPos >= currentSize) ? this.end : (int) ((currentPos / (currentSize * 1.0)) * newSize + this.start));
  }

  public void reset() {
    pointer = start;
  }

  /**
   * @param track new track number to set to.
   */
  public void setTrack(int track) {
    // The side offset is applied only to the buffer offset; trackSize is indexed by the unsided
    // track number.
    currentTrack = track;
    int offset = offsets[track + sideOffset];
    setRange(offset, offset + trackSize[track]);
  }

  @Override
  public int setPeekTrack(int track) {
    overflow = false;
    debug = (track == 0);
    peekTrack = track;
    peekPointer = (peekStart = (offsets[track] << 3));
    peekEnd = peekStart + (trackSize[track] << 3);
    return trackSize[track] << 3;
  }

  boolean debug = false, overflow = false;

  /**
   * Shifts a byte into the bit stream at the peek pointer location and then advances the peek pointer by 8 bits (1 byte).
   * <p>
   * The byte passed is presented as a complete byte, with the most significant bit leftmost.
   *
   * @param data a byte to be written.
   */
  public void writeAndRotate(int data) {
    // Bytes are shifted in from the right; when the track ends mid-int, the remaining shift moves
    // the written bytes up so they start at the int's top bits as the bit readers expect.
    raw[peekPointer >> 5] <<= 8;
    raw[peekPointer >> 5] |= data;
    peekPointer += 8;
    if (peekPointer >= peekEnd) {
      // With a track length of 5 bytes, (5 & 3) == 1 and the last int holds one byte, shifted up
      // by 24.
      switch ((peekEnd >> 3) & 0x03) {
        case 1:
          raw[peekPointer >> 5] <<= 24;
          break;
        case 2:
          raw[peekPointer >> 5] <<= 16;
          break;
        case 3:
          raw[peekPointer >> 5] <<= 8;
          break;
        default:
          break;
      }
      peekPointer = peekStart;
      overflow = true;
    }
  }
  public void writeAndRotateWord(int data) {
    raw[peekPointer >> 5] <<= 16;
    raw[peekPointer >> 5] |= data;
    int oldPointer = peekPointer;
    peekPointer += 16;
    if (peekPointer >= peekEnd) {
      if ((peekEnd & 0x10) == 0x10) {
        raw[peekPointer >> 5] <<= 16;
      }
      peekPointer = peekStart;
      overflow = true;
    }
  }
  /**
   * Finish the bitstream for a track by padding it out to a set number of cycles.
   *
   * @param data the byte to be written (repeatedly) to the end of the track.
   */
  public void padTrack(int data) {
    // Nothing is padded if a write already wrapped past the end of the track, since that would
    // overwrite the track start.
    if (!overflow) {
      while (peekPointer < peekEnd) {
        raw[peekPointer >> 5] <<= 8;
        raw[peekPointer >> 5] |= data;
        peekPointer += 8;
      }
      switch ((peekEnd >> 3) & 0x03) {
        case 1:
          raw[peekPointer >> 5] <<= 24;
          break;
        case 2:
          raw[peekPointer >> 5] <<= 16;
          break;
        case 3:
          raw[peekPointer >> 5] <<= 8;
          break;
        default:
          break;
      }
    }
  }

  /**
   * If set to true, swap the side of the disk to allow access to the second side of the disk in a double-sided disk image..
   *
   * @param set true for side 2 of disk.
   */

  public void setSide2(boolean set) {
    // Side 2 uses the second half of the track table; trackSize must hold both sides in equal
    // halves.
    sideOffset = set ? trackSize.length / 2 : 0;
    setTrack(currentTrack);
  }

  /**
   * Resets all values of the disk buffer array and restores the default track sizes for the media group.
   */
  public void clear() {
    Arrays.fill(raw, 0);
    System.arraycopy(defaultTrackSize, 0, trackSize, 0, defaultTrackSize.length);
  }

  /**
   * Clears the disk and writes a new set of buffer values to it. Track sizes larger than the max track size are cut down to the max track size,
   * also in the passed array.
   *
   * @param buffer      an array of GCR byte data.
   * @param offsets     an array of numbers that provide where tracks start in the GCR byte array.
   * @param sourceTrack an integer array of track sizes in the buffer source array.
   */
  public void populate(byte[] buffer, int[] offsets, int[] sourceTrack) {
    clear();
    int noOfTracks = Math.min(this.offsets.length, offsets.length);
    for (int i = 0; i < noOfTracks; i++) {
      // Oversized source tracks are truncated and the caller's array is modified as well.
      if (sourceTrack[i] > maxTrackSize) {
        sourceTrack[i] = maxTrackSize;
      }
      if (sourceTrack[i] > 0) {
        trackSize[i] = sourceTrack[i];
        setPeekTrack(i);
        int pos = offsets[i];
        // Also stops at the end of the buffer, so a short image leaves the rest of the track
        // zeroed.
        int end = Math.min((pos + sourceTrack[i]), buffer.length);
        while (pos < end) {
          raw[peekPointer >> 5] <<= 8;
          raw[peekPointer >> 5] |= (buffer[pos++] & 0xFF);
          peekPointer += 8;
        }
        switch ((peekEnd >> 3) & 0x03) {
          case 1:
            raw[peekPointer >> 5] <<= 24;
            break;
          case 2:
            raw[peekPointer >> 5] <<= 16;
            break;
          case 3:
            raw[peekPointer >> 5] <<= 8;
            break;
          default:
            break;
        }
      }
    }
  }
}
