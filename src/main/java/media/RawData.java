package media;

/**
 * Bit by bit read access to one track of a disk surface.
 */
public interface RawData {
    /**
     * Sets the raw data for the track that is to be read.
     *
     * @param track
     * @return int Returns the track's size
     */
    int setPeekTrack(final int track);

    /**
     * Returns the next bit from the surface.
     *
     * @return int
     */
    int peekNextBit();
}
