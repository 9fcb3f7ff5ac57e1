/*
 * Disassembles Z80 machine code into one text line per instruction and gives the expected T-state
 * count of an instruction from its bytes. At class load, three 256-entry tables classify every
 * plain, CB-prefixed and ED-prefixed opcode into a CODES value with a precomputed condition-flag
 * test, and flag lookup tables are filled from each byte's bits and parity. Both disassemble
 * methods clear the shared buffer out and set the shared cursor debugPos. getOperand then walks
 * the bytes through getByte, which both advances debugPos and appends each byte's hex to out.
 * Because this state is shared and static, one disassembly must finish before the next starts.
 */
package dalnolix;

import debug.DebugUtils;

import pcb.PLA;

@SuppressWarnings("all")
public class DecodeZ80 {

	/**
	 * Holds the line being built: the address, then the hex of each byte getByte consumes, then
	 * the padded mnemonic; each disassemble call clears it first.
	 */
	private static final StringBuilder out = new StringBuilder();

	/**
	 * Bit positions and masks follow the Z80 F register layout: S is bit 7, Z bit 6, Y bit 5, H
	 * bit 4, X bit 3, P/V bit 2, N bit 1 and C bit 0.
	 */
	static final int Z80_Y_FLAG_SHIFT = 5;
	static final int Z80_H_FLAG_SHIFT = 4;
	static final int Z80_C_FLAG_SHIFT = 0;

	static final int CARRY = (1 << Z80_C_FLAG_SHIFT);

	static final int Z80_X_FLAG = 0x08;
	static final int OVERFLOW = (1 << 2);
	static final int N = (1 << 1);
	static final int HALFCARRY = (1 << 4);
	static final int Z80_Y_FLAG = 0x20;
	static final int ZERO = 0x40;
	static final int SIGN = 0x80;

	/**
	 * Indexed by opcode byte and filled by the static block below, which depends on flagTypes
	 * already being set when each OPCODE is built.
	 */
	static final OPCODE OPCODES[] = new OPCODE[256];
	static final OPCODE OPCODES_CBxx[] = new OPCODE[256];
	static final OPCODE OPCODES_EDxx[] = new OPCODE[256];

	static final int SZC_FLAGS = SIGN | ZERO | CARRY;
	static final int YX_FLAGS = Z80_Y_FLAG | Z80_X_FLAG;
	static final int SZ_FLAGS = SIGN | ZERO;
	static final int SYX_FLAGS = SIGN | Z80_Y_FLAG | Z80_X_FLAG;
	static final int HC_FLAGS = HALFCARRY | CARRY;
	static final int SZPV_FLAGS = SIGN | ZERO | OVERFLOW;

	/**
	 * Maps a two-bit index to the overflow bit: indices 1 and 2 give OVERFLOW, while 0 and 3 give
	 * zero.
	 */
	static final int OVERFLOW_TABLE[] = { 0, OVERFLOW, OVERFLOW, 0 };

	/**
	 * Condition groups in the order of bits 5-4 of a conditional opcode: NZ/Z test ZERO, NC/C test
	 * CARRY, PO/PE test OVERFLOW and P/M test SIGN. Static initializers run in text order, so this
	 * must stay above the block that constructs the OPCODE tables, because the OPCODE constructor
	 * reads it.
	 */
	private static final int flagTypes[] = { ZERO, CARRY, OVERFLOW, SIGN };

	static {
		for (int a = 0; a <= 0xff; a++) {
			OPCODES[a] = new OPCODE(a);
			OPCODES_CBxx[a] = new OPCODE_CBxx(a);
			OPCODES_EDxx[a] = new OPCODE_EDxx(a);
		}
	}

	/**
	 * SZYX copies sign, Y and X straight from the byte and adds ZERO only for 0; SZYXP also adds
	 * the parity bit.
	 */
	static final int SZYX_FLAGS_TABLE[] = new int[256];
	static final int SZYXP_FLAGS_TABLE[] = new int[256];

	static final int parity_table[] = new int[256];

	static {
		for (int c = 0; c <= 0xff; c++) {
			int cParity = 0x00;
			int cPar = c;
			// XOR of all eight bits ends at 1 for an odd count of set bits. Example: 0x03 has two
			// set bits, so cParity ends at 0 and the entry becomes OVERFLOW, marking even parity.
			for (byte i = 0; i < 8; i++) {
				cParity ^= cPar & 0x01;
				cPar >>= 1;
			}

			parity_table[c] = (cParity != 0) ? 0 : OVERFLOW;
			SZYX_FLAGS_TABLE[c] = c & (SIGN | Z80_X_FLAG | Z80_Y_FLAG);
			SZYXP_FLAGS_TABLE[c] = SZYX_FLAGS_TABLE[c] | parity_table[c];
		}

		/* Affect the zero flag */
		SZYX_FLAGS_TABLE[0] |= ZERO;
		SZYXP_FLAGS_TABLE[0] |= ZERO;
	}

