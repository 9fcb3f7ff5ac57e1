/*
 * Abstract base for a cycle-stepped Z80 core built on Microprocessor. The register file is a set
 * of 8-bit Register objects grouped into DoubleRegister pairs. The Register methods do the ALU,
 * shift and bit work on A and F, and they choose the next step of the state machine by writing the
 * shared cycle field. IndexDoubleRegister maps opcode operand bits to registers for HL.
 * IndexedDoubleRegister overrides those lookups for IX and IY, so that memory operands go through
 * an OD step, then INDEXSTART, then indexCycle. Debug helpers print the register file, edit it by
 * name, and pack it into a 29-byte snapshot, while the bus and port hooks are left empty for
 * subclasses.
 */
package dalnolix;

import debug.CaptureState;
import debug.DebugUtils;
import debug.DebugZ80;

import pcb.Microprocessor;
import pcb.PLA;
import pcb.signal.Interrupt;
import pcb.signal.MaskableInterrupt;

public abstract class Z80Core  extends Microprocessor {

    int last_Q;
    /**
     * Copy of F taken after each flag operation here (alu, INC, DEC, shift, bit, xor); the public
     * cp alone leaves it unchanged.
     */
    int Q;

    protected Register register;

    /**
     * Cycle that runs after the OD step scheduled by OD(); the IX and IY reads pass INDEXSTART
     * here.
     */
    protected DecodeZ80.CODES OD3;
    protected DecodeZ80.CODES MW3;
    /**
     * Cycle to resume after an indexed displacement, set by the IX/IY RDIndex and LDIndex.
     */
    protected DecodeZ80.CODES indexCycle;
    protected IndexDoubleRegister index;

    /**
     * Opcode table in use; CBxx switches it to OPCODES_CBxx.
     */
    DecodeZ80.OPCODE[] opcodeSet;
    /**
     * Pairs in the order selected by opcode bits 4-5: 0 BC, 1 DE, 2 HL, 3 SP.
     */
    final DoubleRegister[] doubleRegisters;
    DoubleRegister doubleRegister;
    DecodeZ80.OPCODE opcode;


    /** Accumulator and flags. */
    final Register A;
    final Register F;

    protected final DoubleRegister IR;

    final DoubleRegister AF;
    final DoubleRegister BC, DE;
    final IndexDoubleRegister HL;
    final DoubleRegister SP;
    final DoubleRegister WZ;

    final DoubleRegister PC_REG;

    /** Shadow main registers. */
    final DoubleRegister AF_a, BC_a, DE_a, HL_a;

    /** Index registers IX, IY. */
    final IndexDoubleRegister IX, IY;

    /** Data registers used by the instructions. */
    protected Register DL;
    /**
     * Its nextCycle is overridden, so INC, DEC, shift, res and set on DATA continue to PREPARE_MW
     * rather than FETCH.
     */
    final Register DATA;

    /** Interrupt vector (I) and refresh (R) registers. */
    final Register I;
    public final Register R;


    int cyclesExecuted = 0;
    /**
     * Set to 4 by the indexed RDIndex and to 1 by the indexed LDIndex.
     */
    protected int cyclesToWaste = 0;

    boolean irqtriggered;
    int machineCycle;
    int tCycle;

    public int PC;

    DecodeZ80.CODES cycle;

    public final Z80State state;

    final MaskableInterrupt IRQ;
    final Interrupt NMI;

    // Interrupt flip-flops
    boolean IFF1, IFF2;
    boolean delay_irq;

    int interrupt_mode;

    protected DoubleRegister ADDRESS;

    /**
     * Prints a disassembly line only when cyclesExecuted matches neither count that
     * DecodeZ80.expectedCycle gives for the two values of its flag; the six bytes are currentPC
     * low and high, then four bytes read from currentPC with 16-bit wraparound.
     */
    void fetchDebug() {
        byte[] d = new byte[]{
                (byte)currentPC,(byte)(currentPC>>8),
                (byte)memory.peek(currentPC),
                (byte)memory.peek((currentPC+1)&0xFFFF),
                (byte)memory.peek((currentPC+2)&0xFFFF),
                (byte)memory.peek((currentPC+3)&0xFFFF)
        };

        int e1 = DecodeZ80.expectedCycle(d, false), e2 = DecodeZ80.expectedCycle(d, true);
        if(e1 != cyclesExecuted && e2 != cyclesExecuted) {
            String expected = "";
            // Both counts are shown as "e1/e2" when they differ, for example "7/12".
            if(e1 != e2) expected += e1+"/"+e2;
            else expected += e1;
            System.out.println(DecodeZ80.disassemble(d, true)+" M"+(this.machineCycle)+" T"+(this.tCycle)+" "+this.cyclesExecuted+",(expected:"+expected+") ");
        }
    }



