/*
 * Runs a Z80 processor one clock tick at a time. Each clockCycle call executes one case of a state
 * machine keyed by cycle: it does that tick's bus or register work and selects the next state, so
 * most instructions are a chain of states that ends in fetch(). Shared multi-tick sequences
 * (FETCH, OD, MR, MW, PR, PW, push, pop) move bytes through the DL register reference and then
 * jump to a continuation stored earlier in OD3, ODH3, MR3, MW3, closePort or endSW. Flag results
 * are mirrored into Q, which FETCH3 moves into last_Q for CCF and SCF. stop and start park and
 * restore the machine from outside.
 */
package dalnolix;

import debug.DebugUtils;

import pcb.PLA;
import pcb.signal.Interrupt;
import pcb.signal.MaskableInterrupt;

public class Z80 extends Z80Core {

    /**
     * Holds the state saved by stop(); HALT is the "nothing parked" marker that start() checks,
     * and start() resets it back to HALT after restoring.
     */
    private DecodeZ80.CODES pause = DecodeZ80.CODES.HALT;

    public Z80(PLA memory, MaskableInterrupt IRQ, Interrupt NMI) {
        super(memory, IRQ, NMI);
    }

    /**
     * Refreshes both interrupt lines; FETCH later reads IRQ.trigger, so this has to run before a
     * fetch for a new request to be seen.
     */
    public void updateIRQ() {
        IRQ.update();
        NMI.update();
    }

    /**
     * Sets up reading a 16-bit operand. The first OD pass reads into ADDRESS.lo, ODL3 then points
     * DL at ADDRESS.hi for the second pass, and the state given as ODH3 runs after the high byte.
     * Callers choose the target with setADDRESS before calling this.
     */
    private void ODL_ODH(DecodeZ80.CODES ODH3) {
        cycle = DecodeZ80.CODES.OD;
        DL = ADDRESS.lo;
        OD3 = DecodeZ80.CODES.ODL3;
        this.ODH3 = ODH3;
    }

    /**
     * Continuation for after the high operand byte; it is copied into OD3 by ODL3.
     */
    private DecodeZ80.CODES ODH3;

    /**
     * Empty hook; FETCH2 calls it before advancing PC, so an override runs at that point of the
     * opcode fetch.
     */
    protected void prepareRefreshCycle() { }

    /**
     * Increments only the low seven bits of R and keeps bit 7. For example, R=0xFF gives hibit
     * 0x80, then 0x100 & 0x7F = 0, so R ends as 0x80. IR is then placed on the address bus for the
     * read.
     */
    protected void refreshCycle() {
        int hibit = R.value & 0x80;
        R.value++;
        R.value &= 0x7f;
        R.value |= hibit;
        AB = IR.getValue();
        read();
    }

    /**
     * Adds an internal tick that puts IR on the address bus and raises MREQNoDelay, without
     * reading memory.
     */
    private void contendIR() {
        AB = IR.getValue();
        MREQNoDelay();
    }

    private void fetch() {
        cycle = DecodeZ80.CODES.FETCH;
    }

