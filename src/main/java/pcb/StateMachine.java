/*
 * Contract for anything advanced one clock cycle per call.
 */
package pcb;

public interface StateMachine {
	void clockCycle();
}
