package mos.cpu;

import debug.Equation;

import java.util.ArrayList;

/**
 * Assemble 6502 mnemonics to code bytes
 */
public class Assemble6502 {

    /** Error status of the last assembly, 0 if none. */
    public static int status = 0;
    /**
     * When true, assembly tolerates unresolved operands and emits zero bytes of the expected size.
     */
    public static boolean pass1 = false;
    private static final ArrayList<String> reservedWords = new ArrayList<String>();

    static {
        reservedWords.add("!byte");
        reservedWords.add("byte");
        reservedWords.add("by");
        reservedWords.add("!word");
        reservedWords.add("word");
        reservedWords.add("wo");
        reservedWords.add("!align");
        reservedWords.add("!scr");
        reservedWords.add("scr");
        reservedWords.add("text");
        reservedWords.add("!text");
    }

    /**
     * Splits a source line into statements at colons outside strings; a run of colons counts as
     * one separator, and a ';' outside strings ends the line, with the comment kept as the last
     * element.
     */
    public static String[] parseLine(String line) {
        ArrayList<String> statements = new ArrayList<String>();
        boolean inString = false;
        int left = 0;
        for (int right = 0; right < line.length(); right++) {
            char c = line.charAt(right);
            switch (c) {
                case '"':
                    inString = !inString;
                    break;
                case ':':
                    if (inString) break;
                    while (right < line.length() && line.charAt(right) == ':') right++;
                    String sub = line.substring(left, right);
                    parseCommand(sub, statements);
                    left = right;
                    // examine the character following the colons in the next iteration
                    right--;
                    break;
                case ';':
                    if (inString) break;
                    // Ending statement with colon(s) is allowed, should not parse empty statement
                    if (left < right) {
                        parseCommand(line.substring(left, right), statements);
                    }
                    // The comment text is kept with its ';' so callers can recognise it.
                    statements.add(line.substring(right)); // add remainder (=comment)
                    right = line.length(); // finish the loop
                    left = line.length();
                    break;
            }
        }
        if (left < line.length()) {
            parseCommand(line.substring(left), statements);
        }
        return statements.toArray(new String[0]);
    }

    private static void parseCommand(String command, ArrayList<String> statements) {
        // Check if it is an opcode
        String com = command.trim();
        // Fewer than three characters, or a first three that are no known mnemonic, cannot be an
        // instruction, so the text is examined for a label.
        if (com.length() < 3 ||
                !Decode6502.validOpcodes.contains(com.substring(0, 3).toUpperCase())) {
            // This is not an opcode or there aren't enough characters in this command
            addLC(statements, command);
            return;
        }
        // An opcode mnemonic must be followed directly by an operand start or a space
        if (com.length() > 3) {
            char c = com.charAt(3);
            // Text like "LDAX" starts with a mnemonic but is a longer word, such as a label, so it
            // is not treated as an instruction.
            if (c != '#' && c != '$' && c != '(' && c != ' ') {
                // This might be label (if a space) or another instruction/pseudo-opcode
                addLC(statements, command);
                return;
            }
        }
        // Opcode statement, add as is
        statements.add(command);
    }

    /**
     * Find label and instruction or pseudo-opcode and add them as separate statements.
     * Will not add label if a line only contains of an equate.
     * - a space prior to '=' will end the label
     * - a reserved word at the start of the line will not allow markup of a label
     **/
    private static void addLC(ArrayList<String> statements, String command) {
        // Skip initial spaces
        int cursor = 0;
        while (cursor < command.length() && command.charAt(cursor) == ' ') cursor++;
        // Find first equation sign, taking strings into account. Stop at it
        boolean inString = false;
        boolean inEquate = false;
        // Position after the first run of spaces outside strings
        int endOfLabel = -1;
        // Start on first non-space character
        while (cursor < command.length() && !inEquate) {
            char test = command.charAt(cursor);
            switch (test) {
                case '"':
                    inString = !inString;
                    cursor++;
                    break;
                case '=':
                    if (!inString) {
                        inEquate = true;
                    }
                    cursor++;
                    break;
                case ' ':
                    cursor++;
                    // Only the first run of spaces outside a string can end a label; later spaces
                    // belong to the instruction or its operand.
                    if (endOfLabel < 0 && !inString) {
                        // Only one possible end of label possible after non-space character
                        while (cursor < command.length() && command.charAt(cursor) == ' ') cursor++;
                        endOfLabel = cursor;
                    }
                    break;
                default:
                    cursor++;
            }
        }
        // An equate, a single word, or a label followed only by spaces is kept as one statement.
        if (inEquate || endOfLabel < 0 || endOfLabel >= command.length()) {
            // equation or impossible to divide into two elements
            statements.add(command);
            return;
        }
        String _lbl = command.substring(0, endOfLabel);
        // A pseudo-opcode such as "!byte" at the start means the first word is the directive, not
        // a label.
        if (reservedWords.contains(_lbl.trim().toLowerCase())) {
            // Reserved word at start of line.
            statements.add(command);
            return;
        }
        statements.add(_lbl);
        statements.add(command.substring(endOfLabel));
    }

