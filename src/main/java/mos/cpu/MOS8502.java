package mos.cpu;

import gameloop.MasterClock;

import pcb.PLA;

/**
 * 8502 Microprocessor: the 6510 CPU port without bit fading.
 */
public abstract class MOS8502 extends MOS6510 {

    protected MOS8502(PLA pla, int input, MasterClock clock) {
        super(pla, input, clock);
    }

    /*
     * Only the floating pins latch the output value on a direction change.
     */
    @Override
    protected void updateCPUPort() {
        // Bits 6 and 7 only latch if they are listed in floatingIOPins.
        int diff = (ddr ^ DL) & floatingIOPins;
        ddr = DL;
        input = (input&~diff)|(diff&output);
    }
    @Override
    protected void updateDisconnected() {
        /* no-op: no fading in this implementation */
    }
}