    protected Z80Core(PLA memory, MaskableInterrupt IRQ, Interrupt NMI) {
        super(memory);
        this.IRQ = IRQ;
        this.NMI = NMI;

        // The state object gets this core before any register exists, so it must not read
        // registers while it is being built.
        this.state = new Z80State(this);

        // DL starts out as the same object as DATA.
        DL = DATA = new Register(){
            @Override void nextCycle() {
                cycle = DecodeZ80.CODES.PREPARE_MW;
            }
        };

        IR = new DoubleRegister();
        I = IR.hi;
        R = IR.lo;

        this.AF = new DoubleRegister();
        this.BC = new DoubleRegister();
        this.DE = new DoubleRegister();

        this.A = AF.hi;
        this.F = AF.lo;

        SP = new DoubleRegister();
        WZ = new DoubleRegister();
        PC_REG = new DoubleRegister();

        AF_a = new DoubleRegister();
        BC_a = new DoubleRegister();
        DE_a = new DoubleRegister();
        HL_a = new DoubleRegister();

        // HL has to come after BC, DE, AF and DATA, because the field initialisers of
        // IndexDoubleRegister read BC.hi, DE.hi, DATA and A; building it earlier throws a
        // NullPointerException.
        this.HL = new IndexDoubleRegister();
        this.IX = new IndexedDoubleRegister();
        this.IY = new IndexedDoubleRegister();


        // Built last, so that the HL slot holds the finished pair instead of null.
        this.doubleRegisters = new DoubleRegister[]{BC, DE, HL, SP};
    }

    /**
     * Sets both flip-flops and allowTrigger together, then recomputes trigger, so an interrupt
     * whose flags are already pending fires once enabled and is held off when disabled.
     */
    public void set_EI(boolean set) {
        IRQ.allowTrigger = set;
        IFF2 = IFF1 = set;
        IRQ.trigger = IRQ.allowTrigger && IRQ.flags != 0 ;
    }


    @Override
    public String getStateLabels() {
        return "  PC   A  BC   DE   HL   IX   IY   SP   WZ    SZ-H-PNC  IR   M     ";
    }

    @Override
    public String getStateValues() {
        return "  "+DebugUtils.hex(4, PC)+" "+DebugUtils.hex(2, A.value)+" "+DebugUtils.hex(4, BC.getValue())+" "+DebugUtils.hex(4, DE.getValue())
                +" "+DebugUtils.hex(4, HL.getValue())+" "+DebugUtils.hex(4, IX.getValue())+" "+DebugUtils.hex(4, IY.getValue())+
                " "+DebugUtils.hex(4, SP.getValue())+" "+DebugUtils.hex(4, WZ.getValue())+"  "+DebugUtils.bool(8,F.value,0)+"  "+DebugUtils.hex(2, I.value)+DebugUtils.hex(2, R.value)+" "+interrupt_mode+" ("
                +(IFF1?"EI":"DI")+")";
    }

    @Override
    public void defaultState() {
        tCycle = 0;
        machineCycle = 0;
        interrupt_mode = 0;
        cycle = DecodeZ80.CODES.RESET;
        AB = R.value = I.value = PC = 0;

        this.AF.setValue(0x5555);
        this.BC.setValue(0x5555);
        this.DE.setValue(0x5555);
        this.HL.setValue(0x5555);

        this.SP.setValue(0x5555);

        this.AF_a.setValue(0x5555);
        this.BC_a.setValue(0x5555);
        this.DE_a.setValue(0x5555);
        this.HL_a.setValue(0x5555);


        this.IX.setValue(0x5555);
        this.IY.setValue(0x5555);

        this.WZ.setValue(0x5555);

        set_EI(false);
    }

