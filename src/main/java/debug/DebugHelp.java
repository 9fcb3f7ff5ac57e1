/*
 * Holds the monitor's command help: grouped name lists for the command overview, and a long text
 * for each command. getText matches a full name or an abbreviation, with the aliases falling
 * through to the same text, and returns an 'unknown' message otherwise. getAvailable picks one
 * group by a number from 0 to 6, and format lays out that group's names three to a row in
 * 25-character columns. Both the memory list and the reudump text depend on hostId, so c64 and
 * c128 see the REU command and other hosts do not.
 */
package debug;

public class DebugHelp {
    /**
     * Each entry gives the full command name followed by its abbreviation in parentheses. Every
     * name and abbreviation listed across these groups has a matching case in getText.
     */
    public static final String[] machineState = {
            "bank", "cycle (zc)", "goto (g)", "next (n)", "registers (r)", "reset", "step (z)",
    };
    /**
     * Memory group for hosts other than c64 and c128, returned by getAvailable for type 1.
     */
    public static final String[] memoryCommands = {
            "a", "compare (c)", "disass (d)", "fill (f)", "mem (m)",
    };
    /**
     * Same as memoryCommands plus reudump. getAvailable chooses it for hostId c64 or c128, which
     * are also the only hosts getText answers reudump for.
     */
    public static final String[] memoryCommandsC64 = {
            "a", "compare (c)", "disass (d)", "fill (f)", "mem (m)", "reudump (rd)"
    };
    /**
     * Group for type 2. A one-entry array still goes through format and yields a single padded
     * name with no trailing newline.
     */
    public static final String[] checkpoint = {
            "break (bk)",
    };
    /**
     * Type 3 group; its three entries fill exactly one formatted row, which ends in a newline.
     */
    public static final String[] state = {
            "device (dev)", "exit (x)", "radix (rad)",
    };
    /**
     * Type 4 group; its five names format as a full row of three, then a row of two.
     */
    public static final String[] disk = {
            "cd", "dir (ls)", "load (l)", "pwd", "save (s)",
    };
    /**
     * Type 5 group, printed as one unterminated row of two names.
     */
    public static final String[] other = {
            "cls", "help (?)",
    };
    /**
     * Type 6 group; its six names give two full rows, each ended by a newline.
     */
    public static final String[] labelCommands = {
            "add_label (al)", "clear_labels (cl)", "delete_label (dl)", "load_labels (ll)", "show_labels (shl)",
            "save_labels (sl)",
    };
    /**
     * format takes the tail of this string as column fill, so a name plus its padding spans the
     * 25-character column.
     */
    private static final String padding = "                         ";

