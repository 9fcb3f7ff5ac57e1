/*
 * Saves and restores a Core6502's registers and internal cycle state, and lets a debugger print or
 * set the registers. createState writes values with ssw in a fixed order, and restoreState reads
 * them with ssr in the same order, so a field added to one must go at the same position in the
 * other. A 12-byte snapshot is read as a shorter layout that ends after DL.
 */
package mos.cpu;

import config.SnapshotModule;

import debug.DebugUtils;

/**
 * State essentials for 6502 core.
 */
public class Core6502State extends SnapshotModule {
    private final Core6502 cpu;

    Core6502State(final Core6502 cpu) {
        this.cpu = cpu;
    }

    /**
     * Sets a register named case-insensitively and returns 0 on success. It returns 2 when the
     * value has any bit above bit 7 (0x100 and -1 both fail) and 4 for an unknown name, changing
     * nothing in either case.
     */
    public int updateElement(String id, int value) {
        switch (id.toLowerCase()) {
            case "a":
            case "ac":
                if ((value&0xffffff00)!=0)
                    return 2;
                cpu.AC = value;
                break;
            case "x":
            case "xc":
                if ((value&0xffffff00)!=0)
                    return 2;
                cpu.X = value;
                break;
            case "y":
            case "yc":
                if ((value&0xffffff00)!=0)
                    return 2;
                cpu.Y = value;
                break;
            case "sp":
                if ((value&0xffffff00)!=0)
                    return 2;
                cpu.SP = value;
                break;
            default:
                return 4;
        }
        return 0;
    }

    @Override
    public boolean include() {
        return true;
    }

    public String printValues(int mode) {
        return "AC XR YR SP NV-BDIZC\n"+DebugUtils.hex(2, cpu.AC)+' '+DebugUtils.hex(2, cpu.X)+' '+DebugUtils.hex(2, cpu.Y)+' '+
                DebugUtils.hex(2, cpu.SP)+' '+DebugUtils.bool(8, cpu.P, 0);
    }

    @Override
    protected void createState() {
        ssw(0, cpu.AC);
        ssw(0, cpu.X);
        ssw(0, cpu.Y);
        ssw(0, cpu.SP);
        ssw(1, cpu.PC);
        ssw(0, cpu.P);

        ssw(0, cpu.DL);
        ssw(0, cpu.opcode.id);
        ssw(1, cpu.AB);
        ssw(0, cpu.cpuState);
        ssw(0, cpu.halt);
        ssw(0, cpu.SB);
        ssw(0, cpu.index);
        // Bit 0 records fetchType 118, bits 1 and 2 copy irqVector, and 0x10, 0x20 and 0x40 hold
        // RW, RDY and updateIRQ; restoreState decodes the same bit positions.
        int flags = cpu.fetchType==118?1:0;
        flags |= cpu.irqVector&0x6;
        if (cpu.RW)
            flags += 0x10;

        if (cpu.RDY)
            flags += 0x20;

        if (cpu.updateIRQ)
            flags += 0x40;

        ssw(0, flags);
        // Second packed byte: 0x01 is RDYState, 0x02 is irqChecked, and 0x04 and 0x08 are the IRQ
        // and NMI triggers.
        flags = cpu.RDYState?1:0;
        if (cpu.irqChecked)
            flags += 0x02;

        if (cpu.IRQ.trigger)
            flags += 0x04;

        if (cpu.NMI.trigger)
            flags += 0x08;

        ssw(0, flags);
        ssw(0, cpu.IRQ.flags);
        ssw(0, cpu.IRQ.newFlag);
        ssw(0, cpu.NMI.flags);
        ssw(0, cpu.NMI.newFlag);
    }

    @Override
    public void restoreState(final byte[] state) {
        ss_pos = 0;
        snapshot = state;
        // A 12-byte snapshot begins with a value that is read and discarded.
        if (state.length == 12) /* 6507 */
            ssr(3);
        cpu.AC = ssr(0);
        cpu.X = ssr(0);
        cpu.Y = ssr(0);
        cpu.SP = ssr(0);
        cpu.PC = ssr(1);
        cpu.P = ssr(0);
        cpu.byteFlag(cpu.P);

        cpu.DL = ssr(0);
        // That layout stops here: cpuState becomes 107 and all later fields keep their current
        // values.
        if (state.length == 12) {
            cpu.cpuState = 107;
            return;
        }

        cpu.opcode = Decode6502.OPCODES[ssr(0)];
        cpu.AB = ssr(1);
        cpu.cpuState = ssr(0);
        cpu.halt = ssr(0);
        cpu.SB = ssr(0);
        cpu.index = ssr(0);
        int flags = ssr(0);
        cpu.fetchType = flags&1;
        cpu.fetchType = cpu.fetchType==1?118:107;

        // Only bits 1 and 2 of irqVector are restored; its other bits are kept.
        cpu.irqVector &= ~0x06;
        cpu.irqVector |= flags&0x06;
        cpu.RW = (flags&0x10)==0x10;
        cpu.RDY = (flags&0x20)==0x20;
        cpu.updateIRQ = (flags&0x40)==0x40;
        flags = ssr(0);
        cpu.RDYState = (flags&0x01)==0x01;
        cpu.irqChecked = (flags&0x02)==0x02;
        cpu.IRQ.trigger = (flags&0x04)==0x04;
        cpu.NMI.trigger = (flags&0x08)==0x08;
        cpu.IRQ.flags = ssr(0);
        cpu.IRQ.newFlag = ssr(0);
        cpu.NMI.flags = ssr(0);
        cpu.NMI.newFlag = ssr(0);
    }
}
