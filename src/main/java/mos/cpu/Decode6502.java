/*
 * Builds the 6502 decode tables when the class loads and disassembles instructions. The static
 * block creates one OPCODE per byte value. Each constructor classifies its opcode as read,
 * read-modify-write or store, then fills that byte's entries in the tables and the two
 * collections. Two disassemblers format an instruction either live through a PLA, resolving
 * labels, or from a five-byte array. Both share the static buffer: each getByte call appends the
 * hex of the byte it consumes, so the raw bytes come before the mnemonic in the output.
 */
package mos.cpu;

import debug.DebugUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pcb.PLA;

/**
 * MOS 6502 instruction set.
 * <pre>
 * legend: n = Negative flag
 *         v = Overflow flag
 *         z = Zero flag
 *         c = Carry flag
 * </pre>
 */
public class Decode6502 {

    /**
     * These collections and the three tables below are declared above the static block because
     * static initializers run in textual order and each OPCODE constructor writes into them.
     */
    public static final Set<String> validOpcodes = new HashSet<>();
    /**
     * Maps the mnemonic prefix, '_' and assembleMode to an opcode byte; when two opcodes share a
     * key, the one created later (the higher byte) wins.
     */
    static final Map<String, Integer> validAddressingModes = new HashMap<>();

    /**
     * In P, N is 0x80, V 0x40, Z 0x02 and C 0x01; the masks clear N and Z (0x82), N, Z and C
     * (0x83), and N, V, Z and C (0xc3), keeping every other bit.
     */
    static final int nzMask = 0xffffff7d, nzcMask = 0xffffff7c, nvzcMask = 0xffffff3c;

    /**
     * For each byte value, the N and Z bits it produces: bit 7 of the value, or 0x02 for zero,
     * which are the bits nzMask clears.
     */
    static final int[] nz = new int[256];
    static final OPCODE[] OPCODES = new OPCODE[256];

    static final int[] INSTRUCTION6502 = new int[256];
    static final int[] ADDRESSINGMODE6502 = new int[256];
    static final int[] INSTRUCTIONSTART = new int[256];

    static {
        for (int i=0; i<=255; i++) {
            nz[i] = i&0x80;
            OPCODES[i] = new OPCODE(i);
        }
        nz[0x00] = 0b10; /* Zero flag */
    }

    // ####################################################################
    // ####################### DISASSEMBLER METHODS #######################
    // ####################################################################
    private static final StringBuilder buffer = new StringBuilder();

    /**
     * Disassemble opcode from memory <b>source</b>.
     *
     * @param source current memory map
     * @param fetchCycle <b>true</b> fetch cycle, <b>false</b> other cycle
     *
     * @return String with disassembled instruction
     */
    @SuppressWarnings("unused")
    public static String disassemble(final PLA source, final boolean fetchCycle) {
        // The address comes from peekAddress before any byte is peeked. The consumed bytes land in
        // buffer, which is padded to 10 columns before the mnemonic and to 23 after it.
        buffer.setLength(0);
        String ret = DebugUtils.hex(4, source.peekAddress)+':';
		if (fetchCycle) {
            int instruction = getByte(source);
            String body = (OPCODES[instruction].mnemonic+' '+
                    getOperand(OPCODES[instruction].assembleMode, source));
			while (buffer.length()<10)
				buffer.append(' ');
		
			buffer.append(body);
		}
		while (buffer.length()<23)
			buffer.append(' ');

		return ret+' '+buffer.toString();
	}

    private static String getOperand(int assembleMode, final PLA source) {
        switch (assembleMode) {
            case 76:
                return "#$"+DebugUtils.hex(2, getByte(source));
            case 78: {
                /* relative branch target, shown as label when known */
                int checkLabel = (byte)getByte(source)+source.peekAddress& 0xffff;
				// Returns the first label with this value in the map's iteration order, otherwise
				// the hex address.
				if (source.allowLabels && source.labels.containsValue(checkLabel)) {
                    for (Map.Entry<String, Integer> entry : source.labels.entrySet()) {
                        if (entry.getValue()==checkLabel) {
                            return entry.getKey();
                        }
                    }
                }
				return "$"+DebugUtils.hex(4, checkLabel);
            }
            case 79:
                return getWord(source);
            case 80:
                return "$"+DebugUtils.hex(2, getByte(source));
            case 81:
                return "("+getWord(source)+")";
            case 82:
				return getWord(source)+",X";
            case 83:
				return getWord(source)+",Y";
            case 84:
                return "$"+DebugUtils.hex(2, getByte(source))+",X";
            case 85:
                return "$"+DebugUtils.hex(2, getByte(source))+",Y";
            case 86:
				return "($"+DebugUtils.hex(2, getByte(source))+",X)";
            case 87:
				return "($"+DebugUtils.hex(2, getByte(source))+"),Y";
        }
        // Modes without a case, such as 77, consume no operand byte and give an empty operand.
        return "";
    }