    /**
     * Assemble a string to code bytes. The call should not be for label-only lines,
     * nor for pseudo-opcodes.
     * <p>
     * If pass1 is true, assemble with 0. If an operand may not be resolved,
     * return a zero-filled array of the instruction size.
     * <p>In case of error, an empty array is returned.
     * Check the specific error code in Assemble6502.status.
     *
     * @param codeLine Line of code, using (pseudo) mnemonics
     * @param pc       Program Counter
     * @return An array of bytes of the assembled code.
     */
    public static int[] assemble(String codeLine, int pc, Equation equation) {
        // There should not be any labels in the line
        // Eliminate initial and ending spaces and trailing colons
        codeLine = codeLine.trim();
        if (codeLine.length() == 0) {
            return new int[0];
        }
        // Trailing colons left from statement splitting are removed before the length and mnemonic
        // checks.
        while (codeLine.charAt(codeLine.length() - 1) == ':') {
            codeLine = codeLine.substring(0, codeLine.length() - 1);
        }
        status = 0;
        if (codeLine.length() < 3) {
            return error(1);
        }
        // Find the mnemonic (= command, instruction)
        // If the (pseudo-)opcode is not in the validOpcodes, the command is not an (pseudo-)opcode
        if (!Decode6502.validOpcodes.contains(codeLine.substring(0, 3).toUpperCase())) {
            // Not an instruction
            // There are no labels, but might be a line with an equation in it
            return error(1);
        }
        String operand;
        if (codeLine.length() > 3) {
            char c = codeLine.charAt(3);
            if (c != '#' && c != '$' && c != '(' && c != ' ') {
                return error(1);
            }
            operand = codeLine.substring(3).trim();
        } else {
            operand = "";
        }
        codeLine = codeLine.substring(0, 3).toUpperCase();
        // Determine addressing mode
        int addressingMode = switch (codeLine) {
            case "BPL", "BCC", "BMI", "BCS", "BVC", "BVS", "BNE", "BEQ" -> 78;
            case "JMP" -> {
                // Only JMP has an indirect "(addr)" form, so a fully bracketed operand selects
                // mode 81, which is also checked against a zero-page alternative.
                if (operand.length() > 0 && operand.charAt(0) == '(' && operand.charAt(operand.length() - 1) == ')') {
                    yield 81;
                }
                yield getAddressingMode(operand);
            }
            default -> getAddressingMode(operand);};
        // The lookup key combines mnemonic and mode, e.g. "LDA_76"; a missing key means the
        // mnemonic does not support that mode and ends in error 6.
        String code = codeLine + "_" + addressingMode;
        if (Decode6502.validAddressingModes.containsKey(code)) {
            // Valid mnemonic and valid addressing mode
            switch (addressingMode) {
                case 77:
                    // No operands, only opcode
                    return new int[] { Decode6502.validAddressingModes.get(code) };
                case 76:
                    // One opcode and immediate argument
                    if (operand.length() < 2 || operand.charAt(0) != '#') {
                        return error(4);
                    }
                    int operandValue = equation.prepareAndParse(operand.substring(1), pc, false);
                    if (equation.error != 0) {
                        // In pass 1 an unresolved operand still yields a two-byte placeholder so
                        // later addresses stay correct; in pass 2 the equation error is reported.
                        return pass1 ? new int[2] : error(equation.error);
                    }
                    // Any bit above the low byte means the immediate value does not fit in one
                    // byte, which includes negative values.
                    if ((operandValue & 0xffffff00) != 0) {
                        return pass1 ? new int[2] : error(2);
                    }
                    return new int[] { Decode6502.validAddressingModes.get(code), operandValue };
                case 78:
                    // branch - offset must fit in a signed byte
                    int dest = getOperand(operand, pc, equation);
                    if (equation.error != 0 && !pass1) {
                        return error(equation.error);
                    }
                    // The offset is relative to the address after the two-byte branch instruction,
                    // e.g. a branch at $1000 to $1010 gives $1010 - $1002 = $0E. In pass 1 labels
                    // may be unknown, so zero keeps the size right.
                    int offset = pass1 ? 0 : dest - (pc + 2);
                    if (offset >= -0x80 && offset <= 0x7f) {
                        // Masking with 0xff turns a negative offset into its two's complement
                        // byte, e.g. -2 becomes $FE.
                        return new int[] { Decode6502.validAddressingModes.get(code), offset & 0xff };
                    }
                    return error(2);
                case 79:
                case 81:
                    return checkZeroPage(codeLine, operand, 80, code, pc, equation);
                case 82:
                    // Indexed X and Y modes reach here with the two-character ",X" or ",Y" suffix
                    // still attached, so it is cut off before the value is parsed; 82 falls back
                    // to 84 and 83 to 85 when the value fits in a byte.
                    return checkZeroPage(codeLine, operand.substring(0, operand.length() - 2),
                            84, code, pc, equation);
                case 83:
                    return checkZeroPage(codeLine, operand.substring(0, operand.length() - 2),
                            85, code, pc, equation);
                case 86:
                case 87:
                    // For "(zp,X)" and "(zp),Y" the leading "(" and the last three characters are
                    // stripped, leaving only the expression; the result must fit in one byte
                    // because these modes only address page zero.
                    int address = equation.prepareAndParse(operand.substring(1, operand.length() - 3), pc, true);
                    if (equation.error != 0) {
                        return pass1 ? new int[2] : error(equation.error);
                    }
                    if ((address & 0xffffff00) != 0) {
                        return error(2);
                    }
                    return new int[] { Decode6502.validAddressingModes.get(code), address };
            }
        }
        // Invalid mnemonic_addressingMode combination
        return error(6);
    } // assemble()

