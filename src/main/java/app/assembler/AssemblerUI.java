package app.assembler;

import app.Application;
import app.ApplicationManager;

import config.ConfigConstants;

import debug.EditWindow;
import debug.Equation;
import debug.ErrorHandler;
import debug.RTFContent;

import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;

import international.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import model.MicroComputer;

import mos.cpu.Assemble6502;
import mos.cpu.Decode6502;

import pcb.PLA;

import ui.Components;

/**
 * 6502 assembler: a source editor and a two-pass assembly whose bytes and labels go to the
 * machine that started it.
 */
public class AssemblerUI extends Application {

    /**
     * Origin used until the source sets one with *=.
     */
    private static final int DEFAULT_ORIGIN = 0x1000;

    /**
     * Editor rows holding plain source text.
     */
    class SourceWindow extends EditWindow {

        @Override
        protected RTFContent createRow(String line) {
            return new RTFContent(line.getBytes()) {
                @Override
                protected void processLine(Graphics g, int line) {
                    g.setColor(Color.BLACK);
                    // RTF only draws rows longer than the horizontal scroll.
                    g.drawString(toString().substring(rtf.displayStartH), 0, rtf.rowPosition);
                }

                @Override
                public String toString() {
                    return new String(data);
                }

                @Override
                public int getLength() {
                    return data.length;
                }
            };
        }

        @Override
        protected void drawCommandLine(Graphics g, int yPos) {
            // The row being edited sits on a cyan highlight, so it is drawn in black.
            g.setColor(Color.BLACK);
            super.drawCommandLine(g, yPos);
        }

        /**
         * Replaces the whole text, as a paste over everything selected.
         */
        void setText(String text) {
            // The row being typed is emptied and its cursor reset first, so nothing of it is left
            // beside the pasted lines.
            com.setLength(0);
            position = 0;
            selectAll();
            paste(text.split("\\r?\\n"));
        }
    }

    final SourceWindow editor = new SourceWindow();
    private final JTextArea messages = new JTextArea(6, 80);
    private final JMenuBar menuBar = new JMenuBar();
    private final JPanel panel = new JPanel(new BorderLayout());
    private JFrame frame;

    /**
     * Machine the bytes go to, null without one.
     */
    private MicroComputer host;

    /**
     * Labels and equates of the last assembly.
     */
    final Map<String, Integer> labels = new TreeMap<>();

    /**
     * Errors of the last assembly, each with its line number.
     */
    final ArrayList<String> errors = new ArrayList<>();
    private final Equation equation = new Equation();

    /**
     * Assembled byte at each address, -1 where none.
     */
    private final int[] image = new int[0x10000];

    /**
     * First assembled address and one past the last.
     */
    int start, end;
    private int pc;
    private boolean pass1;

    public AssemblerUI() {
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        editor.setCommandString("");
        editor.allowEdit(true);
        equation.setLabels(labels);

        // Loading a source file replaces the editor text; saving writes the editor text as it is.
        FileLoader source = new FileLoader(new FileFormat[]{new FileFormat(new String[]{"asm", "s", "a65"}) {
            @Override
            public void prepareFileBuffer(byte[] buffer) {
                editor.setText(new String(buffer));
            }

            @Override
            public void write(String filename) {
                writeFile(new File(filename), editor.getAll());
            }
        }}, "Source", currentDir);
        // The PRG format only writes: it saves the last assembly, not the editor text.
        FileLoader prg = new FileLoader(new FileFormat[]{new FileFormat("prg") {
            @Override
            public void write(String filename) {
                writeFile(new File(filename), prg());
            }
        }}, "prg", currentDir);

        JMenu fileMenu = (JMenu) LanguageManager.createItem(LanguageManager.MENU, "file", ConfigConstants.ASSEMBLER);
        fileMenu.add(source.getAction(1));
        fileMenu.add(source.saveAs(0));
        fileMenu.add(prg.saveAs(0));
        fileMenu.addSeparator();
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> suspend());
        fileMenu.add(exit);