    @Override
    public int updateElement(String id, int value) {
        switch (id.toLowerCase()) {
            /* Z80 main registers. */
            case "a":   if ((value & ~0xFF) != 0) return 2; A.value = value; break;
            case "b":   if ((value & ~0xFF) != 0) return 2; BC.hi.value = value; break;
            case "c":   if ((value & ~0xFF) != 0) return 2; BC.lo.value = value; break;
            case "d":   if ((value & ~0xFF) != 0) return 2; DE.hi.value = value; break;
            case "e":   if ((value & ~0xFF) != 0) return 2; DE.lo.value = value; break;
            case "f":   if ((value & ~0xFF) != 0) return 2; F.value = value; break;
            case "af":  if ((value & ~0xFFFF) != 0) return 2; this.AF.setValue(value); break;
            case "bc":  if ((value & ~0xFFFF) != 0) return 2; this.BC.setValue(value); break;
            case "de":  if ((value & ~0xFFFF) != 0) return 2; this.DE.setValue(value); break;
            case "ir":  if ((value & ~0xFFFF) != 0) return 2; this.IR.setValue(value); break;

            case "ix": if ((value & ~0xFFFF) != 0) return 2; this.IX.setValue(value); break;
            case "iy": if ((value & ~0xFFFF) != 0) return 2; this.IY.setValue(value); break;
            case "sp": if ((value & ~0xFFFF) != 0) return 2; this.SP.setValue(value); break;
            case "wz": if ((value & ~0xFFFF) != 0) return 2; this.WZ.setValue(value); break;

            /* Z80 shadow registers. */
            case "a'":  if ((value & ~0xFF) != 0) return 2; AF_a.hi.value = value; break;
            case "b'":  if ((value & ~0xFF) != 0) return 2; BC_a.hi.value = value; break;
            case "c'":  if ((value & ~0xFF) != 0) return 2; BC_a.lo.value = value; break;
            case "d'":  if ((value & ~0xFF) != 0) return 2; DE_a.hi.value = value; break;
            case "e'":  if ((value & ~0xFF) != 0) return 2; DE_a.lo.value = value; break;
            case "f'":  if ((value & ~0xFF) != 0) return 2; AF_a.lo.value = value; break;

            case "af'": if ((value & ~0xFFFF) != 0) return 2; this.AF_a.setValue(value); break;
            case "bc'": if ((value & ~0xFFFF) != 0) return 2; this.BC_a.setValue(value); break;
            case "de'": if ((value & ~0xFFFF) != 0) return 2; this.DE_a.setValue(value); break;

            default:return 4;
        }
        return 0;
    }

    @Override
    public void enable() {
        IRQ.allowTrigger = IFF1;
        IRQ.update();
        NMI.update();
    }


    protected void setAB() {
        MREQ();
    }

    /**
     * Puts the current address latch AB on the memory bus; setAB routes through here.
     */
    protected void MREQ() {
        this.memory.AB =AB;
    }

    protected void MREQNoDelay() {}

    protected void writePort(boolean t2) {}

    public void readPort() {}

    public void writePort() {}

    protected void closePort() {}

    protected void closeINPort() {}

    /**
     * Default port read reports completion at once; subclasses with port timing override these
     * hooks.
     */
    protected boolean readPort(boolean t2) {return true;}

    @Override
    public boolean isFetchCycle() {
        return cycle == DecodeZ80.CODES.FETCH2 || cycle == DecodeZ80.CODES.HALT;
    }

    /**
     * Moving PC also resets the state machine to NOP, so the next step starts from the new
     * address.
     */
    @Override public void setPC(int PC) {
        this.cycle = DecodeZ80.CODES.NOP;
        this.PC = PC;
    }

    @Override
    public CaptureState captureStateValues() {
        byte[] state = createState();
        return new DebugZ80(this.memory.masterClock.tick, state, isFetchCycle());
    }

