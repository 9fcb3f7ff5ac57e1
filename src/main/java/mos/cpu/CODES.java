/*
 * Gives every instruction, address mode, accumulator shift form and internal execution state its
 * own int code in one numbering space, and turns raw opcode bytes into those codes. Two 256-entry
 * tables map an opcode byte directly to an instruction code, one table per processor variant.
 * getCode derives an instruction code for the base set from bit fields of the byte, and getMode
 * derives the address mode the same way. getMnemonic goes the other way, from an instruction code
 * to its text. The methods read only constant fields and keep no state between calls.
 */
package mos.cpu;

/**
 * Holds all available instruction opcodes.
 *
 */
public class CODES {

    /**
     * Instruction opcodes.
     */
    // letters are the instruction mnemonics
    // numbers are internal opcodes
    public static final int ADC = 0x00;

    /**
     * Each instruction code from ADC at 0x00 to TYA at 0x4b differs from every mode and state code
     * below, so one int can carry either kind; getMode relies on this when it returns JSR or JMP.
     */
    public static final int ALR = 0x01;
    public static final int ARR = 0x02;
    public static final int ANC = 0x03;
    public static final int AND = 0x04;
    public static final int ANE = 0x05;
    public static final int ASL = 0x06;
    public static final int ASO = 0x07;
    public static final int ASX = 0x08;
    public static final int BEQ = 0x09;
    public static final int BIT = 0x0A;
    public static final int BNE = 0x0B;
    public static final int BRK = 0x0C;
    public static final int BMI = 0x0D;
    public static final int BPL = 0x0E;
    public static final int BVC = 0x0F;
    public static final int BVS = 0x10;
    public static final int BCC = 0x11;
    public static final int BCS = 0x12;
    public static final int CLC = 0x13;
    public static final int CLD = 0x14;
    public static final int CLI = 0x15;
    public static final int CLV = 0x16;
    public static final int CMP = 0x17;
    public static final int CPX = 0x18;
    public static final int CPY = 0x19;
    public static final int DCP = 0x1a;
    public static final int DEC = 0x1b;
    public static final int DEX = 0x1c;
    public static final int DEY = 0x1d;
    public static final int EOR = 0x1e;
    public static final int HLT = 0x1f;
    public static final int INC = 0x20;
    public static final int INX = 0x21;
    public static final int INY = 0x22;
    public static final int ISB = 0x23;
    public static final int JMP = 0x24;
    public static final int JSR = 0x25;
    public static final int LAS = 0x26;
    public static final int LAX = 0x27;
    public static final int LDA = 0x28;
    public static final int LDX = 0x29;
    public static final int LDY = 0x2a;
    public static final int LSE = 0x2b;
    public static final int LSR = 0x2c;
    public static final int LXA = 0x2d;
    public static final int NOP = 0x2e;
    public static final int ORA = 0x2f;
    public static final int PHA = 0x30;
    public static final int PHP = 0x31;
    public static final int PLA = 0x32;
    public static final int PLP = 0x33;
    public static final int RLA = 0x34;
    public static final int ROL = 0x35;
    public static final int ROR = 0x36;
    public static final int RRA = 0x37;
    public static final int RTI = 0x38;
    public static final int RTS = 0x39;
    public static final int SBC = 0x3a;
    public static final int SBX = 0x3b;
    public static final int SEC = 0x3c;
    public static final int SED = 0x3d;
    public static final int SEI = 0x3e;
    public static final int SHA = 0x3f;
    public static final int SHS = 0x40;
    public static final int SHX = 0x41;
    public static final int SHY = 0x42;
    public static final int STA = 0x43;
    public static final int STX = 0x44;
    public static final int STY = 0x45;
    public static final int TAX = 0x46;
    public static final int TAY = 0x47;
    public static final int TSX = 0x48;
    public static final int TXA = 0x49;
    public static final int TXS = 0x4a;
    public static final int TYA = 0x4b;
    // Address modes
    public static final int IMMEDIATE = 0x4c;
    /**
     * Address mode codes continue the numbering from 0x4c. HALT and STACK are what getMode returns
     * for halting bytes and for BRK, RTI, RTS and the four push and pull opcodes.
     */
    public static final int IMPLIED = 0x4d;
    public static final int RELATIVE = 0x4e;
    public static final int ABSOLUTE = 0x4f;
    public static final int ZERO_PAGE = 0x50;
    public static final int INDIRECT = 0x51;
    public static final int ABSOLUTE_X = 0x52;
    public static final int ABSOLUTE_Y = 0x53;
    public static final int ZERO_PAGE_X = 0x54;
    public static final int ZERO_PAGE_Y = 0x55;
    public static final int INDEXED_INDIRECT = 0x56;
    public static final int INDIRECT_INDEXED = 0x57;
    public static final int HALT = 0x58;
    public static final int STACK = 0x59;