    /**
     * A null command throws NullPointerException, because a switch on a String needs a non-null
     * value. Matching is exact and case-sensitive, so 'G' is reported as unknown.
     */
    public static final String getText(String command, String hostId) {
        switch (command) {
            // Commands without a short form, such as bank, reset, a, cd, pwd and cls, have a
            // single case label.
            case "bank":
                return "Syntax: bank [bankname]\n" +
                        "\n" +
                        "If bankname is not given, print the possible banks for the memspace.\n" +
                        "If bankname is given set the current bank in the memspace to the given bank.";
            // Alias labels are stacked so control falls through to one shared return. A new alias
            // needs another case line here, and an update to its group array if it should show in
            // the overview.
            case "goto":
            case "g":
                return "Syntax: goto <address>\n" +
                        "Abbreviation: g\n" +
                        "\n" +
                        "Change the PC to <address>";
            case "next":
            case "n":
                return "Syntax: next\n" +
                        "Abbreviation: n\n" +
                        "\n" +
                        "Advance to the next instruction. Subroutines are treated as a\n" +
                        "single instruction.";
            case "registers":
            case "r":
                return "Syntax: registers [<reg_name> = <number> [, <reg_name> = <number>]*]\n" +
                        "Abbreviation: r\n" +
                        "\n" +
                        "Assign respective registers.  With no parameters, display register values.";
            // radix is grouped under state, not machineState, so it appears in the type 3
            // overview.
            case "radix":
            case "rad":
                return "Syntax: radix [H|D|O|B]\n" +
                        "Abbreviation: rad\n" +
                        "\n" +
                        "Set the default radix to hex, decimal, octal, or binary.  With no argument,\n" +
                        "the current radix is printed.";
            // Only c64 and c128 get this text. For any other hostId the break leaves the switch,
            // and the caller gets the same 'unknown' message as for a misspelled command. hostId
            // must not be null here, because equals is called on it.
            case "reudump":
            case "rd":
                if (hostId.equals("c64") || hostId.equals("c128"))
                    return "Syntax: reudump <address_start> <address_end>\n" +
                            "Abbreviation: rd\n" +
                            "\n" +
                            "Display the contents of the REU.";
            // Without this break, control would fall into the reset case and return reset's help
            // for reudump on other hosts.
            break;
            case "reset":
                return "Syntax: reset\n" +
                        "\n" +
                        "Reset the machine or drive.";
            case "step":
            case "z":
                return "Syntax: step [<count>]\n" +
                        "Abbreviation: z\n" +
                        "\n" +
                        "Single-step through instructions.  COUNT allows stepping\n" +
                        "more than a single instruction at a time.";
            case "cycle":
            case "zc":
                return "Syntax: cycle [<count>]\n" +
                        "Abbreviation: zc\n" +
                        "\n" +
                        "Single-step through cycles.  COUNT allows stepping\n" +
                        "more than a single cycle at a time.";
            // 'a' is both the full name and the only spelling, so the group arrays list it bare.
            case "a":
                return "Syntax: a <address> <instruction>\n" +
                        "\n" +
                        "Assemble instruction to the specified address and enter assembly mode.\n" +
                        "Enter an empty line to exit assembly mode.";
            // compare, disass, fill and mem form the memory group that both memory arrays share.
            case "compare":
            case "c":
                return "Syntax: compare <address_range> <address>\n" +
                        "Abbreviation: c\n" +
                        "\n" +
                        "Compare memory from the source specified by the address range to the\n" +
                        "destination specified by the address.  The regions may overlap.  Any\n" +
                        "values that miscompare are displayed using the default displaytype.";
            case "disass":
            case "d":
                return "Syntax: disass [<address> [<address>]]\n" +
                        "Abbreviation: d\n" +
                        "\n" +
                        "Disassemble instructions.  If two addresses are specified, they are\n" +
                        "used as a start and end address.  If only one is specified, it is\n" +
                        "treated as the start address and a default number of instructions are\n" +
                        "disassembled.  If no addresses are specified, a default number of\n" +
                        "instructions are disassembled from the dot address.";
            case "fill":
            case "f":
                return "Syntax: fill <address1> <address2> <data_list>\n" +
                        "Abbreviation: f\n" +
                        "\n" +
                        "Fill memory from address1 to address2 with the data in <data_list>.\n" +
                        "If the size of the address range is greater than the size of the data_list,\n" +
                        "the data_list is repeated.";
            case "mem":
            case "m":
                return "Syntax: mem [<address_opt_range>]\n" +
                        "Abbreviation: m\n" +
                        "\n" +
                        "Display the contents of memory.\n" +
                        "If no addresses are given, the 'dot' address is used.";
            // The checkpoint group holds only this command.
            case "break":
            case "bk":
                return "Syntax: break <address>\n" +
                        "Abbreviation: bk\n" +
                        "\n" +
                        "Toggle a breakpoint, If no address is given, the currently valid breakpoints are\n" +
                        "printed.\n" +
                        "If an address is given, a breakpoint is set/cleared for that address.";
            // device, exit and radix make up the state group.
            case "device":
            case "dev":
                return "Syntax: device [c:|8:|9:|10:|11:]\n" +
                        "Abbreviation: dev\n" +
                        "\n" +
                        "Set the default memory device to either the computer `c:' or the specified\n" +
                        "disk drive (`8:', `9:', `10:', `11:').  If a disk drive is selected but is\n" +
                        "currently set to \"none\", a \"Device not present error\" will occur.";
            case "exit":
            case "x":
                return "Syntax: exit \n" +
                        "Abbreviation: x\n" +
                        "\n" +
                        "Leave the monitor and return to execution.";
            // cd through save belong to the disk group returned for type 4.
            case "cd":
                return "Syntax: cd <Directory>\n" +
                        "\n" +
                        "Change current working directory.";
            case "dir":
            case "ls":
                return "Syntax: dir [<Directory>]\n" +
                        "Abbreviation: ls\n" +
                        "\n" +
                        "Display the directory contents.";
            case "load":
            case "l":
                return "Syntax: load <filename> <device> [<address>]\n" +
                        "Abbreviation: l\n" +
                        "\n" +
                        "Load the specified file into memory at the specified address. Set BASIC\n" +
                        "pointers appropriately if loaded into computer memory (not all emulators).\n" +
                        "Use (otherwise ignored) two-byte load address from file if no address\n" +
                        "specified.\n" +
                        "If device is 0, the file is read from the file system.";
            case "pwd":
                return "Syntax: pwd \n" +
                        "\n" +
                        "Show current working directory.";
            case "save":
            case "s":
                return "Syntax: save <filename> <device> <address1> <address2>\n" +
                        "Abbreviation: s\n" +
                        "\n" +
                        "Save the memory from address1 to address2 to the specified file.\n" +
                        "Write two-byte load address.";
            // cls and help form the 'other' group for type 5.
            case "cls":
                return "Syntax: cls\n" +
                        "\n" +
                        "Clear the debug monitor screen";
            case "help":
            case "?":
                return "Syntax: help [<Command>]\n" +
                        "Abbreviation: ?\n" +
                        "\n" +
                        "If no argument is given, prints out a list of all available commands\n" +
                        "If an argument is given, prints out specific help for that command.";
            // In the label commands the short form is the first case label, the reverse of the
            // earlier commands. The order of stacked labels does not affect matching.
            case "al":
            case "add_label":
                return "Syntax: add_label <address> <label>\n" +
                        "Abbreviation: al\n" +
                        "\n" +
                        "<address>  is the address which should get the label.\n" +
                        "<label>    is the name of the label; it must start with a dot (\".\").\n" +
                        "\n" +
                        "Map a given address to a label.  This label can be used when entering\n" +
                        "assembly code and is shown during disassembly.  Additionally, it can\n" +
                        "be used whenever an address must be specified.";
            case "cl":
            case "clear_labels":
                return "Syntax: clear_labels\n" +
                        "Abbreviation: cl\n" +
                        "\n" +
                        "Clear current label mappings.";
            case "dl":
            case "delete_label":
                return "Syntax: delete_label <label>\n" +
                        "Abbreviation: dl\n" +
                        "\n" +
                        "<label>    is the name of the label; it must start with a dot (\".\").\n" +
                        "\n" +
                        "Delete a previously defined label.";
            case "shl":
            case "show_labels":
                return "Syntax: show_labels\n" +
                        "Abbreviation: shl\n" +
                        "\n" +
                        "Display current label mappings.";
            case "ll":
            case "load_labels":
                return "Syntax: load_labels \"<filename>\"\n" +
                        "Abbreviation: ll\n" +
                        "\n" +
                        "Load a file containing a mapping of labels to addresses.";
            case "sl":
            case "save_labels":
                return "Syntax: save_labels \"<filename>\"\n" +
                        "Abbreviation: sl\n" +
                        "\n" +
                        "Save labels to a file.";
        }
        // Reached by any string without a case, and by reudump on hosts other than c64 and c128.
        // The command is echoed back exactly as given.
        return "Command '" + command + "' unknown.";
    }

