/*
 * Abstract cartridge whose IO bank is taken once from getIO() during construction, before subclass
 * fields are initialised.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public abstract class RelocatableIO extends C64Cartridge {

	protected boolean active = false;
	protected final IOBank io = getIO();

	RelocatableIO(C64Core memory) {
		super(memory);
	}

	protected abstract IOBank getIO();

	protected abstract String name();

}
