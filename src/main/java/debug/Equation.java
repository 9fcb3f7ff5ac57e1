package debug;

import static debug.ErrorHandler.DIVIDEBYZERO;
import static debug.ErrorHandler.ILLEGALOPERAND;
import static debug.ErrorHandler.MISSINGOPERAND;
import static debug.ErrorHandler.OK;
import static debug.ErrorHandler.SYNTAXERROR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *  Calculates integer values of equations with numbers, labels and the
 *  program counter.
 */
public class Equation {

    public boolean forceWord;

    /**
     * Label names found in calculation. List is updated if a label is
     * resolved and gotMemoryLabel is true at call.
     */
    public ArrayList<String> memoryLabels = new ArrayList<>();

    /**
     * Error code resolved during equation parse.
     */
    public int error;

    /**
     * Position of error returned.
     */
    public int errorPos;

    /**
     * Label map prepared for ML code.
     */
    private Map<String, Integer> labels = new HashMap<>();

    /**
     * Set user defined labels. Must be a map of label and value, where value is
     * value of label and must be an integer.
     * @param labels Map of labels and values.
     */
    public void setLabels(Map<String, Integer> labels) {
        this.labels = labels;
    }

    /**
     * Parses string equation and returns int value.
     * @param equation Equation as string input from user.
     * @param PC Program counter in case equation contains it.
     * @param gotMemoryLabel Whether resolved labels are recorded in memoryLabels.
     * @return resolved value or -1 if error, resolved in error field.
     */
    public int prepareAndParse(String equation, int PC, boolean gotMemoryLabel) {
        pos = 0;
        error = OK;
        errorPos = -1;
        start = 0;
        forceWord = false;
        // Add brackets to give * and / priority over + and -.
        StringBuilder s = new StringBuilder(equation);

        int index;
        char c;
        // Wraps each * or / term in brackets, so the left-to-right parser gives it priority. For
        // example, "1+2*3" becomes "1+(2*3)".
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
                case '*':
                case '/':
                    // Add implicit brackets
                    index = i;
                    boolean actioned = false;
                    int depth = 0;
                    // Going backwards on string.
                    while (i > 0 && !actioned) {
                        switch (s.charAt(i)) {
                            case ')':
                                depth++;
                                break;
                            case '+':
                            case '-':
                                if (depth > 0) {
                                    break;
                                }
                                // Set open bracket after current string position.
                                s.insert(i + 1, '(');
                                i = index + 1;
                                // Go forward until close bracket and set it.
                                boolean bracket = false;
                                int bracketCount = 0;
                                // Moves forward past the operator and any bracketed groups,
                                // putting the close bracket before the next +, - or ), or at the end.
                                while (i < s.length() && !actioned) {
                                    c = s.charAt(i);
                                    if (bracket) {
                                        // On brakcet, nested brackets must be handled.
                                        if (c == '(') {
                                            // Handle nested bracket.
                                            bracketCount++;
                                        } else if (c == ')' && --bracketCount == 0) {
                                            // Nested bracket handled.
                                            bracket = false;
                                        }
                                    } else {
                                        // Wait until first brakcet or operator.
                                        switch (c) {
                                            case '(':
                                                bracket = true;
                                                bracketCount = 1;
                                                break;
                                            case '+':
                                            case '-':
                                            case ')':
                                                s.insert(i, ')');
                                                actioned = true;
                                                break;
                                        }
                                    }
                                    if(!actioned) {
                                        i++;
                                    }
                                }
                                // Add closing bracket at end of row.
                                if(!actioned) {
                                    actioned = true;
                                    s.append(')');
                                }
                                break;

                            case '(':
                                if (depth > 0) {
                                    depth--;
                                    break;
                                }
                                // Already inside a bracket, nothing to add.
                                i = index;
                                actioned = true;
                                break;
                        }
                        i--;
                    }
                    // Restore current position.
                    i = !actioned ? index : index + 2;
            }
        }

        return parse(s.toString().trim(), false, PC, gotMemoryLabel);
    }

    /**
     * Adds label to memoryLabels unless already listed.
     * @param label Label string in address calculation.
     */
    public void insertMemoryLabel(String label) {
        if(!memoryLabels.contains(label)) {
            memoryLabels.add(label);
        }
    }

    /**
     * Applies one operator. On division by zero it returns -1 and sets error.
     */
    private int newValue(int operation, int value, int value2) {
        switch (operation) {
            case PLUS:
                value += value2;
                break;
            case MINUS:
                value -= value2;
                break;
            case MULTIPLY:
                value *= value2;
                break;
            case DIVIDE:
                if (value2 == 0) {
                    return error(DIVIDEBYZERO);
                } else {
                    value /= value2;
                }
                break;
            case AND:
                value &= value2;
                break;
            case OR:
                value |= value2;
                break;
            case XOR:
                value ^= value2;
                break;
        }
        return value;
    }

    // Operation codes.
    private static final int PLUS = 0;
    private static final int MINUS = 1;
    private static final int MULTIPLY = 2;
    private static final int DIVIDE = 3;
    private static final int AND = 4;
    private static final int OR = 5;
    private static final int XOR = 6;

    private int start;

    private int pos;

    /**
     * Parses string and calculated integer value of string.
     * @param equation User input with equation.
     * @param bracket true for bracketed method calls
     * @param PC program counter for relative calculations
     * @param gotMemoryLabel Whether resolved labels are recorded in memoryLabels.
     * @return int value of equation.
     */
    private int parse(String equation, boolean bracket, int PC, boolean gotMemoryLabel) {
        int c;
        int operation = PLUS;
        int newOperation = -1;
        int value = 0;
        StringBuilder item = new StringBuilder();
        // "<" picks the low byte with mask 0xff, and ">" picks the high byte with shift 8; both
        // reset after each operator.
        int mask = 0xffff;
        int shift = 0;
        while (pos < equation.length()) {
            c = equation.charAt(pos++);
            switch (c) {
                case '(':
                    if (item.length() == 0) {
                        value = newValue(operation, value, parse(equation, true, PC, gotMemoryLabel));
                    } else {
                        item.append((char) c);
                    }
                    break;
                case ')':
                    if (bracket) {
                        // Reaching the close bracket ends this nested call and
                        // returns the bracket's value to the caller.
                        return ((item.length() > 0 ? newValue(operation, value, convertItem(item.toString(), PC, gotMemoryLabel)) : value) & mask) >> shift;
                    } else {
                        item.append((char) c);
                    }
                    break;
                case '+':
                    newOperation = PLUS;
                    break;
                case '-':
                    newOperation = MINUS;
                    break;
                case '&':
                    newOperation = AND;
                    break;
                case '|':
                    newOperation = OR;
                    break;
                case '^':
                    newOperation = XOR;
                    break;
                case '*':
                    // A * with no operand before it is the program counter, not multiplication.
                    if (item.length() == 0 && (pos < 2 || equation.charAt(pos - 2) != ')')) {
                        item.append((char) (c));
                    } else {
                        newOperation = MULTIPLY;
                    }
                    break;
                case '/':
                    newOperation = DIVIDE;
                    break;
                case '<':
                    if (item.length() == 0) {
                        // Low byte.
                        mask = 0xff;
                    } else {
                        item.append((char) c);
                    }
                    break;
                case '>':
                    if (item.length() == 0) {
                        shift = 8;
                    } else {
                        item.append((char) c);
                    }
                    break;
                default:
                    item.append((char) c);
                    break;
            }
            if (newOperation >= 0) {
                if (item.length() > 0) {
                    String operand = item.toString().trim();
                    if (operand.indexOf(" ") > 0) {
                        System.out.println("Space error! " + operand);
                        return error(SYNTAXERROR);
                    }
                    // Each operand is applied when the next operator arrives. Operators are
                    // applied strictly left to right, with no precedence.
                    value = (newValue(operation, value, convertItem(item.toString(), PC, gotMemoryLabel)) & mask) >> shift;
                    item.setLength(0);
                }
                operation = newOperation;
                newOperation = -1;
                mask = 0xffff;
                shift = 0;
                // Records where the next operand starts, so that an error is reported at that
                // position.
                start = pos;
            }
        }
        if (item.toString().length() > 0) {
            value = newValue(operation, value, convertItem(item.toString(), PC, gotMemoryLabel));
        }
        return (value & mask) >> shift;
    }

    /**
     * Converts item or returns calculated value for '*'.
     * @param arg String equation.
     * @param PC Program counter.
     * @param gotMemoryLabel Whether resolved labels are recorded in memoryLabels.
     * @return Value for item.
     */
    private int convertItem(String arg, int PC, boolean gotMemoryLabel) {
        arg = arg.trim();
        if (arg.length() == 0) {
            return error(MISSINGOPERAND);
        }
        int value = 0;
        char c = arg.charAt(0);
        switch (c) {
            case '*':
                if (arg.length() > 1) {
                    return error(ILLEGALOPERAND);
                }
                value = PC;
                break;
            case '$':
                if (arg.length() < 2) {
                    return error(ILLEGALOPERAND);
                }
                value = Convert.convertToInt(arg.substring(1), 16);
                // A hex literal with three or more digits, such as "$0400", forces a 16-bit
                // operand even if the value is small.
                if (arg.length() > 3) {
                    forceWord = true;
                }
                break;
            case '%':
                if (arg.length() < 2) {
                    return error(ILLEGALOPERAND);
                }
                value = Convert.convertToInt(arg.substring(1), 2);
                break;
            case '_':
            case '.':
                value = convertLabel(arg);
                if(gotMemoryLabel && labels.containsKey(arg)){
                    insertMemoryLabel(arg);
                }
                break;
            default:
                if (c >= '0' && c <= '9') {
                    value = Convert.convertToInt(arg,10);
                } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                    value = convertLabel(arg);
                    if(gotMemoryLabel && labels.containsKey(arg)){
                        insertMemoryLabel(arg);
                    }
                }
                break;
        }
        // Because -1 also signals a failed conversion, a literal value of -1 would be reported as
        // an illegal operand.
        if (value == -1) {
            return error(ILLEGALOPERAND);
        }
        return value;
    }

    private int convertLabel(String arg) {
        return labels.containsKey(arg) ? labels.get(arg) : error(ILLEGALOPERAND);
    }

    /**
     * Converting PETSCII to C64 character codes.
     *
     * @param input PETSCII code.
     * @return character code for C64.
     */
    private static int charcodes(int input) {
        // Characters from '`' to 'z' keep only the low five bits. For example, 'a' (0x61) becomes
        // 1.
        if (input >= '`' && input <= 'z') {
            return input & 0x1f;
        } else {
            return input;
        }
    }

    /**
     * Converts list of memory items and strings to parsed memory items.
     * Texts start and end with '"' are inserted to memory without parsing.
     * Strings are converted from PETSCII to char codes for C64.
     * @param arg String containing comma separated list of items.
     * @param mask Bit mask to apply to items.
     * @param pc Program counter for relative jump.
     * @return Integer array of input parameter. On error an empty array is
     *         returned with errorPos set to the failing item.
     */
    public int[] toIntArray(String arg, int mask, int pc) {
        // Commas inside quotes do not split the list.
        String arguments[] = arg.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        int elements = 0;
        error = OK;

        for (int i = 0; i < arguments.length; i++) {
            String currentArg = arguments[i].trim();
            // Empty lines are not allowed.
            if (currentArg.length() == 0) {
                error = MISSINGOPERAND;
                errorPos = i;
                return new int[0];
            }
            if (currentArg.charAt(0) == '\"') {
                if (currentArg.length() < 3 || currentArg.charAt(currentArg.length() - 1) != '\"') {
                    error = ILLEGALOPERAND;
                    errorPos = i;
                    return new int[0];
                }
                // A quoted string gives one element per character between the quotes; "\"ab\""
                // adds 2.
                elements += currentArg.length() - 2;
            } else {
                elements++;
            }
            arguments[i] = currentArg;
        }
        int values[] = new int[elements];
        int pos = 0;
        for (int i = 0; i < arguments.length; i++) {
            String currentArg = arguments[i];
            if (currentArg.charAt(0) == '\"') {
                for (int c = 1; c < currentArg.length() - 1; c++) {
                    values[pos++] = charcodes(currentArg.charAt(c)) & mask;
                }
            } else {
                values[pos++] = prepareAndParse(currentArg, pc, false) & mask;
            }

            // The error persists between items because prepareAndParse resets it only when it is
            // called.
            if (error != OK) {
                errorPos = i;
                return new int[0];
            }
        }
        return values;
    }

    /**
     * Return -1 and sets error.
     * @param error Error code set by equation parser.
     * @return -1 which represents error.
     */
    private int error(int error) {
        this.error = error;
        // The error position is the start of the operand being parsed, not the exact character.
        errorPos = start;
        return -1;
    }
}
