package debug;

/**
 * Record of a user edit action.
 */
public class History {

    /**
     * Values for type; the text field holds the inserted or removed characters used to undo the
     * action.
     */
    static final int INSERT = 0;
    static final int OVERWRITE = 1;
    static final int DELETE = 2;
    static final int BACKSPACE = 3;
    /**
     * Position of operation.
     */
    final int pos;
    /**
     * Line of operation.
     */
    final int line;
    /**
     * Type of action refers to constants.
     */
    final int type;
    /**
     * Text to insert or deleted text.
     */
    final String text;

    /**
     * Initialize history record with given parameters.
     * @param type Type of operation.
     * @param pos Position in line.
     * @param line Row of operation.
     * @param text Text changed or removed in operation.
     */
    public History(int type, int pos, int line, String text) {
        this.pos = pos;
        this.line = line;
        this.type = type;
        this.text = text;
    }
}
