package mos.cpu;

import gameloop.MasterClock;

import pcb.PLA;

/*
 *	The MOS 6510
 *	============
 *
 * A 6502 with an embedded I/O port: the data direction register at
 * address $00 and the data register at address $01. Writes to the port
 * trigger a recalculation of the memory configuration.
 */
public abstract class MOS6510 extends Core6502 {
    /*
     * current value read from CPU port (and debugger)
     */
    public int input;
    /*
     * the value written to the data register
     */
    public int output;
    /*
     * the direction register. '1' denotes output (i.e. determined by the value
     * written to output). '0' is input and level determined by latched value
     * in input. The value is always readable.
     */
    public int ddr;
    /*
     * Address Enable Control (AEC), active high.
     */
    public boolean AEC = true;
    /*
     * Second bus enable; when low the CPU is halted on read cycles (see
     * updateBus). Active high.
     */
    public boolean REUAEC = true;
    /*
     * Whether bits 7 and 6 still hold a '1' after being switched to input,
     * and the clock tick at which they were released. The charge fades
     * after a fixed number of cycles.
     */
    private boolean bit7;
    private boolean bit6;

    private int bitFade7;
    private int bitFade6;

	protected  MOS6510(final PLA pla, final int input, final MasterClock clock10) {
		super(pla, 0xffff);
        forcedInput = input;
        clock = clock10;
	}
    /**
     * Value of the input latch after a reset.
     */
    private final int forcedInput;
    /**
     * Master clock used to time the bit fading.
     */
    private final MasterClock clock;
    /**
     * Additional port bits whose output value is latched into input when
     * their direction changes.
     */
    public int floatingIOPins = 0;

	/**
	 *	Writes one byte onto the bus on behalf of the CPU. Writes to the
	 *	CPU port also update the memory configuration.
	 */
	@Override
    public void write() {
        // Addresses 0 and 1 hit the on-chip port; every other write goes out to the bus.
        if (memory.AB > 1) {
            memory.DATA = DL;
        } else {
            if (memory.AB == 1) {
                output = DL;
                updateDisconnected();
            } else {
                updateCPUPort();
            }

            // Called after both direction and data writes, since either can change the effective
            // port value.
            changeMemConfig();
        }
		memory.setDATA();
	}

	/**
	 *	Update all devices on the bus.
	 */
	@Override
	protected void updateBus() {
		if (REUAEC)
			super.updateBus();
		else {
            /* halt on read cycles while the bus is taken over */
            if (RW && RDY==false && cpuState!=126) {
                halt = cpuState;
                cpuState = 126;
            }
		}
	}
	
	/**
	 *	Recomputes the memory configuration after a write to the CPU port.
	 */
	public abstract void changeMemConfig();

    void updateCPUPort() {
        // Only bits 7 and 6 and the floating pins whose direction flips are tracked.
        int diff = (ddr ^ DL) & (0xc0 | floatingIOPins);
        ddr = DL;
        /* direction of bit 7 changed */
        if (diff>=128) {
            /* a '1' left on the pin starts fading from now on */
            if (output>=128) 
                bitFade7 = clock.tick;
            bit7 = (ddr & 0x80)==0;
        }
        if ((diff & 0x40) == 0x40) {
            if ((output & 0x40) == 0x40) 
                bitFade6 = clock.tick;
            bit6 = (ddr  & 0x40) == 0;
        }
        
        // Bits whose direction changed take their last driven output value into the input latch.
        input = (input&~diff)|(diff&output);
    }

    private int readIO() {
        updateDisconnected();
        // Output bits come from output and input bits from the (possibly faded) input latch.
        return (output & ddr) | (input & ~ddr);
    }

    protected void updateDisconnected() {
        /* fading inputs */
        bit7 &= clock.tick - bitFade7 < 0x58000;
        // The two bits fade after different numbers of ticks; a bit cleared here stays cleared
        // until its direction changes again.
        bit6 &= clock.tick - bitFade6 < 0x62248;
        input &= (bit7?0x80:0) | (bit6?0x40:0) | 0x3f;
    }

    /**
     * Same value as readIO without running fading, so looking at it does not change state.
     */
    public int peekIO() {
        return (output & ddr) | (input & ~ddr);
    }

    @Override
    public void defaultState() {
        super.defaultState();
        bit6 = bit7 = false;
        output = ddr = 0;
        bitFade6 = bitFade7 = 0;
        input = forcedInput;
        AEC = REUAEC = true;        
    }

    /**
	 *	Reads one byte from the bus on behalf of the CPU.
	 */
	@Override
    public void read() {
        if (memory.AB > 1) {
            DL = memory.getDATA();
		} else if (memory.AB==1) {
			DL = memory.DATA = readIO();
        } else {
            // Reading address 0 returns the direction register.
            DL = memory.DATA = ddr;
        }
	}
}
