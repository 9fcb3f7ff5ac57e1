/*
 * Base for emulated processors on a PLA bus, with an execute-at-idle hook: a breakpoint at the
 * bus's idle address that runs a caller's Runnable instead of stopping the game loop. A
 * custom_breakpoint of -1 means no hook is armed, and the update methods move an armed hook when
 * the idle address changes.
 */
package pcb;

import app.Application;

import debug.CaptureState;
import debug.ChipState;

import gameloop.GameLoopController;

public abstract class Microprocessor implements ChipState {

	private int custom_breakpoint = -1;
	private Runnable custom_breakpoint_cycle = Application.nullCommand;
	private boolean oneshot_idle = true;

	public boolean slow = true;
	public int AB;
	protected final PLA memory;
	public int currentPC;

	protected Microprocessor(PLA AddressBus) {
		memory = AddressBus;
	}

	/**
	 * On a hit at the hook address the Runnable runs; a hit at any other address goes to the game
	 * loop's breakpoint handling with no arguments.
	 */
	public void breakpoint() {

		if (AB == custom_breakpoint) {
			if (oneshot_idle) {
				// A one-shot hook clears itself and its bus breakpoint before the Runnable runs,
				// so the Runnable may arm a new one.
				custom_breakpoint = -1;
				memory.setBreakpoint(AB, false);
			}
			custom_breakpoint_cycle.run();
		} else {
			GameLoopController.breakpoint(new String[0]);
		}
	}

	public void execute_at_idle(Runnable e, boolean oneshot) {
		// The idle address is read now; if it changes later, updateIdleAddress or
		// updateCustomBreakPoint must be called to follow it.
		custom_breakpoint = memory.idleAddress();
		memory.setBreakpoint(custom_breakpoint, true);
		custom_breakpoint_cycle = e;
		oneshot_idle = oneshot;
	}

	public void updateIdleAddress() {
		if (custom_breakpoint > -1) {
			memory.setBreakpoint(custom_breakpoint, false);
			custom_breakpoint = memory.idleAddress();
			memory.setBreakpoint(custom_breakpoint, true);
		}
	}

	public void updateCustomBreakPoint() {
		if (custom_breakpoint >= 0) {
			memory.setBreakpoint(custom_breakpoint, false);
			custom_breakpoint = memory.idleAddress();
			memory.setBreakpoint(custom_breakpoint, true);
		}
	}

	public void disableExecuteAtIdle() {
		if (custom_breakpoint >= 0) {
			memory.setBreakpoint(custom_breakpoint, false);
			custom_breakpoint = -1;
		}
	}

	public abstract void enable();

	public abstract void clockCycle();

	public abstract boolean isFetchCycle();

	public abstract void setPC(int pc);

	public abstract CaptureState captureStateValues();

	public abstract byte[] createState();

	public abstract void disableFetchState();

	public abstract String printRegisterValues();

	public abstract int next();
}
