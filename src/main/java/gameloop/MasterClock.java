package gameloop;

/**
 * A clock driven by the Scheduler: clockCycle() runs once per tick, and the caller counts the
 * ticks. Subclasses set cycles_per_second (and isReportable) in an instance initialiser.
 */
public abstract class MasterClock {
    public int tick;
    public int cycles_per_second;
    /**
     * Rate used by the Scheduler, set from cycles_per_second and scaled for a slave clock.
     */
    int adjustedClock;
    public boolean isReportable = true;
    /**
     * Factor applied to the ticks shown in the speed display.
     */
    public double reportable_shift = 1;
    private int lastReported;

    public abstract void clockCycle();

    /**
     * Called once per power pulse.
     */
    public void powerCycle() {
    }

    public int getTick() {
        return tick;
    }

    public boolean validCycle() {
        return true;
    }

    public void adjust(double shift) {
        reportable_shift = shift;
    }

    /**
     * Ticks since the previous call, scaled by reportable_shift.
     */
    public long get_reportable() {
        // The int difference wraps correctly even if tick overflows between calls. The cast
        // truncates: 1001 ticks with a shift of 0.5 report 500.
        long ticks = (long) ((tick - lastReported) * reportable_shift);
        lastReported = tick;
        return ticks;
    }

    public void reset() {
        // Both are cleared, so the next call does not report a negative count.
        tick = 0;
        lastReported = 0;
    }
}