    @Override
    public byte[] createState() {
        byte[] state = new byte[29];
        state[0] = (byte) this.PC;
        state[1] = (byte) (this.PC >> 8);
        state[2] = (byte) memory.peek(this.PC);
        state[3] = (byte) memory.peek((this.PC + 1) & 0xFFFF);
        state[4] = (byte) memory.peek((this.PC + 2) & 0xFFFF);
        state[5] = (byte) memory.peek((this.PC + 3) & 0xFFFF);
        state[6] = (byte)this.AB;
        state[7] = (byte)(this.AB>>8);
        state[8] = (byte)this.DL.value;
        state[9] = (byte)this.A.value;
        state[10] = (byte)this.BC.lo.value;
        state[11] = (byte)this.BC.hi.value;
        state[12] = (byte)this.DE.lo.value;
        state[13] = (byte)this.DE.hi.value;
        state[14] = (byte)this.HL.lo.value;
        state[15] = (byte)this.HL.hi.value;
        state[16] = (byte)this.IX.lo.value;
        state[17] = (byte)this.IX.hi.value;
        state[18] = (byte)this.IY.lo.value;
        state[19] = (byte)this.IY.hi.value;
        state[20] = (byte)this.SP.lo.value;
        state[21] = (byte)this.SP.hi.value;
        state[22] = (byte)this.WZ.lo.value;
        state[23] = (byte)this.WZ.hi.value;
        state[24] = (byte) this.F.value;
        state[25] = (byte) this.I.value;
        state[26] = (byte) this.R.value;
        state[27] = (byte) this.machineCycle;
        state[28] = (byte) this.tCycle;
        return state;
    }


    @Override
    public void disableFetchState() {}

    @Override
    public String printRegisterValues() {
        return  "AF   BC   DE   HL   AF'  BC'  DE'  HL'  IX   IY   SP   IR   WZ   SZ-H-PNC\n"
                +DebugUtils.hex(4, AF.getValue())+' '+DebugUtils.hex(4, BC.getValue())+' '+DebugUtils.hex(4, DE.getValue())+' '+DebugUtils.hex(4, HL.getValue())+' '
                +DebugUtils.hex(4, AF_a.getValue())+' '+DebugUtils.hex(4, BC_a.getValue())+' '+DebugUtils.hex(4, DE_a.getValue())+' '+DebugUtils.hex(4, HL_a.getValue())+' '
                +DebugUtils.hex(4, IX.getValue())+' '+DebugUtils.hex(4, IY.getValue())+' '+DebugUtils.hex(4, SP.getValue())+' '+DebugUtils.hex(4, IR.getValue())+' '+DebugUtils.hex(4, WZ.getValue())+' '+DebugUtils.bool(8,F.value,0);
    }

    /**
     * Starts the next machine cycle at T-cycle 0.
     */
    void incrementMCycle() {
        machineCycle++;
        tCycle = 0;
    }

    /**
     * 8-bit value whose methods treat it as the operand and write results into A and F of the
     * enclosing core.
     */
    public class Register {
        public int value;

        /**
         * id 0-7 selects ADD, ADC, SUB, SBC, AND, XOR, OR and CP; AND also sets the half-carry bit
         * 0x10; unlike INC and the shifts, this does not set the next cycle.
         */
        void alu(int id) {
            switch(id) {
                case 0:adc(0);break;
                case 1:adc(F.value&1);break;
                case 2:sbc(0);	break;
                case 3:sbc(F.value&1);break;
                case 4:F.value = DecodeZ80.SZYXP_FLAGS_TABLE[A.value&=value]
                        | 0x10;	break;
                case 5:F.value =DecodeZ80.SZYXP_FLAGS_TABLE[A.value^=value];	break;
                case 6:F.value =DecodeZ80.SZYXP_FLAGS_TABLE[A.value|=value];	break;
                case 7:cp(value);	break;
            }
            Q = F.value;
        }

        private void adc(int carry) {
            // temp can reach 0x1FF; c = A^value^temp has the carry into each bit, so bit 4 gives
            // half carry, bits 7-8 index OVERFLOW_TABLE, and temp>>8 is the carry. For A=0x7F and
            // value 0x01: temp=0x80, c=0xFE, H set, index 1, carry 0.
            final int temp = A.value+value+carry;
            final int c = A.value^value^temp;
            F.value = c&0x10;
            F.value |= DecodeZ80.SZYX_FLAGS_TABLE[temp&0xFF];
            F.value |= DecodeZ80.OVERFLOW_TABLE[c>>7];
            F.value |= temp>>8;
            A.value = temp&0xFF;
        }