    @Override
    public void clockCycle() {
        // Each case is one tick. A case that does not assign cycle repeats on the next call unless
        // a helper it calls assigns it.
        switch (cycle) {
            case INCREMENT_WZ -> {
                WZ.INC();
                fetch();
            }
            case INCREMENT_WZ_A -> {
                WZ.INC();
                WZ.hi.value = A.value;
                fetch();
            }
            case MEMPTR_RP_A -> {
                WZ.lo.value = (ADDRESS.lo.value + 1) & 0xFF;
                WZ.hi.value = A.value;
                fetch();
            }
            // RESET takes two ticks: this one clears haltON and marks an interrupt as taken, and
            // RESET1 clears the address bus and starts a fetch.
            case RESET -> {
                haltON = false;
                cycle = DecodeZ80.CODES.RESET1;
                irqtriggered = true;
            }
            case RESET1 -> {
                AB = 0;
                fetch();
            }
            case CONTENDIR -> {
                MREQNoDelay();
                fetch();
            }
            case NOP -> fetch();
            case NOP_AD_PC -> {
                PC = WZ.getValue();
                fetch();
            }
            // Opens every instruction. It resets the index register to HL, so IX or IY last for
            // one instruction only, and switches back to the main opcode table. A pending IRQ is
            // taken here unless delay_irq is set. EI sets delay_irq when interrupts were off, and
            // the else branch clears it, so the instruction after EI always runs first.
            case FETCH -> {
                machineCycle = 1;
                tCycle = 0;
                doubleRegisters[2] = index = HL;
                opcodeSet = DecodeZ80.OPCODES;
                if (IRQ.trigger && !delay_irq) {
                    cycle = DecodeZ80.CODES.INTERRUPT;
                    irqtriggered = true;
                    haltON = false;
                } else {
                    delay_irq = false;
                    cycle = DecodeZ80.CODES.FETCH2;
                    OD3 = DecodeZ80.CODES.FETCH3;
                    // Breakpoints are checked only when the CPU is not halted, so a halted CPU
                    // that keeps re-fetching the same address does not stop on every pass.
                    if (memory.getBreakpoint(currentPC = PC) && !haltON) breakpoint();
                    irqtriggered = false;
                }
                AB = PC;
                // DL and register now both refer to DATA, so the opcode read in FETCH2 lands in
                // DATA and FETCH3 decodes it from DL.
                DL = register = DATA;
                MREQ();
            }
            // Waits out cyclesToWaste ticks, then jumps straight to FETCH3, which decodes the byte
            // that interrupt() placed in DL as though it had been fetched from memory.
            case IM01APPLY -> {
                if (--cyclesToWaste <= 0) {
                    cycle = DecodeZ80.CODES.FETCH3;
                }
            }
            case FETCH3 -> {
                // While halted, PC is moved back one byte so the next fetch reads the same address
                // again. The HALT loop therefore keeps re-executing until FETCH takes an interrupt
                // and clears haltON.
                if (haltON) {
                    PC--;
                    PC &= 0xFFFF;
                    cycle = DecodeZ80.CODES.Z80HALT;
                } else {
                    opcode = opcodeSet[DL.value];
                    cycle = opcode.instruction;
                }
                refreshCycle();
                // last_Q keeps the flags written by the previous instruction, and Q starts at 0
                // for the new one. CCF and SCF read last_Q.
                last_Q = Q;
                Q = 0;
            }
            // The DD and FD prefixes switch index to IX or IY for this instruction and fetch the
            // next opcode through FETCH_CB. ED instead switches to the EDxx table.
            case DDXX -> {
                doubleRegisters[2] = index = IX;
                cycle = DecodeZ80.CODES.FETCH_CB;
            }
            case EDXX -> {
                cycle = DecodeZ80.CODES.FETCH_CB;
                opcodeSet = DecodeZ80.OPCODES_EDxx;
            }
            case FDXX -> {
                doubleRegisters[2] = index = IY;
                cycle = DecodeZ80.CODES.FETCH_CB;
            }
            // Fetches a prefixed opcode. It resets machineCycle to 0 before incrementMCycle and
            // goes through OD2 with OD3 set to FETCH3, so the byte is decoded like a normal
            // opcode.
            case FETCH_CB -> {
                OD3 = DecodeZ80.CODES.FETCH3;
                machineCycle = 0;
                incrementMCycle();
                AB = PC;
                cycle = DecodeZ80.CODES.OD2;
                MREQ();
            }
            case OD -> {
                incrementMCycle();
                AB = PC;
                cycle = DecodeZ80.CODES.OD2;
                MREQ();
            }
            // The second fetch tick advances PC with a 16-bit wrap (0xFFFF becomes 0x0000), reads
            // the byte into whatever DL refers to, and continues at OD3.
            case FETCH2 -> {
                prepareRefreshCycle();
                PC++;
                PC &= 0xFFFF;
                read();
                cycle = OD3;
            }
            case OD2 -> {
                PC++;
                PC &= 0xFFFF;
                read();
                cycle = OD3;
            }
            // After the low operand byte, DL is redirected to ADDRESS.hi and OD is run again; ODH3
            // becomes the continuation for after the high byte.
            case ODL3 -> {
                DL = ADDRESS.hi;
                OD3 = ODH3;
                cycle = DecodeZ80.CODES.OD;
            }
            case ALU_n -> {
                OD(DecodeZ80.CODES.ALU);
            }
            case CPL -> {
                A.value ^= 0xFF;
                // Keeps bits 0xC5 of F, copies bits 0x28 from the inverted A, and sets 0x10 and
                // 0x02.
                F.value = (F.value & 0xC5) | (A.value & 0x28) | 0x10 | 0x02;
                fetch();
            }
            case DEC -> {
                // INC and DEC on a register do not assign cycle here, so the next state comes from
                // the register's INC or DEC method or from the memory sequence that led here.
                index.getRegister(opcode.id >> 3).DEC();
            }
            // 16-bit INC and DEC take two extra ticks: an IR contention tick, then the change
            // itself with one more MREQNoDelay, and finally NOP fetches.
            case DEC_ss -> {
                cycle = DecodeZ80.CODES.DEC_ss_2;
                contendIR();
            }
            case DEC_ss_2 -> {
                doubleRegisters[(opcode.id >> 4) & 3].DEC();
                cycle = DecodeZ80.CODES.NOP;
                MREQNoDelay();
            }
            case DI -> {
                set_EI(false);
                fetch();
            }
            case EI -> {
                // delay_irq is set only when IFF1 was off before EI, so a pending IRQ waits until
                // the instruction after EI has run.
                delay_irq = !IFF1;
                set_EI(true);
                fetch();
            }
            // IN r,(C) uses BC as the port address and leaves WZ as BC+1. The read lands in the
            // chosen register, and the flags are set afterwards in IN_r_C_UpdateFlags.
            case IN_r_C -> {
                AB = BC.getValue();
                WZ.setValue((BC.getValue() + 1) & 0xFFFF);
                register = index.getRegister(opcode.id >> 3);
                closePort = DecodeZ80.CODES.IN_r_C_UpdateFlags;
                cycle = DecodeZ80.CODES.PR;
            }
            case IN_r_C_UpdateFlags -> {
                closeINPort();

                // Flags come from SZYXP_FLAGS_TABLE indexed by the byte read, with the old carry
                // bit 0x01 kept.
                Q = F.value = (DecodeZ80.SZYXP_FLAGS_TABLE[DL.value]) | (F.value & 1);
                fetch();
            }
            case INC_ss -> {
                cycle = DecodeZ80.CODES.INC_ss_2;
                contendIR();
            }
            case INC_ss_2 -> {
                doubleRegisters[(opcode.id >> 4) & 3].INC();
                cycle = DecodeZ80.CODES.NOP;
                MREQNoDelay();
            }
            case JP -> {
                setADDRESS(WZ);
                ODL_ODH(DecodeZ80.CODES.NOP_AD_PC);
            }
            case JR_f_e -> {
                OD(DecodeZ80.CODES.CHECKFLAG);
            }
            // LD (nn),A reads nn into WZ, writes A there, and then INCREMENT_WZ_A leaves WZ as
            // nn+1 with its high byte replaced by A.
            case LD_InnI_A -> {
                setADDRESS(WZ);
                register = A;
                ODL_ODH(DecodeZ80.CODES.PREPARE_MW);
                MW3 = DecodeZ80.CODES.INCREMENT_WZ_A;
            }
            // Stores the index register at nn. The low byte is written first, and MWL3 then moves
            // WZ to nn+1 and writes the high byte.
            case LD_InnI_INDEX -> {
                setADDRESS(WZ);
                doubleRegister = index;
                register = index.lo;
                ODL_ODH(DecodeZ80.CODES.PREPARE_MW);
                MW3 = DecodeZ80.CODES.MWL3;
            }
            // DL is pointed at the destination register, so the immediate byte read by OD goes
            // straight into it.
            case LD_r_n -> {
                DL = index.getRegister(opcode.id >> 3);
                OD(DecodeZ80.CODES.NOP);
            }
            case BIT_IHLI -> {
                setADDRESS(HL);
                cycle = DecodeZ80.CODES.MR;
                MR3 = DecodeZ80.CODES.BIT_INSTRUCTION;
            }
            // Same read as BIT_IHLI, except MW3 is also set to NOP, so a write-back issued after
            // the bit operation ends by fetching.
            case RMW_IHLI -> {
                setADDRESS(HL);
                cycle = DecodeZ80.CODES.MR;
                MR3 = DecodeZ80.CODES.BIT_INSTRUCTION;
                MW3 = DecodeZ80.CODES.NOP;
            }
            case OUT_C_r -> {
                // Opcode 0x71 writes the constant zero register instead of a CPU register.
                register = (opcode.id == 0x71) ? zeroRegister : index.getRegister(opcode.id >> 3);
                closePort = DecodeZ80.CODES.CLOSEPORT;
                cycle = DecodeZ80.CODES.PW;
                WZ.setValue(AB = BC.getValue());
                WZ.INC();
            }
            // IN A,(n): the port address is A in the high byte and n in the low byte, and WZ
            // becomes that address + 1. For example, A=0x12 and n=0x34 give AB=0x1234 and
            // WZ=0x1235.
            case IN_aPreapre -> {
                AB = (A.value << 8) | DL.value;
                WZ.setValue((AB + 1) & 0xFFFF);

                register = A;
                cycle = DecodeZ80.CODES.PR;
                closePort = DecodeZ80.CODES.CLOSEINPORT;
            }
            // Port read: PR adds a machine cycle, PR2 points DL at register and starts the read,
            // and PR3 completes it and continues at closePort. closePort must be set before
            // entering PR.
            case PR -> {
                incrementMCycle();
                cycle = DecodeZ80.CODES.PR2;
                MREQNoDelay();
            }
            case PR2 -> {
                DL = register;
                readIO(true);
                cycle = DecodeZ80.CODES.PR3;
            }
            case PR3 -> {
                readIO(false);
                cycle = closePort;
            }
            // Port write mirrors the port read: PW2 puts register's value on the data bus, and PW3
            // completes the write and continues at closePort.
            case PW -> {
                incrementMCycle();
                cycle = DecodeZ80.CODES.PW2;
                MREQNoDelay();
            }
            case PW2 -> {
                DL = register;
                writeIO(true);
                cycle = DecodeZ80.CODES.PW3;
            }
            case PW3 -> {
                writeIO(false);
                cycle = closePort;
            }
            // Conditional RET first spends a tick on IR contention and then tests the condition.
            // JR cc already has its displacement in DL and tests immediately.
            case CHECKFLAGIR -> {
                contendIR();
                flagAction();
            }
            case CHECKFLAG -> {
                flagAction();
            }
            // CALL reads the target into WZ, and SWH_PREPARE_DELAY then pushes PC through call().
            // At that point PC already points past the three-byte instruction.
            case CALL -> {
                setADDRESS(WZ);
                ODL_ODH(DecodeZ80.CODES.SWH_PREPARE_DELAY);
            }
            case EX_DE_HL -> {
                swapDoubleReg(DE, HL);
                fetch();
            }
            case INC -> {
                index.getRegister(opcode.id >> 3).INC();
            }
            case JP_IHLI -> {
                PC = index.getValue();
                fetch();
            }
            case LD_IddI_A -> {
                setADDRESS(doubleRegisters[(opcode.id >> 4) & 3]);
                register = A;
                cycle = DecodeZ80.CODES.MW;
                MW3 = DecodeZ80.CODES.MEMPTR_RP_A;
            }
            case LD_A_IddI -> {
                setADDRESS(doubleRegisters[(opcode.id >> 4) & 3]);
                register = A;
                cycle = DecodeZ80.CODES.MR;
                MR3 = DecodeZ80.CODES.INCREMENT_WZ;
                WZ.setValue(AB);
            }
            case LD_A_InnI -> {
                setADDRESS(WZ);
                register = A;
                ODL_ODH(DecodeZ80.CODES.PREPARE_MR);
                MR3 = DecodeZ80.CODES.INCREMENT_WZ;
            }
            case LD_r_r -> {
                index.getRegister(opcode.id >> 3).value = index.getRegister(opcode.id).value;
                fetch();
            }
            // Pops into WZ and then loads PC from it. For opcodes whose low three bits are 5, IFF1
            // is restored from IFF2, and delay_irq is set when that turns interrupts back on.
            case RET -> {
                doubleRegister = WZ;
                pop(DecodeZ80.CODES.NOP_AD_PC);
                if ((opcode.id & 7) == 5) {
                    delay_irq = IFF2 && !IFF1;
                    set_EI(IFF2);
                }
            }
            case RET_cc -> {
                cycle = DecodeZ80.CODES.CHECKFLAGIR;
            }
            case SWH_PREPARE_DELAY -> {
                call();
            }
            // Stack write sequence: SWH writes the high byte at SP-1 and SWL the low byte at SP-2,
            // then endSW runs. endSW and doubleRegister must be set before entering SWH.
            case SWH -> {
                setADDRESS(SP);
                SP.DEC();
                register = doubleRegister.hi;
                cycle = DecodeZ80.CODES.MW;
                MW3 = DecodeZ80.CODES.SWL;
            }
            case SWL -> {
                SP.DEC();
                register = doubleRegister.lo;
                cycle = DecodeZ80.CODES.MW;
                MW3 = endSW;
            }
            // 16-bit ALU ops spend five internal ticks here, with one extra machine cycle at the
            // start and one at the end, before running the operation stored in aluOperation.
            case ALU_HL_ss -> {
                incrementMCycle();
                cycle = DecodeZ80.CODES.ALU_HL_ss_2;
                contendIR();
            }
            case ALU_HL_ss_2 -> {
                cycle = DecodeZ80.CODES.ALU_HL_ss_3;
                MREQNoDelay();
            }
            case ALU_HL_ss_3 -> {
                cycle = DecodeZ80.CODES.ALU_HL_ss_4;
                MREQNoDelay();
            }
            case ALU_HL_ss_4 -> {
                cycle = DecodeZ80.CODES.ALU_HL_ss_5;
                MREQNoDelay();
            }
            case ALU_HL_ss_5 -> {
                incrementMCycle();
                cycle = aluOperation;
                MREQNoDelay();
            }
            // Second half of a 16-bit load from memory: WZ advances to the high-byte address and
            // the read goes into doubleRegister.hi.
            case MRL3 -> {
                WZ.INC();
                cycle = DecodeZ80.CODES.MR;
                register = doubleRegister.hi;
                MR3 = DecodeZ80.CODES.NOP;
            }
            case JP_cc_nn, CALL_cc_nn -> {
                setADDRESS(WZ);
                ODL_ODH(DecodeZ80.CODES.CHECKFLAG);
            }
            // Copies the index register into SP, then puts IR on the bus for two wait ticks.
            case LD_SP_INDEX -> {
                SP.lo.value = index.lo.value;
                SP.hi.value = index.hi.value;
                cycle = DecodeZ80.CODES.WASTECYCLES;
                cyclesToWaste = 2;
                AB = IR.getValue();
            }
            // RLA rotates the old carry into bit 0, and RLCA rotates bit 7 into it. RRA and RRCA
            // mirror this on the right.
            case RLA -> {
                rotateLeft(F.value & 1);
            }
            case RLCA -> {
                rotateLeft(A.value >> 7);
            }
            case RRA -> {
                rotateRight((F.value & 1) == 1);
            }
            case RRCA -> {
                rotateRight((A.value & 1) == 1);
            }
            case CCF -> {
                // If carry was set, the half-carry bit 0x10 is set and carry is cleared; otherwise
                // carry is set and 0x10 is cleared. Bits 0x28 come from (last_Q ^ F) | A, so they
                // depend on whether the previous instruction wrote flags.
                Q = F.value = (F.value & 0xC4) | ((((F.value & 1) != 0) ? 0x10 : 1)) | ((last_Q ^ F.value | A.value) & 0x28);
                fetch();
            }
            // DJNZ spends one tick, contends IR, and reads the displacement. It then decrements B
            // with an 8-bit wrap: B=1 becomes 0 and falls through, while B=0 becomes 0xFF and
            // branches.
            case DJNZ -> {
                cycle = DecodeZ80.CODES.DJNZ_2;
            }
            case DJNZ_2 -> {
                contendIR();
                OD(DecodeZ80.CODES.DJNZ_3);
            }
            case DJNZ_3 -> {
                BC.hi.value--;
                BC.hi.value &= 0xFF;
                if (BC.hi.value == 0) fetch();
                else cycle = DecodeZ80.CODES.BRANCH1;
            }
            // EX (SP),index: WZ is set to SP and the low byte is read and swapped with index.lo,
            // then written back. WZ then moves to SP+1 for the high byte. At the end WZ holds the
            // new index value.
            case EX_ISPI_INDEX -> {
                WZ.setValue(SP.getValue());
                setADDRESS(WZ);
                cycle = DecodeZ80.CODES.MR;
                MR3 = DecodeZ80.CODES.EX_SP_M3;
            }
            case EX_SP_M3 -> {
                final int temp = DL.value;
                DL.value = index.lo.value;
                index.lo.value = temp;
                cycle = DecodeZ80.CODES.MW;
                MW3 = DecodeZ80.CODES.EX_SP_M4;
                AB = (SP.getValue() + 1) & 0xFFFF;
                MREQNoDelay();
            }
            case EX_SP_M4 -> {
                WZ.INC();
                cycle = DecodeZ80.CODES.PREPARE_MR;
                MR3 = DecodeZ80.CODES.EX_SP_M5;
                AB = SP.getValue() & 0xFFFF;
                MREQNoDelay();
            }
            case EX_SP_M5 -> {
                AB = SP.getValue() & 0xFFFF;
                final int temp = DL.value;
                cycle = DecodeZ80.CODES.MW;
                MW3 = DecodeZ80.CODES.EX_SP_END;
                DL.value = index.hi.value;
                index.hi.value = temp;
                MREQNoDelay();
            }
            case EX_SP_END -> cycle = DecodeZ80.CODES.EX_SP_END2;
            case EX_SP_END2 -> {
                WZ.setValue(index.getValue());
                cycle = DecodeZ80.CODES.NOP;
            }
            // Counts down cyclesToWaste and switches to fetch once it reaches 0. An MREQNoDelay is
            // issued on every tick, including the last.
            case WASTECYCLES -> {
                if (--cyclesToWaste <= 0) fetch();
                MREQNoDelay();
            }
            // Pushes the current PC through PC_REG, then RST_p jumps to bits 0x38 of the opcode.
            // For example, 0xEF gives 0x28.
            case RST -> {
                PC_REG.setValue(PC);
                doubleRegister = PC_REG;
                AB = IR.getValue();
                push(DecodeZ80.CODES.RST_p);
            }
            case RST_p -> {
                AB = PC = opcode.id & 0x38;
                fetch();
            }
            // ADD, ADC and SBC on 16-bit pairs only record which operation to run and enter the
            // shared ALU_HL_ss wait sequence.
            case ADD_INDEX_ss -> {
                aluOperation = DecodeZ80.CODES.ADD_dd_ss;
                cycle = DecodeZ80.CODES.ALU_HL_ss;
            }
            case ADC_HL_ss -> {
                aluOperation = DecodeZ80.CODES.ADC_dd_ss;
                cycle = DecodeZ80.CODES.ALU_HL_ss;
            }
            case SBC_HL_ss -> {
                aluOperation = DecodeZ80.CODES.SBC_dd_ss;
                cycle = DecodeZ80.CODES.ALU_HL_ss;
            }
            case ADD_dd_ss -> {
                ADD_ss();
                cycle = DecodeZ80.CODES.CONTENDIR;
                MREQNoDelay();
            }
            case ADC_dd_ss -> {
                ADC_ss();
                cycle = DecodeZ80.CODES.CONTENDIR;
                MREQNoDelay();
            }
            case SBC_dd_ss -> {
                SBC_ss();
                cycle = DecodeZ80.CODES.CONTENDIR;
                MREQNoDelay();
            }
            // All CB-table operations, and the memory form reached through MR3, are carried out by
            // the current index register's bitInstruction.
            case SHIFT_r, BIT_r, SET_b_R, RES_b_R, BIT_INSTRUCTION -> {
                index.bitInstruction();
            }
            case JR -> {
                OD(DecodeZ80.CODES.BRANCH);
            }
            case LD_InnI_dd -> {
                setADDRESS(WZ);
                ODL_ODH(DecodeZ80.CODES.LD_InnI_dd_M4);
            }
            case LD_InnI_dd_M4 -> {
                doubleRegister = doubleRegisters[(opcode.id >> 4) & 3];
                register = doubleRegister.lo;
                cycle = DecodeZ80.CODES.MW;
                MW3 = DecodeZ80.CODES.MWL3;
            }
            // PUSH and POP use index.getDoubleRegistersAF, so the register list for these opcodes
            // is taken from the active index register.
            case POP_INDEX -> {
                doubleRegister = index.getDoubleRegistersAF();
                pop(DecodeZ80.CODES.NOP);
            }
            case PUSH_INDEX -> {
                doubleRegister = index.getDoubleRegistersAF();
                AB = IR.getValue();
                push(DecodeZ80.CODES.NOP);
            }
            case LD_INDEX_InnI -> {
                setADDRESS(WZ);
                ODL_ODH(DecodeZ80.CODES.PREPARE_MR);
                doubleRegister = index.getDoubleRegister();
                register = doubleRegister.lo;
                MR3 = DecodeZ80.CODES.MRL3;
            }
            // LD index,nn reads both immediate bytes straight into the index register halves
            // through ODL_ODH.
            case LD_INDEX_nn -> {
                setADDRESS(index.getDoubleRegister());
                ODL_ODH(DecodeZ80.CODES.NOP);
            }
            case NEG -> {
                NEG();
            }
            // RRD and RLD read (HL), set WZ to HL+1, and then wait out cyclesToWaste in RRD_e or
            // RLD_e before writing back.
            case RRD -> {
                setADDRESS(HL);
                cycle = DecodeZ80.CODES.MR;
                MR3 = DecodeZ80.CODES.RRD_e;
                cyclesToWaste = 4;
                WZ.setValue((HL.getValue() + 1) & 0xFFFF);
            }
            case RRD_e -> {
                // Runs five times: the counter goes 4, 3, 2, 1 and the work happens on the pass
                // that sees 0. A machine cycle is added when the counter is 3. As an example,
                // (HL)=0x12 and A=0x34 give DL=0x412, then A=0x32, and 0x41 is written back.
                if (cyclesToWaste == 3) incrementMCycle();
                if (cyclesToWaste-- <= 0) {
                    DL.value |= (A.value & 0x0F) << 8;
                    A.value &= 0xF0;
                    A.value |= DL.value & 0x0F;
                    DL.value >>= 4;

                    Q = F.value = (DecodeZ80.SZYXP_FLAGS_TABLE[A.value]) | (F.value & 1);
                    cycle = DecodeZ80.CODES.MW;
                    MW3 = DecodeZ80.CODES.NOP;
                }
                MREQNoDelay();
            }
            case RLD -> {
                setADDRESS(HL);
                cycle = DecodeZ80.CODES.MR;
                MR3 = DecodeZ80.CODES.RLD_e;
                cyclesToWaste = 4;
                WZ.setValue((HL.getValue() + 1) & 0xFFFF);
            }
            // RLD example: (HL)=0x12 and A=0x34 give DL=0x124, then A=0x31, and after masking 0x24
            // is written back.
            case RLD_e -> {
                if (cyclesToWaste == 3) incrementMCycle();
                if (cyclesToWaste-- <= 0) {
                    DL.value <<= 4;
                    DL.value |= (A.value & 0x0F);
                    A.value &= 0xF0;
                    A.value |= (DL.value >> 8);
                    DL.value &= 0xFF;
                    Q = F.value = (DecodeZ80.SZYXP_FLAGS_TABLE[A.value]) | (F.value & 1);
                    cycle = DecodeZ80.CODES.MW;
                    MW3 = DecodeZ80.CODES.NOP;
                }
                MREQNoDelay();
            }
            case INTERRUPT -> {
                interrupt();
            }
            // Mode 2 vector fetch: reads the low byte of the new PC at (I << 8) | irqPortValue()
            // and the high byte at the next address, then waits ten ticks.
            case INTERRUPT_3 -> {
                AB = (I.value << 8) | irqPortValue();
                read();
                PC = DL.value;
                AB++;
                AB &= 0xFFFF;
                read();
                PC |= DL.value << 8;
                cyclesToWaste = 10;
                cycle = DecodeZ80.CODES.WASTECYCLES;
            }
            case LD_I_A -> {
                AB = IR.getValue();
                I.value = A.value;
                cycle = DecodeZ80.CODES.CONTENDIR;
            }
            case LD_A_I -> {
                A.value = I.value;
                AB = IR.getValue();
                F.value = (DecodeZ80.SZYX_FLAGS_TABLE[A.value] & 0xFB) | (F.value & 1);
                if (IFF2) F.value |= 0x04;
                Q = F.value;
                cycle = DecodeZ80.CODES.CONTENDIR;
            }
            case LD_A_R -> {
                A.value = R.value;
                AB = IR.getValue();
                F.value = (DecodeZ80.SZYX_FLAGS_TABLE[A.value] & 0xFB) | (F.value & 1);
                if (IFF2) F.value |= 0x04;
                Q = F.value;
                cycle = DecodeZ80.CODES.CONTENDIR;
            }
            case LD_R_A -> {
                AB = IR.getValue();
                R.value = A.value;
                cycle = DecodeZ80.CODES.CONTENDIR;
            }
            case IM0 -> {
                interrupt_mode = 0;
                fetch();
            }
            case IM2 -> {
                interrupt_mode = 2;
                fetch();
            }
            case SCF -> {
                // Sets carry and keeps bits 0xC4. Bits 0x28 are computed from last_Q the same way
                // as in CCF.
                Q = F.value = ((F.value & 0xC4) | ((last_Q ^ F.value | A.value) & 0x28) | 1);
                fetch();
            }
            case ALU_IHLI, ALU_IIndexnI -> {
                index.RDIndex(DecodeZ80.CODES.MR);
                MR3 = DecodeZ80.CODES.ALU;
            }
            case INDEX_BIT -> {
                index.CBxx();
            }
            case INDEX_BIT_INSTRUCTION -> {
                OD(DecodeZ80.CODES.INDEX_BIT_process);
            }
            case INDEX_BIT_process -> {
                indexBit();
            }
            // Indexed loads rely on index.RDIndex to start the displacement sequence and enter MR
            // or MW. The register to move comes from opcode.id (store) or opcode.id >> 3 (load)
            // and is always looked up in HL's register set.
            case LD_IIndexnI_r -> {
                index.RDIndex(DecodeZ80.CODES.MW);
                MW3 = DecodeZ80.CODES.NOP;
                register = HL.getRegister(opcode.id);
            }
            case LD_r_IIndexnI -> {
                index.RDIndex(DecodeZ80.CODES.MR);
                register = HL.getRegister(opcode.id >> 3);
                MR3 = DecodeZ80.CODES.NOP;
            }
            case LD_IIndexnI_n -> {
                index.LDIndex(DecodeZ80.CODES.LD_IIndexnI_n_2);
            }
            case LD_IIndexnI_n_2 -> {
                cycle = DecodeZ80.CODES.LD_IIndexnI_n_3;
            }
            // The immediate byte is read and then written to the indexed address, and the write
            // continues directly to FETCH.
            case LD_IIndexnI_n_3 -> {
                OD(DecodeZ80.CODES.MW);
                MW3 = DecodeZ80.CODES.FETCH;
            }
            case IN_n -> {
                OD(DecodeZ80.CODES.IN_aPreapre);
            }
            case INC_Indexn -> {
                index.RDIndex(DecodeZ80.CODES.MR);
                MR3 = DecodeZ80.CODES.INC;
                MW3 = DecodeZ80.CODES.NOP;
            }
            case DEC_Indexn -> {
                index.RDIndex(DecodeZ80.CODES.MR);
                MR3 = DecodeZ80.CODES.DEC;
                MW3 = DecodeZ80.CODES.NOP;
            }
            case DAA -> {
                DAA();
                fetch();
            }
            case BRANCH -> {
                cycle = DecodeZ80.CODES.BRANCH1;
            }
            // Relative jump: DL is taken as a signed byte. For example, PC=0x1000 and DL=0xFE give
            // 0x1000 - 2 = 0x0FFE in WZ and PC. BRANCH2 then waits four ticks before continuing at
            // indexCycle.
            case BRANCH1 -> {
                WZ.setValue((PC + (byte) DL.value) & 0xFFFF);
                AB = PC = WZ.getValue();
                indexCycle = DecodeZ80.CODES.FETCH;
                cyclesToWaste = 4;
                incrementMCycle();
                MREQNoDelay();
                cycle = DecodeZ80.CODES.BRANCH2;
            }
            // BRANCH2 is shared with INDEX_1, so cyclesToWaste and indexCycle must already be set
            // when INDEX_1 jumps here.
            case BRANCH2 -> {
                MREQNoDelay();
                if (--cyclesToWaste <= 0) {
                    cycle = indexCycle;
                    setADDRESS(WZ);
                }
            }
            case INDEXSTART -> {
                cycle = DecodeZ80.CODES.INDEX_1;
                AB = PC;
            }
            // Computes the indexed address as index plus the signed displacement in DL, with a
            // 16-bit wrap.
            case INDEX_1 -> {
                WZ.setValue((index.getValue() + (byte) DL.value) & 0xFFFF);
                incrementMCycle();
                MREQNoDelay();
                cycle = DecodeZ80.CODES.BRANCH2;
            }
            case ALU -> {
                index.getRegister(opcode.id).alu((opcode.id >> 3) & 7);
                fetch();
            }
            case EX_AF_AF -> {
                swapDoubleReg(AF, AF_a);
                fetch();
            }
            case EXX -> {
                swapDoubleReg(BC, BC_a);
                swapDoubleReg(DE, DE_a);
                swapDoubleReg(HL, HL_a);
                fetch();
            }
            // CPI, CPD, CPIR and CPDR: opcode bit 0x08 selects decrement over increment, and bit
            // 0x10 selects the repeating form.
            case CP -> {
                setADDRESS(HL);
                cycle = DecodeZ80.CODES.MR;
                MR3 = DecodeZ80.CODES.CPIR_MR2;
            }
            case CPIR_MR2 -> {
                cycle = DecodeZ80.CODES.CPIR_MR3;
                if ((opcode.id & 0x08) == 0) HL.INC();
                else HL.DEC();
            }
            case CPIR_MR3 -> {
                incrementMCycle();
                cycle = DecodeZ80.CODES.COMPARE;
                MREQNoDelay();
            }
            case COMPARE -> {
                compare();
                cycle = DecodeZ80.CODES.CPIR_MW3;
                MREQNoDelay();
            }
            case CPIR_MW3 -> {
                if ((opcode.id & 0x08) == 0) WZ.INC();
                else WZ.DEC();
                cycle = DecodeZ80.CODES.CPIR_MW4;
                MREQNoDelay();
            }
            case CPIR_MW4 -> {
                // Bit 0x04 is cleared when BC is 1, because CPIR_MW5 decrements BC to 0 right
                // after this.
                if (BC.getValue() == 1) F.value &= ~4;
                else F.value |= 0x04;
                cycle = DecodeZ80.CODES.CPIR_MW5;
                Q = F.value;
                MREQNoDelay();
            }
            case CPIR_MW5 -> {
                BC.DEC();
                // Repeats only for the repeating form while BC is nonzero and no match was found,
                // with WZ set to PC-1.
                if ((opcode.id & 0x10) != 0 && BC.getValue() != 0 && A.value != DL.value) {
                    cycle = DecodeZ80.CODES.REPEAT;
                    WZ.setValue((PC - 1) & 0xFFFF);
                } else {
                    fetch();
                }
                MREQNoDelay();
            }
            // INI, IND, INIR and INDR: IR contention, a port read from BC, and a write of the byte
            // to (HL); the flags and repeat decision follow in INDR_MW3.
            case IN -> {
                cycle = DecodeZ80.CODES.INIR_MR2;
            }
            case INIR_MR2 -> {
                cycle = DecodeZ80.CODES.PR;
                contendIR();
                closePort = DecodeZ80.CODES.INIR_MR3;
                AB = BC.getValue();
            }
            case INIR_MR3 -> {
                closeINPort();
                setADDRESS(HL);
                cycle = DecodeZ80.CODES.MW;
                MW3 = DecodeZ80.CODES.INDR_MW3;
            }
            case INDR_MW3 -> {
                // WZ becomes BC±1 before B is decremented. initemp2 is the low byte of (byte read
                // + WZ.lo). It is smaller than the byte only when the 8-bit sum wrapped: for
                // example, 0xF0 + 0x20 gives 0x10, which sets 0x11.
                WZ.setValue((BC.getValue() + (((opcode.id & 0x08) == 0) ? 1 : -1)) & 0xFFFF);
                BC.hi.value--;
                BC.hi.value &= 0xFF;

                int initemp = DL.value;
                int initemp2 = (initemp + WZ.lo.value & 0xFF);

                Q = F.value = (((initemp & 0x80) != 0) ? 0x02 : 0) | (((initemp2 < initemp) ? 0x11 : 0) | (((DecodeZ80.parity_table[(initemp2 & 0x07) ^ (BC.hi.value)]) != 0) ? 0x04 : 0) | DecodeZ80.SZYX_FLAGS_TABLE[BC.hi.value]);
                if ((opcode.id & 0x08) == 0) HL.INC();
                else HL.DEC();
                if ((opcode.id & 0x10) != 0 && BC.hi.value != 0) {
                    cycle = DecodeZ80.CODES.REPEAT;
                    MREQNoDelay();
                } else {
                    fetch();
                }
                Q = F.value;
            }
            // Standalone repeat check for block I/O, using the same condition as INDR_MW3: repeat
            // while bit 0x10 is set and B is nonzero.
            case FETCH_REPEAT -> {
                if ((opcode.id & 0x10) != 0 && BC.hi.value != 0) {
                    cycle = DecodeZ80.CODES.REPEAT;
                    MREQNoDelay();
                } else {
                    fetch();
                }
                Q = F.value;
            }
            // LDI, LDD, LDIR and LDDR: read (HL), step HL, write the byte to (DE), step DE, then
            // decrement BC in LDIR_MW4.
            case LD -> {
                setADDRESS(HL);
                cycle = DecodeZ80.CODES.MR;
                MR3 = DecodeZ80.CODES.LDIR_MR3;
            }
            case LDIR_MR3 -> {
                if ((opcode.id & 0x08) == 0) HL.INC();
                else HL.DEC();
                setADDRESS(DE);
                cycle = DecodeZ80.CODES.MW;
                MW3 = DecodeZ80.CODES.LDIR_MW3;
            }
            case LDIR_MW3 -> {
                if ((opcode.id & 0x08) == 0) DE.INC();
                else DE.DEC();
                cycle = DecodeZ80.CODES.LDIR_MW4;
            }
            case LDIR_MW4 -> {
                BC.DEC();
                cycle = DecodeZ80.CODES.LDIR_MW5;
                MREQNoDelay();
            }
            case LDIR_MW5 -> {
                // Keeps bits 0xC1, then takes bit 3 of (byte + A) into 0x08 and bit 1 into 0x20 by
                // shifting left 4. For example, byte 0x02 with A=0 sets 0x20 only.
                F.value &= 0xC1;
                final int n = DL.value + A.value;
                F.value |= (n & 0x08);
                F.value |= ((n << 4) & 0x20);

                if (BC.getValue() == 0) {
                    F.value &= ~0x04;
                    fetch();
                } else {
                    if ((opcode.id & 0x10) == 0) {
                        fetch();
                    } else {
                        cycle = DecodeZ80.CODES.REPEAT;
                        WZ.setValue((PC - 1) & 0xFFFF);
                        // extraMREQ makes REPEAT_5 issue one more MREQNoDelay, for the LDIR and
                        // LDDR repeat only.
                        extraMREQ = true;
                    }
                    F.value |= 0x04;
                }


                Q = F.value;
                MREQNoDelay();
            }
            // OUTI, OUTD, OTIR and OTDR: read (HL), decrement B, write the byte to port BC, then
            // OUTEXECUTE steps HL and WZ and sets the flags.
            case OUT -> {
                cycle = DecodeZ80.CODES.OUTIR_MR2;
            }
            case OUTIR_MR2 -> {
                cycle = DecodeZ80.CODES.MR;
                MR3 = DecodeZ80.CODES.OUTIR_MR3;
                contendIR();
                setADDRESS(HL);
            }
            case OUTIR_MR3 -> {
                BC.hi.value--;
                BC.hi.value &= 0xFF;
                WZ.setValue(AB = BC.getValue());
                closePort = DecodeZ80.CODES.OUTEXECUTE;
                cycle = DecodeZ80.CODES.PW;
            }
            case OUTEXECUTE -> {
                closePort();
                if ((opcode.id & 0x08) == 0) {
                    HL.INC();
                    WZ.INC();
                } else {
                    HL.DEC();
                    WZ.DEC();
                }
                int initemp = DL.value;
                // Same carry and parity calculation as INDR_MW3, except it adds HL.lo after HL has
                // been stepped, instead of WZ.lo.
                int initemp2 = (initemp + HL.lo.value & 0xFF);
                Q = F.value = (((initemp & 0x80) != 0) ? 0x02 : 0) | (((initemp2 < initemp) ? 0x11 : 0) | (((DecodeZ80.parity_table[(initemp2 & 0x07) ^ (BC.hi.value)]) != 0) ? 0x04 : 0) | DecodeZ80.SZYX_FLAGS_TABLE[BC.hi.value]);


                if ((opcode.id & 0x10) != 0 && BC.hi.value != 0) {
                    cycle = DecodeZ80.CODES.REPEAT;
                    MREQNoDelay();
                } else {
                    fetch();
                }
                Q = F.value;
            }
            // Repeat tail for block instructions: five ticks with one extra machine cycle.
            // REPEAT_3 and REPEAT_4 each move PC back one byte, so the two-byte instruction is
            // fetched again.
            case REPEAT -> {
                incrementMCycle();
                cycle = DecodeZ80.CODES.REPEAT_2;
                MREQNoDelay();
            }
            case REPEAT_2 -> {
                cycle = DecodeZ80.CODES.REPEAT_3;
                MREQNoDelay();
            }
            case REPEAT_3 -> {
                PC--;
                PC &= 0xFFFF;
                cycle = DecodeZ80.CODES.REPEAT_4;
                MREQNoDelay();
            }
            case REPEAT_4 -> {
                PC--;
                PC &= 0xFFFF;
                cycle = DecodeZ80.CODES.REPEAT_5;
                MREQNoDelay();
            }
            case REPEAT_5 -> {
                fetch();
                if (extraMREQ) {
                    MREQNoDelay();
                    extraMREQ = false;
                }
            }
            case OUT_n -> {
                OD(DecodeZ80.CODES.OUT_n_action_2);
            }
            case OUT_n_action_2 -> {
                // OUT (n),A: WZ starts at the port address, and only its low byte is incremented
                // with a wrap, so the high byte stays A. For example, A=0x12 and n=0xFF give
                // WZ=0x1200.
                WZ.setValue(AB = ((A.value << 8) | DL.value));
                WZ.lo.value++;
                WZ.lo.value &= 0xFF;
                register = A;
                closePort = DecodeZ80.CODES.CLOSEPORT;
                cycle = DecodeZ80.CODES.PW;
            }
            case CLOSEPORT -> {
                closePort();
                fetch();
            }
            case CLOSEINPORT -> {
                closeINPort();
                fetch();
            }
            // Entered from FETCH3 when halted, and presumably from the decoded HALT opcode. It
            // sets haltON so the next FETCH3 moves PC back and the instruction loops.
            case Z80HALT -> {
                haltON = true;
                fetch();
            }
            case IM1 -> {
                interrupt_mode = 1;
                fetch();
            }
            // HALT and STOP do nothing and keep cycle unchanged, so the CPU stays idle here until
            // start() or another caller changes cycle.
            case HALT, STOP -> {
            }
            // Second pop step: DL is pointed at the high half and the next POP1 read ends at
            // endSW.
            case POPHI -> {
                DL = doubleRegister.hi;
                cycle = DecodeZ80.CODES.POP1;
                MR3 = endSW;
            }
            // Reads from SP, then increments SP. The low byte therefore comes from SP and the high
            // byte from SP+1.
            case POP1 -> {
                incrementMCycle();
                AB = SP.getValue();
                SP.INC();
                cycle = DecodeZ80.CODES.POP2;
                MREQ();
            }
            case POP2 -> {
                read();
                cycle = MR3;
            }
            // Push writes the high byte first. PUSH1 decrements SP before each write, so the high
            // byte goes to SP-1 and the low byte to SP-2, after which the sequence continues at
            // endSW.
            case PUSHLO -> {
                MW3 = DecodeZ80.CODES.PUSHHI;
                DL = doubleRegister.hi;
                cycle = DecodeZ80.CODES.PUSH1;
                MREQ();
            }
            case PUSHHI -> {
                DL = doubleRegister.lo;
                cycle = DecodeZ80.CODES.PUSH1;
                MW3 = endSW;
            }
            case PUSH1 -> {
                incrementMCycle();
                SP.DEC();
                cycle = DecodeZ80.CODES.PUSH2;

                AB = SP.getValue();
                MREQ();
            }
            case PUSH2 -> {
                dataBusWrite();
                cycle = MW3;
            }
            case PREPARE_MR -> {
                cycle = DecodeZ80.CODES.MR;
            }
            // Memory read: MR puts ADDRESS on the bus, MR2 points DL at register so the byte lands
            // there, and then MR3 runs. register and MR3 must be set before entering.
            case MR -> {
                incrementMCycle();
                AB = ADDRESS.getValue();
                cycle = DecodeZ80.CODES.MR2;
                MREQ();
            }
            case MR2 -> {
                DL = register;
                read();
                cycle = MR3;
            }
            case PREPARE_MW -> {
                cycle = DecodeZ80.CODES.MW;
            }
            // Memory write: MW puts ADDRESS on the bus, MW2 writes register's value, and then MW3
            // runs.
            case MW -> {
                incrementMCycle();
                AB = ADDRESS.getValue();
                cycle = DecodeZ80.CODES.MW2;
                MREQ();
            }
            case MW2 -> {
                DL = register;
                dataBusWrite();
                cycle = MW3;
            }
            case MWL3 -> {
                WZ.INC();
                cycle = DecodeZ80.CODES.MW;
                register = doubleRegister.hi;
                MW3 = DecodeZ80.CODES.NOP;
            }
            // Reports states with no case here and then fetches, so the machine keeps running.
            default -> {
                System.out.println(cycle + " not implemented at " + DebugUtils.hex(4, currentPC));
                fetch();
            }
        }
        // Counts every tick. FETCH resets the count to 0 first, so it reads 1 after the fetch
        // tick.
        tCycle++;
    }

