/*
 * Runs an interactive machine-code monitor window. Each console command goes through
 * process_command to a small handler that reads or changes the current device's machine state
 * (memory, registers, breakpoints, labels, banks) and returns an error code, which is printed in
 * red when nonzero. machineState and deviceID name the device being inspected, and the device
 * command switches them. machineState.peekAddress is a shared cursor that assemble, fill,
 * disassemble and the memory dump move, and that setCursor shows in the prompt. startUp must run
 * before any command, because it binds the host's computer, machine state and console buffer;
 * suspend hides the window and restarts the game loop.
 */
package debug;

import app.Application;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;

import model.MicroComputer;

import pcb.PLA;

public class MachineMonitor extends Application {

    public MachineMonitor() {
        // Bold face for the register rows and the disassembly; the typed console text uses the
        // plain face set on the next line.
        Font debuggerFont = new Font("Monospaced", Font.BOLD, 14);
        console.window.setFont(new Font("Monospaced", Font.PLAIN, 14));
        // Each wheel notch moves the bar by 5 units, so one notch down (rotation 1) from 0x100
        // gives 0x105.
        MouseWheelListener mouseWheelListener = e -> scrollBar.setValue(scrollBar.getValue()+5*e.getWheelRotation());
        scrollBar.addMouseWheelListener(mouseWheelListener);

        JPanel box = new JPanel(new BorderLayout());
        JPanel debugger = new JPanel(new BorderLayout());

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        JButton skip = new JButton(getAppIcon("assets/images/size16/skip.png"));
        JButton next = new JButton(getAppIcon("assets/images/size16/next.png"));
        JButton nextfull = new JButton("next");
        toolBar.add(skip);
        toolBar.add(next);
        toolBar.add(nextfull);
        // skip runs one raw cycle and prints the CPU state. next first runs to a fetch cycle and
        // then executes one cycle. The text button does a full step-over through next(true).
        skip.addActionListener(e -> {
            executeCycle(1, true, false);
            setCursor();
            console.update();
        });
        next.addActionListener(e -> {
            executeCycle(1, true, true);
            setCursor();
            console.update();
        });
        nextfull.addActionListener(e -> next(true));
        debugger.add(toolBar, BorderLayout.NORTH);
        debugger.add(console.consoleWindow, BorderLayout.CENTER);

        box.add(debugger, BorderLayout.CENTER);

        JPanel registers = new JPanel();
        registers.setLayout(new BoxLayout(registers, BoxLayout.PAGE_AXIS));
        register_labels.setFont(debuggerFont);
        register_values.setFont(debuggerFont);
        registers.add(register_labels);
        registers.add(register_values);

        box.add(registers, BorderLayout.NORTH);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        toolkit.getScreenSize();
        register_labels.getFontMetrics(debuggerFont);
        // The scroll range covers the 16-bit address space, 0 to 0xffff.
        scrollBar.setMaximum(0xffff);
        disassemblyPanel.disassembleWindow.setFont(debuggerFont);
        box.add(disassemblyPanel, BorderLayout.WEST);
        frame.add(box);
        // Closing the window goes through suspend, so the frame is hidden and the game loop
        // restarts, just as with the exit command.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                suspend();
            }
        });
        // pack runs after every panel has been added, so the frame is sized to fit all of them.
        frame.validate();
        frame.pack();
    }

    /**
     * Static, so it is shared by every monitor. It sets the default base for numbers parsed by
     * getConvertedArgs(String[]) and for register values. The save and load numbers and the
     * assemble address are always read as hex.
     */
    private static int radix = 16;
    PLA machineState;
    /**
     * Prefix put before addresses in prompts, disassembly and saved label lines. The device
     * command replaces it with the device name in upper case.
     */
    String deviceID = "c:";
    MicroComputer computer;
    private String hostID = "";

    /**
     * One RTF per host ID. It is created on first use in setRTF and reused afterwards, so each
     * host keeps its own console contents.
     */
    final Map<String, RTF> rtf = new HashMap<>();

    protected final JFrame frame = new JFrame();

    final JLabel register_labels = new JLabel();
    final JLabel register_values = new JLabel();
    final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
    /**
     * The panel asks for the state on each call, so after the device command switches machineState
     * it reads the new device.
     */
    DisassemblyPanel disassemblyPanel = new DisassemblyPanel() {
        @Override
        public PLA getMachineState() {
            return MachineMonitor.this.machineState;
        }
    };

    /**
     * Moves the shared peek cursor to the CPU's current PC and refreshes the disassembly panel at
     * that address.
     */
    private void setToCurrentPC() {
        machineState.peekAddress = machineState.getCurrentPC();
        disassemblyPanel.updateDebugWindow(machineState.getCurrentPC(), true);
    }

    /**
     * Every line entered in the console is dispatched through process_command.
     */
    ConsoleWindow console = new ConsoleWindow() {
        @Override
        protected void command(String[] command) {
            MachineMonitor.this.process_command(command);
        }
    };

    /**
     * Needs exactly one count argument, parsed in the current radix, or returns 4. "step"/"z"
     * executes that many instructions. Each one first runs to a fetch cycle and prints the state.
     * "cycle"/"zc" runs that many raw cycles with state output, and "e" does the same silently.
     * Example: with radix 16, "z 10" performs 16 steps.
     */
    private int execute(String[] arg) {
        int[] args=getConvertedArgs(arg);
        if (args.length!=1) return 4;
        // The default bank is selected before running.
        machineState.setDefaultBank();
        switch (arg[0]) {
            case "step":
            case "z":
                executeCycle(args[0], true, true);
                break;
            case "cycle":
            case "zc":
            case "e":
            default:
                executeCycle(args[0], !arg[0].equals("e"), false);
                break;
        }
        return 0;
    }

    /**
     * With no arguments, lists every set breakpoint. Otherwise an optional leading "exec" word is
     * skipped and each later address toggles a breakpoint. Tokens that do not parse become -1.
     * args[i] matches arg[i+1] because the command word is not converted. Example: "bk exec c000
     * c010" skips "exec", then toggles c000 and c010.
     */
    private int breakPoint(String[] arg) {
        int[] args = getConvertedArgs(arg);
        if (args.length > 0) {
            boolean repaintRequired = false;
            for (int stage = 0, i=0;i<args.length; i++) {
                switch (stage) {
                    case 0:
                        // In stage 0, a non-numeric word other than "exec" ends the loop at once,
                        // so nothing is toggled and 0 is returned.
                        if (args[i]==-1) {
                            switch (arg[i+1].toLowerCase()) {
                                case "exec":
                                    continue;
                                default:
                                    i = args.length;
                                    continue;
                            }
                        } else {
                            // No break here: the first address falls through into stage 1, and all
                            // later tokens stay in stage 1.
                            stage++;
                        }
                    case 1:
                        // A non-numeric token after an address returns 1 at once. Toggles already
                        // made stay, and no repaint is done.
                        if (args[i] == -1) return 1;
                        // Addresses are masked to 16 bits, so 1c000 toggles c000.
                        args[i] &= 0xffff;
                        machineState.toggleBreakpoint(args[i]);
                        if (machineState.getBreakpoint(args[i]))
                            console.write("BREAK: " + deviceID + DebugUtils.hex(4, args[i]) + " (Stop on exec)");
                        // The disassembly is repainted only if the toggled address is one of its
                        // visible lines.
                        for (int debugLine : disassemblyPanel.debugLines) {
                            if (debugLine==args[i]) {
                                repaintRequired = true;
                                break;
                            }
                        }
                        break;
                    default:
                        return 1;
                }
            }
            if (repaintRequired) disassemblyPanel.disassembleWindow.repaint();
        } else {
            boolean noBP = true;
            // Scans all 65536 addresses.
            for (int a = 0; a < 65536; a++) {
                if (machineState.getBreakpoint(a)) {
                    noBP = false;
                    console.write("Breakpoint:" + DebugUtils.hex(4, a));
                }
            }
            if (noBP) console.write("No breakpoints are set");
        }
        return 0;
    }

    /**
     * Needs at least an address and one instruction token, or returns 5, which process_command
     * treats as no error. The address is always parsed as hex and must be 0..65535, or 2 is
     * returned. The tokens are joined with single spaces, and a trailing one, before going to
     * assembleLine, whose code is returned.
     */
    private int assemble(String[] arg) {
        if (arg.length > 2) {
            int pc = Convert.convertToInt(arg[1], 16);
            if (pc >= 0 && pc <= 65535) {
                machineState.peekAddress = pc;
                StringBuilder s = new StringBuilder();
                for (int i = 2; i < arg.length; i++) s.append(arg[i]).append(' ');
                return machineState.assembleLine(s.toString());
            } else {
                return 2;
            }
        } else {
            return 5;
        }
    }

    /**
     * Compares the inclusive range start..end with a block of the same length starting at the
     * third address. Each differing pair is printed with both bytes. Example: "c 1000 1003 2000"
     * compares 1000-1003 with 2000-2003. Needs exactly three numbers (6 if fewer, 8 if more),
     * 16-bit start and end (2) and start <= end (7).
     */
    private int compare(int[] args) {
        if (args.length < 3) return 6;
        if (args.length > 3) return 8;
        if ((args[0] & ~0xffff) != 0 || (args[1] & ~0xffff) != 0) return 2;
        if (args[1] < args[0]) return 7;
        int start = args[0];
        int end = args[1];
        int compareLocation = args[2];
        for (int i = start; i <= end; i++) {
            if (machineState.peek(i) != machineState.peek(compareLocation)) {
                console.write("$" + DebugUtils.hex(4, i) + " $" + DebugUtils.hex(4, compareLocation) + ": " + DebugUtils.hex(2, machineState.peek(i)) + " " + DebugUtils.hex(2, machineState.peek(compareLocation)));
            }
            compareLocation++;
            // The compare address wraps past ffff to 0000.
            compareLocation &= 0xffff;
        }
        return 0;
    }

    /**
     * Writes a repeating byte pattern from start up to, but not including, end. The peek cursor is
     * left at end for the prompt. The checks run in this order: at least three numbers (6), start
     * <= end (7), 16-bit range (2), and each pattern value within 0..ff (2). An unparsed -1 fails
     * the last check.
     */
    private int fill(int[] args) {
        if (args.length < 3) return 6;
        if (args[1] < args[0]) return 7;
        if ((args[0] & ~0xffff) != 0 || (args[1] & ~0xffff) != 0) return 2;
        for (int i = 2; i < args.length; i++) {
            if ((args[i] & ~0xff) != 0) return 2;
        }
        machineState.peekAddress = args[0];
        int end = args[1];
        int list = 2;
        // The loop ends only once writeByte has moved peekAddress up to end. With start equal to
        // end nothing is written.
        while (machineState.peekAddress < end) {
            machineState.writeByte(args[list++]);
            // The pattern index wraps back to the first byte, so with bytes aa bb the writes go
            // aa, bb, aa, bb and so on.
            if (list >= args.length) list = 2;
        }
        return 0;
    }

    /**
     * Takes a file name, then numbers that are always read as hex. It needs exactly three numbers,
     * and the second and third are the start and end addresses. Errors: 10 with no file name, 9
     * with no numbers, 6 or 8 for too few or too many, 2 for an address above ffff, and 7 when end
     * is below start.
     */
    private int save(String[] arg) {
        if (arg.length < 2) return 10;
        int[] args = getConvertedArgs(arg, 2, 16);
        if (args.length < 1) return 9;
        if (args.length < 3) return 6;
        if (args.length > 3) return 8;
        if ((args[1] & ~0xffff) != 0 || (args[2] & ~0xffff) != 0) return 2;
        if (args[2] < args[1]) return 7;
        // A single leading double quote is dropped from the name. A name that is just the quote is
        // kept as it is.
        if (arg[1].charAt(0) == '"' && arg[1].length() > 1) arg[1] = arg[1].substring(1);
        // The path is resolved against the monitor's current directory.
        File file = new File(currentDir + File.separator + arg[1]);
        int start = args[1];
        int end = args[2];
        // Output is a two-byte little-endian load address followed by RAM[start, end). end itself
        // is exclusive. Example: save "f" c000 c010 writes 2 + 16 bytes.
        byte[] data = new byte[2 + args[2] - args[1]];
        data[0] = (byte) args[1];
        data[1] = (byte) (args[1] >> 8);
        int pos = 2;
        for (int i = start; i < end; i++) {
            data[pos++] = (byte) machineState.getRAM(i);
        }
        // The directory view is refreshed afterwards so the new file shows up.
        writeFile(file, data);
        console.refreshDirectory();
        return 0;
    }

    /**
     * Replays a label file. Only lines whose first word is "al" or "add_label" run, each through
     * process_command, so any error on a line is reported on its own. Every other line is ignored.
     * This reads back the format written by save_labels. The text is decoded with the platform
     * default charset, the same one used when saving.
     */
    private int loadLabels(String filename) {
        File file = getFile(filename);
        if (file == null) return 11;
        byte[] data = readFile(file);
        String fileContents = new String(data, Charset.defaultCharset());
        String[] lines = fileContents.split("\n");
        for (String arg : lines) {
            String[] args = Convert.parse(arg);
            if (args[0].equals("al") || args[0].equals("add_label")) {
                process_command(args);
            }
        }
        return 0;
    }

    /**
     * Takes a file name, a required first number that this method never reads, and an optional
     * second number used as the load address. All numbers are read as hex. With no address, the
     * first two bytes of the file give a little-endian address and are not loaded.
     */
    private int load(String[] arg) {
        if (arg.length < 2) return 10;
        int[] args = getConvertedArgs(arg, 2, 16);
        if (args.length < 1) return 9;
        if (arg[1].charAt(0) == '"' && arg[1].length() > 1) arg[1] = arg[1].substring(1);
        File file = getFile(arg[1]);
        if (file == null) return 11;
        // The file is checked for existence (11) before the argument count (8).
        if (args.length > 2) return 8;
        int startAddress = -1;
        if (args.length == 2) {
            if ((args[1] & ~0xffff) != 0) return 2;
            startAddress = args[1];
            // Example: a 0x1000-byte file at c000 gives 0x1000 + 0xc000 = 0xd000, which is within
            // 65535 and is accepted.
            if (file.length() + startAddress > 65535 || file.isDirectory()) {
                return 12;
            }
        } else if (file.length() > 65537 || file.isDirectory()) {
            return 12;
        }
        byte[] data = readFile(file);
        int startPos = 0;
        if (startAddress == -1) {
            // no address given: the first two bytes of the file hold the load address
            startAddress = (data[0] & 255) | ((data[1] & 255) << 8);
            // Example: with header address c000 and a 0x102-byte file, 0x102 - 3 + 0xc000 =
            // 0xc0ff, so the 0x100 data bytes fit.
            if (data.length - 3 + startAddress > 65535) {
                return 12;
            }
            startPos = 2;
        }
        // The "to" address printed is one past the last byte loaded.
        console.write("Loading " + file.getName() + " from " + DebugUtils.hex(4, startAddress)
                + " to " + DebugUtils.hex(4, startAddress + data.length - startPos) + " (" + (data.length - startPos) + " bytes)");
        for (int i = startPos; i < data.length; i++) {
            machineState.updateRAM(startAddress++, data[i] & 255);
        }
        return 0;
    }

    /**
     * Expects "al <address> .<name>": exactly three tokens (6 or 8), and a name starting with '.'
     * (1). The address is parsed in the current radix, and a leading "c:" is stripped. It must fit
     * in 16 bits, or 2 is returned. An existing name is moved to the new address with a notice. A
     * new name at an address that already has a label draws a warning, but it is still added.
     */
    private int addLabel(String[] arg) {
        if (arg.length < 3) {
            return 6;
        } else if (arg.length > 3) {
            return 8;
        } else if (arg[2].charAt(0) != '.') {
            return 1;
        } else {
            int[] convertedArgs = getConvertedArgs(arg);
            if ((convertedArgs[0] & 0xffff0000) != 0) {
                return 2;
            } else {
                if (machineState.labels.containsKey(arg[2])) {
                    console.write("Changing address of label " + arg[2] + " from $" + DebugUtils.hex(4, (machineState.labels.get(arg[2]))) + " to $" + DebugUtils.hex(4, convertedArgs[0]));
                } else if (machineState.labels.containsValue(convertedArgs[0])) {
                    console.write("Warning: label(s) for address $" + DebugUtils.hex(4, convertedArgs[0]) + " already exists.");
                }
                machineState.labels.put(arg[2], convertedArgs[0]);
            }
        }
        return 0;
    }

    /**
     * Dispatches one parsed command line on its lower-cased first word. Most branches set
     * errorCode. Zero refreshes the registers and prompt through setCursor, and anything else
     * prints the matching red error message. Any word not listed is passed to the current device's
     * own command handler.
     */
    protected void process_command(String[] arg) {
        int errorCode = 0;
        switch (arg[0].toLowerCase()) {
            case "a":
                errorCode = assemble(arg);
                // On success the next "a" command is pre-typed at the current peek address, so
                // lines can be entered one after another. This branch returns early because it
                // does its own refresh.
                if (errorCode == 0) {
                    setCursor();
                    console.writeCommand("a " + DebugUtils.hex(4, machineState.peekAddress & 0xffff) + ' ');
                    disassemblyPanel.repaint();
                    return;
                } else if (errorCode == 5) {
                    errorCode = 0;
                }
                break;
            case "al":
            case "add_label":
                errorCode = addLabel(arg);
                break;
            case "cl":
            case "clear_labels":
                machineState.labels.clear();
                break;
            case "dl":
            case "delete_label":
                // Needs exactly one name beginning with '.'. An unknown name prints a red notice
                // but is not treated as an error.
                if (arg.length < 2) errorCode = 6;
                else if (arg.length > 2) errorCode = 8;
                else if (arg[1].charAt(0) != '.') errorCode = 1;
                else {
                    if (machineState.labels.containsKey(arg[1])) machineState.labels.remove(arg[1]);
                    else console.write("Symbol " + arg[1] + " not found.", Color.RED);
                }
                break;
            case "shl":
            case "show_labels":
                for (Map.Entry<String, Integer> entry : machineState.labels.entrySet()) {
                    console.write(DebugUtils.hex(4, entry.getValue()) + ' ' + entry.getKey());
                }
                break;
            case "ll":
            case "load_labels":
                if (arg.length == 1) errorCode = 10;
                else if (arg.length > 2) errorCode = 8;
                else errorCode = loadLabels(arg[1]);
                break;
            case "sl":
            case "save_labels":
                // Each label is written as an add_label line with the device prefix, for example
                // "al c:c000 .start". load_labels can then replay them. An empty table prints a
                // notice and writes no file.
                if (arg.length == 1) errorCode = 10;
                else if (arg.length > 2) errorCode = 8;
                else if (machineState.labels.isEmpty()) {
                    console.write("Nothing to save", Color.RED);
                } else {
                    StringBuilder s = new StringBuilder();
                    for (Map.Entry<String, Integer> entry : machineState.labels.entrySet()) {
                        s.append("al ").append(deviceID).append(DebugUtils.hex(4, entry.getValue())).append(' ').append(entry.getKey()).append('\n');
                    }
                    writeFile(new File(currentDir + File.separator + arg[1]), s.toString().getBytes());
                    console.refreshDirectory();
                }
                break;
            case "break":
            case "bk":
                errorCode = breakPoint(arg);
                break;
            case "bank":
                // Only banks for the current device are handled. With no name the available banks
                // are listed. A known name switches the bank and repaints the disassembly.
                if (!machineState.banksAvailable()) {
                    console.write("Banks not available in this memspace");
                    break;
                }
                if (arg.length == 1) {
                    console.write("Available banks:");
                    console.write(machineState.showBanks());
                } else if (machineState.setBank(arg[1].toLowerCase())) {
                    console.write("Switched to '" + arg[1] + "' bank");
                    disassemblyPanel.disassembleWindow.repaint();
                } else console.write("Unknown bank name '" + arg[1] + "'", Color.RED);
                break;
            case "c":
            case "compare":
                errorCode = compare(getConvertedArgs(arg));
                break;
            case "disass":
            case "d":
                errorCode = disassemble(getConvertedArgs(arg));
                break;
            case "f":
            case "fill":
                errorCode = fill(getConvertedArgs(arg));
                break;
            case "g":
            case "goto":
                if (arg.length == 1) {
                    errorCode = 6;
                } else if (arg.length > 2) {
                    errorCode = 8;
                } else {
                    int[] args = getConvertedArgs(arg);
                    if ((args[0] & ~0xffff) != 0) errorCode = 2;
                    else {
                        // After the PC is set, one silent step runs, first to a fetch cycle and
                        // then one more cycle, with no state printed.
                        machineState.cpu.setPC(args[0]);
                        executeCycle(1, false, true);
                    }
                }
                break;
            case "l":
            case "load":
                errorCode = load(arg);
                break;
            case "mem":
            case "m":
                errorCode = md(getConvertedArgs(arg));
                break;
            case "next":
            case "n":
                next(false);
                break;
            case "pwd":
                if (arg.length > 1) errorCode = 8;
                else console.write(currentDir.getAbsolutePath());
                break;
            // Pokes one byte, for example "p d020 5" in radix 16. The address must fit 16 bits and
            // the value 8 bits. The address and data bus values are saved, used for the write
            // through setDATA, and then restored. This leaves those two fields as they were before
            // the command.
            case "p":
                if (arg.length < 3) errorCode = 6;
                else if (arg.length > 3) errorCode = 8;
                else {
                    int[] args = getConvertedArgs(arg);
                    if ((args[0] & ~0xffff) != 0 || (args[1] & ~0xff) != 0) errorCode = 2;
                    else {
                        int AB = machineState.AB;
                        int DATA = machineState.DATA;
                        machineState.AB = args[0];
                        machineState.DATA = args[1];
                        machineState.setDATA();
                        machineState.AB = AB;
                        machineState.DATA = DATA;
                    }
                }
                break;
            case "r":
            case "registers":
                if (arg.length == 1) {
                    console.writeln(machineState.cpu.printRegisterValues());
                } else {
                    // The tokens after "r" are joined without spaces and split on commas. So "r
                    // a=10, x=2" becomes the pairs a=10 and x=2, each parsed in the current radix.
                    // A pair without exactly one '=' gives 1, and a value that does not parse
                    // gives 4. Either one stops the loop.
                    StringBuilder s = new StringBuilder();
                    for (int i = 1; i < arg.length; i++) s.append(arg[i]);
                    String[] array = s.toString().split(",");
                    for (String r : array) {
                        String[] registers = r.split("=");
                        if (registers.length != 2) {
                            errorCode = 1;
                            break;
                        }
                        int value;
                        value = Convert.convertToInt(registers[1], radix);
                        if (value < 0) {
                            errorCode = 4;
                            break;
                        }
                        // Each pair overwrites errorCode, so after a full pass it holds the result
                        // for the last pair.
                        errorCode = machineState.cpu.updateElement(registers[0], value);
                    }
                }
                break;
            case "rad":
            case "radix":
                if (arg.length == 1) {
                    String s = "";
                    switch (radix) {
                        case 2:
                            s = "Binary";
                            break;
                        case 8:
                            s = "Octal";
                            break;
                        case 10:
                            s = "Decimal";
                            break;
                        case 16:
                            s = "Hexadecimal";
                            break;
                    }
                    console.writeln("Default radix is " + s);
                } else {
                    switch (arg[1].toLowerCase()) {
                        case "h":
                            radix = 16;
                            break;
                        case "d":
                            radix = 10;
                            break;
                        case "o":
                            radix = 8;
                            break;
                        case "b":
                            radix = 2;
                            break;
                        default:
                            errorCode = 4;
                            break;
                    }
                }
                break;
            case "s":
            case "save":
                errorCode = save(arg);
                break;
            case "device":
            case "dev":
                if (arg.length > 1) {
                    if (arg.length > 2) {
                        errorCode = 8;
                        break;
                    }
                    // The device name is looked up in lower case, and 3 is returned if it is
                    // unknown. On success the upper-cased name becomes the address prefix, and the
                    // peek cursor moves to the new device's PC.
                    PLA newMachineState = computer.getPLA(arg[1].toLowerCase());
                    if (newMachineState == null) {
                        errorCode = 3;
                        break;
                    }
                    deviceID = arg[1].toUpperCase();
                    machineState = newMachineState;
                    setToCurrentPC();
                } else {
                    errorCode = 6;
                }
                break;
            case "e":
            case "cycle":
            case "zc":
            case "step":
            case "z":
                errorCode = execute(arg);
                break;
            case "x":
            case "exit":
                suspend();
                break;
            case "reset":
                machineState.hardReset();
                break;
            case "help":
            case "?":
                // With no topic, the help groups are printed in a fixed order using category
                // numbers 0, 6, 1, 2, 3, 4 and 5. Help text depends on the current host.
                if (arg.length > 2) {
                    errorCode = 8;
                } else if (arg.length == 2) {
                    console.writeln(DebugHelp.getText(arg[1], hostID));
                } else {
                    console.write("Machine state commands:");
                    console.writeln(DebugHelp.getAvailable(0, hostID), Color.LIGHT_GRAY);
                    console.write("");
                    console.write("Symbol table commands:");
                    console.writeln(DebugHelp.getAvailable(6, hostID), Color.LIGHT_GRAY);
                    console.write("");
                    console.write("Assembler and memory commands:");
                    console.writeln(DebugHelp.getAvailable(1, hostID), Color.LIGHT_GRAY);
                    console.write("");
                    console.write("Checkpoint commands:");
                    console.writeln(DebugHelp.getAvailable(2, hostID), Color.LIGHT_GRAY);
                    console.write("");
                    console.write("Monitor state commands:");
                    console.writeln(DebugHelp.getAvailable(3, hostID), Color.LIGHT_GRAY);
                    console.write("");
                    console.write("Disk commands:");
                    console.writeln(DebugHelp.getAvailable(4, hostID), Color.LIGHT_GRAY);
                    console.write("");
                    console.write("Other commands:");
                    console.writeln(DebugHelp.getAvailable(5, hostID), Color.LIGHT_GRAY);
                }
                break;
            default:
                errorCode = machineState.command(arg,console);
        }
        if (errorCode == 0) {
            setCursor();
        } else {
            console.write("ERROR -- " + ErrorHandler.getErrorMessage(errorCode), Color.RED);
        }
    }

    /**
     * Converts every token after the command word using the current default radix.
     */
    public static int[] getConvertedArgs(String[] arg) {
        return getConvertedArgs(arg, 1, radix);
    }

    /**
     * Returns one int for each token from start on. A token that is not all digits of the given
     * radix becomes -1. Example in radix 16: ["m", "c:c000", "zz"] gives [0xc000, -1].
     * Integer.parseInt throws NumberFormatException for a value above the int range, such as hex
     * "80000000".
     */
    private static int[] getConvertedArgs(String[] arg, int start, int radix) {
        if (arg.length - start <= 0) return new int[0];
        int[] args = new int[arg.length - start];
        for (int l = start; l < arg.length; l++) {
            // strip a leading "c:" device prefix before converting
            if (arg[l].length() > 2 && arg[l].charAt(1) == ':') {
                switch (arg[l].charAt(0)) {
                    case 'C':
                    case 'c':
                        arg[l] = arg[l].substring(2);
                }
            }
            switch(radix) {
                case 2:
                    args[l - start] = (arg[l].matches("[0-1]+")) ? Integer.parseInt(arg[l], 2) : -1;
                    break;
                case 8:
                    args[l - start] = (arg[l].matches("[0-7]+")) ? Integer.parseInt(arg[l], 8) : -1;
                    break;
                case 10:
                    args[l - start] = (arg[l].matches("[0-9]+")) ? Integer.parseInt(arg[l], 10) : -1;
                    break;
                case 16:
                    args[l - start] = (arg[l].matches("[0-9a-fA-F]+")) ? Integer.parseInt(arg[l], 16) : -1;
            }
        }
        return args;
    }

    /**
     * Leaves the monitor. It marks the status as 1, stops the console cursor blink, hides the
     * window, takes the computer out of debug mode and restarts the game loop.
     */
    @Override
    public void suspend() {
        status = 1;
        console.stopBlinker();
        frame.setVisible(false);
        computer.prepareForDebug(false);
        GameLoopController.start();
    }

    @Override
    public void shutdown() {
    }

    /**
     * Binds the console to the host's own RTF. The first time a host is seen, a new one is created
     * and the banner is printed. The input cursor row is then set to the number of rows already
     * stored, so new output follows the existing text.
     */
    public void setRTF(String hostID) {
        if (rtf.containsKey(hostID)) {
            console.rtf = rtf.get(hostID);
        } else {
            RTF newRTF = new RTF();
            rtf.put(hostID, newRTF);
            console.rtf = newRTF;
            console.write("Z64K " + hostID + " Emulator [Monitor Version 2.0 - build 2021.01.02]");
            console.write("        Copyright (c) 2014-2021 Alex Sample");
            console.write("");
        }
        console.cursorYPos = console.rtf.row.size();
        console.update();
    }

    /**
     * Shows the monitor. The host check has to come first: on the first start, or after a host
     * change, it binds the console buffer, the computer and that computer's default machine state.
     * Only then is it safe for setToCurrentPC and setCursor to read machineState. The args are fed
     * to the console as if typed once the window is ready.
     */
    @Override
    public void startUp(String[] args) {
        status = 0;
        if (!hostID.equals(GameLoopController.hostID)) {
            hostID = GameLoopController.hostID;
            setRTF(hostID);
            computer = GameLoopController.microComputer;
            machineState = computer.pla;
        }
        setToCurrentPC();
        computer.prepareForDebug(true);
        frame.setVisible(true);
        console.startBlinker();
        // A step-over that gave up left a temporary breakpoint at nextAddress. If the machine
        // stopped exactly there, one cycle is run to move past it. The breakpoint is then removed
        // and the pending step is cleared in either case.
        if (nextAddress != -1) {
            if (machineState.getCurrentPC() == nextAddress) {
                executeCycle(1, true, false);
            }
            machineState.setBreakpoint(nextAddress, false);
            nextAddress = -1;
        }
        setCursor();
        console.update();
        command(args);
    }

    /**
     * Each string goes to console.auto one after another, in the given order.
     */
    public void command(String[] args) {
        for (String arg : args) {
            console.auto(arg);
        }
    }

    /**
     * Refreshes everything shown for the current state. That covers the register rows, a prompt
     * such as "(c:c000) " built from the device prefix and peek cursor, keyboard focus, the
     * computer's debug screens, and the game loop's paused screen update.
     */
    private void setCursor() {
        register_labels.setText(machineState.getStateLabels());
        register_values.setText(machineState.getStateValues());
        console.setCommandString("(" + deviceID + DebugUtils.hex(4, machineState.peekAddress) + ") ");
        console.window.requestFocus();
        computer.updateDebugScreens();
        GameLoopController.pausedScreenUpdates();
    }

    /**
     * With a start and an end, it disassembles from start through end inclusive, stopping early
     * once checkOverflow reports true. With only a start, or no argument, it shows 20 instructions
     * from start or from the current peek cursor. A label line comes before any instruction whose
     * address has a label, and only the first matching label is shown. Labels are allowed only
     * while this runs. Returns 4 for an unparsed start or an end below start.
     */
    private int disassemble(int[] args) {
        if (args.length > 0) {
            if (args[0] < 0) return 4;
            machineState.peekAddress = args[0];
            if (args.length > 1) {
                if (args[1] < machineState.peekAddress) return 4;
                machineState.allowLabels = true;
                // The loop ends only because each disassemble call moves peekAddress forward.
                while (machineState.peekAddress <= args[1]) {
                    if (machineState.checkOverflow()) {
                        break;
                    }
                    if (machineState.labels.containsValue(machineState.peekAddress)) {
                        for (Map.Entry<String, Integer> entry : machineState.labels.entrySet()) {
                            if (entry.getValue() == machineState.peekAddress) {
                                console.write("." + deviceID + DebugUtils.hex(4, machineState.peekAddress) + "   " + entry.getKey() + ":");
                                break;
                            }
                        }
                    }
                    console.write("." + deviceID + machineState.disassemble(true));
                }
                machineState.allowLabels = false;
                return 0;
            }
        }
        machineState.allowLabels = true;
        for (int i = 0; i < 20; i++) {
            if (machineState.labels.containsValue(machineState.peekAddress)) {
                for (Map.Entry<String, Integer> entry : machineState.labels.entrySet()) {
                    if (entry.getValue() == machineState.peekAddress) {
                        console.write("." + deviceID + DebugUtils.hex(4, machineState.peekAddress) + "   " + entry.getKey() + ":");
                        break;
                    }
                }
            }
            console.write("." + deviceID + machineState.disassemble(true));
        }
        machineState.allowLabels = false;
        return 0;
    }

    /**
     * Memory dump. With no arguments it shows 256 bytes from the peek cursor, and with one it
     * shows 256 bytes from that address. With two it shows the inclusive range, for example "m
     * c000 c01f" gives 32 bytes as two rows. Each row of up to 16 bytes is passed to MemoryDump
     * with a two-byte little-endian row address in front, the same layout that save writes.
     */
    private int md(int[] args) {
        int PC = 0;
        int number = 256;
        if (args.length > 0) {
            if (args.length > 2) return 4;
            if (args.length > 1) {
                if (args[0] >= 65536) return 4;
                if (args[1] < args[0]) return 4;
                number = args[1] + 1 - args[0];
            }
            if (args[0] == -1) return 4;
            PC = args[0];
            machineState.peekAddress = args[0];
        } else {
            PC = machineState.peekAddress;
        }
        int[] md = machineState.md(number);
        int d = 0;
        int start = PC;
        int device;
        // Device prefixes "8:" to "11:" map to their numbers, and any other prefix maps to 0.
        switch (deviceID) {
            case "8:":
                device = 8;
                break;
            case "9:":
                device = 9;
                break;
            case "10:":
                device = 10;
                break;
            case "11:":
                device = 11;
                break;
            case "c:":
            default:
                device = 0;
                break;
        }
        while (d < md.length) {
            byte[] data = new byte[2 + Math.min(16, md.length - d)];
            data[0] = (byte) (start);
            data[1] = (byte) (start >> 8);
            for (int i = 2; i < data.length; i++) {
                data[i] = (byte) (md[d++]);
            }
            console.write(new MemoryDump(device, data));
            start += 16;
        }
        return 0;
    }

    /**
     * Codes 32 to 122 map to the same character and everything else maps to '.'. So 65 gives 'A',
     * while 10 and 123 both give '.'.
     */
    public static char getPetscii(int source) {
        if (source < 32 || source > 122) {
            return '.';
        } else {
            return (char) source;
        }
    }

    /**
     * -1 means no step-over is pending. Any other value is the address where the last step-over
     * should stop. When the run times out it stays set until the next startUp.
     */
    private int nextAddress = -1;

    /**
     * Steps over the current instruction. The call is ignored while an earlier step-over is still
     * pending. When cpu.next() gives -1, a plain single step is done instead. Otherwise cycles run
     * until the PC equals the target on a fetch cycle, or until the 3,145,728-cycle limit (3 x
     * 2^20) runs out. On timeout a breakpoint is set at the target and the monitor suspends, so
     * the free-running machine stops there later and startUp finishes the step.
     */
    private void next(boolean debug) {
        if (nextAddress != -1) return;
        nextAddress = machineState.cpu.next();
        if (nextAddress == -1) {
            executeCycle(1, true, true);
            if (debug) {
                setCursor();
                console.update();
            }
            disassemblyPanel.updateDebugWindow(machineState.getCurrentPC(), false);
        } else {
            // run until the instruction after the current one is fetched, or give up and break there later
            int timeout = 3_145_728;
            while (--timeout > 0 && (machineState.getCurrentPC() != nextAddress || !machineState.cpu.isFetchCycle())) {
                if (machineState.cpu.isFetchCycle()) {
                    // createState is called at each fetch cycle during the run.
                    machineState.cpu.createState();
                }
                machineState.executeCycle();
            }
            if (machineState.getCurrentPC() != nextAddress) {
                machineState.setBreakpoint(nextAddress, true);
                suspend();
            } else {
                if (debug) {
                    console.write(machineState.cpu.captureStateValues());
                    setCursor();
                    console.update();
                }
                // One more cycle runs once the target fetch has been reached, and then the pending
                // step is cleared.
                machineState.executeCycle();
                disassemblyPanel.updateDebugWindow(machineState.getCurrentPC(), false);
                nextAddress = -1;
            }
        }
    }

    /**
     * Runs number iterations. With fetchCycleOnly, each one first runs at most 99 cycles until a
     * fetch cycle starts, then optionally prints the CPU state, then executes one cycle. Example:
     * executeCycle(2, true, true) prints the state twice, each time at a fetch cycle. The
     * disassembly is refreshed once at the end rather than after each iteration.
     */
    private void executeCycle(int number, boolean debug, boolean fetchCycleOnly) {
        for (int i = 0; i < number; i++) {
            if (fetchCycleOnly) {
                int timeout = 100;
                while (!machineState.cpu.isFetchCycle() && --timeout > 0) {
                    machineState.executeCycle();
                }
            }
            if (debug) console.write(machineState.cpu.captureStateValues());
            machineState.executeCycle();
        }
        disassemblyPanel.updateDebugWindow(machineState.getCurrentPC(), false);
    }

}