    // Accumulator shift forms
    public static final int ASLA = 0x5a;
    /**
     * The accumulator forms of the four shifts get codes separate from ASL, ROL, LSR and ROR, so
     * the instruction code alone tells the memory and accumulator variants apart.
     */
    public static final int ROLA = 0x5b;
    public static final int LSRA = 0x5c;
    public static final int RORA = 0x5d;

    // Internal execution states
    public static final int RESET = 0x5e;
    /**
     * Codes from RESET at 0x5e to ZERO_PAGE_I_W at 0x8b name internal execution states. No method
     * here returns them, and getMnemonic gives UNK for them.
     */
    public static final int BRK_3 = 0x5f;
    public static final int BRK_4 = 0x60;
    public static final int JSR_1 = 0x61;
    public static final int JSR_2 = 0x62;
    public static final int JSR_3 = 0x63;
    public static final int RTS_1 = 0x64;
    public static final int RTS_2 = 0x65;
    public static final int RTS_3 = 0x66;
    public static final int PLA_2 = 0x67;
    public static final int PLP_2 = 0x68;
    public static final int PLP_3 = 0x69;
    public static final int PC_FETCH = 0x6a;
    public static final int FETCH = 0x6b;
    public static final int ABSOLUTE_I_3 = 0x6c;
    public static final int ABSOLUTE_I_3_R = 0x6d;
    public static final int INDIRECT_INDEXED_2 = 0x6e;
    public static final int INDIRECT_INDEXED_3 = 0x6f;
    public static final int INDIRECT_INDEXED_3_R = 0x70;
    public static final int BRANCH_1 = 0x71;
    public static final int INDIRECT_3 = 0x72;
    public static final int RTI_3 = 0x73;
    public static final int RMW = 0x74;
    public static final int RMW_1 = 0x75;
    public static final int INTERRUPT = 0x76;
    public static final int INTERRUPT_1 = 0x77;
    public static final int BRK_1 = 0x78;
    public static final int BRK_2 = 0x79;
    public static final int RTI_1 = 0x7a;
    public static final int RTI_2 = 0x7b;
    public static final int INDEXED_INDIRECT_3 = 0x7c;
    public static final int INDEXED_INDIRECT_4 = 0x7d;
    public static final int STOP = 0x7e;
    public static final int RESTART = 0x7f;
    public static final int ABSOLUTE_R = 0x80;
    public static final int ABSOLUTE_RMW = 0x81;
    public static final int ABSOLUTE_W = 0x82;
    public static final int ABSOLUTE_I_R = 0x83;
    public static final int ABSOLUTE_I_RMW = 0x84;
    public static final int ABSOLUTE_I_W = 0x85;
    public static final int ZERO_PAGE_R = 0x86;
    public static final int ZERO_PAGE_RMW = 0x87;
    public static final int ZERO_PAGE_W = 0x88;
    public static final int ZERO_PAGE_I_R = 0x89;
    public static final int ZERO_PAGE_I_RMW = 0x8a;
    public static final int ZERO_PAGE_I_W = 0x8b;

    // New Opcodes
    public static final int BRA = 0x8c;
    /**
     * Codes from BRA at 0x8c on appear only in codes65C02. getMnemonic has no case for them, so it
     * returns UNK.
     */
    public static final int TSB = 0x8d;
    public static final int TRB = 0x8e;
    public static final int STZ = 0x8f;
    public static final int INCA = 0x90;
    public static final int DECA = 0x91;
    public static final int PHY = 0x92;
    public static final int PLY = 0x93;
    public static final int PHX = 0x94;
    public static final int PLX = 0x95;
    public static final int RMB = 0x96;
    public static final int SMB = 0x97;
    public static final int BBR = 0x98;
    public static final int BBS = 0x99;
    public static final int WAI = 0x9a;
    public static final int STP = 0x9b;