    @Override
    public int next() {
        if (haltON) return AB;
        switch (opcodeSet[DL.value].instruction) {
            case CALL, CALL_cc_nn:
                return AB + 3;
            case EDXX:
                switch (DecodeZ80.OPCODES_EDxx[memory.peek(AB + 1)].instruction) {
                    case CP, IN, LD, OUT:
                        return AB + 2;
                }
                break;
            case Z80HALT:
                return AB + 1;
        }
        return -1;
    }

    /**
     * Bit 8 of the shifted A becomes the carry before A is masked to 8 bits. For example, RLCA
     * with A=0x81 gives 0x103, so carry is 1 and A becomes 0x03.
     */
    private void rotateLeft(int carry) {
        A.value <<= 1;
        A.value |= carry;
        Q = F.value = (F.value & 0xC4) | (A.value & 0x28) | (A.value >> 8);
        A.value &= 0xFF;
        fetch();
    }

    /**
     * The incoming carry is placed in bit 8 so it shifts into bit 7. The outgoing carry is bit 0
     * before the shift. For example, RRCA with A=0x01 gives A=0x80 and carry 1.
     */
    private void rotateRight(boolean carry) {
        if (carry) A.value |= 0x100;
        int c = A.value & 1;
        A.value >>= 1;
        Q = F.value = (F.value & 0xC4) | (A.value & 0x28) | c;
        fetch();
    }

