/*
 * Callback contract for anything that accepts a boolean line level.
 */
package pcb.signal;

public interface InputSignal {
    void setState(boolean set);
}
