/*
 * Input device that adds X and Y pot readings and a reset.
 */
package input;

public abstract class MouseDevice extends InputDevice {
	public abstract int readPOTX();

	public abstract int readPOTY();

	public abstract void resetmice();
}
