/*
 * Emulates the AT command interpreter of a Hayes-style modem. parseTXD takes bytes one at a time,
 * waits for an "A" then "T" (either case), and buffers the rest of the line until the
 * carriage-return or line-feed byte held in S-registers 3 and 4; processCommand then walks that
 * buffer letter by letter. Commands change settings, read or write S-registers, or call the
 * connect and disconnect hooks, and every completed line ends with a result code formatted by
 * returnCode and handed to sendMessage. sendMessage, connect and disconnect do nothing here, so
 * output and line control come from a subclass that overrides them. reset must run before parsing,
 * since until then every S-register is 0 and a zero byte, not a carriage return, would end a line.
 */
package peripheral.modem;

public class Hayes {
    /**
     * Raw bytes of the current command line after "AT", unmasked; bytes past 255 are dropped by
     * parseTXD.
     */
    private final int[] command = new int[255];
    public boolean update = false;
    /**
     * commandPos is the fill level of command, and parsePos is the read cursor that processCommand
     * advances through it.
     */
    private int commandPos = 0;
    private int parsePos = 0;

    /* Default settings:
     * s00 = 0  : Number of Rings to Auto-Answer
     * s01 = 0  : Ring Count (Turns to 0 after NO CARRIER)
     * s02 = 43 : Escape Character
     * s03 = 13 : Carrage Return Character
     * s04 = 10 : Line Feed Character
     * s05 = 8  : Backspace Character
     * s06 = 2  : Pause Before Blind Dialing
     * s07 = 50 : Wait Time For Carrier After Dial
     * s08 = 2  : Pause Time For Dialing "," Modifier
     * s09 = 6  : Carrier Detect Response Time
     * s10 = 14 : Delay Between Carrier Loss and Hangup
     * s11 = 95 : DTRM, DTMF Tone Duration, Auditable Progress
     * s12 = 50 : Delay Time For Escape Sequence
     * s18 = 0  : Test timer
     * s25 = 5  : Delay Time For Change In DTR
     * s26 = 1  : Delay Time For CD/CS/RTS To CTS Turn On
     * s30 = 0  : Disconnect Inactivity Timer
     * s37 = 0  : Desired Line Speed For Dialing
     * s38 = 20 : Delay Before Forced Hangup                     */
    private final int[] sRegisters = new int[39];

    public boolean echo = false;
    public boolean verbose = true;
    public boolean quiet = false;
    public final StringBuilder operand = new StringBuilder(256);
    boolean commandMode;
    /**
     * 0 waits for 'A', 1 has seen 'A', 2 is buffering command text after "AT".
     */
    private int readMode = 0;
    /**
     * Set by each dial command and replayed by the L command.
     */
    private String lastAddress = "";

    /**
     * Acts only on a real change of mode, so calling it again with the current mode keeps a
     * half-typed command intact.
     */
    public void setCommandMode(boolean set) {
        if (commandMode ^ set) {
            commandMode = set;
            commandPos = 0;
            readMode = 0;
        }
    }

