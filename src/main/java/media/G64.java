/*
 * Parses a G64 disk image header: the signature, version and track count, then a table of track
 * offsets and a table of speed zones. For each track present, it records the data length.
 */
package media;

import files.FileFormat;

public class G64 extends FileFormat {

    int number_of_tracks;
    int[] offsets;
    int[] trackSize;
    int[] speed_zones;

    public G64() {
        super("g64");
    }

    @Override
    public void prepareFileBuffer(byte[] buffer) {
        super.prepareFileBuffer(buffer);
        reset();
        header = getString(8);
        version = getByte();
        number_of_tracks = getByte();
        getWord();
        offsets = new int[number_of_tracks];
        for (int i = 0; i < number_of_tracks; i++)
            offsets[i] = getDWord();
        speed_zones = new int[number_of_tracks];
        trackSize = new int[number_of_tracks];
        for (int i = 0; i < number_of_tracks; i++)
            speed_zones[i] = getDWord();
        for (int i = 0; i < number_of_tracks; i++) {
            if (offsets[i] != 0) {
                set_pointer(offsets[i]);
                // From here on, each offset points past the two-byte length word, at the track's
                // data.
                offsets[i] += 2; // skip
                int end_of_track = getWord();
                System.out.println(i + ":" + end_of_track);
                // Lengths of 8100 or more are capped at 8100; a zero length leaves trackSize at 0,
                // as for tracks whose offset is 0.
                if (end_of_track >= 8100) {
                    System.out.println(end_of_track);
                    end_of_track = 8100;
                }
                if (end_of_track > 0)
                    trackSize[i] = end_of_track;
            }
        }
    }
}
