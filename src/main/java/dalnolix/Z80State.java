/*
 * Saves and restores Z80 register state as a flat byte stream, and restoreState must read fields
 * in exactly the order createState writes them. Register pairs go low byte first, and R's bit 7 is
 * also stored in the byte after R.
 */
package dalnolix;

import config.SnapshotModule;

public class Z80State extends SnapshotModule {
  final Z80Core z80;

  public Z80State(Z80Core z80) {
    this.z80 = z80;
  }

  @Override
  public void restoreState(byte[] state) {
    // Resets the read cursor to the start of the given buffer before the fixed-order reads below.
    ss_pos = 0;
    snapshot = state;

    z80.A.value = ssr(0);
    z80.F.value = ssr(0);
    readLSB(z80.BC);
    readLSB(z80.HL);
    readLSB(z80.PC_REG);
    // PC is copied out of the restored pair so the core resumes at that address.
    z80.PC = z80.PC_REG.getValue();
    readLSB(z80.SP);
    z80.I.value = ssr(0);
    z80.R.value = ssr(0) & 0x7f;
    // bit 7 of R is kept in bit 0 of the following flag byte
    int flag = ssr(0);
    if ((flag & 1) != 0) {
      z80.R.value |= 0x80;
    }
    readLSB(z80.DE);
    readLSB(z80.BC_a);
    readLSB(z80.DE_a);
    readLSB(z80.HL_a);
    z80.AF_a.hi.value = ssr(0);
    z80.AF_a.lo.value = ssr(0);
    readLSB(z80.IY);
    readLSB(z80.IX);
    z80.set_EI(ssr(0) != 0);
    z80.IFF2 = ssr(0) != 0;
    z80.interrupt_mode = ssr(0) & 0x3;
  }

  private void readLSB(Z80Core.DoubleRegister r) {
    r.lo.value = ssr(0);
    r.hi.value = ssr(0);
  }

  private void writeLSB(Z80Core.DoubleRegister r) {
    ssw(0, r.lo.value);
    ssw(0, r.hi.value);
  }

  @Override
  public boolean include() {
    return true;
  }

  @Override
  protected void createState() {
    ssw(0, z80.A.value);
    ssw(0, z80.F.value);
    writeLSB(z80.BC);
    writeLSB(z80.HL);
    // currentPC is copied into PC_REG first so the saved pair holds the current address.
    z80.PC_REG.setValue(z80.currentPC);
    writeLSB(z80.PC_REG);
    writeLSB(z80.SP);
    ssw(0, z80.I.value);
    ssw(0, z80.R.value);
    // Full R is written above, yet restore keeps only seven bits and rebuilds bit 7 from this
    // flag.
    int flag = ((z80.R.value & 0x80) != 0 ? 1 : 0);
    ssw(0, flag);
    writeLSB(z80.DE);
    writeLSB(z80.BC_a);
    writeLSB(z80.DE_a);
    writeLSB(z80.HL_a);
    ssw(0, z80.AF_a.hi.value);
    ssw(0, z80.AF_a.lo.value);
    writeLSB(z80.IY);
    writeLSB(z80.IX);
    // IFF1 is written directly, while restore sets it through set_EI.
    ssw(0, z80.IFF1 ? 1 : 0);
    ssw(0, z80.IFF2 ? 1 : 0);
    ssw(0, z80.interrupt_mode);
  }

}
