/*
 * Declares memory banks that read and write by address and expose a data value.
 */
package model.commodore64;

public interface MemoryBank {
	int getDATA();

	void setDATA();

	int peek(int address);

	void poke(int address, int data);
}