    // Internal codes indexed by opcode byte
    public static final int[] codes6502 = { 
                    BRK, ORA, HLT, ASO, NOP, ORA, ASL, ASO, 
                    PHP, ORA, ASLA, ANC, NOP, ORA, ASL, ASO, 
                    BPL, ORA, HLT, ASO, NOP, ORA, ASL, ASO, 
                    CLC, ORA, NOP, ASO, NOP, ORA, ASL, ASO, 
                    JSR, AND, HLT, RLA, BIT, AND, ROL, RLA, 
                    PLP, AND, ROLA, ANC, BIT, AND, ROL, RLA, 
                    BMI, AND, HLT, RLA, NOP, AND, ROL, RLA, 
                    SEC, AND, NOP, RLA, NOP, AND, ROL, RLA, 
                    RTI, EOR, HLT, LSE, NOP, EOR, LSR, LSE, 
                    PHA, EOR, LSRA, ALR, JMP, EOR, LSR, LSE, 
                    BVC, EOR, HLT, LSE, NOP, EOR, LSR, LSE, 
                    CLI, EOR, NOP, LSE, NOP, EOR, LSR, LSE, 
                    RTS, ADC, HLT, RRA, NOP, ADC, ROR, RRA, 
                    PLA, ADC, RORA, ARR, JMP, ADC, ROR, RRA, 
                    BVS, ADC, HLT, RRA, NOP, ADC, ROR, RRA, 
                    SEI, ADC, NOP, RRA, NOP, ADC, ROR, RRA, 
                    NOP, STA, NOP, ASX, STY, STA, STX, ASX, 
                    DEY, NOP, TXA, ANE, STY, STA, STX, ASX, 
                    BCC, STA, HLT, SHA, STY, STA, STX, ASX, 
                    TYA, STA, TXS, SHS, SHY, STA, SHX, SHA, 
                    LDY, LDA, LDX, LAX, LDY, LDA, LDX, LAX, 
                    TAY, LDA, TAX, LXA, LDY, LDA, LDX, LAX, 
                    BCS, LDA, HLT, LAX, LDY, LDA, LDX, LAX, 
                    CLV, LDA, TSX, LAS, LDY, LDA, LDX, LAX, 
                    CPY, CMP, NOP, DCP, CPY, CMP, DEC, DCP, 
                    INY, CMP, DEX, SBX, CPY, CMP, DEC, DCP, 
                    BNE, CMP, HLT, DCP, NOP, CMP, DEC, DCP, 
                    CLD, CMP, NOP, DCP, NOP, CMP, DEC, DCP, 
                    CPX, SBC, NOP, ISB, CPX, SBC, INC, ISB, 
                    INX, SBC, NOP, SBC, CPX, SBC, INC, ISB, 
                    BEQ, SBC, HLT, ISB, NOP, SBC, INC, ISB, 
                    SED, SBC, NOP, ISB, NOP, SBC, INC, ISB };

