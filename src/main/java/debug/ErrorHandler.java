/*
 * Declares the integer error codes that Equation stores in its error field, and turns any code
 * into a short message for display.
 */
package debug;

/**
 * Error codes and messages.
 */
public class ErrorHandler {

    /**
     * Zero means no error; Equation resets its error field to this value before each parse.
     */
    public static final int OK = 0x0;

    public static final int SYNTAXERROR = 0x1;
    public static final int OUTOFRANGE = 0x2;
    public static final int DEVICENOTFOUND = 0x3;
    public static final int ILLEGALOPERAND = 0x4;
    public static final int END = 0x5;
    public static final int MISSINGOPERAND = 0x6;
    public static final int SECONDOPERAND = 0x7;
    public static final int UNEXPECTEDOPERAND = 0x8;

    public static final int MISSINGDEVICENUMBER = 0x9;
    public static final int MISSINGFILENAME = 0xa;
    public static final int FILENOTFOUND = 0xb;
    public static final int UNABLETOOPEN = 0xc;

    public static final int DIVIDEBYZERO = 0xd;

    /**
     * Looks up the message by code in a switch; any code without a matching case, including OK
     * itself, falls through to the final return.
     */
    public static String getErrorMessage(int code){
        switch(code){
            case SYNTAXERROR: return "Wrong syntax";
            case OUTOFRANGE: return "Operand out of range";
            case DEVICENOTFOUND: return "Device not present";
            case ILLEGALOPERAND: return "Illegal operand";
            // END has no message of its own, so it breaks out and gets the same "OK" text as
            // success.
            case END: break;
            case MISSINGOPERAND: return "Missing operand";
            case SECONDOPERAND: return "Second operand cannot be less than first";
            case UNEXPECTEDOPERAND: return "Unexpected operand";
            case MISSINGDEVICENUMBER: return "Missing device number";
            case MISSINGFILENAME: return "Missing filename";
            case FILENOTFOUND: return "File not found";
            case UNABLETOOPEN: return "Unable to open for selected device";
            case DIVIDEBYZERO: return "Divide by zero";
        }
        // Reached by OK, END and any unknown code such as -1.
        return "OK";
    }
}
