/*
 * Models half-track crosstalk: a read ORs in the same bit from the buffer tracks one stride before
 * and after, and a write clears those neighbouring bits.
 */
package media;

public class DiskSurfaceHalfTracks extends DiskSurface {

  final int startOfDiskOffset;

  public DiskSurfaceHalfTracks(int[] defaultTrackSize, int maxTrackSize) {
    super(defaultTrackSize, maxTrackSize);
    startOfDiskOffset = maxTrackSize >> 2;
  }

  @Override
  public int getNextBit() {
    int index = pointer >> 5;
    int shift = ~pointer & 0x1F;
    return ((raw[index] | raw[index - startOfDiskOffset] | raw[index + startOfDiskOffset]) >> shift) & 1;
  }

  @Override
  public void setNextBit(boolean set) {
    int index = pointer >> 5;
    int bit = 1 << (~pointer & 0x1F);
    if (set) raw[index] |= bit;
    else raw[index] &= ~bit;
    raw[index - startOfDiskOffset] &= ~bit;
    raw[index + startOfDiskOffset] &= ~bit;
  }

  @Override
  protected int[] getRaw() {
    // Tracks start one stride in, and two spare tracks are allocated, so index ± startOfDiskOffset
    // stays inside raw.
    offsets[0] = maxTrackSize;
    return new int[(maxTrackSize >> 2) * (offsets.length + 2)];
  }
}