    /**
     * Like codes6502 above, this table holds one instruction code per opcode byte, eight bytes to
     * a row, read as codes65C02[opcode] with opcode in 0..255. For example, 0x80 gives BRA and
     * 0xDB gives STP, where codes6502 has NOP and DCP. Neither table stores an address mode.
     */
    public static final int[] codes65C02 = {
                    BRK, ORA, NOP, NOP, TSB, ORA, ASL, RMB, 
                    PHP, ORA, ASLA, NOP, TSB, ORA, ASL, BBR, 
                    BPL, ORA, ORA, NOP, TRB, ORA, ASL, RMB, 
                    CLC, ORA, INCA, NOP, TRB, ORA, ASL, BBR, 
                    JSR, AND, NOP, NOP, BIT, AND, ROL, RMB, 
                    PLP, AND, ROLA, NOP, BIT, AND, ROL, BBR, 
                    BMI, AND, AND, NOP, BIT, AND, ROL, RMB, 
                    SEC, AND, DECA, NOP, BIT, AND, ROL, BBR, 
                    RTI, EOR, NOP, NOP, NOP, EOR, LSR, RMB, 
                    PHA, EOR, LSRA, NOP, JMP, EOR, LSR, BBR, 
                    BVC, EOR, EOR, NOP, NOP, EOR, LSR, RMB, 
                    CLI, EOR, PHY, NOP, NOP, EOR, LSR, BBR, 
                    RTS, ADC, NOP, NOP, STZ, ADC, ROR, RMB, 
                    PLA, ADC, RORA, NOP, JMP, ADC, ROR, BBR, 
                    BVS, ADC, ADC, NOP, STZ, ADC, ROR, RMB, 
                    SEI, ADC, PLY, NOP, JMP, ADC, ROR, BBR, 
                    BRA, STA, NOP, NOP, STY, STA, STX, SMB, 
                    DEY, BIT, TXA, NOP, STY, STA, STX, BBS, 
                    BCC, STA, STA, NOP, STY, STA, STX, SMB, 
                    TYA, STA, TXS, NOP, STZ, STA, STZ, BBS, 
                    LDY, LDA, LDX, NOP, LDY, LDA, LDX, SMB, 
                    TAY, LDA, TAX, NOP, LDY, LDA, LDX, BBS, 
                    BCS, LDA, LDA, NOP, LDY, LDA, LDX, SMB, 
                    CLV, LDA, TSX, NOP, LDY, LDA, LDX, BBS, 
                    CPY, CMP, NOP, NOP, CPY, CMP, DEC, SMB, 
                    INY, CMP, DEX, WAI, CPY, CMP, DEC, BBS, 
                    BNE, CMP, CMP, NOP, NOP, CMP, DEC, SMB, 
                    CLD, CMP, PHX, STP, NOP, CMP, DEC, BBS, 
                    CPX, SBC, NOP, NOP, CPX, SBC, INC, SMB, 
                    INX, SBC, NOP, NOP, CPX, SBC, INC, BBS, 
                    BEQ, SBC, SBC, NOP, NOP, SBC, INC, SMB, 
                    SED, SBC, PLX, NOP, NOP, SBC, INC, BBS };

    /**
     * Maps an instruction code, not an opcode byte, to its mnemonic through a switch over the
     * constants.
     */
    public static String getMnemonic(int opcode) {
        switch (opcode) {
        case ADC:
            return "ADC";
        case ALR:
            return "ALR";
        case ARR:
            return "ARR";
        case ANC:
            return "ANC";
        case AND:
            return "AND";
        case ANE:
            return "ANE";
        case ASL:
            return "ASL";
        case ASO:
            return "ASO";
        case ASX:
            return "ASX";
        case BEQ:
            return "BEQ";
        case BIT:
            return "BIT";
        case BNE:
            return "BNE";
        case BRK:
            return "BRK";
        case BMI:
            return "BMI";
        case BPL:
            return "BPL";
        case BVC:
            return "BVC";
        case BVS:
            return "BVS";
        case BCC:
            return "BCC";
        case BCS:
            return "BCS";
        case CLC:
            return "CLC";
        case CLD:
            return "CLD";
        case CLI:
            return "CLI";
        case CLV:
            return "CLV";
        case CMP:
            return "CMP";
        case CPX:
            return "CPX";
        case CPY:
            return "CPY";
        case DCP:
            return "DCP";
        case DEC:
            return "DEC";
        case DEX:
            return "DEX";
        case DEY:
            return "DEY";
        case EOR:
            return "EOR";
        case HLT:
            return "HLT";
        case INC:
            return "INC";
        case INX:
            return "INX";
        case INY:
            return "INY";
        case ISB:
            return "ISB";
        case JMP:
            return "JMP";
        case JSR:
            return "JSR";
        case LAS:
            return "LAS";
        case LAX:
            return "LAX";
        case LDA:
            return "LDA";
        case LDX:
            return "LDX";
        case LDY:
            return "LDY";
        case LSE:
            return "LSE";
        case LSR:
            return "LSR";
        case LXA:
            return "LXA";
        case NOP:
            return "NOP";
        case ORA:
            return "ORA";
        case PHA:
            return "PHA";
        case PHP:
            return "PHP";
        case PLA:
            return "PLA";
        case PLP:
            return "PLP";
        case RLA:
            return "RLA";
        case ROL:
            return "ROL";
        case ROR:
            return "ROR";
        case RRA:
            return "RRA";
        case RTI:
            return "RTI";
        case RTS:
            return "RTS";
        case SBC:
            return "SBC";
        case SBX:
            return "SBX";
        case SEC:
            return "SEC";
        case SED:
            return "SED";
        case SEI:
            return "SEI";
        case SHA:
            return "SHA";
        case SHS:
            return "SHS";
        case SHX:
            return "SHX";
        case SHY:
            return "SHY";
        case STA:
            return "STA";
        case STX:
            return "STX";
        case STY:
            return "STY";
        case TAX:
            return "TAX";
        case TAY:
            return "TAY";
        case TSX:
            return "TSX";
        case TXA:
            return "TXA";
        case TXS:
            return "TXS";
        case TYA:
            return "TYA";

        case ASLA:
            return "ASL A";
        case ROLA:
            return "ROL A";
        case LSRA:
            return "LSR A";
        case RORA:
            return "ROR A";
        // Any code without a case falls here, including address modes, internal states and the
        // newer codes, so every int input gets a string and none throws.
        default:
            return "UNK";
        }
    }