    private static int[] error(int error) {
        status = error;
        return new int[0];
    }

    /** Determine the word value of an operand */
    private static int getOperand(String operand, int pc, Equation equation) {
        // The result is cut to 16 bits, so an address beyond $FFFF wraps, and the status is copied
        // from the equation so callers can test it.
        int result = equation.prepareAndParse(operand, pc, true);
        status = equation.error;
        return result & 0xffff;
    }

    private static int[] checkZeroPage(String codeLine, String operand, int rootadMode,
            String actualCode, int pc, Equation equation) {
        int operandValue = getOperand(operand, pc, equation);
        if (Assemble6502.status != 0) {
            // A failed operand gives three zero bytes in pass 1, the worst case size, and an empty
            // array otherwise.
            return new int[pass1 ? 3 : 0];
        }
        // Use the alternative mode if the value fits in a byte and the opcode supports it
        if (!equation.forceWord && operandValue < 256 &&
                Decode6502.validAddressingModes.containsKey(codeLine + "_" + rootadMode)) {
            return new int[] { Decode6502.validAddressingModes.get(codeLine + "_" + rootadMode), operandValue & 0xff };
        }
        return new int[] { Decode6502.validAddressingModes.get(actualCode), operandValue & 0xff, operandValue >> 8 & 0xff };
    }

    // Determine the addressing mode from the operand syntax, not its value
    static private int getAddressingMode(String operand) {
        // Upper-casing lets the ",X" and ",Y" suffix tests accept lower case index registers.
        operand = operand.toUpperCase();
        if (operand.length() == 0) {
            return 77;
        }
        if (operand.charAt(0) == '#') {
            return 76;
        }
        // A bracket not matching either indirect pattern falls through and is judged by its suffix
        // or as a plain address.
        if (operand.charAt(0) == '(') {
            if (operand.endsWith(",X)")) {
                return 86;
            }
            if (operand.endsWith("),Y")) {
                return 87;
            }
        }
        if (operand.endsWith(",X")) {
            return 82;
        }
        if (operand.endsWith(",Y")) {
            return 83;
        }
        return 79;
    }

} // class Assemble6502