    /**
     * Given an invalid line, it only resets readMode. Otherwise it parses the whole buffer and
     * sends exactly one result code at the end, even after dialing or going online. For example
     * "E1S7=30" sets echo, writes 30 to S7 and answers OK.
     */
    private void processCommand(boolean valid) {
        if (valid) {
            parsePos = 0;
            // Holds the last value assigned, so a successful S-register write later on the line
            // sets it back to OK after an earlier error.
            int errorCode = RESULT_CODE_OK;
            // Letters with no case below are skipped without an error, and a bare "AT" with an
            // empty buffer never enters the loop and answers OK.
            while (parsePos < commandPos) {
                switch (getNext()) {
                    case '+':
                        readMode = 0;
                        break;
                    case 'D':
                    case 'd':
                        // Only T or P starts a dial; any other character after D is consumed and
                        // nothing is dialed.
                        switch (getNext()) { // Dial Command
                            case 'T':
                            case 't':
                            case 'P':
                            case 'p':
                                getOperand();
                                lastAddress = operand.toString();
                                connect();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'E':
                    case 'e':
                        switch (getNext()) { // Echo Command
                            case '0':
                                setEcho(false);
                                break;
                            case '1':
                                setEcho(true);
                                break;
                            // E at the end of the line, with no digit, turns echo off like E0.
                            case -1:
                                setEcho( false );
                                break;
                            default:
                                errorCode = RESULT_CODE_ERROR;
                                break;
                        }
                        break;
                    case 'Z':
                    case 'z':
                        switch (getNext()) { // Reset Command
                            case '0':
                                reset();
                                break;
                            case -1:
                                reset();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'S':
                    case 's':
                        // sREG cmd
                        final int newSRegister = getValue();
                        if (newSRegister >= 0 && newSRegister <= 38) {
                            switch (getNext()) {
                                case '=': // Write to s register
                                    errorCode = writeSRegister(newSRegister, getValue());
                                    break;
                                case '?': // Read s register
                                    // Reads always end with a literal CR LF, not the characters
                                    // held in S3 and S4.
                                    sendMessage("" + sRegisters[newSRegister] + '\r' + '\n');
                                    break;
                                default:
                                    errorCode = RESULT_CODE_ERROR;
                                    break;
                            }
                        } else {
                            errorCode = RESULT_CODE_ERROR;
                        }
                        break;
                    case 'H':
                    case 'h':
                        switch (getNext()) { // Change Modem Hook Status - 0 = on hook, 1 = off hook
                            case '0':
                            case -1:
                                disconnect();
                                break;
                            case '1':
                                break;
                            default:
                                errorCode = RESULT_CODE_ERROR;
                                break;
                        }
                        break;
                    // Copies the previous dial address back into operand so the connect hook sees
                    // it just as it would after a D command.
                    case 'L': // Re-try last dialed address
                    case 'l':
                        operand.setLength(0);
                        operand.append(lastAddress);
                        connect();
                        break;
                    case 'O':
                    case 'o':
                        setCommandMode(false);
                        break;
                    case 'Q':
                    case 'q':
                        switch (getNext()) {
                            case '0':
                            case -1:
                                setQuiet(false);
                                break;
                            case '1':
                                setQuiet(true);
                                break;
                            default:
                                errorCode = RESULT_CODE_ERROR;
                        }
                        break;
                    case 'V':
                    case 'v':
                        switch (getNext()) {
                            case '0':
                            case -1:
                                setVerbose(false);
                                break;
                            case '1':
                                setVerbose(true);
                                break;
                            default:
                                errorCode = RESULT_CODE_ERROR;
                                break;
                        }
                        break;
                    case 'X':
                    case 'x':
                        // Each digit 0 to 4 only prints a notice to standard output; any other
                        // character, or none, gives ERROR.
                        switch (getNext()) {
                            case '0':
                                System.out.println("X0 not implemented!!");
                                break;
                            case '1':
                                System.out.println("X1 not implemented!!");
                                break;
                            case '2':
                                System.out.println("X2 not implemented!!");
                                break;
                            case '3':
                                System.out.println("X3 not implemented!!");
                                break;
                            case '4':
                                System.out.println("X4 not implemented!!");
                                break;

                            default:
                                errorCode = RESULT_CODE_ERROR;
                        }
                        break;
                }
            }
            returnCode(errorCode);
        }
        // Cleared in both cases so the next byte must start a fresh "AT".
        readMode = 0;
    }

    /**
     * Skips spaces and masks to 7 bits, returning -1 once the buffer is exhausted; "E 1" yields
     * 'E' then '1', while "E " yields 'E' then -1.
     */
    private int getNext() {
        int next = ' ';
        while (next == ' ' && parsePos < commandPos) {
            next = command[parsePos++] & 0x7f;
        }
        return next == ' ' ? -1 : next;
    }

    /**
     * Reads consecutive decimal digits without skipping spaces and stops at the first non-digit,
     * leaving it unread; d only records whether any digit was seen, so "=" with no digits returns
     * -1.
     */
    private int getValue() {
        int value = 0;
        int d = 1;
        while (parsePos < commandPos) {
            int b = command[parsePos] & 0x7f;
            if (b >= '0' && b <= '9') {
                value = value * 10;
                // For '0' to '9' (0x30 to 0x39) the low four bits equal the digit value.
                value += b & 0xf;
                d = d * 10;
                parsePos++;
            } else {
                break;
            }
        }
        return d == 1 ? -1 : value;
    }

    /**
     * Takes raw bytes up to a ';' or the end of the line, so "DT host:23;E1" dials "host:23" and
     * then applies E1, while without the ';' the rest of the line becomes part of the address.
     */
    private void getOperand() {
        operand.setLength(0);
        while (parsePos < commandPos) {
            int bufferedByte = command[parsePos++];
            if (bufferedByte == ';') break;
            operand.append((char) bufferedByte);
        }
    }

    /**
     * Comparisons use the 7-bit value, but the unmasked byte is what gets stored in the buffer.
     */
    public void parseTXD(int bufferedByte) {
        int modemByte = bufferedByte & 0x7f;
        // Checked before readMode, so a terminator in any state ends the line; it runs commands
        // only after "AT" has been seen.
        if (modemByte == sRegisters[3] || modemByte == sRegisters[4]) {
            processCommand(readMode > 1);
        } else switch (readMode) {
            case 0:
                if (modemByte == 'A') readMode++;
                if (modemByte == 'a') readMode++;
                break;
            case 1:
                // After 'A', a 'T' starts a new line and clears the buffer, while '/' re-runs
                // whatever is still buffered from the previous line.
                switch (modemByte) {
                    case 'T':
                    case 't':
                        readMode++;
                        commandPos = 0;
                        break;
                    case '/':
                        processCommand(true);
                        break;
                    default:
                        readMode = 0;
                        break;
                }
                break;
            case 2:
                // The S5 backspace removes the last buffered byte and is ignored on an empty
                // buffer.
                if (commandPos > 0 && modemByte == sRegisters[5]) {
                    commandPos--;
                    break;
                }
                if (commandPos < command.length) {
                    command[commandPos++] = bufferedByte;
                }
                break;
        }
    }

    public void ok() {
        returnCode(RESULT_CODE_OK);
    }

    public void error() {
        returnCode(RESULT_CODE_ERROR);
    }

    /**
     * These three hooks are empty here, so all output and line handling come from an overriding
     * subclass.
     */
    public void sendMessage(String message) {

    }

    protected void disconnect() {

    }

    protected void connect() {

    }

    /**
     * Registers not listed here, such as 13 to 17, keep their current values.
     */
    public void reset() {
        readMode = 0;
        sRegisters[0] = 0;
        sRegisters[1] = 0;
        sRegisters[2] = 43;
        sRegisters[3] = 13;
        sRegisters[4] = 10;
        sRegisters[5] = 8;
        sRegisters[6] = 2;
        sRegisters[7] = 50;
        sRegisters[8] = 2;
        sRegisters[9] = 6;
        sRegisters[10] = 14;
        sRegisters[11] = 95;
        sRegisters[12] = 50;
        sRegisters[18] = 0;
        sRegisters[25] = 5;
        sRegisters[26] = 1;
        sRegisters[30] = 0;
        sRegisters[37] = 0;
        sRegisters[38] = 20;

        // Clears the buffer only if the modem was online; if already in command mode the call
        // changes nothing.
        setCommandMode(true);
    }

    final static int
            RESULT_CODE_OK = 0,
            RESULT_CODE_CONNECT = 1,
            RESULT_CODE_RING = 2,
            RESULT_CODE_NO_CARRIER = 3,
            RESULT_CODE_ERROR = 4,
            RESULT_CODE_CONNECT_1200 = 5,
            RESULT_CODE_NO_DIALTONE = 6,
            RESULT_CODE_BUSY = 7,
            RESULT_CODE_NO_ANSWER = 8,
            RESULT_CODE_CONNECT_600 = 9,
            RESULT_CODE_CONNECT_2400 = 10,
            RESULT_CODE_CONNECT_4800 = 11,
            RESULT_CODE_CONNECT_9600 = 12,
            RESULT_CODE_CONNECT_14400 = 13,
            RESULT_CODE_CONNECT_19200 = 14,
            RESULT_CODE_CONNECT_57600 = 18,
            RESULT_CODE_CONNECT_7200 = 24,
            RESULT_CODE_CONNECT_12000 = 25,
            RESULT_CODE_CONNECT_38400 = 28;


    /**
     * Indexed by result code; empty entries fill unused numbers, so verbose output for those is
     * just the two line-end characters.
     */
    private final String codes[] = {"OK",              //  0
            "CONNECT",         //  1
            "RING",            //  2
            "NO CARRIER",      //  3
            "ERROR",           //  4
            "CONNECT 1200",    //  5
            "NO DIALTONE",     //  6
            "BUSY",            //  7
            "NO ANSWER",       //  8
            "CONNECT 600",     //  9
            "CONNECT 2400",    // 10
            "CONNECT 4800",    // 11
            "CONNECT 9600",    // 12
            "CONNECT 14400",   // 13
            "CONNECT 19200",   // 14
            "",     // 15
            "",     // 16
            "",     // 17
            "CONNECT 57600",   // 18
            "",     // 19
            "",     // 20
            "",     // 21
            "",     // 22
            "",     // 23
            "CONNECT 7200",    // 24
            "CONNECT 12000",   // 25
            "",     // 26
            "",     // 27
            "CONNECT 38400",}; // 28

    /**
     * Verbose mode sends the text, falling back to "ERROR" for codes past the table, and numeric
     * mode sends decimal digits; with default S3 and S4, code 12 gives "CONNECT 9600\r\n" or
     * "12\r\n".
     */
    public void returnCode(int code) {
        if (verbose) {
            if (code < codes.length) {
                sendMessage(codes[code] + (char) sRegisters[3] + (char) sRegisters[4]);
            } else {
                sendMessage("ERROR" + (char) sRegisters[3] + (char) sRegisters[4]);
            }
        } else {
            sendMessage("" + code + (char) sRegisters[3] + (char) sRegisters[4]);
        }
    }

    /**
     * Only these exact rates map to a speed-specific code; any other rate, such as 300, reports
     * plain CONNECT.
     */
    public void connect(int baud) {
        switch (baud) {
            case 1200:
                returnCode(RESULT_CODE_CONNECT_1200);
                break;
            case 2400:
                returnCode(RESULT_CODE_CONNECT_2400);
                break;
            case 4800:
                returnCode(RESULT_CODE_CONNECT_4800);
                break;
            case 7200:
                returnCode(RESULT_CODE_CONNECT_7200);
                break;
            case 9600:
                returnCode(RESULT_CODE_CONNECT_9600);
                break;
            case 12000:
                returnCode(RESULT_CODE_CONNECT_12000);
                break;
            case 14400:
                returnCode(RESULT_CODE_CONNECT_14400);
                break;
            case 19200:
                returnCode(RESULT_CODE_CONNECT_19200);
                break;
            case 38400:
                returnCode(RESULT_CODE_CONNECT_38400);
                break;
            case 57600:
                returnCode(RESULT_CODE_CONNECT_57600);
                break;
            default:
                returnCode(RESULT_CODE_CONNECT);
        }
    }

    /**
     * Values outside 0 to 255, including -1 from a missing number, leave the register unchanged
     * and return ERROR.
     */
    private int writeSRegister(int register, int value) {
        if (value >= 0 && value <= 255) {
            switch (register) {
                case 3:
                case 4:
                    // Masked to 7 bits because parseTXD compares masked bytes against these
                    // registers; writing 200 stores 72.
                    sRegisters[register] = value & 0x7f;
                    break;
                case 5:
                    // Limited to the low five bits, so writing 200 stores 8.
                    sRegisters[register] = value & 31;
                    break;
                default:
                    sRegisters[register] = value;
            }
            return RESULT_CODE_OK;
        }
        return RESULT_CODE_ERROR;
    }

    /**
     * Each setter raises update so code polling that public flag can see a setting changed;
     * nothing in this class clears it.
     */
    public void setEcho(boolean set) {
        echo = set;
        update = true;
    }

    public void setQuiet(boolean set) {
        quiet = set;
        update = true;
    }

    public void setVerbose(boolean set) {
        verbose = set;
        update = true;
    }
}