    /**
     * If the condition fails, the next instruction is fetched. Otherwise JR branches, RET pops
     * into WZ, JP loads PC from WZ, and CALL pushes PC.
     */
    private void flagAction() {
        if (opcode.checkFlag(F.value)) {
            switch (opcode.instruction) {
                case JR_f_e -> cycle = DecodeZ80.CODES.BRANCH1;
                case RET_cc -> {
                    doubleRegister = WZ;
                    pop(DecodeZ80.CODES.NOP_AD_PC);
                }
                case JP_cc_nn -> {
                    PC = WZ.getValue();
                    fetch();
                }
                case CALL_cc_nn -> call();
            }
        } else {
            fetch();
        }
    }

    boolean extraMREQ = false;


    /**
     * Starts a push of doubleRegister. The given state runs after both bytes are written.
     */
    private void push(DecodeZ80.CODES MW3) {
        cycle = DecodeZ80.CODES.PUSHLO;
        endSW = MW3;
    }

    /**
     * Starts a pop into doubleRegister, low byte first. The given state runs after the high byte.
     */
    private void pop(DecodeZ80.CODES MR3) {
        DL = doubleRegister.lo;
        cycle = DecodeZ80.CODES.POP1;
        this.MR3 = DecodeZ80.CODES.POPHI;
        endSW = MR3;
    }