	/**
	 * Instruction classes returned by the three classifier methods below; getOperand turns them
	 * into text and falls back to the constant's name.
	 */
	public enum CODES {
		CHECKFLAG, RMW_IHLI, INCREMENT_WZ, INCREMENT_WZ_A, MEMPTR_RP_A, IM01APPLY, NOP_AD_PC, INTERRUPT, INTERRUPT_3, SET_b_R, MW, PW, PR, PREPARE_MR, INIR_MR2, CHECKFLAGIR, ADD_INDEX_ss, EX_AF_AF, EXX, LD_R_A_LATE, Z80HALT, NEG, INDEX_1, CONTENDIR, ADC_HL_ss, ADC_dd_ss, SWH_PREPARE_DELAY, REPEAT_5, CLOSEINPORT, ALU, ALU_HL_ss, ALU_HL_ss_2, ALU_HL_ss_3, ALU_HL_ss_4, ALU_HL_ss_5, HALT, OUT_n, IN_n, LD_A_I, LD_IIndexnI_n_3, LD_InnI_INDEX, STOP, LD_IIndexnI_n, DJNZ, DJNZ_2, DJNZ_3, POPHI, POP1, POP2, PUSHHI, PUSH1, PUSH2, PUSHLO, CLOSEPORT, POP_INDEX, EX_ISPI_INDEX, EX_SP_M3, EX_SP_M4, EX_SP_M5, EX_SP_END, EX_SP_END2, PUSH_INDEX, LD_I_A, LD_A_R, LD_R_A, CPL, RLCA, CCF, DI, EI, JR, ALU_n, ALU_IHLI, ALU_IIndexnI, PREPARE_MW, JP, NOP, MR, JP_IHLI, LD_IddI_A, CALL, RET, CALL_cc_nn, RET_cc, EX_DE_HL, SCF, RLA, RRA, RRCA, LD_InnI_dd_M4, LDIR_MR3, LDIR_MW3, LDIR_MW4, LDIR_MW5, OUTIR_MR3, INIR_MR3, INDR_MW3, FETCH_REPEAT, OUTEXECUTE, CPIR_MR2, CPIR_MR3, CPIR_MW3, CPIR_MW4, CPIR_MW5, COMPARE, REPEAT, REPEAT_2, REPEAT_3, REPEAT_4, BRANCH, INDEXSTART, LD_SP_INDEX, ADD_dd_ss, IM2, DEC_ss, JR_f_e, JP_cc_nn, LD_r_n, LD_r_IIndexnI, LD_r_r, LD_IIndexnI_r, LD_InnI_A, LD_InnI_dd, SWH, SWL, IN_aPreapre, LD_IIndexnI_n_2, INC_Indexn, DEC_Indexn, DDXX, EDXX, FDXX, INDEX_BIT, INDEX_BIT_process, INDEX_BIT_INSTRUCTION, OUT_C_r, IN_r_C, DEC, INC, INC_ss, INC_ss_2, OUTIR_MR2, DEC_ss_2, LD_INDEX_nn, LD_A_IddI, LD_A_InnI, RST_p, WASTECYCLES, SBC_dd_ss, BRANCH2, SBC_HL_ss, BRANCH1, OUT_n_action_2, FETCH, FETCH2, FETCH3, FETCH_CB, RESET, RESET1, LD_INDEX_InnI, DAA, OD, OD2, ODL3, PW2, PW3, PR2, PR3, RES_b_R, RRD, RLD, MW2, MWL3, BIT_r, BIT_IHLI, IN_r_C_UpdateFlags, MR2, RST, MRL3, LD, CP, IN, OUT, BIT_INSTRUCTION, SHIFT_r, IM0, IM1, RRD_e, RLD_e, UNDEFINED;

		/**
		 * ED opcodes with fixed meanings are matched exactly first, and the rest by masks that
		 * clear an operand field. Mask 0xE7 ignores bits 4-3 (direction and repeat), 0xC7 ignores
		 * the register field in bits 5-3, and 0xCF ignores the pair field in bits 5-4. Example:
		 * 0xB0 & 0xE7 is 0xA0, so LDIR classifies as LD. Anything unmatched is UNDEFINED.
		 */
		static CODES getEDxxInstruction(final int opcode) {
			switch (opcode) {
			case 0x46:
			case 0x4E:
			case 0x66:
			case 0x6E:
				return IM0;

			case 0x56:
			case 0x76:
				return IM1;

			case 0x5E:
			case 0x7E:
				return IM2;

			case 0x57:
				return LD_A_I;

			case 0x67:
				return RRD;

			case 0x6F:
				return RLD;

			case 0x47:
				return LD_I_A;

			case 0x4F:
				return LD_R_A;

			case 0x5F:
				return LD_A_R;

			// These eight share low bits 101 and are all returns; getOperand later tells RETI
			// (0x4D) apart from RETN.
			case 0x45:
			case 0x4D:
			case 0x55:
			case 0x5D:
			case 0x65:
			case 0x6D:
			case 0x75:
			case 0x7D:
				return RET;
			}

			if ((opcode & 0xE7) == 0xA0)
				return LD;
			if ((opcode & 0xE7) == 0xA1)
				return CP;
			if ((opcode & 0xE7) == 0xA2)
				return IN;
			if ((opcode & 0xE7) == 0xA3)
				return OUT;
			if ((opcode & 0xC7) == 0x40)
				return IN_r_C;
			if ((opcode & 0xC7) == 0x41)
				return OUT_C_r;
			if ((opcode & 0xCF) == 0x42)
				return SBC_HL_ss;
			if ((opcode & 0xCF) == 0x43)
				return LD_InnI_dd;
			if ((opcode & 0xC7) == 0x44)
				return NEG;
			if ((opcode & 0xCF) == 0x4A)
				return ADC_HL_ss;
			if ((opcode & 0xCF) == 0x4B)
				return LD_INDEX_InnI;

			return UNDEFINED;
		}

		/**
		 * Bits 7-6 pick the group (rotate/shift, BIT, RES, SET). A value of 6 in bits 2-0 means
		 * the (HL) operand, which the read-modify-write groups map to RMW_IHLI. Example: 0x46 is
		 * group 1 with operand 6, so it gives BIT_IHLI. The default branch is not reached for byte
		 * inputs, since opcode >> 6 is at most 3.
		 */
		static CODES getCBxxInstruction(final int opcode) {
			switch (opcode >> 6) {
			case 0:
				return ((opcode & 7) == 6) ? RMW_IHLI : SHIFT_r;
			case 1:
				return ((opcode & 7) == 6) ? BIT_IHLI : BIT_r;
			case 2:
				return ((opcode & 7) == 6) ? RMW_IHLI : RES_b_R;
			case 3:
				return ((opcode & 7) == 6) ? RMW_IHLI : SET_b_R;
			default:
				return UNDEFINED;
			}
		}