    /**
     * Indexed by the top three bits of a byte whose low two bits are 01. For example, 0xA9 >> 5 =
     * 5 gives LDA and 0xEB >> 5 = 7 gives SBC.
     */
    private static final int[] acc = new int[] { ORA, AND, EOR, ADC, STA, LDA, CMP, SBC };
    /**
     * The fallback at the end of getCode, indexed by the top three bits: 0x07 gives ASO, 0xA7
     * gives LAX and 0xFF gives ISB.
     */
    private static final int[] illegal = new int[] { ASO, RLA, LSE, RRA, ASX, LAX, DCP, ISB };
    /**
     * Both shift tables are indexed by the top three bits of a 0xxx xx10 byte, so the index is 0
     * to 3. shiftA is picked when the low nibble is 0xA.
     */
    private static final int[] shift = new int[] { ASL, ROL, LSR, ROR };
    private static final int[] shiftA = new int[] { ASLA, ROLA, LSRA, RORA };
    /**
     * Indexed by the top three bits of an xxx1 0000 byte, so 0x10 gives BPL and 0xD0 gives BNE.
     */
    private static final int[] branch = new int[] { BPL, BMI, BVC, BVS, BCC, BCS, BNE, BEQ };
    /**
     * Sixteen entries indexed by the high nibble of any byte whose low nibble is 8, so 0x48 gives
     * PHA and 0xE8 gives INX.
     */
    private static final int[] line8 = new int[] { PHP, CLC, PLP, SEC, PHA, CLI, PLA, SEI,
           DEY, TYA, TAY, CLV, INY, CLD, INX, SED };