    /**
     * Copies PC into PC_REG and pushes it; NOP_AD_PC then jumps to the target held in WZ.
     */
    private void call() {
        PC_REG.setValue(PC);
        doubleRegister = PC_REG;
        push(DecodeZ80.CODES.NOP_AD_PC);
    }

    /**
     * Computes the CP flags from A - DL without changing A. Bits 0x20 and 0x08 come from the
     * result minus the half-borrow. For example, A=0x10 and DL=0x01 give temp=0x0F, half-borrow
     * 0x10, and n=0x0E, so 0x20 and 0x08 are both set. Carry is kept from the old F.
     */
    private void compare() {
        final int temp = A.value - DL.value;
        int f = (A.value ^ DL.value ^ temp) & 0x10;
        final int n = temp - (f >> 4);
        f |= ((n << 4) & 0x20);
        f |= (n & 0x08);
        f |= (DecodeZ80.SZYX_FLAGS_TABLE[temp & 0xFF]) & 0xC0;

        Q = F.value = (f | 0x02) | (F.value & 1);
    }

    private boolean haltON = false;
    private DecodeZ80.CODES closePort;
    /**
     * Continuation states: MR3 runs after a memory read, endSW after a push or pop, and closePort
     * after a port access.
     */
    private DecodeZ80.CODES MR3;
    private DecodeZ80.CODES endSW;
    private DecodeZ80.CODES aluOperation;
    /**
     * Register fixed at 0, used as the data source for opcode 0x71.
     */
    private final Z80Core.Register zeroRegister = new Z80Core.Register() {{
        value = 0;
    }};

