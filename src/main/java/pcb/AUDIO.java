/*
 * Holds an output gain, starting at 1, and the last clock value seen, starting at 0.
 */
package pcb;

public class AUDIO {
	protected double gain = 1;
	public int lastClock = 0;
}
