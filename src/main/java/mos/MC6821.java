/*
 * Emulates a two-port register block selected by the low two address bits. Addresses 0 and 2 reach
 * either a port's data or its direction mask, chosen by bit 2 of that port's control register.
 * Addresses 1 and 3 write the control registers, which also publish bit 5 as CAOutput or CBOutput.
 */
package mos;

import pcb.signal.IO;

// some features, like CA2 and CB2 input modes are not (yet) implemented.

// NOTE: interrupts not implemented.

public class MC6821 {

    public boolean CAOutput = false;

    public boolean CBOutput = false;

    public final IO PA = new IO();
    public final IO PB = new IO();

    private boolean PAMode;
    private boolean PBMode;

    private int CRA;
    private int CRB;

    public MC6821() {
	PA.device.value = 0;
	PB.device.value = 0;
    }

    public void setByte(int address, int data) {
	switch (address & 3) {
	case 0:
		if (PAMode) PA.write(data);
		else PA.mask = data;
	    break;
	case 1:
	    CRA(data);
	    break;
	case 2:
		if (PBMode) PB.write(data);
		else PB.mask = data;
	    break;
	case 3:
	    CRB(data);
	    break;
	}
    }

    public int getByte(int address) {
	switch (address & 3) {
	case 0:
	    return PAMode ? PA.read() : PA.mask;
	case 1:
	    // Only the low five bits read back, so bit 5 is write-only from the bus side.
	    return CRA & 31;
	case 2:
	    return PBMode ? PB.read() : PB.mask;
	case 3:
	    return CRB & 31;
	}
	return 0;
    }

    private void CRA(int data) {
	// Six bits are kept; bit 2 of the same byte switches addresses 0 and 2 between port data and
	// mask.
	CRA = data & 63;
	CAOutput = (CRA & 32) != 0;
	PAMode = (data & 4) != 0;
    }

    private void CRB(int data) {
	CRB = data & 63;
	CBOutput = (CRB & 32) != 0;
	PBMode = (data & 4) != 0;
    }

    public void reset() {
    	PA.reset();
    	PB.reset();
    	CRA(0);
    	CRB(0);
    }

}