    /**
     * Adds the selected pair to the index register. Bit 16 of the sum becomes carry, and bit 12 of
     * a^b^sum becomes half-carry. For example, 0xFFFF + 0x0001 gives 0x10000: c=0x1FFFE, which
     * sets both 0x10 and carry, and the index becomes 0. WZ is set to the old index value + 1.
     */
    private void ADD_ss() {
        final int dr = doubleRegisters[(opcode.id >> 4) & 3].getValue();
        final int temp = index.getValue() + dr;
        WZ.setValue((index.getValue() + 1) & 0xFFFF);
        F.value &= 0xC4;
        F.value |= (temp >> 8) & 0x28;
        int c = index.getValue() ^ dr ^ temp;
        F.value |= (c >> 8) & 0x10;

        Q = F.value |= (c >> 16);

        index.setValue(temp & 0xFFFF);
    }

    private void ADC_ss() {
        final int dr = doubleRegisters[(opcode.id >> 4) & 3].getValue();
        final int temp = HL.getValue() + dr + (F.value & 1);

        WZ.setValue((index.getValue() + 1) & 0xFFFF);
        int c = HL.getValue() ^ dr ^ temp;
        // Z is set only when the low 16 bits are zero; otherwise S, Y and X come from the high
        // byte of the result.
        F.value = ((temp & 0xFFFF) != 0) ? (temp >> 8) & 0xA8 : 0x40;
        F.value |= (c >> 8) & 0x10;
        F.value |= DecodeZ80.OVERFLOW_TABLE[c >> 15];

        Q = F.value |= (temp >> 16);
        HL.setValue(temp & 0xFFFF);
    }

