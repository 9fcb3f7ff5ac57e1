/*
 * Small working replacement for the reSID engine, which is outside code that no registry
 * serves. It runs the project's own SID engine (mos.sid.SID) with the filter cutoff curves that
 * FilterResources builds, and keeps SID's snapshot state so the engines can be swapped.
 */
package mos.resid;

import gameloop.MasterClock;

import mos.sid.SID;

public class Sid extends SID {

	private final MasterClock cycles;

	public Sid() {
		this(new MasterClock() {
			@Override
			public void clockCycle() {
			}
		});
	}

	private Sid(MasterClock cycles) {
		super(cycles);
		this.cycles = cycles;
	}

	/**
	 * reSID is given no machine clock, so it counts its own cycles (the floating bus lifetime).
	 */
	@Override
	public void clock() {
		cycles.tick++;
		super.clock();
	}

	@Override
	protected double cutoff(int model, int fc) {
		return FilterResources.f0[model][fc];
	}
}
