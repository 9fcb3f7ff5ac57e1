/*
 * Base for the interchangeable SID emulation engines that SIDCHIP clocks, configures, resets and
 * reads through one API.
 */
package mos.sid;

import config.SnapshotModule;

import input.MouseDevice;

import pcb.IOBank;

public abstract class SIDEngine extends SnapshotModule {

	/**
	 * createIO runs during SIDEngine's field initialisation, before subclass fields are set, so
	 * implementations can't rely on them.
	 */
	public final IOBank io = createIO();

    protected abstract void clock();
    
    protected abstract void set_chip_model(int model);

    public abstract void enable_filter(boolean enable);

    public abstract void adjust_filter_bias(double dac_bias);

    protected abstract void set_voice_mask(int mask);
    
    protected abstract void reset();

    protected abstract IOBank createIO();

    protected abstract int output();
    
    public abstract void setMouse(MouseDevice mouse);
    
    void updateBus() {};


}
