/*
 * Base cartridge that sets up the core's default memory banks and otherwise does nothing.
 * Subclasses override the hooks they need and use the IO helpers to place their own handlers in
 * the core's dexxIO and dfxxIO pages. The reset helpers give those pages back to SID banks 4 and
 * 5.
 */
package model.commodore64.cartridge;

import config.SnapshotModule;

import model.commodore64.C64Core;

import mos.cpu.Decode6502;

import pcb.IOBank;

public class C64Cartridge extends SnapshotModule {
	C64Core memory;
	/**
	 * Starts at 3; this class never changes it, since switchBankingMode does nothing here.
	 */
	public int bankingMode = 3;

	public C64Cartridge(C64Core memory) {
		this.memory = memory;
	}

	void initialise() {
		memory.setDefaultMemoryBanks();
		memory.setULTIMAX(false);
	}

	public int getGFX(int address) {
		return memory.DATA;
	}

	public void connect() {
	}

	public void reset() {
		// Reset restores the default memory banks and turns off ULTIMAX.
		initialise();

	}

	public void command(int command) {
	}

	public void eject() {
	}

	public void clockCycle() {
	}

	public int idleAddress() {
		// Same address ActionReplay4 uses while its IO pages are detached.
		return 0xe5d4;
	}

	public String disassemble(boolean fetchCycle) {
		return Decode6502.disassemble(memory, fetchCycle);
	}

	public byte[] getImage() {
		// An empty array means there is no image data.
		return new byte[0];
	}

	public void restoreSnapshot(byte[] buffer) {
	}

	void switchBankingMode(int bankingMode) {
	}

	@Override
	protected void createState() {
	}

	@Override
	public void restoreState(byte[] state) {
	}

	@Override
	public boolean include() {
		// Returning false leaves this plain cartridge out of snapshots.
		return false;
	}

	/**
	 * Restores both pages; resetIO1 and resetIO2 each restore one.
	 */
	protected void resetIO() {
		memory.dexxIO = memory.sidController.getSIDBank(4);
		memory.dfxxIO = memory.sidController.getSIDBank(5);
	}

	protected void resetIO1() {
		memory.dexxIO = memory.sidController.getSIDBank(4);
	}

	protected void resetIO2() {
		memory.dfxxIO = memory.sidController.getSIDBank(5);
	}

	protected void setIO1(IOBank io1) {
		memory.dexxIO = io1;
	}

	protected void setIO2(IOBank io2) {
		memory.dfxxIO = io2;
	}

}