		/**
		 * Exact opcodes are switched on first, so the patterns below cannot claim them. In
		 * particular 0x76 returns Z80HALT before the 0x40-0x7F load block. 0xDD, 0xED, 0xFD and
		 * 0xCB return prefix codes that getOperand follows into the next byte.
		 */
		static CODES getMainInstruction(final int opcode) {
			switch (opcode) {
			case 0x00:
				return NOP;
			case 0x08:
				return EX_AF_AF;
			case 0x10:
				return DJNZ;
			case 0x18:
				return JR;
			case 0x27:
				return DAA;
			case 0x22:
				return LD_InnI_INDEX;
			case 0x2A:
				return LD_INDEX_InnI;
			case 0x2F:
				return CPL;
			case 0x32:
				return LD_InnI_A;
			case 0x37:
				return SCF;
			case 0x3A:
				return LD_A_InnI;
			case 0x3F:
				return CCF;
			case 0x76:
				return Z80HALT;
			case 0xC3:
				return JP;
			case 0xC9:
				return RET;
			case 0xCD:
				return CALL;
			case 0xD9:
				return EXX;
			case 0xDB:
				return IN_n;
			case 0xDD:
				return DDXX;
			case 0xEB:
				return EX_DE_HL;
			case 0xE3:
				return EX_ISPI_INDEX;
			case 0xE9:
				return JP_IHLI;
			case 0xED:
				return EDXX;
			case 0xF3:
				return DI;
			case 0xF9:
				return LD_SP_INDEX;
			case 0xFB:
				return EI;
			case 0xFD:
				return FDXX;
			case 0xD3:
				return OUT_n;
			case 0xCB:
				return INDEX_BIT;
			case 0x07:
				return RLCA;
			case 0x0F:
				return RRCA;
			case 0x17:
				return RLA;
			case 0x1F:
				return RRA;
			}

			// In the 0x40-0x7F block, bits 5-3 are the destination and bits 2-0 the source, with 6
			// meaning (HL). Example: 0x46 has destination 0 and source 6, giving LD_r_IIndexnI;
			// 0x70 has destination 6 and source 0, giving LD_IIndexnI_r.
			if ((opcode & 0xC0) == 0x40) {
				if (((opcode >> 3) & 7) != 6) {
					return ((opcode & 7) == 6) ? LD_r_IIndexnI : LD_r_r;
				}
				if ((opcode & 7) != 6) { // catch halt
					return LD_IIndexnI_r;
				}
			}

			// Matches 0x20, 0x28, 0x30 and 0x38, the four conditional relative jumps.
			if ((opcode & 0xE7) == 0x20) {
				return JR_f_e;
			}

			if ((opcode == 0x0A) || (opcode == 0x1A)) {
				return LD_A_IddI;
			}

			if ((opcode == 0x02) || (opcode == 0x12)) {
				return LD_IddI_A;
			}

			// Mask 0xCF keeps every bit except the register-pair field, so 0x01, 0x11, 0x21 and
			// 0x31 all match here.
			if ((opcode & 0xCF) == 0x01) {
				return LD_INDEX_nn;
			}

			if ((opcode & 0xCF) == 0x03)
				return INC_ss;

			if ((opcode & 0xCF) == 0x09)
				return ADD_INDEX_ss;

			if ((opcode & 0xC0) == 0x80) {
				return ((opcode & 7) == 6) ? ALU_IHLI : ALU;
			}

			// Bits 5-3 equal to 6 select (HL) as the target of INC, DEC or LD r,n.
			if ((opcode & 0xC7) == 0x04) {
				return (((opcode >> 3) & 7) == 6) ? INC_Indexn : INC;
			}

			if ((opcode & 0xC7) == 0x05) {
				return (((opcode >> 3) & 7) == 6) ? DEC_Indexn : DEC;
			}

			if ((opcode & 0xC7) == 0x06) {
				return (((opcode >> 3) & 7) == 6) ? LD_IIndexnI_n : LD_r_n;
			}

			if ((opcode & 0xC7) == 0xC0)
				return RET_cc;

			if ((opcode & 0xCF) == 0xC1)
				return POP_INDEX;

			if ((opcode & 0xC7) == 0xC2)
				return JP_cc_nn;

			if ((opcode & 0xC7) == 0xC4)
				return CALL_cc_nn;

			if ((opcode & 0xCF) == 0xC5)
				return PUSH_INDEX;

			if ((opcode & 0xC7) == 0xC6)
				return ALU_n;

			if ((opcode & 0xC7) == 0xC7)
				return RST;

			if ((opcode & 0xCF) == 0x0B)
				return DEC_ss;

			return UNDEFINED;
		}
	}

	/**
	 * Register names indexed by a three-bit operand field, where index 6 is the memory operand;
	 * the IX and IY variants replace H and L for prefixed instructions.
	 */
	private static final String[] registers = { "B", "C", "D", "E", "H", "L", "(HL)", "A", };

	private static final String[] registersIX = { "B", "C", "D", "E", "IXH", "IXL", "(IX)", "A", };

	private static final String[] registersIY = { "B", "C", "D", "E", "IYH", "IYL", "(IY)", "A", };

	private static final String[] doubleRegisters = { "BC", "DE", "HL", "SP" };

	/**
	 * Condition names indexed by bits 5-3 of a conditional opcode.
	 */
	private static final String[] flag = { "NZ", "Z", "NC", "C", "PO", "PE", "P", "M" };

