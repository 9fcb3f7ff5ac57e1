package pcb.signal;

import gameloop.Scheduler;

/**
 * An Input provides an interface to notify/warn a producer of output (interrupt etc)
 */
public abstract class Input {
    public boolean trigger;

    public abstract void setState(boolean set);

    public void reset() {
        trigger = false;
    }

    /**
     * Runs on a state change; defaults to the shared no-op command so callers never need a null
     * check.
     */
    public Runnable stateChange = Scheduler.nullCommand;
}