    /**
     * Tests bit patterns in a fixed order and returns at the first match. The order matters
     * because several later, broader masks would also match bytes claimed earlier. The input must
     * be in 0..255, because the table lookups index by instruction >> 4 or >> 5 and a larger or
     * negative value throws ArrayIndexOutOfBoundsException.
     */
    static int getCode(final int instruction) {
        // Takes 0x82, 0xC2 and 0xE2 before the 10xx xx10 and 11xx xx10 tests below could decode
        // them as STX, DEC or INC. 0xA2 is excluded so that it still reaches LDX.
        if ((instruction & 0x0f) == 0x02 && (instruction & 0x90) == 0x80 && instruction != 0xa2) {
            return NOP;
        }

        if ((instruction & 0x0f) == 0x08) {
            return line8[instruction >> 4];
        }

        if ((instruction & 0x1f) == 0x10) { // xxx1 0000                    branches
            return branch[instruction >> 5];
        }

        if (instruction == 0x00) { // 0000 0000 BRK
            return BRK;
        }

        if (instruction == 0x20) { // 0010 0000 JSR
            return JSR;
        }

        if (instruction == 0x40) { // 0100 0000 RTI
            return RTI;
        }

        if (instruction == 0x60) { // 0110 0000 RTS
            return RTS;
        }

        if (instruction == 0x24 || instruction == 0x2c) { // 0010 x100 BIT
            return BIT;
        }

        if (instruction == 0x4c) { // 0100 1100 JMP
            return JMP;
        }

        if (instruction == 0x6c) { // 0110 1100 JMP (ind)
            return JMP;
        }

        // 0x9C has to be claimed here, because the LDY/STY mask below also matches it and would
        // return STY.
        if (instruction == 0x9c) { // 1001 1100 SHY
            return SHY;
        }

        if ((instruction & 0xc3) == 0x80 && instruction != 0x80) { // 10xx xx00, LDY/STY except NOP
            // Bit 5 selects the load, so 0xA4 gives LDY and 0x84 gives STY.
            return (((instruction & 0x20) == 0x20) ? LDY : STY);
        }

        if ((instruction & 0xd3) == 0xc0) { // 11x0 xx00 CPY/CPX
            // Bit 5 selects CPX, so 0xE0 gives CPX and 0xC0 gives CPY. 0xD4 and 0xDC fail the mask
            // because bit 4 is set, and they fall to NOP below.
            return (((instruction & 0x20) == 0x20) ? CPX : CPY);
        }

        // By this point BIT, LDY/STY and CPY/CPX have taken their xxxx x100 bytes. What remains,
        // such as 0x04, 0x5C or 0xF4, is NOP, and so is 0x80.
        if ((((instruction & 0x07) == 0x04) && ((instruction & 0xe0) != 0x80)) || (instruction == 0x80)) { // xxxx x100 NOP
            return NOP;
        }

        // This must come before the xxxx xx01 test, which would otherwise read 0x89 as acc[4],
        // STA.
        if (instruction == 0x89) { // 1000 1001 NOP
            return NOP;
        }

        // 0xEB joins the xxxx xx01 group, so it shares SBC with 0xE9 through acc[7].
        if ((instruction & 0x03) == 0x01 || instruction == 0xeb) { // xxxx xx01 + unofficial
            return acc[instruction >> 5];
        }

        // undocumented
        if ((instruction & 0x0f) == 0x02 && (instruction & 0x90) != 0x80) {
            // Catches 0x02 through 0x72 in steps of 0x10, plus 0x92, 0xB2, 0xD2 and 0xF2. It has
            // to come before the shift test, which would otherwise read every byte from 0x02 to
            // 0x72 as a shift.
            return HLT;
        }

        // The register transfers and DEX are matched by value before the masks at the end.
        // Otherwise 0x8A, 0x9A and 0x9E would decode as STX, 0xAA and 0xBA as LDX, and 0xCA as
        // DEC.
        if (instruction == 0x8a) {
            return TXA;
        }

        if (instruction == 0x9a) {
            return TXS;
        }

        if (instruction == 0x9e) {
            return SHX;
        }

        if (instruction == 0xaa) {
            return TAX;
        }

        if (instruction == 0xba) {
            return TSX;
        }

        if (instruction == 0xca) {
            return DEX;
        }

        // Makes 0xEA and the remaining xxx1 1010 bytes, such as 0x1A and 0xFA, NOP. Without this
        // test 0x1A would become ASLA and 0xEA would reach the INC/DEC mask as INC.
        if ((instruction & 0x1f) == 0x1a || instruction == 0xea) {
            return NOP;
        }

        // Only 0xxx xx10 bytes reach here, so instruction >> 5 is 0 to 3. For example, 0x0A gives
        // ASLA from shiftA and 0x6E gives ROR from shift.
        if ((instruction & 0x83) == 0x02) {
            return (((instruction & 0x0f) == 0x0a) ? shiftA : shift)[instruction >> 5];
        }

        if ((instruction & 0xc3) == 0x82) {
            // Bit 5 again selects the load, so 0xA6 gives LDX and 0x86 gives STX.
            return (((instruction & 0x20) == 0x20) ? LDX : STX);
        }

        if ((instruction & 0xc3) == 0xc2) {
            // 0xE6 gives INC and 0xC6 gives DEC.
            return (((instruction & 0x20) == 0x20) ? INC : DEC);
        }

        // undocumented
        if (instruction == 0x0b || instruction == 0x2b) {
            // Each value tested from here down ends in binary 11, so the illegal table would claim
            // it. That is why each one must be tested before the fallback.
            return ANC;
        }

        if (instruction == 0x4b) {
            return ALR;
        }

        if (instruction == 0x6b) {
            return ARR;
        }

        if (instruction == 0x8b) {
            return ANE;
        }

        if (instruction == 0xab) {
            return LXA;
        }

        if (instruction == 0xbb) {
            return LAS;
        }

        if (instruction == 0xcb) {
            return SBX;
        }

        if (instruction == 0x93 || instruction == 0x9f) {
            return SHA;
        }

        if (instruction == 0x9b) {
            return SHS;
        }

        // Whatever is left is indexed by its top three bits.
        return illegal[instruction >> 5];
    }

