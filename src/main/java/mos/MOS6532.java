/*
 * Emulates a device with 128 bytes of RAM, two ports and an 8-bit interval timer. A timer write
 * selects a prescale from latchintervals and clears the underflow status. cycle, called once per
 * clock, counts the prescaler down and decrements the timer each time it expires. After underflow,
 * the timer sets status bit 7 and decrements every cycle until it is read.
 */
package mos;

import debug.DebugUtils;

import gameloop.Scheduler;

import pcb.signal.IO;

public class MOS6532 {

	// 128 bytes of ram
    public final int[] ram = new int[128];

    // two 8 bit I/O ports

    public final IO PA = new IO();
    private final IO PB = new IO();

    // timer control

    public int timer = 0;

    public int interval;

	private int timerStatus;
	private int timertype;
    private boolean allowIRQ;

    private final int[]latchintervals = {1,8,64,1024};

	private boolean underFlow;


	public void cycle() {
        // For example, a write with timertype 1 zeroes interval, so the next call decrements timer
        // and reloads 8. After that, timer drops every 8 calls.
        if (--interval <= 0 || underFlow) {
            if (--timer < 0) {
            	// Underflow wraps the timer to 255.
            	timer &= 255;
                underFlow = true;
            	timerStatus |= 128;
            }
            if (interval <= 0) interval = latchintervals[timertype];

        }
	}

    public MOS6532() {
    	reset();
    }

    public int getByte(int address) {
		switch (address & 7) {
		case 0: // read PA
			return PA.read();
			case 1: // PA Data Direction Register
			return PA.mask;
		case 2: // read PB
			return PB.read();
		case 3: // PB Data Direction Register
			return PB.mask;
			case 4: // read timer
			case 6:
				enableIRQ((address & 8) == 8);
				// Reading the timer keeps only status bit 6 and ends the per-cycle counting after
				// underflow.
				timerStatus &= 64;
				if (underFlow) {
					underFlow = false;
				}
				return timer;
			case 5: // read status flag
			case 7:
			return timerStatus;
		}
		System.out.println(address +" Read not implemented");
		return 0;
    }

    private void enableIRQ(boolean set) {

		allowIRQ = set;

	}

	public Runnable PAAction = Scheduler.nullCommand;

	public void setByte(int address, int data) {
    	switch (address & 7) {
    	case 0: 	// I/O PA Register
		    PA.write(data);
		    PAAction.run();
    		break;
    	case 1: 	// PA Data Direction Register
		    PA.mask = data;
	        PAAction.run();
    		break;
    	case 2: 	// I/O PB Register
		    PB.write(data);
    	    break;
    	case 3: 	// PB Data Direction Register
		    PB.mask = data;
    	    break;
    	default:
    		// Timer writes need address bits 2 and 4 both set; the low two bits pick the prescale,
    		// and bit 3 sets allowIRQ.
    		if ((address & 20) == 20) {
    			timertype = address & 3;
    			timer = data;
    			interval = 0;
    			enableIRQ((address&8) == 8);
				timerStatus &= 64;
    			underFlow = false;
    		} else {
    			System.out.println("RIOT write "+DebugUtils.hex(4,address)+" not implemented");
    		}
    	}
    }

    public void reset() {
	PA.reset();
	PB.reset();
	timer = 0;
	timerStatus = 0;
	interval = 0;
	timertype = 3;
    }
}
