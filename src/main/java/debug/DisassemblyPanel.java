/*
 * Shows a scrolling disassembly listing from a PLA that a subclass supplies, with the getCurrentPC
 * row and breakpoint rows highlighted. Painting starts at debugStartAddress and records each row's
 * address in debugLines. Right-clicks and scrollbar steps use those recorded addresses.
 * updateDebugWindow moves the view and keeps the scrollbar value equal to the start address.
 */
package debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import pcb.PLA;

public abstract class DisassemblyPanel extends JPanel {
    int debugWindowRowHeight;
    /**
     * Holds the address shown on each row during the last paint, with index 0 at the top. Paint
     * regrows it when the window is taller than its rows can cover.
     */
    volatile int[] debugLines = new int[200];
    private int debugStartAddress;
    final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
    public JComponent disassembleWindow = new JComponent() {
        final Color debugBreakPointBackground = Color.RED;
        final Color debugBreakPointForeground = Color.WHITE;
        final Color debugForeGround = Color.BLACK;
        final Color debugBackground = new Color(248, 248, 248);
        int fontWidth;
        int fontPadding;

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            PLA machineState = getMachineState();
            int savedAddress = machineState.peekAddress;
            // peekAddress is shared machine state, so it is saved before the loop and restored
            // afterwards, leaving it as it was.
            machineState.peekAddress = debugStartAddress;
            // For example, 200 rows of 15 pixels cover 3000 pixels, so a 3100-pixel window
            // reallocates the array to 3100/15+1 = 207 entries.
            if (debugLines.length * debugWindowRowHeight < getHeight())
                debugLines = new int[getHeight() / debugWindowRowHeight + 1];
            for (int i = 0; i * debugWindowRowHeight < getHeight(); i++) {
                debugLines[i] = machineState.peekAddress;
                int yPos = i * debugWindowRowHeight;
                boolean breakpoint = machineState.getBreakpoint(machineState.peekAddress);
                // The PC row is blue, or magenta when it also holds a breakpoint. Other breakpoint
                // rows are red with white text.
                if (machineState.peekAddress == machineState.getCurrentPC()) {
                    g.setColor(breakpoint ? Color.MAGENTA : Color.BLUE);
                    g.fillRect(0, yPos, getWidth(), debugWindowRowHeight);
                    g.setColor(Color.WHITE);
                } else {
                    g.setColor(breakpoint ? debugBreakPointBackground : debugBackground);
                    g.fillRect(0, yPos, getWidth(), debugWindowRowHeight);
                    g.setColor(breakpoint ? debugBreakPointForeground : debugForeGround);
                }
                // Moves to the text baseline, the row bottom minus the font's descent, so
                // descenders stay inside the row.
                yPos += debugWindowRowHeight - fontPadding;
                g.drawString(machineState.disassemble(true).toUpperCase(), fontWidth, yPos);
            }
            machineState.peekAddress = savedAddress;
        }

        @Override
        public void setFont(Font font) {
            super.setFont(font);
            FontMetrics fm = getFontMetrics(font);
            // The width of 'W' serves as both the left margin and the unit for the 33-character
            // preferred width.
            fontWidth = fm.charWidth('W');
            fontPadding = fm.getMaxDescent();
            debugWindowRowHeight = fm.getHeight();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(fontWidth * 33, (int) super.getPreferredSize().getHeight());
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
    };

    public DisassemblyPanel() {
        super();
        setLayout(new BorderLayout());
        // The scrollbar value is the start address, covering the 16-bit address range.
        scrollBar.setMaximum(65535);
        // Each wheel notch moves the start by five addresses in either direction.
        MouseWheelListener mouseWheelListener = e -> scrollBar.setValue(scrollBar.getValue() + (5 * e.getWheelRotation()));
        scrollBar.addMouseWheelListener(mouseWheelListener);
        disassembleWindow.addMouseWheelListener(mouseWheelListener);
        scrollBar.addAdjustmentListener(e -> {
            int v = scrollBar.getValue();
            // updateDebugWindow sets debugStartAddress before it calls setValue. The event that
            // call fires therefore sees v equal to the start and stops here instead of recursing.
            if (v != debugStartAddress) {
                // A one-step move down jumps to the second row's address, so the arrow advances a
                // whole instruction instead of one byte.
                if (v == debugStartAddress + 1)
                    v = debugLines[1];
                updateDebugWindow(v, true);
            }
        });
        disassembleWindow.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The row index maps back to the address that row showed in the last paint.
                int row = e.getY() / debugWindowRowHeight;
                if (SwingUtilities.isRightMouseButton(e)) {
                    getMachineState().toggleBreakpoint(debugLines[row]);
                    disassembleWindow.repaint();
                }
            }
        });
        add(scrollBar, BorderLayout.EAST);
        add(disassembleWindow, BorderLayout.CENTER);
    }

    public abstract PLA getMachineState();

    public void updateDebugWindow(int start, boolean forceUpdate) {
        // An unforced call only repaints when start is already on a visible row, so the listing
        // scrolls only when start leaves the view.
        if (!forceUpdate) {
            for (int i = 0; i * debugWindowRowHeight < getHeight(); i++)
                if (debugLines[i] == start) {
                    repaint();
                    return;
                }
        }
        debugStartAddress = start;
        scrollBar.setValue(start); // scrollbar does 'forceUpdate'
        repaint();
    }
}
