package pcb;

import config.SnapshotHandler;
import config.SnapshotModule;

import debug.ConsoleWindow;
import debug.DebugUtils;
import debug.Equation;

import gameloop.GameLoopController;
import gameloop.MasterClock;

import java.util.Map;
import java.util.TreeMap;

import mos.cpu.Assemble6502;
import mos.cpu.Decode6502;

/**
 * <p>This class models the logic built into an attached PCB that handles the address bus and routes read/write requests to the relevant circuit components. All components within a ComputerPLA class should derive from this abstract parent class to facilitate peek and poke operations on the respective components.</p>
 * 
 * <p>AB is a 16-bit unsigned int value. The last accessed address is always preserved to help facilitate what the LED display on the breadboard may have interpreted. This is relevant for cycle-by-cycle dissembly.</p>
 * <p>In addition this class keeps a reference to the attached microprocessor to request address changes for breakpoints. It also requests and issues the next cycle pulse to the master clock.</p>
 */
public abstract class PLA extends SnapshotModule {

	private final Equation equation = new Equation();
	public boolean allowLabels = false;
	public Map<String, Integer> labels = new TreeMap<>();
	protected int peekBank = 0;
	/**
	 * Bank names are fixed at construction; peekBank indexes this array.
	 */
	final String[] availableBanks;

	/**
	 * <p>The master clock to be used/shared between the clocked components in the ComputerPLA.</p>
	 */
	public MasterClock masterClock;

	/**
	 * <p>Address Bus Value 16-bit</p>
	 */
	public int AB;
	/**
	 * <p>Data Channel value of last write to memory.</p>
	 */
	public int DATA;
	public int peekAddress;

	/**
	 * One flag for each address in the 16-bit space; every access masks the address with 0xffff.
	 */
	private final boolean[] breakpoints = new boolean[65536];

	/**
	 * <p>Microprocessor reads/writes to this ComputerPLA class</p>
	 */
	public Microprocessor cpu;

	private boolean overflow;

	/**
	 * Constructor. Derived classes supply the clock through initialiseClock().
	 */
	public PLA() {
		// These calls run before any subclass fields are set, so subclass overrides cannot rely on
		// their own fields here.
		masterClock = initialiseClock();
		availableBanks = getAvailableBanks();
		equation.setLabels(labels);
		overflow = false;
	}

	public void poke(int value) {
	}

	public abstract int peek(int address);


	public abstract int getDATA();

	public abstract void setDATA();


	public String disassemble(boolean fetchCycle) {

		return Decode6502.disassemble(this, fetchCycle);
	}

	public int[] md(int number) {
		int[] m = new int[number];
		for (int i = 0; i < number; i++) m[i] = peek();
		return m;
	}


	/**
	 * Reads at peekAddress and then moves it forward. Moving past 0xffff wraps to 0 and sets a
	 * flag, which checkOverflow reports once.
	 */
	public int peek() {
		final int ret = peek(peekAddress);
		peekAddress++;
		if (peekAddress > 0xffff) {
			overflow = true;
			peekAddress = 0;
		}
		return ret;
	}

	public boolean checkOverflow() {
		if (overflow) {
			overflow = false;
			return true;
		}
		return false;
	}


	protected String[] getAvailableBanks() {
		return new String[0];
	}

	public int getCurrentPC() {
		return cpu.currentPC;
	}

	/**
	 * <p>Is there is a breakpoint set at this address.</p>
	 * 
	 * @param address 16 bit address location
	 * @return <b>true</b> if breakpoint set, <b>false</b> otherwise
	 */
	public boolean getBreakpoint(int address) {
		return breakpoints[address & 0xffff];
	}

	/**
	 * <p>Toggle the breakpoint value</p>
	 * 
	 * @param address 16 bit address location
	 */
	public void toggleBreakpoint(int address) {
		address &= 0xffff;
		breakpoints[address] = !breakpoints[address];
	}

	public String getStateLabels() {
		String s = "            " + cpu.getStateLabels();
		return s;
	}

	public String getStateValues() {
		String s = DebugUtils.leftPad(10, masterClock.getTick()) + ": " + cpu.getStateValues();
		return s;

	}

	protected abstract MasterClock initialiseClock();

	public abstract void setClockSpeed(int speed);

	protected abstract int idleAddress();

	/**
	 * Runs scheduler cycles until the master clock ticks to a valid cycle, with at most 10 tries
	 * so a stalled clock cannot hang the caller.
	 */
	public void executeCycle() {

		int clockTick = masterClock.getTick();

		int timeout = 0;
		while ((clockTick == masterClock.getTick() || !masterClock.validCycle()) && timeout++ < 10) {
			GameLoopController.scheduler.clock_cycle.execute();
		}
	}

	/**
	 * Assembles at peekAddress and writes the bytes only when the status is 0; the status is
	 * returned either way.
	 */
	public int assembleLine(String line) {
		int[] result = Assemble6502.assemble(line, peekAddress, equation);
		if (Assemble6502.status == 0) {
			for (int value : result) {
				writeByte(value);
			}
		}
		return Assemble6502.status;
	}

	/**
	 * Wraps at 0xffff silently, without setting the overflow flag that peek() uses.
	 */
	public void writeByte(int value) {
		poke(value);
		peekAddress++;
		peekAddress &= 0xffff;
	}

	public void setBreakpoint(int address, boolean set) {
		breakpoints[address & 0xffff] = set;
	}

	public void hardReset() {
	}

	/**
	 * Exact name match; on no match the current bank stays as it is.
	 */
	public boolean setBank(String bank) {
		for (int i = 0; i < availableBanks.length; i++) {
			if (bank.equals(availableBanks[i])) {
				peekBank = i;
				return true;
			}
		}
		return false;
	}

	public void setDefaultBank() {
	}

	public boolean banksAvailable() {
		return availableBanks.length > 0;
	}

	/**
	 * Lists the banks, each after a space, with the current one marked by *.
	 */
	public String showBanks() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < availableBanks.length; i++) {
			s.append(' ');
			if (i == peekBank) s.append('*');
			s.append(availableBanks[i]);
		}
		return s.toString();
	}

	public int command(String[] arg, ConsoleWindow console) {
		return 1;
	}

	public int getRAM(int AB) {
		return 0;
	}

	public abstract void updateRAM(int address, int value);

	public void registerSnapshot(SnapshotHandler snapshotHandler) {
	}

}
