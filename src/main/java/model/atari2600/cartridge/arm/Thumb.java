/*
 * Interprets THUMB code one halfword at a time: run() seeds the stack and link registers, then
 * fetches through read16 and lets execute() dispatch each code through the ARMDecode instructions
 * table. Reads go to the byte-per-int copy of the cartridge or to the static RAM, chosen by the
 * top address nibble. Writes reach only the static RAM, so Thumb itself never alters the cartridge
 * copy. Flags live in cpsr and change only through nz, add and shift. The registers and cpsr
 * persist between run() calls; run() resets only SP, LR and PC.
 */
package model.atari2600.cartridge.arm;

import static model.atari2600.cartridge.arm.ARMDecode.*;

/**
 * ARM7TDMI core in THUMB state for the DPC+ cartridge. Flash (the cartridge image) is mapped at
 * 0x00000000 and the 8K static RAM at 0x40000000. run() calls the routine at 0xC08 with LR set to
 * 0xC00 and returns when the routine branches back there.
 */
public class Thumb {

    private static final int ENTRY = 0xC08;
    private static final int RETURN = 0xC00;
    // The stack grows down from the top of the driver area, below the display data.
    private static final int STACK = 0x40000C00;

    /**
     * One int per cartridge byte, each 0-255, addressed from 0.
     */
    public final int[] ram;
    /**
     * Indexed by address & 0x1FFF, so within the 0x4xxxxxxx range addresses repeat every 8K.
     */
    public final int[] staticRAM = new int[0x2000];
    /**
     * r[15] is refreshed to pc + 4 at the start of each instruction and serves only as the value
     * read. Control flow changes through pc.
     */
    private final int[] r = new int[16];
    private int pc;
    private int cpsr;

    /**
     * cart needs at least 0x1400 bytes or the copies below run outside it; for a 32K image the
     * second loop copies 0x6C00-0x7FFF into staticRAM 0xC00-0x1FFF, filling all 8K.
     */
    public Thumb(byte[] cart) {
        ram = new int[cart.length];
        for (int i = 0; i < cart.length; i++)
            ram[i] = cart[i] & 0xff;
        // The static RAM holds the 3K driver area, then the 4K display data and the 1K frequency
        // table, which sit at the end of the 32K image.
        for (int i = 0; i < 0xC00; i++)
            staticRAM[i] = ram[i];
        for (int i = 0; i < 0x1400; i++)
            staticRAM[0xC00 + i] = ram[cart.length - 0x1400 + i];
    }

    public void run() {
        r[13] = STACK;
        // Bit 0 marks a THUMB address; BX and POP clear it, so the final return lands on exactly
        // 0xC00.
        r[14] = RETURN | 1;
        pc = ENTRY;
        // The loop ends only when pc equals exactly RETURN, so a routine that never branches back
        // keeps run() looping.
        while (pc != RETURN)
            execute(read16(pc));
    }

    private int read8(int address) {
        // Top nibble 4 selects the static RAM: 0x40001234 reads index 0x1234.
        if (address >>> 28 == 4)
            return staticRAM[address & 0x1FFF];
        // Addresses past the image, and those above 0x7FFFFFFF (negative as int), read 0.
        return address >= 0 && address < ram.length ? ram[address] : 0;
    }

    private int read16(int address) {
        // Clearing bit 0 aligns the read, so 0x101 reads bytes 0x100 and 0x101, low byte first.
        address &= ~1;
        return read8(address) | read8(address + 1) << 8;
    }

    private int read32(int address) {
        address &= ~3;
        return read16(address) | read16(address + 2) << 16;
    }

    /**
     * Only the static RAM is writable; writes anywhere else are dropped.
     */
    private void write8(int address, int data) {
        if (address >>> 28 == 4)
            staticRAM[address & 0x1FFF] = data & 0xff;
    }

    private void write16(int address, int data) {
        address &= ~1;
        write8(address, data);
        // write8 keeps only the low byte, so data >> 8 stores bits 8-15 and higher bits are
        // dropped.
        write8(address + 1, data >> 8);
    }

    private void write32(int address, int data) {
        address &= ~3;
        write16(address, data);
        write16(address + 2, data >> 16);
    }

