/*
 * Contract for objects that save and restore their state as bytes.
 */
package config;

public interface SnapshotState {

    public byte[] getState();

    public void restoreState(byte[] snapshot);

    public boolean include();

    public int getSnapshotSize();

    public int updateElement(String elementID, int action);

}