	private static final String[] alu = { "ADD", "ADC", "SUB", "SBC", "AND", "XOR", "OR", "CP" };

	private static final String[] shift = { "RLC", "RRC", "RL", "RR", "SLA", "SRA", "SLL", "SRL" };

	private static final String[] outDecoded = { "OUTI", "OUTD", "OTIR", "OTDR" };

	/**
	 * Read position in the byte array; it starts at 2 because entries 0 and 1 hold the
	 * instruction's address, low byte first.
	 */
	private static int debugPos = 0;

	/**
	 * Expects source[0] and source[1] to hold the address, low byte first, and source[2] onward
	 * the instruction bytes. Without fetchCycle, only the padded address is returned.
	 */
	public static String disassemble(final byte[] source, final boolean fetchCycle) {
		out.setLength(0);

		out.append(DebugUtils.hex(4, ((source[1] & 0xff) << 8) | (source[0] & 0xff))).append(": ");

		if (fetchCycle) {
			debugPos = 2;
			final int instruction = getByte(source);
			// getOperand runs before the padding because each byte it consumes is appended to out
			// as it is read. Example: bytes C3 34 12 at address 0x8000 append the three byte
			// values, then padding to column 18, then JP $1234.
			final String body = getOperand(OPCODES[instruction].instruction, source, OPCODES[instruction], 0);

			while (out.length() < 18) {
				out.append(' ');
			}

			out.append(body);
		}

		while (out.length() < 32) {
			out.append(' ');
		}

		return out.toString();
	}

	/**
	 * Reads through the PLA's peekAddress and peek instead of an array. The opcode hex is appended
	 * here by hand because the operand decoder is entered after the opcode was already taken. The
	 * address is kept apart in ret, so out holds only the bytes and the mnemonic.
	 */
	public static String disassemble(final PLA source, final boolean fetchCycle) {
		out.setLength(0);

		final String ret = DebugUtils.hex(4, source.peekAddress) + ":";

		if (fetchCycle) {
			final int instruction = source.peek();

			out.append(DebugUtils.hex(2, instruction)).append(' ');

			final String body = getOperand(OPCODES[instruction].instruction, source, OPCODES[instruction]);

			while (out.length() < 12) {
				out.append(' ');
			}

			out.append(body);
		}

		while (out.length() < 27) {
			out.append(' ');
		}

		return ret + " " + out.toString();
	}

	/**
	 * Index 1 selects IX names, 2 selects IY names, and anything else the plain names. id is
	 * masked to three bits, so callers may pass an unshifted opcode.
	 */
	private static String getRegister(final int index, final int id) {
		switch (index) {
		case 1:
			return registersIX[id & 7];
		case 2:
			return registersIY[id & 7];
		}

		return registers[id & 7];
	}

	/**
	 * For index 0, id picks BC, DE, HL or SP by its low two bits; callers pass 2 to get HL, IX or
	 * IY according to the prefix.
	 */
	private static String getIndex(final int index, final int id) {
		switch (index) {
		case 1:
			return "IX";
		case 2:
			return "IY";
		}

		return doubleRegisters[id & 3];
	}

	/**
	 * Register pairs for PUSH and POP, where pair 3 is AF rather than SP and pair 2 follows the
	 * prefix; the default branch shares the BC result.
	 */
	private static String getIndexAF(final int index, final int id) {
		switch (id) {
		default:
		case 0:
			return "BC";
		case 1:
			return "DE";
		case 2:
			return getIndex(index, 2);
		case 3:
			return "AF";
		}
	}

	/**
	 * One decoded opcode byte: its class and, for conditional jumps, calls and returns, the flag
	 * test taken from its condition field.
	 */
	static class OPCODE {

		final CODES instruction;
		final int id;
		final int flagType;
		final int flagMask;

		OPCODE(final int id) {
			this.id = id;
			// Below 0x40 (the JR cc opcodes) only bit 4 chooses the flag; above it, bits 5-4 do.
			// Example: 0xD0 (RET NC) gives (0xD0 & 0x3F) >> 4 = 1, so CARRY, and its clear bit 3
			// makes flagMask 0. 0x28 (JR Z) gives 0x08 >> 4 = 0, so ZERO with mask ZERO.
			this.flagType = flagTypes[(id & ((id < 0x40) ? 0b11111 : 0b111111)) >> 4];
			this.flagMask = ((id & 8) == 0) ? 0 : flagType;
			// getInstruction is overridden by the prefix subclasses and is reached from this
			// constructor. The overrides read only their argument, so they work before any
			// subclass constructor body runs.
			this.instruction = getInstruction(id);
		}

		CODES getInstruction(final int id) {
			return CODES.getMainInstruction(id);
		}

		/**
		 * value is the F register, and the result is true when the condition holds. With flagType
		 * ZERO and flagMask 0 (NZ), F = 0x40 gives false.
		 */
		boolean checkFlag(final int value) {
			return ((value & flagType) == flagMask);
		}
	}

	static class OPCODE_CBxx extends OPCODE {

		OPCODE_CBxx(final int id) {
			super(id);
		}

		protected CODES getInstruction(final int id) {
			return CODES.getCBxxInstruction(id);
		}
	}

	static class OPCODE_EDxx extends OPCODE {

		OPCODE_EDxx(final int id) {
			super(id);
		}

		protected CODES getInstruction(final int id) {
			return CODES.getEDxxInstruction(id);
		}

	}

