/*
 * Builds static geometry tables for Commodore disk images when the class loads. They cover
 * per-track zone data, the byte offset of each track inside D64, D71 and D81 files,
 * image-to-buffer track mappings, and bitstream track lengths derived from clock speed and RPM.
 */
package media;

import java.util.Arrays;

public class DiskImageTypes {

  /**
   * Indexed by track minus one, with entries 42 to 83 repeating 0 to 41 for side two. The first
   * value is sectors per track and is multiplied by 256 bytes below. The second matches the
   * cycles-per-bit values in getCbmDosDefaultTrackSizes.
   */
  public static final int[][] cbm525zones;
  public static final int[][] cbm35zones;
  public static final int[] d64ImageOffsets = new int[43];
  public static final int[] d71ImageOffsets = new int[71];
  public static final int[] d81ImageOffsets = new int[81];

  public static final int[] d64TrackMapping = createBufferOffsets(1, 42, 42);
  public static final int[] d71TrackMapping = createBufferOffsets(2, 35, 42);
  public static final int[] d81TrackMapping = createBufferOffsets(1, 80, 80);


  static {
    cbm525zones = new int[84][];
    int[] zone0 = new int[]{21, 26, 8};
    int[] zone1 = new int[]{19, 28, 18};
    int[] zone2 = new int[]{18, 30, 12};
    int[] zone3 = new int[]{17, 32, 9};
    for (int track = 0; track < 42; track++) {
      if (track < 17) {
        cbm525zones[track + 42] = zone0;
        cbm525zones[track] = zone0;
      } else if (track < 24) {
        cbm525zones[track + 42] = zone1;
        cbm525zones[track] = zone1;
      } else if (track < 30) {
        cbm525zones[track + 42] = zone2;
        cbm525zones[track] = zone2;
      } else {
        cbm525zones[track + 42] = zone3;
        cbm525zones[track] = zone3;
      }
    }
    cbm35zones = new int[80][];
    int[] zone3_5 = new int[]{40, 32, 8};
    for (int track = 0; track < 80; track++) {
      cbm35zones[track] = zone3_5;
    }
    int offset = 0;
    // Both tables share the first 35 tracks: 17 of 21 sectors, 7 of 19, 6 of 18 and 5 of 17. That
    // is 683 sectors, or 174848 bytes, and the D71 second side begins at that offset.
    for (int i = 0; i < 35; i++) {
      d71ImageOffsets[i] = d64ImageOffsets[i] = offset;
      offset += cbm525zones[i][0] << 8;
    }
    int d71offset = offset;
    for (int i = 35; i < 42; i++) {
      d64ImageOffsets[i] = offset;
      offset += cbm525zones[i][0] << 8;
    }
    // End marker after 42 tracks: 802 sectors, or 205312 bytes.
    d64ImageOffsets[42] = offset;

    for (int i = 0; i < 35; i++) {
      d71ImageOffsets[i + 35] = d71offset;
      d71offset += cbm525zones[i][0] << 8;
    }
    d71ImageOffsets[70] = d71offset;

    d81ImageOffsets[0] = 0;
    for (int i = 1; i < d81ImageOffsets.length; i++) {
      // Each D81 track takes 20 << 9 = 10240 bytes.
      d81ImageOffsets[i] = d81ImageOffsets[i - 1] + (20 << 9);
    }

  }

  private static int[] createBufferOffsets(int sides, int tracks_per_side, int maxTracksPerSide) {
    int[] bufferOffsets = new int[sides * tracks_per_side];
    for (int t = 0; t < tracks_per_side; t++) {
      for (int side = 0; side < sides; side++) {
        // With D71's arguments (2, 35, 42), image track 35, the first of side two, maps to buffer
        // track 42.
        bufferOffsets[t + side * tracks_per_side] = t + side * maxTracksPerSide;
      }
    }
    return bufferOffsets;
  }

  public static int[] getCbmDosDefaultTrackSizes(int clock_speed, int RPM) {
    int[] sizes = new int[168];
    int zone0 = getTrackSize(clock_speed, 26, RPM);
    int zone1 = getTrackSize(clock_speed, 28, RPM);
    int zone2 = getTrackSize(clock_speed, 30, RPM);
    int zone3 = getTrackSize(clock_speed, 32, RPM);
    for (int track = 0; track < 84; track++) {
      // These indices are half tracks: 34, 48 and 60 are twice the full-track zone limits of 17,
      // 24 and 30. The arraycopy repeats all 84 sizes for side two.
      if (track < 34) {
        sizes[track] = zone0;
      } else if (track < 48) {
        sizes[track] = zone1;
      } else if (track < 60) {
        sizes[track] = zone2;
      } else {
        sizes[track] = zone3;
      }
    }
    System.arraycopy(sizes, 0, sizes, 84, 84);
    return sizes;
  }

  public static int[] getCbmDos10DefaultTrackSizes(int clock_speed, int RPM) {
    int[] sizes = new int[160];
    Arrays.fill(sizes, 12500);
    return sizes;
  }

  public static int getTrackSize(int clock_speed, int default_cycles_per_bit, int RPM) {
    // At 1 MHz and 300 RPM, 26 cycles per bit gives 60000000 / 7800 = 7692 bits, using integer
    // division.
    return clock_speed * 60 / (default_cycles_per_bit * RPM);
  }
}
