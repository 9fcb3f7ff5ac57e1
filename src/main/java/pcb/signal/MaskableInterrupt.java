/*
 * An Interrupt carrying an extra allowTrigger flag.
 */
package pcb.signal;

public class MaskableInterrupt extends Interrupt {
    public boolean allowTrigger;
}
