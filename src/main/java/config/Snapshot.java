/*
 * Lets a module export, size and restore its state as bytes.
 */
package config;

public interface Snapshot {
	byte[] getState();
	void restoreState(byte[] state);
	boolean include();
	int getSnapshotSize();
}