	/**
	 * Copies the address and the next four peeked bytes into the layout the array overload
	 * expects, so at most four bytes after the opcode can be shown. Afterwards peekAddress is set
	 * to PC plus the bytes actually consumed (debugPos minus 2), wrapped to 16 bits.
	 */
	private static String getOperand(final CODES addressingMode, final PLA source, final OPCODE instruction) {
		final byte data[] = new byte[6];

		debugPos = 2;

		final int PC = source.peekAddress;

		data[0] = (byte) source.peekAddress;
		data[1] = (byte) (source.peekAddress >> 8);
		data[2] = (byte) source.peek();
		data[3] = (byte) source.peek();
		data[4] = (byte) source.peek();
		data[5] = (byte) source.peek();

		final String disassembled = getOperand(addressingMode, data, instruction, 0);

		source.peekAddress = ((PC + debugPos - 2) & 0xffff);

		return disassembled;
	}

	/**
	 * index carries the prefix: 0 for none, 1 for DD (IX), 2 for FD (IY). Codes without a case
	 * here return their enum name; for example, 0x00 gives NOP.
	 */
	private static String getOperand(final CODES addressingMode, final byte[] source, OPCODE instruction, final int index) {
		int dis;

		switch (addressingMode) {
		case EX_AF_AF:
			return "EX AF,AF'";
		case EXX:
			return "EXX";
		case ADD_INDEX_ss:
			dis = instruction.id >> 4 & 3;

			// dis 2 is the HL pair, which becomes the prefixed register itself; for example, DD 29
			// reads ADD IX,IX.
			return "ADD " + getIndex(index, 2) + "," + (dis == 2 ? getIndex(index, 2) : doubleRegisters[dis]);
		case LD_IIndexnI_r:
			return "LD (" + getIndex(index, 2) + (index > 0 ? "+" + DebugUtils.hex(2, getByte(source)) : "") + ")," + registers[instruction.id & 7];
		case LD_IIndexnI_n:
			return "LD (" + getIndex(index, 2) + (index > 0 ? "+" + DebugUtils.hex(2, getByte(source)) : "") + ")," + DebugUtils.hex(2, getByte(source));
		case DDXX:
		case FDXX: {
			final int nextByte = getByte(source);

			switch (nextByte) {
			case 0xdd:
			case 0xed:
			case 0xfd:
				// A second prefix is pushed back by stepping debugPos down, so the first prefix
				// alone reads as NOP* and the following prefix begins the next instruction.
				debugPos--;

				return "NOP*";
			}

			instruction = OPCODES[nextByte];

			// Prefixed opcodes reuse the main table; only the index argument changes how registers
			// and (HL) are named.
			return getOperand(instruction.instruction, source, instruction, addressingMode == CODES.DDXX ? 1 : 2);
		}
		case EDXX:
			instruction = OPCODES_EDxx[getByte(source)];

			return getOperand(instruction.instruction, source, instruction, 0);
		case DEC_Indexn:
			return "DEC (" + getIndex(index, instruction.id >> 3 & 7) + ((index > 0) ? "+" + DebugUtils.hex(2, getByte(source)) : "") + ")";
		case DEC:
			return "DEC " + getRegister(index, instruction.id >> 3 & 7);
		case INC:
			return "INC " + getRegister(index, instruction.id >> 3 & 7);
		case INC_Indexn:
			return "INC (" + getIndex(index, instruction.id >> 3 & 7) + ((index > 0) ? "+" + DebugUtils.hex(2, getByte(source)) : "") + ")";
		case DEC_ss:
			dis = instruction.id >> 4 & 3;

			// Only pair 2 (HL) is replaced by IX or IY; BC, DE and SP keep their names under a
			// prefix.
			return "DEC " + getIndex((instruction.id & 0x30) == 0x20 ? index : 0, dis);
		case INC_ss:
			dis = instruction.id >> 4 & 3;

			return "INC " + getIndex((instruction.id & 0x30) == 0x20 ? index : 0, dis);
		case JP:
			return "JP " + getWord(source);
		case JR: {
			// In the array path debugPos is 3 here, so PC is the instruction address plus 2. In
			// the PLA path the stored address already follows the opcode and debugPos is 2, giving
			// the same value. The displacement is cast to byte so it is signed. Example: address
			// 0x8000 with displacement 0xFE gives 0x8002 - 2 = 0x8000.
			final int PC = ((source[1] & 0xff) << 8 | source[0] & 0xff) + debugPos - 1;

			return "JR $" + DebugUtils.hex(4, ((PC + (byte) getByte(source)) & 0xffff));
		}
		case DJNZ: {
			final int PC = ((source[1] & 0xff) << 8 | source[0] & 0xff) + debugPos - 1;

			return "DJNZ $" + DebugUtils.hex(4, ((PC + (byte) getByte(source)) & 0xffff));
		}
		case LD_InnI_INDEX:
			return "LD (" + getWord(source) + ")," + getIndex(index, 2);
		case LD_InnI_dd:
			return "LD (" + getWord(source) + ")," + doubleRegisters[(instruction.id >> 4) & 3];
		case LD_r_n:
			return "LD " + getRegister(index, instruction.id >> 3 & 7) + ",$" + DebugUtils.hex(2, getByte(source));
		case LD_r_r:
			// getRegister masks with 7, so passing id >> 3 yields bits 5-3 and passing id yields
			// bits 2-0. Example: 0x78 reads LD A,B, and DD 7C reads LD A,IXH.
			return "LD " + getRegister(index, instruction.id >> 3) + "," + getRegister(index, instruction.id);
		case LD_A_IddI:
			return "LD A,(" + doubleRegisters[(instruction.id >> 4) & 3] + ")";
		case LD_r_IIndexnI:
			return "LD " + registers[instruction.id >> 3 & 7] + ",(" + getIndex(index, instruction.id) + ((index > 0) ? "+" + DebugUtils.hex(2, getByte(source)) : "") + ")";
		case LD_InnI_A:
			return "LD (" + getWord(source) + "),A";
		case IN_r_C:
			return "IN " + registers[instruction.id >> 3 & 7] + ",(C)";
		case OUT_C_r:
			return "OUT (C)," + (instruction.id == 0x71 ? 0 : registers[instruction.id >> 3 & 7]);
		case CALL:
			return "CALL " + getWord(source);
		case RET:
			// Only the ED returns have low bits 101; among them 0x4D reads RETI and the others
			// RETN, while the main 0xC9 reads RET.
			return (instruction.id & 7) == 5 ? (instruction.id == 0x4d) ? "RETI" : "RETN" : "RET";
		case RET_cc:
			return "RET " + flag[instruction.id >> 3 & 7];
		case ALU_n:
			return alu[instruction.id >> 3 & 7] + " $" + DebugUtils.hex(2, getByte(source));
		case ALU_IHLI:
			return alu[instruction.id >> 3 & 7] + " A,(" + ((index == 0) ? "HL" : getIndex(index, instruction.id) + "+" + DebugUtils.hex(2, getByte(source))) + ")";
		case EX_DE_HL:
			return "EX DE,HL";
		case EX_ISPI_INDEX:
			return "EX (SP)," + getIndex(index, 2);
		case LD_A_InnI:
			return "LD A,(" + getWord(source) + ")";
		case BIT_r:
		case BIT_IHLI:
			return "BIT " + (instruction.id >> 3 & 7) + "," + registers[instruction.id & 7];
		case LD_INDEX_InnI:
			return "LD " + getIndex(index, instruction.id >> 4 & 0x03) + " (" + getWord(source) + ")";
		case CALL_cc_nn:
			return "CALL " + flag[instruction.id >> 3 & 7] + "," + getWord(source);
		case JR_f_e: {
			final int PC = ((source[1] & 0xff) << 8 | source[0] & 0xff) + debugPos - 1;

			// Only bits 4-3 are used because the four JR conditions are NZ, Z, NC and C.
			return "JR " + flag[instruction.id >> 3 & 3] + " $" + DebugUtils.hex(4, ((PC + (byte) getByte(source)) & 0xffff));
		}
		case JP_cc_nn:
			return "JP " + flag[instruction.id >> 3 & 7] + "," + getWord(source);
		case RST:
			// Bits 5-3 of an RST opcode, left in place, are the restart address; for example, 0xFF
			// gives 38.
			return "RST " + DebugUtils.hex(2, instruction.id & 0x38);
		case JP_IHLI:
			return "JP (HL)";
		case ADC_HL_ss:
			return "ADC HL," + doubleRegisters[(instruction.id >> 4) & 3];
		case SBC_HL_ss:
			return "SBC HL," + doubleRegisters[(instruction.id >> 4) & 3];
		case LD_IddI_A:
			return "LD (" + doubleRegisters[(instruction.id >> 4) & 3] + "),A";
		case LD_SP_INDEX:
			return "LD SP," + getIndex(index, 2);
		case ALU:
			return alu[instruction.id >> 3 & 7] + " " + getRegister(index, instruction.id & 7);
		case POP_INDEX:
			return "POP " + getIndexAF(index, instruction.id >> 4 & 0x03);
		case PUSH_INDEX:
			return "PUSH " + getIndexAF(index, instruction.id >> 4 & 0x03);
		case LD_INDEX_nn:
			dis = instruction.id >> 4 & 3;

			return "LD " + getIndex((instruction.id & 0x30) == 0x20 ? index : 0, dis) + "," + getWord(source);
		case LD_I_A:
			return "LD I,A";
		case LD_A_R:
			return "LD A,R";
		case LD_R_A:
			return "LD R,A";
		case LD_A_I:
			return "LD A,I";
		case IM2:
			return "IM 2";
		case INDEX_BIT: {
			if (index == 0) {
				instruction = OPCODES_CBxx[getByte(source)];

				return getOperand(instruction.instruction, source, instruction, 0);
			}

			// With a prefix the displacement comes before the operation byte (DD CB d op), so n is
			// read first. A low field other than 6 appends the register named by those three bits.
			final int n = getByte(source);
			final int i = getByte(source);

			// The four groups cover every value of i >> 6, so one of them always returns.
			switch (i >> 6) {
			case 0:
				return shift[i >> 3] + " (" + getIndex(index, instruction.id) + "+" + DebugUtils.hex(2, n) + ")" + ((i & 7) != 6 ? "," + registers[i & 7] : "");
			case 1:
				return "BIT " + (i >> 3 & 7) + ",(" + getIndex(index, instruction.id) + "+" + DebugUtils.hex(2, n) + ")";
			case 2:
				return "RES " + (i >> 3 & 7) + ",(" + getIndex(index, instruction.id) + "+" + DebugUtils.hex(2, n) + ")" + ((i & 7) != 6 ? "," + registers[i & 7] : "");
			case 3:
				return "SET " + (i >> 3 & 7) + ",(" + getIndex(index, instruction.id) + "+" + DebugUtils.hex(2, n) + ")" + ((i & 7) != 6 ? "," + registers[i & 7] : "");
			}
		}
		case OUT_n:
			return "OUT ($" + DebugUtils.hex(2, getByte(source)) + "),A";
		case IN_n:
			return "IN A,($" + DebugUtils.hex(2, getByte(source)) + ")";
		case RMW_IHLI:
		case SHIFT_r:
		case RES_b_R:
		case SET_b_R:
			// Bits 7-6 choose the text; shift[instruction.id >> 3] needs no mask because group 0
			// ids are below 0x40.
			switch (instruction.id >> 6) {
			case 0:
				return shift[instruction.id >> 3] + " " + registers[instruction.id & 7];
			case 1:
			case 2:
				return "RES " + (instruction.id >> 3 & 7) + "," + registers[instruction.id & 7];
			case 3:
				return "SET " + (instruction.id >> 3 & 7) + "," + registers[instruction.id & 7];
			}
			break;
		case LD:
			return "LD" + (((instruction.id & 0b1000) == 0) ? "I" : "D") + (((instruction.id & 0b10000) == 0) ? "" : "R");
		case CP:
			return "CP" + (((instruction.id & 0b1000) == 0) ? "I" : "D") + (((instruction.id & 0b10000) == 0) ? "" : "R");
		case IN:
			return "IN" + (((instruction.id & 0b1000) == 0) ? "I" : "D") + (((instruction.id & 0b10000) == 0) ? "" : "R");
		case OUT:
			// Bits 4-3 index outDecoded; for example, 0xA3 gives OUTI and 0xBB gives OTDR.
			return outDecoded[(instruction.id >> 3) & 3];
		}

		return addressingMode.name();
	}