    /**
     * Disassemble opcode from memory <b>source</b>.
     *
     * @param source current memory map
     * @param fetchCycle <b>true</b> fetch cycle, <b>false</b> other cycle
     *
     * @return String with disassembled instruction
     */
	@SuppressWarnings("unused")
	public static String disassemble(final byte[] source, final boolean fetchCycle) {
		buffer.setLength(0);
		// Bytes 0 and 1 hold the address, low byte first; byte 2 is the opcode and bytes 3 and 4
		// are the operands.
		buffer.append(DebugUtils.hex(4, ((source[1]&0xff)<<8)|(source[0]&0xff)))
                .append(": ");
        if (fetchCycle) {
            String body = OPCODES[getByte(source, 2)].mnemonic+' '+getOperand(source);
			// The buffer begins with the 6-character address, followed by the raw bytes padded to
			// column 16, then the mnemonic and operand padded to 28.
			while (buffer.length()<16)
				buffer.append(' ');

			buffer.append(body);
		}
		while (buffer.length()<28)
			buffer.append(' ');

		return buffer.toString();
	}

	public static String getOperand(final byte[] source) {
        switch (OPCODES[source[2]&0xff].assembleMode) {
            case 76:
                return "#$"+DebugUtils.hex(2, getByte(source));
            case 78: {
                // The target is relative to the byte after the two-byte branch: address 0xfd0d
                // with offset 0xf5 (-11) gives PC 0xfd0f and target 0xfd04.
                int PC = (((source[1]&0xff)<<8)|(source[0]&0xff))+2;
                return "$"+DebugUtils.hex(4, ((byte)getByte(source))+PC&0xffff);
            }
            case 79:
                return getWord(source);
            case 80:
                return "$"+DebugUtils.hex(2, getByte(source));
            case 81:
                return "("+getWord(source)+")";
            case 82:
				return getWord(source)+",X";
            case 83:
				return getWord(source)+",Y";
            case 84:
                return "$"+DebugUtils.hex(2, getByte(source))+",X";
            case 85:
                return "$"+DebugUtils.hex(2, getByte(source))+",Y";
            case 86:
				return "($"+DebugUtils.hex(2, getByte(source))+",X)";
            case 87:
				return "($"+DebugUtils.hex(2, getByte(source))+"),Y";
        }
        return "";
	}

	private static int getByte(final byte[] source, int pos) {
        int value = source[pos]&0xff;
        buffer.append(DebugUtils.hex(2, value)).append(' ');
		return value;
	}

    private static int getByte(final byte[] source) {
		return getByte(source, 3);
	}

	private static String getWord(final byte[] source) {
        return '$'+DebugUtils.hex(4, getByte(source, 3)|(getByte(source, 4)<<8));
	}

	private static int getByte(final PLA source) {
        int value = source.peek();
        buffer.append(DebugUtils.hex(2, value)).append(' ');
		return value;
	}

	private static String getWord(final PLA source) {
        // Operands are evaluated left to right, so the first peeked byte is the low byte.
        int checkLabel = getByte(source)|(getByte(source)<<8);
		if (source.allowLabels && source.labels.containsValue(checkLabel)) {
			for (Map.Entry<String, Integer> entry : source.labels.entrySet()) {
				if (entry.getValue()==checkLabel) {
					return entry.getKey();
				}
			}
		}
        return '$'+DebugUtils.hex(4, checkLabel);
	}

	static class OPCODE {

		final int instruction;
        final int addressingMode;

        /**
         * Start state stored in INSTRUCTIONSTART: a code from 0x80 to 0x8b picked by addressing
         * mode and access class, 0x74 for other read-modify-write opcodes, or else the instruction
         * code.
         */
        final int mode;
        /**
         * Operand format for getOperand; modes 36 and 37 show an absolute word (79) and mode 89
         * shows as 77, which prints no operand.
         */
        final int assembleMode;