    private int nz(int result) {
        // N comes from bit 31 and Z from a zero result; C and V keep their values.
        cpsr = cpsr & CPSR_NZ_OFF | result & CPSR_N | (result == 0 ? CPSR_Z : 0);
        return result;
    }

    private int carry() {
        return (cpsr & CPSR_C) != 0 ? 1 : 0;
    }

    /**
     * a + b + carryIn with all four flags; subtraction is a + ~b + 1.
     */
    private int add(int a, int b, int carryIn) {
        int result = a + b + carryIn;
        cpsr &= CPSR_CV_OFF;
        // Carry is bit 32 of the unsigned sum. For 5 - 3, 5 + 0xFFFFFFFC + 1 = 0x100000002 sets C,
        // meaning no borrow.
        if ((((a & 0xFFFFFFFFL) + (b & 0xFFFFFFFFL) + carryIn) >>> 32) != 0)
            cpsr |= CPSR_C;
        // Overflow when the result's sign differs from both operands': 0x7FFFFFFF + 1 gives
        // 0x80000000 and sets V.
        if (((a ^ result) & (b ^ result)) < 0)
            cpsr |= CPSR_V;
        return nz(result);
    }

    /**
     * LSL, LSR, ASR and ROR (type 0-3) by n as the register forms do it: n 0 leaves the value
     * and carry alone, and amounts of 32 and more shift everything out.
     */
    private int shift(int type, int value, int n) {
        // A zero amount still updates N and Z from the value.
        if (n == 0)
            return nz(value);
        int result, c;
        switch (type) {
            case 0:
                // The carry is the last bit shifted out, bit 32-n; the n < 32 checks are needed
                // because Java masks shift counts, so value << 32 would return value unchanged.
                c = n <= 32 ? value >>> 32 - n & 1 : 0;
                result = n < 32 ? value << n : 0;
                break;
            case 1:
                c = n <= 32 ? value >>> n - 1 & 1 : 0;
                result = n < 32 ? value >>> n : 0;
                break;
            case 2:
                // Clamping at 31 makes every amount of 32 or more fill the result and carry with
                // the sign bit.
                c = value >> Math.min(n - 1, 31) & 1;
                result = value >> Math.min(n, 31);
                break;
            default:
                // rotateRight uses n mod 32, so n 32 leaves the value and copies bit 31 to carry.
                result = Integer.rotateRight(value, n);
                c = result >>> 31;
        }
        cpsr = c != 0 ? cpsr | CPSR_C : cpsr & ~CPSR_C;
        return nz(result);
    }

    /**
     * Codes 0-13 in ARM order: EQ NE CS CC MI PL VS VC HI LS GE LT GT LE.
     */
    private boolean condition(int cond) {
        int f = cpsr;
        boolean n = (f & CPSR_N) != 0, z = (f & CPSR_Z) != 0, c = (f & CPSR_C) != 0, v = (f & CPSR_V) != 0;
        switch (cond) {
            case 0: return z;
            case 1: return !z;
            case 2: return c;
            case 3: return !c;
            case 4: return n;
            case 5: return !n;
            case 6: return v;
            case 7: return !v;
            case 8: return c && !z;
            case 9: return !c || z;
            case 10: return n == v;
            case 11: return n != v;
            case 12: return !z && n == v;
            case 13: return z || n != v;
            default: return false;//14 undefined, 15 SWI
        }
    }

    /**
     * Writes a register given by a 4-bit number; writing the PC is a branch.
     */
    private void setHigh(int d, int value) {
        if (d == 15)
            pc = value & ~1;
        else
            r[d] = value;
    }

