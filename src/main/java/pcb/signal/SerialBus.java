/*
 * Models the wired-AND bus lines CLK, DATA and SRQIN. Each party pulls a line low by setting its
 * own mask bit in that line's feed, and the line reads true only once every feed bit is released.
 * ATN is kept separately. All four are saved by createState and loaded by restoreState, which must
 * read the values in the same order they are written.
 */
package pcb.signal;

import config.SnapshotModule;

public class SerialBus extends SnapshotModule {
    public boolean CLK, DATA, ATN, SRQIN, Motor;
    private int CLKFeed, DATAFeed, SRQINFeed;

    public void setCLK(int mask) {
        CLKFeed &= ~mask;
        CLK = CLKFeed == 0;
    }

    public void clrCLK(int mask) {
        CLKFeed |= mask;
        CLK = false;
    }

    public void setDATA(boolean set, int mask) {
        if (set) {
            DATAFeed &= ~mask;
            DATA = DATAFeed == 0;
        } else {
            DATAFeed |= mask;
            DATA = false;
        }
    }

    public void setSRQIN(boolean set, int mask) {
        if (set) {
            SRQINFeed &= ~mask;
            SRQIN = SRQINFeed == 0;
        } else {
            SRQINFeed |= mask;
            SRQIN = false;
        }
    }

    public void reset() {
        CLKFeed = DATAFeed = SRQINFeed = 0;
        CLK = DATA = SRQIN = false;
        ATN = true;
    }

    public String status() {
        return "CLK=" + CLK + " " + CLKFeed + ", DATA=" + DATA + " " + DATAFeed + ", ATN=" + ATN + ", SRQIN=" + SRQIN + " SRQflag=" + SRQINFeed + "  connected=";
    }

    @Override
    public void restoreState(byte[] state) {
        ss_pos = 0;
        snapshot = state;
        ATN = ssr(0) == 1;
        // Each feed is restored first and the line level derived from it, so CLKFeed 2 gives CLK
        // false.
        CLK = (CLKFeed = ssr(3)) == 0;
        DATA = (DATAFeed = ssr(3)) == 0;
        SRQIN = (SRQINFeed = ssr(3)) == 0;
    }

    @Override
    public boolean include() {
        return true;
    }

    @Override
    protected void createState() {
        ssw(0, ATN ? 1 : 0);

        ssw(3, CLKFeed);
        ssw(3, DATAFeed);
        ssw(3, SRQINFeed);
    }
}