		final int id;
		public final String mnemonic;
        final boolean readInstruction;

		OPCODE(final int id) {
			this.id = id;
            instruction = CODES.getCode(id);
            addressingMode = CODES.getMode(id);
            mnemonic = CODES.getMnemonic(instruction);

            String oc = mnemonic.substring(0, 3);
            validOpcodes.add(oc);

            /* 0: read only, 1: read-modify-write, 2: store */
            int rmw;
            // For 0xEE, id&0x06 is 0x06 and the top bits are 0xc0, so rmw is 1. For 0x8E, top bits
            // 0x80 rule out rmw 1 and id&0xe4 is 0x84, so rmw is 2.
            if (((id&0x06)==0x06 || (id&0x1b)==0x1b || (id&0x0f)==0x03) && (id&0xc0)!=0x80)
                rmw = 1;
            else if ((id&0xe4)==0x84 || id==0x99 || id==0x9b || (id&0xed)==0x81)
                rmw = 2;
            else
                rmw = 0;

            readInstruction = rmw==0;

            switch (addressingMode) {
                case 36:
                case 37:
                    mode = instruction;
                    assembleMode = 79;
                    break;
                case 79: /* absolute */
                case 86: /* (zeropage,X) */
                    mode = rmw==0?0x80:(rmw ==1?0x81:0x82);
                    assembleMode = addressingMode;
                    break;
                case 80: /* zeropage */
                    mode = rmw==0?0x86:(rmw ==1?0x87:0x88);
                    assembleMode = addressingMode;
                    break;
                case 82: /* absolute,X */
                case 83: /* absolute,Y */
                case 87: /* (zeropage),Y */
                    mode = rmw==0?0x83:(rmw ==1?0x84:0x85);
                    assembleMode = addressingMode;
                    break;
                case 84: /* zeropage,X */
                case 85: /* zeropage,Y */
                    mode = rmw==0?0x89:(rmw ==1?0x8a:0x8b);
                    assembleMode = addressingMode;
                    break;
                case 89:
                    mode = instruction;
                    assembleMode = 77;
                    break;
                default:
                    mode = rmw==1?0x74:instruction;
                    assembleMode = addressingMode;
            }
            INSTRUCTION6502[id] = instruction;
			ADDRESSINGMODE6502[id] = addressingMode;
			INSTRUCTIONSTART[id] = mode;

            /* of the NOP variants only $EA is registered */
            if (id==0xea || (id!=0xeb && !oc.equals("NOP")))
                validAddressingModes.put(oc+'_'+ assembleMode,id);
        }
    }

    /*
     *	Test method
     */
    public static void main(final String args[]) {
        System.out.println();
        // Prints all 256 mnemonics in rows of 16, with pos advanced in the inner loop, then
        // disassembles sample arrays.
        for (int pos = 0; pos < 256; ) {
            for (int c = 0; c < 16; c++)
                System.out.print(CODES.getMnemonic(OPCODES[pos++].instruction)+" ,");
            System.out.println();
        }

        System.out.println(disassemble(new byte[]{(byte)0xe2, (byte)0xfc, (byte)0xa9, (byte)0xff, 0x00}, true));
        System.out.println(disassemble(new byte[]{(byte)0xe4, (byte)0xfc, (byte)0x78, 0x00, 0x00}, true));
        System.out.println(disassemble(new byte[]{(byte)0xe5, (byte)0xfc, (byte)0x9a, 0x00, 0x00}, true));
        System.out.println(disassemble(new byte[]{(byte)0xe6, (byte)0xfc, (byte)0xd8, 0x00, 0x00}, true));
        System.out.println(disassemble(new byte[]{(byte)0xe7, (byte)0xfc, (byte)0x20, 0x02, (byte)0xfd}, true));
        // Positive branch: address 0xfcea plus 2 plus offset 3 gives target 0xfcef.
        System.out.println(disassemble(new byte[]{(byte)0xea, (byte)0xfc, (byte)0xd0, 0x03, 0x00}, true));
        System.out.println(disassemble(new byte[]{(byte)0x0d, (byte)0xfd, (byte)0xd0, (byte)0xf5, 0x00}, true));
	}
}