    /**
     * Maps a group number to its formatted name list: 0 machineState, 1 memory (the REU variant
     * for c64 or c128), 2 checkpoint, 3 state, 4 disk, 5 other, 6 labels. hostId is read only for
     * type 1, where a null hostId throws.
     */
    public static String getAvailable(int type, String hostId) {
        switch (type) {
            case 0:
                return format(machineState);
            case 1:
                // The match is exact and case-sensitive, so 'C64' gets the plain list.
                if (hostId.equals("c64") || hostId.equals("c128"))
                    return format(memoryCommandsC64);
                else
                    return format(memoryCommands);
            case 2:
                return format(checkpoint);
            case 3:
                return format(state);
            case 4:
                return format(disk);
            case 5:
                return format(other);
            case 6:
                return format(labelCommands);
        }
        // An out-of-range type, for example -1 or 7, returns empty text rather than failing.
        return "";
    }

    /**
     * Lays names out three per row, each padded to 25 columns. With machineState's seven names the
     * rows hold 3, 3 and 1 names, and the last row has no newline because count never reaches 3
     * again.
     */
    private static String format(String[] args) {
        StringBuilder s = new StringBuilder();
        int count = 0;
        for (String line : args) {
            s.append(line);
            // A name of 25 characters or more is appended unpadded and pushes later columns right.
            // The check keeps substring from being called with an index past the padding's end.
            // For example, with 25 columns 'bank' (4 characters) gets 21 spaces.
            if (line.length() < 25)
                s.append(padding.substring(line.length()));
            // The counter resets after each newline, so every third name ends a row.
            if (++count >= 3) {
                s.append("\n");
                count = 0;
            }
        }
        return s.toString();
    }
}
