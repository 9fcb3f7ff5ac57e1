/*
 * Contract for a bank accessed by address, with get, set, peek and a text dump.
 */
package pcb;

public interface IOBank {
	int getByte(int address);
	void setByte(int address, int value);

	int peek(int address);

	String dump(boolean detailed);
}