    private void SBC_ss() {
        final int dr = doubleRegisters[(opcode.id >> 4) & 3].getValue();
        final int temp = HL.getValue() - dr - (F.value & 1);

        WZ.setValue((index.getValue() + 1) & 0xFFFF);
        F.value = 0x02;
        F.value |= ((temp & 0xFFFF) != 0) ? (temp >> 8) & 0xA8 : 0x40;
        int c = HL.getValue() ^ dr ^ temp;
        F.value |= (c >> 8) & 0x10;

        // Only bits 15 and 16 of c are kept, so the overflow table index is 0 to 3 and c >> 16 is
        // exactly the borrow.
        c &= 0x18000;
        F.value |= DecodeZ80.OVERFLOW_TABLE[c >> 15];

        Q = F.value |= (c >> 16);
        HL.setValue(temp & 0xFFFF);
    }

    /**
     * For indexed CB instructions, the displacement has been consumed and DL now holds the CB
     * opcode. The code decodes it, reads the indexed address into BIT_INSTRUCTION, and makes any
     * write-back end at FETCH.
     */
    private void indexBit() {
        cycle = DecodeZ80.CODES.MR;
        opcode = DecodeZ80.OPCODES_CBxx[DL.value];
        MR3 = DecodeZ80.CODES.BIT_INSTRUCTION;
        MW3 = DecodeZ80.CODES.FETCH;
    }