        JMenu editMenu = (JMenu) LanguageManager.createItem(LanguageManager.MENU, "edit", ConfigConstants.ASSEMBLER);
        String[] keys = {"copyc", "cut", "pastev", "selectall"};
        // Each action goes with the key at the same index, so the two arrays must keep one order;
        // copy(true) is the cut.
        Runnable[] actions = {() -> editor.copy(false), () -> editor.copy(true), editor::paste, editor::selectAll};
        for (int i = 0; i < keys.length; i++) {
            Runnable action = actions[i];
            JMenuItem item = (JMenuItem) LanguageManager.createItem(LanguageManager.MENUITEM, keys[i], ConfigConstants.ASSEMBLER);
            item.addActionListener(e -> {
                action.run();
                // After each edit action the editor is redrawn and gets the focus back from the
                // menu.
                editor.update();
                editor.window.requestFocus();
            });
            editMenu.add(item);
        }
        menuBar.add(fileMenu);
        menuBar.add(editMenu);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        JButton assemble = new JButton("Assemble");
        assemble.addActionListener(e -> assembleSource());
        toolBar.add(assemble);
        messages.setEditable(false);
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(editor.container, BorderLayout.CENTER);
        panel.add(new JScrollPane(messages), BorderLayout.SOUTH);
    }

    /**
     * Assembles the editor text, then puts the bytes and labels into the host, if any.
     */
    void assembleSource() {
        messages.setText("");
        // The host gets nothing from an assembly with errors, so its memory keeps the last good
        // code.
        if (assemble(new String(editor.getAll()))) {
            if (host != null) {
                // Runs between batches of the game loop, or at once when it is stopped.
                GameLoopController.scheduler.executeCommand(this::store, true);
            }
            // For example start $1000 and end $1003 print "3 bytes at $1000-$1002".
            messages.append(end > start ? String.format("%d bytes at $%04X-$%04X%n", end - start, start, end - 1) : "No code\n");
        } else {
            for (String error : errors) {
                messages.append(error + "\n");
            }
        }
    }

    /**
     * Two passes: pass 1 finds labels and equates, pass 2 makes the code with them.
     *
     * @param source source text, one statement or more per line
     * @return true if no errors were found
     */
    boolean assemble(String source) {
        String[] lines = source.split("\\r?\\n");
        labels.clear();
        errors.clear();
        // Labels are cleared only once, before pass 1, so pass 2 sees every label and equate pass
        // 1 found, including ones defined below their use.
        for (int pass = 1; pass <= 2; pass++) {
            // The static flag tells the shared Assemble6502 that unknown labels are allowed in
            // pass 1.
            Assemble6502.pass1 = pass1 = pass == 1;
            // Every pass starts from an empty image and the default origin, so pass 2 gives the
            // same addresses as pass 1 when sizes don't change.
            Arrays.fill(image, -1);
            start = 0x10000;
            end = 0;
            pc = DEFAULT_ORIGIN;
            for (int i = 0; i < lines.length; i++) {
                for (String statement : Assemble6502.parseLine(lines[i])) {
                    int status = statement(statement.trim());
                    // Only pass 2 records errors; the first error on a line skips the rest of that
                    // line's statements.
                    if (status != ErrorHandler.OK && !pass1) {
                        errors.add("Line " + (i + 1) + ": " + ErrorHandler.getErrorMessage(status) + "  (" + lines[i].trim() + ")");
                        break;
                    }
                }
            }
        }
        // The monitor's assembler shares this flag.
        Assemble6502.pass1 = false;
        return errors.isEmpty();
    }

    /**
     * Assembles one statement at pc.
     *
     * @return error code, 0 if none
     */
    private int statement(String s) {
        // Blank statements and comments emit nothing and don't move pc.
        if (s.isEmpty() || s.charAt(0) == ';') {
            return ErrorHandler.OK;
        }
        // The first word is the directive or mnemonic, the rest its argument.
        String[] words = s.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0].toLowerCase()) {
            case "!byte":
            case "byte":
            case "by":
            case "!scr":
            case "scr":
                return data(arg, 0xff, false);
            case "!word":
            case "word":
            case "wo":
                return data(arg, 0xffff, false);
            case "!text":
            case "text":
                return data(arg, 0xff, true);
            case "!align":
                // The alignment is an expression at pc; pc $1003 with !align 4 emits one zero byte
                // and ends at $1004.
                int align = equation.prepareAndParse(arg, pc, false);
                if (equation.error != ErrorHandler.OK) {
                    return equation.error;
                }
                if (align <= 0) {
                    return ErrorHandler.OUTOFRANGE;
                }
                // pc wraps to 0 after $FFFF, and 0 is a multiple of any alignment, so this loop
                // always ends.
                while (pc % align != 0) {
                    emit(0);
                }
                return ErrorHandler.OK;
        }
        // An opcode counts only when followed by nothing, '#', '$', '(' or a blank: "lda #1" is an
        // instruction, "ldx=5" an equate and "ldaloop" a label.
        boolean instruction = s.length() >= 3 && Decode6502.validOpcodes.contains(s.substring(0, 3).toUpperCase())
                && (s.length() == 3 || "#$( ".indexOf(s.charAt(3)) >= 0);
        int equals = s.indexOf('=');
        if (!instruction && equals > 0) {
            // name = expression, or *= for the origin
            String name = s.substring(0, equals).trim();
            int value = equation.prepareAndParse(s.substring(equals + 1), pc, false);
            if (equation.error != ErrorHandler.OK) {
                // An equate that can't be worked out yet in pass 1 is left unset; pass 2 sets it
                // or reports the error.
                return pass1 ? ErrorHandler.OK : equation.error;
            }
            if (name.equals("*")) {
                // The origin is kept to 16 bits.
                pc = value & 0xffff;
            } else {
                labels.put(name, value);
            }
            return ErrorHandler.OK;
        }
        if (!instruction && s.indexOf(' ') < 0) {
            // A label, with or without colons after it
            String name = s.replaceAll(":+$", "");
            char c = name.isEmpty() ? ' ' : name.charAt(0);
            if (!Character.isLetter(c) && c != '_' && c != '.') {
                return ErrorHandler.SYNTAXERROR;
            }
            // Pass 2 sets the label again, to the same address when the code before it has the
            // same size.
            labels.put(name, pc);
            return ErrorHandler.OK;
        }
        int[] code = Assemble6502.assemble(s, pc, equation);
        // In pass 1 errors are ignored and the bytes returned are still emitted, so pc moves on
        // and later labels get addresses.
        if (Assemble6502.status != ErrorHandler.OK && !pass1) {
            return Assemble6502.status;
        }
        for (int value : code) {
            emit(value);
        }
        return ErrorHandler.OK;
    }

    /**
     * Emits a comma separated list of bytes (mask 0xff) or words (mask 0xffff, low byte first).
     * Quoted text is converted by Equation to character codes, or kept as typed for !text.
     */
    private int data(String arg, int mask, boolean text) {
        // Splits only at commas outside double quotes: a comma counts when an even number of
        // quotes follows it. `"a,b",1` gives `"a,b"` and `1`.
        for (String item : arg.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            item = item.trim();
            int[] values;
            // Needs at least one character between the quotes; `""` goes to Equation. The
            // characters are kept as typed, cut to 8 bits on emit.
            if (text && item.length() > 2 && item.charAt(0) == '"' && item.endsWith("\"")) {
                values = item.substring(1, item.length() - 1).chars().toArray();
            } else {
                values = equation.toIntArray(item, mask, pc);
                if (equation.error != ErrorHandler.OK) {
                    if (!pass1) {
                        return equation.error;
                    }
                    // A label not known yet in pass 1 still takes its place.
                    values = new int[1];
                }
            }
            for (int value : values) {
                emit(value & 0xff);
                if (mask == 0xffff) {
                    // High byte second: $1234 is emitted as $34 $12.
                    emit(value >> 8 & 0xff);
                }
            }
        }
        return ErrorHandler.OK;
    }

    private void emit(int value) {
        // Overlapping origins overwrite earlier bytes; start and end only widen, so the range
        // covers every address written.
        image[pc] = value;
        start = Math.min(start, pc);
        end = Math.max(end, pc + 1);
        pc = (pc + 1) & 0xffff;
    }

    /**
     * Bytes from the first to the last assembled address, gaps as 0.
     */
    int[] code() {
        // With no code start is $10000 and end 0, giving an empty array.
        int[] code = new int[Math.max(end - start, 0)];
        for (int i = 0; i < code.length; i++) {
            // Addresses inside the range that got no byte hold -1 in the image.
            code[i] = Math.max(image[start + i], 0);
        }
        return code;
    }

    /**
     * The code as a PRG file: load address, low byte first, then the bytes.
     */
    private byte[] prg() {
        int[] code = code();
        byte[] prg = new byte[code.length + 2];
        // Load address little-endian: start $1000 gives $00 $10.
        prg[0] = (byte) start;
        prg[1] = (byte) (start >> 8);
        for (int i = 0; i < code.length; i++) {
            prg[i + 2] = (byte) code[i];
        }
        return prg;
    }

    /**
     * Writes the assembled bytes into the host's memory and gives its monitor the labels.
     */
    private void store() {
        PLA pla = host.pla;
        // writeByte writes at peekAddress, so it is moved for each byte and put back afterwards.
        int peekAddress = pla.peekAddress;
        for (int address = start; address < end; address++) {
            // Gaps are skipped, so host memory between separate blocks keeps its contents.
            if (image[address] >= 0) {
                pla.peekAddress = address;
                pla.writeByte(image[address]);
            }
        }
        pla.peekAddress = peekAddress;
        // Labels are added to the host's own; one with the same name is replaced.
        pla.labels.putAll(labels);
    }

    /**
     * @param args the id of the machine the assembler is started from, if any
     */
    @Override
    public void startUp(String[] args) {
        status = ACTIVE;
        MicroComputer computer = GameLoopController.microComputer;
        // A host is used only when the first argument names the machine now running; otherwise the
        // assembler runs on its own.
        host = args.length > 0 && computer != null && args[0].equals(computer.hostId) ? computer : null;
        // Without a machine the assembler takes the main window, like the other applications.
        frame = Components.getFrame(host == null ? "main" : "assembler");
        frame.setTitle("Assembler" + (host == null ? "" : " - " + host.hostId.toUpperCase()));
        frame.getContentPane().removeAll();
        frame.add(panel);
        frame.setJMenuBar(menuBar);
        frame.setResizable(true);
        frame.pack();
        frame.setVisible(true);
        editor.startBlinker();
        editor.window.requestFocus();
    }

    @Override
    public void suspend() {
        status = SUSPENDED;
        editor.stopBlinker();
        // Without a host the main window is handed back to the portal; with one the assembler
        // window is only hidden.
        if (host == null) {
            frame.setJMenuBar(null);
            ApplicationManager.startApp("portal", new String[]{"0"});
        } else {
            frame.setVisible(false);
        }
    }

    @Override
    public void shutdown() {
        editor.stopBlinker();
    }
}