        private void sbc(int carry) {
            // temp can go negative; bit 1 (N) is set, and masking c to 0x180 leaves bit 8 as the
            // borrow. For A=0x00 and value 0x01: temp=-1, c&0x10 sets H, c becomes 0x180, so the
            // index is 3 and carry is 1, and A becomes 0xFF.
            final int temp = A.value-value-carry;
            int c = A.value^value^temp;
            F.value = 2 | c&0x10;
            F.value |= DecodeZ80.SZYX_FLAGS_TABLE[temp&0xFF];
            c &= 0x180;
            F.value |= DecodeZ80.OVERFLOW_TABLE[c>>7];
            F.value |= c>>8;
            A.value = temp&0xFF;
        }

        /**
         * Wraps 0x00 to 0xFF, keeps the carry bit and sets N; c = (value+1)^value rebuilds the
         * changed bits, so 0x00 gives c=0x1FF, H set and overflow index 3.
         */
        void DEC() {
            value--;
            value &= 0xFF;
            final int c = (value+1)^value;
            F.value = 2 | F.value&1;
            F.value |= c&0x10;
            F.value |= DecodeZ80.SZYX_FLAGS_TABLE[value&0xFF];
            Q = F.value |= DecodeZ80.OVERFLOW_TABLE[(c>>7)&3];
            nextCycle();
        }

        /**
         * Default follow-up is an opcode fetch; DATA overrides this to schedule a memory write.
         */
        void nextCycle() {
            cycle = DecodeZ80.CODES.FETCH;
        }

        /**
         * Wraps 0xFF to 0x00, keeps carry and clears N; for 0x00 the term (value-1)^value is -1,
         * so H is set and the overflow index is 3.
         */
        void INC() {
            value++;
            value &= 0xFF;
            final int c = (value-1)^value;
            F.value = F.value&1;
            F.value |= c&0x10;
            F.value |= DecodeZ80.SZYX_FLAGS_TABLE[value&0xFF];
            Q = F.value |= DecodeZ80.OVERFLOW_TABLE[(c>>7)&3];
            nextCycle();
        }

        /**
         * In each case carry takes the bit shifted out and the other flags come from the 8-bit
         * result. RLC of 0x81 gives 0x03 with carry 1; SRA of 0x81 copies bit 7 into 0x100 before
         * the shift, giving 0xC0 with carry 1.
         */
        void shift(int id) {
            switch (id){
                case 0: // RLC (rotate left)
                    value <<= 1;
                    if((value&0x100)==0x100) value|=1;
                    F.value = DecodeZ80.SZYXP_FLAGS_TABLE[value&=0xFF]|(value&1);
                    break;
                case 1: // RRC (rotate right)
                    if((value&1)==1) value|=0x100;
                    F.value=(value&1);
                    F.value|=DecodeZ80.SZYXP_FLAGS_TABLE[value>>=1];
                    break;
                case 2: // RL
                    value <<= 1;
                    value|=F.value&1;
                    F.value=(value&0x100)!=0?1:0;
                    F.value|=DecodeZ80.SZYXP_FLAGS_TABLE[value&=0xFF];
                    break;
                case 3: // RR (rotate right through carry)
                    if((F.value&1)!=0) value|=0x100;
                    F.value = (value&1);
                    F.value |= DecodeZ80.SZYXP_FLAGS_TABLE[value>>=1];
                    break;
                case 4:// SLA	(shift left)
                    F.value = (value&0x80)!=0? 1:0;
                    value <<= 1;
                    F.value |= DecodeZ80.SZYXP_FLAGS_TABLE[value&=0xFF];
                    break;
                case 5://SRA  (shift right)
                    F.value=(value&1);
                    if((value&0b10000000)==0b10000000) value|=0x100;
                    F.value|=DecodeZ80.SZYXP_FLAGS_TABLE[value>>=1];
                    break;
                case 6://SLL (shift left)
                    F.value = (value&0x80)!=0?1:0;
                    value <<= 1;
                    value|= 1;
                    F.value|= DecodeZ80.SZYXP_FLAGS_TABLE[value&=0xFF];
                    break;
                case 7: //SRL
                    F.value=(value&1);
                    F.value|=DecodeZ80.SZYXP_FLAGS_TABLE[value>>=1];
                    break;
            }
            Q = F.value;
            nextCycle();
        }