    private void execute(int inst) {
        // Reading the PC gives the address of this instruction plus 4.
        r[15] = pc + 4;
        // pc moves past this instruction first, so branches overwrite it and everything else falls
        // through.
        pc += 2;
        // Rn's bits 6-8 double as the 3-bit immediate of ADD1 and SUB1; d8 is the register in bits
        // 8-10.
        int d = inst & 7, s = inst >> 3 & 7, n = inst >> 6 & 7, d8 = inst >> 8 & 7;
        int imm5 = inst >> 6 & 0x1F, imm8 = inst & 0xFF;
        // Bit 7 is the high bit of the destination and bits 3-6 give the source for the
        // high-register forms.
        int hd = d | inst >> 4 & 8, hs = inst >> 3 & 0xF;
        // The table is indexed by the whole halfword, so it needs an entry for every code up to
        // 0xFFFF.
        switch (instructions[inst]) {
            case ADD1: r[d] = add(r[s], n, 0); break;
            case ADD2: r[d8] = add(r[d8], imm8, 0); break;
            case ADD3: r[d] = add(r[s], r[n], 0); break;
            case ADD4: setHigh(hd, r[hd] + r[hs]); break;
            // Word-aligned PC: at 0xC0A, r15 is 0xC0E, aligned to 0xC0C, plus imm8 * 4.
            case ADD5: r[d8] = (r[15] & ~3) + (imm8 << 2); break;
            case ADD6: r[d8] = r[13] + (imm8 << 2); break;
            case ADD7: r[13] += (inst & 0x7F) << 2; break;
            // Subtraction is add(a, ~b, 1), so C is set when no borrow occurs.
            case SUB1: r[d] = add(r[s], ~n, 1); break;
            case SUB2: r[d8] = add(r[d8], ~imm8, 1); break;
            case SUB3: r[d] = add(r[s], ~r[n], 1); break;
            case SUB4: r[13] -= (inst & 0x7F) << 2; break;
            case ADC: r[d] = add(r[d], r[s], carry()); break;
            // The carry in serves as not-borrow, so a clear C subtracts one more.
            case SBC: r[d] = add(r[d], ~r[s], carry()); break;
            case NEG: r[d] = add(0, ~r[s], 1); break;
            case CMP1: add(r[d8], ~imm8, 1); break;
            case CMP2: add(r[d], ~r[s], 1); break;
            case CMP3: add(r[hd], ~r[hs], 1); break;
            case CMN: add(r[d], r[s], 0); break;
            case AND: r[d] = nz(r[d] & r[s]); break;
            case EOR: r[d] = nz(r[d] ^ r[s]); break;
            case ORR: r[d] = nz(r[d] | r[s]); break;
            case BIC: r[d] = nz(r[d] & ~r[s]); break;
            case MVN: r[d] = nz(~r[s]); break;
            case TST: nz(r[d] & r[s]); break;
            case MUL: r[d] = nz(r[d] * r[s]); break;
            case MOV1: r[d8] = nz(imm8); break;
            // Adding 0 through add clears C and V and sets N and Z.
            case MOV2: r[d] = add(r[s], 0, 0); break;
            case CPY:
            case MOV3: setHigh(hd, r[hs]); break;
            case LSL1: r[d] = shift(0, r[s], imm5); break;
            // An immediate of 0 means 32 for LSR and ASR.
            case LSR1: r[d] = shift(1, r[s], imm5 == 0 ? 32 : imm5); break;
            case ASR1: r[d] = shift(2, r[s], imm5 == 0 ? 32 : imm5); break;
            // Register amounts use the low byte only, so 256 acts like 0.
            case LSL2: r[d] = shift(0, r[d], r[s] & 0xFF); break;
            case LSR2: r[d] = shift(1, r[d], r[s] & 0xFF); break;
            case ASR2: r[d] = shift(2, r[d], r[s] & 0xFF); break;
            case ROR: r[d] = shift(3, r[d], r[s] & 0xFF); break;
            case REV: r[d] = Integer.reverseBytes(r[s]); break;
            // Swaps the bytes of each halfword: 0x11223344 becomes 0x22114433.
            case REV16: r[d] = r[s] >>> 8 & 0x00FF00FF | (r[s] & 0x00FF00FF) << 8; break;
            // Swaps the low two bytes, then sign-extends: 0x00000080 becomes 0xFFFF8000.
            case REVSH: r[d] = (short) (r[s] >> 8 & 0xFF | r[s] << 8); break;
            case SXTB: r[d] = (byte) r[s]; break;
            case SXTH: r[d] = (short) r[s]; break;
            case UXTB: r[d] = r[s] & 0xFF; break;
            case UXTH: r[d] = r[s] & 0xFFFF; break;

            case LDR1: r[d] = read32(r[s] + (imm5 << 2)); break;
            case LDR2: r[d] = read32(r[s] + r[n]); break;
            case LDR3: r[d8] = read32((r[15] & ~3) + (imm8 << 2)); break;
            case LDR4: r[d8] = read32(r[13] + (imm8 << 2)); break;
            case LDRH1: r[d] = read16(r[s] + (imm5 << 1)); break;
            case LDRH2: r[d] = read16(r[s] + r[n]); break;
            case LDRB1: r[d] = read8(r[s] + imm5); break;
            case LDRB2: r[d] = read8(r[s] + r[n]); break;
            // The byte cast sign-extends the loaded value.
            case LDRSB: r[d] = (byte) read8(r[s] + r[n]); break;
            case LDRSH: r[d] = (short) read16(r[s] + r[n]); break;
            case STR1: write32(r[s] + (imm5 << 2), r[d]); break;
            case STR2: write32(r[s] + r[n], r[d]); break;
            case STR3: write32(r[13] + (imm8 << 2), r[d8]); break;
            case STRH1: write16(r[s] + (imm5 << 1), r[d]); break;
            case STRH2: write16(r[s] + r[n], r[d]); break;
            case STRB1: write8(r[s] + imm5, r[d]); break;
            case STRB2: write8(r[s] + r[n], r[d]); break;

            case PUSH: {
                // SP drops by 4 per listed register, LR included, before storing lowest first;
                // PUSH {r4, LR} from 0x40000C00 leaves SP 0x40000BF8, r4 there and LR at
                // 0x40000BFC.
                int address = r[13] -= Integer.bitCount(inst & 0x1FF) << 2;
                for (int i = 0; i < 8; i++)
                    if ((inst & 1 << i) != 0) {
                        write32(address, r[i]);
                        address += 4;
                    }
                if ((inst & 0x100) != 0)
                    write32(address, r[14]);
                break;
            }
            case POP: {
                int address = r[13];
                // Loads ascend from the old SP; bit 8 loads PC with bit 0 cleared, which is a
                // branch.
                r[13] += Integer.bitCount(inst & 0x1FF) << 2;
                for (int i = 0; i < 8; i++)
                    if ((inst & 1 << i) != 0) {
                        r[i] = read32(address);
                        address += 4;
                    }
                if ((inst & 0x100) != 0)
                    pc = read32(address) & ~1;
                break;
            }
            case STMIA: {
                int address = r[d8];
                r[d8] += Integer.bitCount(imm8) << 2;
                for (int i = 0; i < 8; i++)
                    if ((inst & 1 << i) != 0) {
                        write32(address, r[i]);
                        address += 4;
                    }
                break;
            }
            case LDMIA: {
                int address = r[d8];
                // The base is written back before loading, so a base in the list ends with the
                // loaded value.
                r[d8] += Integer.bitCount(imm8) << 2;
                for (int i = 0; i < 8; i++)
                    if ((inst & 1 << i) != 0) {
                        r[i] = read32(address);
                        address += 4;
                    }
                break;
            }

            case B1:
                if (condition(inst >> 8 & 0xF))
                    pc = r[15] + ((byte) inst << 1);
                break;
            // The shifts sign-extend the 11-bit offset and double it: 0x7FF gives -2.
            case B2: pc = r[15] + (inst << 21 >> 20); break;
            case BX: pc = r[hs] & ~1; break;
            case BLX2: {
                int target = r[hs];
                // The return address is the next instruction with bit 0 set.
                r[14] = pc | 1;
                pc = target & ~1;
                break;
            }
            case BLX1:
                // The decoder gives one entry for the BL pair: the prefix (0xF000) puts the high
                // half of the offset in LR, the suffix (0xF800, or 0xE800) adds the low half and
                // branches, leaving the return address in LR.
                if ((inst & 0x1800) == 0x1000)
                    r[14] = r[15] + (inst << 21 >> 9);
                else {
                    // The prefix left the sign-extended high offset (imm11 << 12) plus r15 in LR;
                    // 0xF7FF puts r15 - 4096 there.
                    int target = r[14] + ((inst & 0x7FF) << 1);
                    r[14] = pc | 1;
                    pc = target & ~1;
                }
                break;
            default://BKPT, CPS, SETEND, SWI and undefined codes do nothing
        }
    }
}