	/**
	 * Returns the T-state count of the instruction whose first byte is source[2], using the same
	 * layout as disassemble. alternative asks for the longer count where there are two: a taken
	 * branch, call or return, or a block instruction that repeats. Bytes not listed give 0.
	 */
	public static int expectedCycle(final byte[] source, final boolean alternative) {
		int opcode = source[2] & 0xFF;

		switch (opcode) {

		case 0x00:	// nop
		case 0x07:	// rlca
		case 0x08:	// ex af,af'
		case 0x0f:	// rrca
		case 0x17:	// rla
		case 0x1f:	// rra
		case 0x27:	// daa
		case 0x2f:	// cpl
		case 0x37:	// scf
		case 0x3f:	// ccf
		case 0x76:	// halt
		case 0xd9:	// exx
		case 0xe9:	// jp (hl)
		case 0xeb:	// ex de,hl
		case 0xf3:	// di
		case 0xfb:	// ei
			return 4;

		case 0x10:	// djnz dd
			return alternative ? 13 : 8;

		case 0x18:	// jr dd
			return 12;

		case 0x22:	// ld (nn),hl
		case 0x2a:	// ld hl,(nn)
			return 16;

		case 0x32:	// ld (nn),a
		case 0x3a:	// ld a,(nn)
			return 13;

		case 0xc3:	// jp nn
		case 0xc9:	// ret
			return 10;

		case 0xcb: {

			// For CB the operation byte is source[3]; register forms take 8, BIT on (HL) takes 12
			// and the other (HL) forms take 15.
			opcode = source[3] & 0xFF;
			if ((opcode & 7) != 6) {// register operand

				return 8;
			}
			return (opcode & 0xC0) == 0x40 ? 12 : 15;// bit b,(hl) or read-modify-write on (hl)

		}

		case 0xcd:	// call nn
			return 17;

		case 0xd3:	// out (n),a
		case 0xdb:	// in a,(n)
			return 11;

		case 0xdd:	// index register instructions
		case 0xfd:

			// Prefixed opcodes are read from source[3]; any opcode not listed falls to 8.
			opcode = source[3] & 0xFF;
			switch (opcode) {

			case 0x09:	// add ix,bc
			case 0x19:	// add ix,de
			case 0x29:	// add ix,ix
			case 0x39:	// add ix,sp
			case 0xe5:	// push ix
				return 15;

			case 0x21:	// ld ix,nn
			case 0xe1:	// pop ix
				return 14;

			case 0x22:	// ld (nn),ix
			case 0x2a:	// ld ix,(nn)
				return 20;

			case 0x23:	// inc ix
			case 0x2b:	// dec ix
			case 0xf9:	// ld sp,ix
				return 10;

			case 0x26:	// ld ixh,n
			case 0x2e:	// ld ixl,n
				return 11;

			case 0x34:	// inc (ix+dd)
			case 0x35:	// dec (ix+dd)
			case 0xe3:	// ex (sp),ix
				return 23;

			case 0x36:	// ld (ix+dd),n

			case 0x46:	// ld b,(ix+dd)
			case 0x4e:	// ld c,(ix+dd)
			case 0x56:	// ld d,(ix+dd)
			case 0x5e:	// ld e,(ix+dd)
			case 0x66:	// ld h,(ix+dd)
			case 0x6e:	// ld l,(ix+dd)
			case 0x7e:	// ld a,(ix+dd)

			case 0x70:	// ld (ix+dd),b
			case 0x71:	// ld (ix+dd),c
			case 0x72:	// ld (ix+dd),d
			case 0x73:	// ld (ix+dd),e
			case 0x74:	// ld (ix+dd),h
			case 0x75:	// ld (ix+dd),l
			case 0x77:	// ld (ix+dd),a

			case 0x86:	// add a,(ix+dd)
			case 0x8e:	// adc a,(ix+dd)
			case 0x96:	// sub (ix+dd)
			case 0x9e:	// sbc (ix+dd)
			case 0xa6:	// and (ix+dd)
			case 0xae:	// xor (ix+dd)
			case 0xb6:	// or (ix+dd)
			case 0xbe:	// cp (ix+dd)
				return 19;

			case 0xcb:	// index bit instructions, the operation byte follows the displacement
				// source[4] holds the displacement and source[5] the operation; BIT (group 1)
				// takes 20 and the other groups take 23.
				return (source[5] & 0xC0) == 0x40 ? 20 : 23;

			case 0x2c:	// inc ixl
			case 0x2f:	// cpl
			case 0x5c:	// ld e,ixh
			case 0x62:	// ld ixh,d
			case 0x67:	// ld ixh,a
			case 0x6f:	// ld ixl,a
			case 0x7d:	// ld a,ixl
			case 0x85:	// add a,ixl
			case 0xe9:	// jp (ix)
				return 8;

			default:
				return 8;
			}

		case 0xe3:	// ex (sp),hl
			return 19;

		case 0xed:

			// ED opcodes match the exact cases first and then the same masks as
			// getEDxxInstruction; anything else gives 0.
			opcode = source[3] & 0xFF;
			switch (opcode) {

			case 0x26:
			case 0x2e:
				return 11;

			case 0x4d:	// reti
			case 0x45:	// retn
			case 0x55:	// retn
			case 0x5d:	// retn
			case 0x65:	// retn
			case 0x6d:	// retn
			case 0x75:	// retn
			case 0x7d:	// retn
				return 14;

			case 0x46:	// im 0
			case 0x4e:	// im 0/1
			case 0x66:	// im 0
			case 0x6e:	// im 0/1
				return 8;

			case 0x56:	// im 1
			case 0x76:	// im 1
				return 8;

			case 0x5e:	// im 2
			case 0x7e:	// im 2
				return 8;

			case 0x47:	// ld i,a
			case 0x4f:	// ld r,a
			case 0x57:	// ld a,i
			case 0x5f:	// ld a,r
				return 9;

			case 0x67:	// rrd
			case 0x6f:	// rld
				return 18;

			case 0xa0:	// ldi
			case 0xa8:	// ldd
			case 0xa1:	// cpi
			case 0xa9:	// cpd
			case 0xa2:	// ini
			case 0xaa:	// ind
			case 0xa3:	// outi
			case 0xab:	// outd
				return 16;

			case 0xb0:	// ldir
			case 0xb8:	// lddr
				return (alternative) ? 21 : 16;

			case 0xb1:	// cpir
			case 0xb9:	// cpdr
				return (alternative) ? 21 : 16;

			case 0xb2:	// inir
			case 0xba:	// indr
				return (alternative) ? 21 : 16;

			case 0xb3:	// otir
			case 0xbb:	// otdr
				return (alternative) ? 21 : 16;
			}

			if ((opcode & 0xC7) == 0x40 || (opcode & 0xC7) == 0x41) {//IN_r_C, OUT_C_r
				return 12;
			}

			if ((opcode & 0xCF) == 0x42) {//SBC_HL_ss
				return 15;
			}
			if ((opcode & 0xCF) == 0x43) {//LD_InnI_dd
				return 20;
			}
			if ((opcode & 0xC7) == 0x44) {//NEG
				return 8;

			}
			if ((opcode & 0xCF) == 0x4A) {//ADC_HL_ss
				return 15;
			}
			if ((opcode & 0xCF) == 0x4B) {//LD_dd_InnI
				return 20;
			}

			return 0;

		case 0xf9:	// ld sp,hl
			return 6;
		}

		// Follows the same decoding order as getMainInstruction, since 0x76 has already returned 4
		// in the switch. Example: 0x7E is LD A,(HL) and gives 7.
		if ((opcode & 0xC0) == 0x40) {// LD r,r'
			if (((opcode >> 3) & 7) != 6) {// destination is not (HL)
				if ((opcode & 7) == 6) {// LD r,(HL)
					return 7;
				}
				return 4;
			}
			if ((opcode & 7) != 6) {// LD (HL),r
				return 7;
			}
		}

		if ((opcode & 0xE7) == 0x20) {//JR_f_e
			return (alternative) ? 12 : 7;
		}
		if ((opcode == 0x0A) || (opcode == 0x1A)) {//LD_A_IddI
			return 7;
		}
		if ((opcode == 0x02) || (opcode == 0x12)) {//LD_IddI_A
			return 7;
		}
		if ((opcode & 0xCF) == 0x01) {//LD_dd_nn
			return 10;
		}
		if ((opcode & 0xCF) == 0x03) {//INC_ss
			return 6;
		}
		if ((opcode & 0xCF) == 0x09) {// ADD_HL_ss
			return 11;
		}
		if ((opcode & 0xC0) == 0x80) {//ALU and ALU(HL)
			return (opcode & 7) == 6 ? 7 : 4;
		}

		if ((opcode & 0xC7) == 0x04) {     //INC, INC_Indexn
			return (((opcode >> 3) & 7) == 6) ? 11 : 4;
		}

		if ((opcode & 0xC7) == 0x05) {
			return (((opcode >> 3) & 7) == 6) ? 11 : 4; //DEC_Indexn, DEC
		}

		if ((opcode & 0xC7) == 0x06) {
			return (((opcode >> 3) & 7) == 6) ? 10 : 7;                                            //LD_IIndexnI_n, LD_r_n
		}
		if ((opcode & 0xC7) == 0xC0) {//RET_cc
			return (alternative) ? 11 : 5;
		}
		if ((opcode & 0xCF) == 0xC1) {         //POP_INDEX
			return 10;
		}
		if ((opcode & 0xC7) == 0xC2) {//JP_cc_nn
			return 10;
		}

		if ((opcode & 0xC7) == 0xC4) {//CALL_cc_nnnn
			return (alternative) ? 17 : 10;
		}
		if ((opcode & 0xCF) == 0xC5) {//PUSH_INDEX
			return 11;
		}
		if ((opcode & 0xC7) == 0xC6) { //ALU_n
			return 7;
		}
		if ((opcode & 0xC7) == 0xC7) {//RST
			return 11;
		}
		if ((opcode & 0xCF) == 0x0B) {//DEC_ss
			return 6;
		}

		return 0;

	}

	/**
	 * Reads the byte at debugPos, moves debugPos past it and appends its hex and a space to out,
	 * so every operand read shows up in the byte column.
	 */
	private static int getByte(final byte[] source) {
		final int value = source[debugPos++] & 0xff;

		out.append(DebugUtils.hex(2, value)).append(' ');

		return value;
	}

	private static String getWord(final byte[] source) {
		// Java evaluates the left operand first, so the low byte is read before the high one;
		// bytes 34 12 give $1234.
		return '$' + DebugUtils.hex(4, getByte(source) | (getByte(source) << 8));
	}
}