        /**
         * Tests the bit picked by opcode bits 3-5: Z and P/V (0x44) are set when it is clear, S
         * only when bit 7 is tested and set, H is always set and carry is kept. Bits 5 and 3 come
         * from WZ high when id is 6, otherwise from this register.
         */
        void bit(int id) {
            final int x = value & (1<<(opcode.id>>3&7));
            Q = F.value = (x != 0 ? 0 : 0x44) | x & 0x80
                    | (id == 6?WZ.hi.value:value)&0x28 | 0x10 | F.value & 1;
        }

        void res() {
            // The bit number comes from opcode bits 3-5, for example 0x98 (binary 10 011 000)
            // clears bit 3.
            value &= ~(1<<(opcode.id>>3&7));
            nextCycle();
        }

        void set() {
            value |=1<<(opcode.id>>3&7);
            nextCycle();
        }
    }

    /** Register pair made of a high and a low byte. */
    public class DoubleRegister {
        final Register hi = new Register();
        final Register lo = new Register();

         /**
          * Relies on lo going below 0 to borrow, so 0x0000 becomes 0xFFFF.
          */
         void DEC() {
            lo.value--;
            if(lo.value<0) {
                lo.value=0x00FF;
                hi.value--;
                hi.value &= 0xFF;
            }
        }

         /**
          * A carry out of lo wraps it to 0 and bumps hi, so 0x00FF becomes 0x0100 and 0xFFFF
          * becomes 0x0000.
          */
         void INC() {
            lo.value++;
            if(lo.value>255) {
                lo.value=0;
                hi.value++;
                hi.value &= 0xFF;
            }
        }

         public int getValue() {return (hi.value<<8)|lo.value;}

         /**
          * The high byte is not masked; callers pass 16-bit values, and updateElement checks this
          * first.
          */
         void setValue(int value) {
            this.hi.value = value>>8;
            this.lo.value = value&0xFF;
        }
    }


    /** HL register pair and the register lookups based on the opcode. */
    class IndexDoubleRegister extends DoubleRegister {
        /** B, C, D, E, H, L, (data), A in opcode operand order. */
        private final Register[] registers = {
                BC.hi, BC.lo,
                DE.hi, DE.lo,
                hi, lo,
                DATA, A};

        /**
         * Same as doubleRegisters but with AF in slot 3 instead of SP.
         */
        private final DoubleRegister[] drAF = {BC, DE, this, AF};

         /**
          * Only the low three bits are used; 6 selects DATA, the memory operand.
          */
         Register getRegister(int id) { return this.registers[id & 0x7];}

         DoubleRegister getDoubleRegister() {return doubleRegisters[opcode.id >> 4 & 0x3];} // Bit 4 and 5

         DoubleRegister getDoubleRegistersAF() {return drAF[opcode.id >> 4 & 0x3];} // Bit 4 and 5

         /**
          * Opcode bits 6-7 pick the group: 0 shift or rotate by bits 3-5, 1 BIT, 2 RES, 3 SET; the
          * operand comes from the low three bits.
          */
         void bitInstruction() {
            Register register = HL.getRegister(opcode.id);

            switch (opcode.id>>6){
                case 0:register.shift(opcode.id>>3);
                    break;
                case 1:
                    register.bit(opcode.id&7);
                    nextBitCycle();
                    break;
                case 2:register.res();break;
                case 3:register.set();break;
            }
        }

         void nextBitCycle() {
            // BIT on the memory operand (low bits 6) moves to NOP instead of FETCH.
            cycle = (opcode.id&0x7) == 6? DecodeZ80.CODES.NOP: DecodeZ80.CODES.FETCH;
        }

         void RDIndex(DecodeZ80.CODES nextCycle) {
            // Plain HL addressing has no displacement, so the address is ready and the given cycle
            // follows at once.
            setADDRESS(HL);
            cycle = nextCycle;
        }