    /**
     * Modes 0 and 1 place a byte in DL for IM01APPLY to decode: the value from irqPortValue in
     * mode 0 and 0xFF in mode 1. Mode 2 runs a refresh, pushes PC and continues at INTERRUPT_3.
     * Interrupts are disabled in every case.
     */
    private void interrupt() {
        if (interrupt_mode == 0) {
            DL.value = irqPortValue();
            cyclesToWaste = 2;
            cycle = DecodeZ80.CODES.IM01APPLY;
        } else if (interrupt_mode == 1) {
            DL.value = 0xFF;
            cyclesToWaste = 2;
            cycle = DecodeZ80.CODES.IM01APPLY;
        } else if (interrupt_mode == 2) {
            refreshCycle();
            PC_REG.setValue(PC);
            doubleRegister = PC_REG;
            push(DecodeZ80.CODES.INTERRUPT_3);
        }

        set_EI(false);
    }

    /**
     * Supplies the byte used for mode 0 and the low byte of the mode 2 vector; it is protected so
     * a subclass can supply another value.
     */
    protected int irqPortValue() {
        return DL.value;
    }


    /**
     * Negates A. With A=0x01, the result is 0xFF, and c has bits 0x10, 0x180 and 0x100 set, which
     * gives half-carry, overflow-table index 3 and carry 1. With A=0, c is 0 and carry stays
     * clear.
     */
    private void NEG() {
        int temp = -A.value;
        final int c = A.value ^ temp;
        F.value = 0x02 | (c & 0x10);
        F.value |= DecodeZ80.SZYX_FLAGS_TABLE[temp &= 0xFF];
        F.value |= DecodeZ80.OVERFLOW_TABLE[(c & 0x180) >> 7];

        Q = F.value |= ((c & 0x100) >> 8);

        A.value = temp;
        fetch();
    }

    /**
     * Decimal adjust: carry or A > 0x99 adds 0x60, and half-carry or a low nibble > 9 adds 0x06.
     * Both are subtracted instead when bit 0x02 is set. For example, A=0x9A with flags clear gives
     * 0x9A + 0x66 = 0x100, so A becomes 0x00 with carry set.
     */
    private void DAA() {
        final int a = A.value;
        int c, d;

        if (a > 0x99 || (F.value & 1) != 0) {
            c = 1;
            d = 0x60;
        } else {
            c = 0;
            d = 0;
        }
        if ((a & 0x0F) > 9 || (F.value & 0x10) != 0) {
            d += 0x06;
        }

        A.value += ((F.value & 0x02) != 0) ? -d : d;

        Q = F.value = DecodeZ80.SZYXP_FLAGS_TABLE[(A.value &= 0xFF)] |
                ((A.value ^ a) & 0x10) |
                (F.value & 0x02) | c;

    }

    /**
     * Swaps the contents of the two pairs byte by byte; the register objects themselves stay in
     * place.
     */
    private void swapDoubleReg(Z80Core.DoubleRegister a, Z80Core.DoubleRegister b) {
        final int hi = a.hi.value;
        final int lo = a.lo.value;
        a.hi.value = b.hi.value;
        a.lo.value = b.lo.value;
        b.hi.value = hi;
        b.lo.value = lo;
    }

    /**
     * The byte is stored into whatever register DL currently refers to.
     */
    protected void read() {
        setAB();
        DL.value = memory.getDATA();
    }

    private void dataBusWrite() {
        setAB();
        memory.DATA = DL.value;
        memory.setDATA();
    }

    private void writeIO(boolean t2) {
        setAB();
        memory.DATA = DL.value;
        writePort(t2);
    }

    /**
     * DL is updated only when readPort reports that data is available.
     */
    private void readIO(boolean t2) {
        setAB();
        if (readPort(t2)) DL.value = memory.DATA;
    }

    /**
     * Parks the current state in pause and switches to STOP. A second call while already stopped
     * does nothing, so the parked state is not overwritten with STOP.
     */
    public void stop() {
        if (cycle != DecodeZ80.CODES.STOP) {
            pause = cycle;
            cycle = DecodeZ80.CODES.STOP;
        }
    }

    /**
     * Restores the parked state and clears pause, and does nothing if nothing is parked.
     */
    public void start() {
        if (pause != DecodeZ80.CODES.HALT) {
            cycle = pause;
            pause = DecodeZ80.CODES.HALT;
        }
    }
}