    // This method identifies the address mode being requested.
    static int getMode(final int instruction) {
        // Uses the same condition as getCode's HLT test, so every byte that getCode decodes as HLT
        // gets HALT here.
        if ((instruction & 0x0f) == 0x02 && (instruction & 0x90) != 0x80) {
            return HALT;
        }

        // 0x6C and 0x4C are tested before the absolute mask, which matches both. For 0x20 and 0x4C
        // the method returns the instruction codes JSR and JMP instead of an address mode
        // constant.
        if (instruction == 0x6c) {
            return INDIRECT;
        }

        if (instruction == 0x20) {
            return JSR;
        }

        if (instruction == 0x4c) {
            return JMP;
        }

        // Matches xxx0 11xx, for example 0xAD or 0x0E.
        if ((instruction & 0x1c) == 0x0c) {
            return ABSOLUTE;
        }

        // Three patterns count as immediate: xxx0 1001 such as 0xA9, 1xx0 00x0 such as 0xA0 or
        // 0xA2, and xxx0 1011 such as 0x0B.
        if ((instruction & 0x1f) == 0x09 || (instruction & 0x9d) == 0x80 || (instruction & 0x1f) == 0x0b) {
            return IMMEDIATE;
        }

        if ((instruction & 0x1f) == 0x10) // xxx1 0000
        {
            return RELATIVE;
        }

        // Matches xxxx 10x0 except 0x08, 0x28, 0x48 and 0x68. So 0x0A, 0x18 and 0xEA are implied,
        // while PHP, PLP, PHA and PLA drop through to STACK.
        if ((instruction & 0x0d) == 0x08 && (instruction & 0x9f) != 0x08) {
            return IMPLIED;
        }

        // Besides the four push and pull opcodes, only BRK, RTI and RTS reach this test, since
        // 0x20 and the 1xx0 x000 bytes were taken above.
        if ((instruction & 0x17) == 0x00) // xxx0 x000
        {
            return STACK;
        }

        if ((instruction & 0x1c) == 0x04) // xxx0 01xx
        {
            return ZERO_PAGE;
        }

        // index() chooses the register, so 0xB5 gives ZERO_PAGE_X and 0xB6 gives ZERO_PAGE_Y.
        if ((instruction & 0x1c) == 0x14) // xxx1 01xx
        {
            return (index(instruction) ? ZERO_PAGE_Y : ZERO_PAGE_X);
        }

        // For example, 0xBD gives ABSOLUTE_X, while 0xB9 and 0xBE give ABSOLUTE_Y.
        if ((instruction & 0x1c) == 0x1c || (instruction & 0x1d) == 0x19) // xxx1 11xx or xxx1 10x1
        {
            return (index(instruction) ? ABSOLUTE_Y : ABSOLUTE_X);
        }

        // Matches xxx1 00x1, such as 0xB1.
        if ((instruction & 0x1d) == 0x11) // xxx1 00x1
        {
            return INDIRECT_INDEXED;
        }

        // Every byte not matched above gets this mode, such as 0xA1 or 0x03.
        return INDEXED_INDIRECT;
    }

    /**
     * Returns true when the byte indexes by Y: either xxx1 x0x1, as in 0xB9, or 10x1 x11x, as in
     * 0x96, 0xB6 and 0xBE. Only getMode calls it, and only after a zero-page-indexed or
     * absolute-indexed pattern has matched.
     */
    private static boolean index(final int instruction) {
        return ((instruction & 0x15) == 0x11) || ((instruction & 0xd6) == 0x96);
    }
}