         void LDIndex(DecodeZ80.CODES nextCycle) {
            setADDRESS(HL);
            cycle = nextCycle;
        }

         void CBxx() {
            cycle = DecodeZ80.CODES.FETCH_CB;
            opcodeSet = DecodeZ80.OPCODES_CBxx;
        }

    }

    /**
     * Remembers the pair and places its current value on the address latch.
     */
    protected void setADDRESS(DoubleRegister dr) {
        ADDRESS = dr;
        this.AB = dr.getValue();
    }

    /**
     * IX and IY versions of the lookups, in which memory operands first pass through a
     * displacement step.
     */
    class IndexedDoubleRegister extends IndexDoubleRegister {

        /**
         * Returns this pair whatever the opcode bits hold.
         */
        @Override
         DoubleRegister getDoubleRegister() {return this;}

         /**
          * Always works on the memory byte in DATA; after a shift, RES or SET the result is also
          * copied into the register named by the low three bits, and when those bits are 6 that
          * register is DATA itself.
          */
         @Override void bitInstruction() {
            switch (opcode.id>>6){
                case 0:
                    DATA.shift(opcode.id>>3);
                    HL.getRegister(opcode.id).value = DATA.value;
                    break;
                case 1:
                    DATA.bit(6);
                    nextBitCycle();
                    break;
                case 2:	// RES
                    DATA.res();
                    HL.getRegister(opcode.id).value = DATA.value;
                    break;
                case 3:		// SET
                    DATA.set();
                    HL.getRegister(opcode.id).value = DATA.value;
                    break;
            }
        }

         @Override void nextBitCycle() {
            cycle = DecodeZ80.CODES.FETCH;
        }

         /**
          * Reads the displacement through OD, then INDEXSTART, and stores the target cycle for
          * afterwards; 4 cycles are to be wasted here, against 1 for LDIndex.
          */
         @Override void RDIndex(DecodeZ80.CODES nextCycle) {
            OD(DecodeZ80.CODES.INDEXSTART);
            indexCycle = nextCycle;
            cyclesToWaste = 4;
        }

         @Override void LDIndex(DecodeZ80.CODES nextCycle) {
            OD(DecodeZ80.CODES.INDEXSTART);
            indexCycle = nextCycle;
            cyclesToWaste = 1;
        }

         @Override void CBxx() {
            // Uses the index field rather than this object, so it follows whichever of IX and IY
            // the field holds.
            index.LDIndex(DecodeZ80.CODES.INDEX_BIT_INSTRUCTION);
        }

    }


    /**
     * Runs an operand read next and keeps the cycle to take after it.
     */
    protected void OD(DecodeZ80.CODES OD3) {
        cycle = DecodeZ80.CODES.OD;
        this.OD3 = OD3;
    }


    /**
     * Same result as alu(5) but with the operand passed in.
     */
    public void xor(int value) {
        F.value = DecodeZ80.SZYXP_FLAGS_TABLE[A.value^=value]; Q = F.value; }

    public void setFlags(int value)       { F.value = value; }
    public void setRegA(  int value) { A.value = value;}
    public void setRegDE( int value) { this.DE.setValue(value);}
    public int  getRegDE()               { return DE.getValue(); }
    public void setRegIX( int value) { this.IX.setValue(value);}
    public int  getRegIX()               {return this.IX.getValue();}
    public int  getRegA()               {return this.A.value;}
    public void clearCarry()    {F.value &= ~1;}
    /**
     * Flags as for SUB, but A is kept, only S and Z come from the table, and bits 5 and 3 come
     * from the operand. For A=0x10 and value 0x20: tmp=-0x10, H is clear, c masks to 0x180, so
     * carry is 1 and the overflow index is 3.
     */
    public final void cp(int value) {
        final int tmp = A.value-value;
        int c = A.value^value^tmp;
        F.value = 2|(c&0x10);
        F.value |= DecodeZ80.SZYX_FLAGS_TABLE[tmp&0xFF]&0b11000000;
        F.value |= value&0x28;
        c &= 0x180;
        F.value |= DecodeZ80.OVERFLOW_TABLE[c>>7];
        F.value |= c>>8;
    }
}
