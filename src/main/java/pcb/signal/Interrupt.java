/*
 * Tracks interrupt sources as bit flags. setState clears a source's bit in newFlag and clearState
 * sets it, and either one calls stateChange whenever newFlag differs from flags; subclasses
 * override the empty hooks.
 */
package pcb.signal;

public class Interrupt {
    public boolean trigger;
    private int allocated_states;
    public int flags, newFlag;

    public void setState(int s) {
        newFlag &= ~s;
        if (newFlag != flags) stateChange();
    }

    public void clearState(int s) {
        newFlag |= s;
        if (newFlag != flags) stateChange();
    }

    public void update() {
    }

    public void stateChange() {
    }

    public void reset() {
        trigger = false;
        flags = newFlag = 0;
    }

    public void trigger() {
        trigger |= (flags == 0);
        stateChange();
    }

    /**
     * Hands out the lowest unallocated bit. For example, with bits 0 and 1 taken (3) it returns 4;
     * past bit 7 it only prints a message and still allocates.
     */
    public int getStateNumber() {
        int state_number = 0;
        int find_empty = allocated_states;
        while ((find_empty & 1) == 1) {
            find_empty >>= 1;
            state_number++;
        }
        if (state_number > 7) System.out.println("State Number Overflow error");
        state_number = 1 << state_number;
        allocated_states |= state_number;
        return state_number;
    }
}
