package debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 *  This is window sub component with line number column.
 *  This type of window allows edit of text.
 */
public abstract class EditWindow extends ConsoleWindow {

    /**
     * Type of row content must be implemented by subclasses.
     * @param line Text string to construct content from.
     * @return RTF data representation of row.
     */
    protected abstract RTFContent createRow(String line);

    protected boolean changeDetected = false;

    public JPanel container = new JPanel(new BorderLayout());

    /**
     * Line numbers on left column.
     */
    JComponent lineNumbers = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(new Color(0xeeeeee));
            g.fillRect(0, 0, getWidth(), getHeight());
            int pos = displayStart;
            // Starts one row above the top, less the padding, because the loop adds a row height
            // before each baseline is drawn.
            int yPos = -fontPadding;
            g.setColor(Color.GRAY);
            // Stops at the bottom of the component or after the last row, but one extra number is
            // drawn when the cursor sits on the line just past the model, so a new unsaved line
            // still shows its number.
            for (int i = 0; (i * debugWindowRowHeight) < getHeight() && (pos < rtf.row.size() || pos == cursorYPos); i++, pos++) {
                yPos += debugWindowRowHeight;
                g.drawString(DebugUtils.leftPad(4, pos + 1), 0, yPos);
            }
        }

        @Override
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        @Override
        public Dimension getMinimumSize() {
            // Room for about six characters of width, which fits the four-digit padded number with
            // a margin, and 25 rows of height.
            return new Dimension(fontWidth * 6, debugWindowRowHeight * 25);
        }
    };

    /**
     * Sets graphical elements to initialize window.
     */
    public EditWindow() {
        container.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        container.add(lineNumbers, BorderLayout.WEST);
        container.add(consoleWindow, BorderLayout.CENTER);
        background = Color.WHITE;
    }

    @Override
    protected void command(String command[]) {
    }

    @Override
    protected void processRow(String row) {
    }

    @Override
    public void paste(String rows[]) {
        // Remove selection
        delete();

        if (rows.length > 0) {

            // If paste is in the middle of line insert first part to begin
            // of first row and last part to end of last row.
            if (com.length() > 0) {
                // Concatenate first paste row with current line.
                rows[0] = com.substring(0, position) + rows[0];
                // Set cursor position to end of last pasted row, before last
                // part of current line.
                int newPosition = rows[rows.length - 1].length();
                // Concatenate last row to end of row.
                rows[rows.length - 1] = rows[rows.length - 1] + com.substring(position);
                // The cursor goes to the end of the pasted text, before the tail of the original
                // line that was appended to it.
                position = newPosition;
            } else {
                // Set cursor to after last row.
                position = rows[rows.length - 1].length();
            }
            // Remove current row from model before writing.
            if (cursorYPos < rtf.row.size()) {
                // The row being edited lives in com, so its old copy is removed before the pasted
                // rows are written in its place.
                removeRow();
            }

            // Merge current line with paste rows
            for (String s : rows) {
                rtf.write(cursorYPos, createRow(s));
                cursorYPos++;
            }
            // The loop leaves the cursor one past the last written row; stepping back puts it on
            // the last pasted row.
            cursorYPos--;

            // Load edited line from model.
            com.setLength(0);
            com.append(rtf.getLineText(cursorYPos));

            updateRequired = true;
            horizontal = rtf.getHorizontalMax();

            // Update text on screen.
            update();
        }
    }

    @Override
    protected void enableHighlight(Graphics g) {
        g.setColor(Color.LIGHT_GRAY);
    }

    @Override
    boolean delete() {
        changeDetected = true;

        if (selectionON && startX >= 0) {

            int sy, ey, sx, ex;
            // Puts the selection in top-to-bottom order; ex is inclusive, so it is one less than
            // the exclusive end column.
            if (startY <= endY) {
                sy = startY;
                ey = endY;
                // On a single line a selection dragged leftwards has its start to the right of its
                // end, so the ends are swapped.
                if (startY == endY && startX > endX) {
                    sx = endX;
                    ex = startX - 1;
                } else {
                    sx = startX;
                    ex = endX - 1;
                }
            } else {
                sy = endY;
                ey = startY;
                sx = endX;
                ex = startX - 1;
            }

            StringBuilder s = new StringBuilder();
            s.append(rtf.getLineText(sy), 0, sx);

            // The tail after the selection is kept only when the selection ends before the end of
            // the last line.
            if (ex < rtf.getLineLength(ey)) {
                s.append(rtf.getLineText(ey).substring(ex + 1));
            }

            // Remove selected lines.
            int linesToDelete = ey + 1 - sy;
            cursorYPos = sy;

            // Remove row from data model.
            for (int i = 0; i < linesToDelete; i++) {
                removeRow();
            }

            // Save current text content in model.
            if (s.length() > 0 || sy < rtf.row.size()) {
                rtf.write(sy, createRow(s.toString()));
            }

            // Update view.
            com.setLength(0);
            com.append(rtf.getLineText(sy));
            position = sx;
            startY = -1;
            startX = -1;
            cursorYPos = sy;
            horizontal = rtf.getHorizontalMax();
            selectionON = false;

            // False means a selection was removed; true means nothing was selected and the caller
            // may do an ordinary delete.
            return false;
        }
        return true;
    }

    @Override
    void enter() {
        delete();

        // Remove row from text in UI
        if (cursorYPos < rtf.row.size()) {
            removeRow();
        }

        // Save current row up to cursor.
        rtf.write(cursorYPos, createRow(com.substring(0, position)));

        cursorYPos++;

        // Text after cursor moves to the new line.
        String st = position < com.length() ? com.substring(position) : "";

        // Check indent level from previous line.
        int padding = 0;
        // Counts leading spaces, but never past the cursor, so the new line gets the same indent
        // as the split line.
        for (; padding < position && com.charAt(padding) == ' '; padding++)
            ;
        com.setLength(0);
        for (int i = 0; i < padding; i++) {
            com.append(' ');
        }

        // Add remaining row text.
        com.append(st);

        // The new line is written only when rows follow it; otherwise it stays only in com, past
        // the end of the model.
        if (cursorYPos < rtf.row.size()) {

            // Add new line to model.
            rtf.write(cursorYPos, createRow(com.toString()));
        }
        horizontal = rtf.getHorizontalMax();
        position = padding;
        updateRequired = true;
        update();
    }

    /**
     * Highlights current text row in EditWindow.
     * @param g Graphics context.
     * @param yPos Vertical position of text.
     */
    @Override
    protected void highlightCL(Graphics g, int yPos) {
        Color c = g.getColor();
        g.setColor(Color.CYAN);
        g.fillRect(0, yPos + fontPadding - debugWindowRowHeight, window.getWidth(), debugWindowRowHeight);
        g.setColor(c);
    }

    @Override
     void keyDown() {
        blink = false;
        blinkCount = 15;

        // Store changed row to entry.
        if (cursorYPos < rtf.row.size() - 1) {

            // Remove row from text in UI
            removeRow();
            // Write chages to current row in model.
            rtf.write(cursorYPos, createRow(com.toString()));

            cursorYPos++;
            // Replace current line with line after cursor position.
            com.setLength(0);
            com.append(rtf.getLineText(cursorYPos));
            // Keep position inside the new line.
            if (position > com.length()) {
                position = com.length();
            }
        }
        update();
        setSelection();
    }

    @Override
    protected void keyLeft() {
        if (position > startCommandPos) {
            position--;
            update();
            setSelection();
            updateRequired = true;
        } else if (cursorYPos > 0) {
            // At the start of a line, moving left wraps to the end of the previous line.
            keyUp();
            position = com.length();
        }
    }

    @Override
    protected void keyRight() {
        if (position < com.length()) {
            position++;
            update();
            setSelection();
            updateRequired = true;
        } else if (cursorYPos < rtf.row.size() - 1) {
            // At the end of a line, moving right wraps to the start of the next line.
            keyDown();
            position = 0;
        }
    }

    @Override
    void keyUp() {
        blink = false;
        blinkCount = 15;

        // Store changed row to entry.
        if (cursorYPos > 0) {

            // Remove row from text in UI
            if (cursorYPos < rtf.row.size()) {
                removeRow();
            }

            // Write chages to current row in model.
            rtf.write(cursorYPos, createRow(com.toString()));
            cursorYPos--;
            // Replace current line with line before cursor position.
            com.setLength(0);
            com.append(rtf.getLineText(cursorYPos));
            // Keep position inside the new line.
            if (position > com.length()) {
                position = com.length();
            }
        }
        update();
        setSelection();
    }

    private void setSelection() {
        selectionON = shiftDown;
        if (shiftDown) {
            endX = position;
            endY = cursorYPos;
        } else {
            startY = -1;
            startX = -1;
        }

        // Record new row when moving cursor
        if ((recorderMode & 4) == 0) {
            recordHistory();
            recorderMode &= 1;
            recorderMode |= 4;
        }
        recordHistory();
    }

    @Override
    public void setFont(Font f) {
        super.setFont(f);
        lineNumbers.setFont(f);
    }

    @Override
    void setCursorPosition(int posX, int posY) {
        // A posY of -1 means the last row.
        int newCursorYPos = posY == -1 ? rtf.row.size() - 1 : posY;

        // Remove row from text in UI
        if (cursorYPos < rtf.row.size()) {
            removeRow();
        } else if (cursorYPos == rtf.row.size()) {
            newCursorYPos = cursorYPos;
        }

        // Store changed value of current line.
        rtf.write(cursorYPos, createRow(com.toString()));

        cursorYPos = newCursorYPos;
        // Find new line to show in UI
        if (cursorYPos >= 0) {
            com.setLength(0);
            com.append(rtf.getLineText(cursorYPos));
            // Keep position inside the new line.
            if (position > com.length()) {
                position = com.length();
            }
        }

        // An X out of range, including -1, puts the cursor at the end of the line.
        if (posX >= 0 && posX < com.length()) {
            position = posX;
        } else {
            position = com.length();
        }
    }

    @Override
    protected void applyDelete() {
        if (position >= 0 && com.length() > position) {
            // Prepare history for possible undo.
            historyRecorder.append(com.charAt(position));
            // Remove character at cursor position.
            com.deleteCharAt(position);
        } else if (com.length() == position && cursorYPos < rtf.row.size() - 1) {
            // Concatenate current line and next line.
            StringBuilder s = new StringBuilder(com);
            s.append(rtf.getLineText(cursorYPos + 1));

            // Remove two lines.
            removeRow();
            removeRow();

            // Store new content to current line.
            com.setLength(0);
            com.append(s);
            rtf.write(cursorYPos, createRow(s.toString()));
        }
    }

    @Override
    protected void applyBackspace() {
        if (position > 0) {
            position--;
            // Prepare history for possible undo.
            historyRecorder.append(com.charAt(position));
            // Remove character before cursor position.
            com.deleteCharAt(position);
        } else if (position == 0 && cursorYPos > 0) {
            // Concatenate current and previous line.
            StringBuilder s = new StringBuilder(rtf.getLineText(cursorYPos - 1));
            // The cursor lands where the previous line's text ended.
            position = s.length();
            s.append(com.toString());

            // The current row is removed only if it is stored; the previous row is always removed,
            // and the joined text replaces it.
            if (cursorYPos < rtf.row.size()) {
                removeRow();
            }
            cursorYPos--;
            removeRow();

            // Store new content to current line.
            com.setLength(0);
            com.append(s);
            rtf.write(cursorYPos, createRow(s.toString()));
        }
    }

    /**
     * Removes the row at the cursor from the data model.
     */
    protected void removeRow() {
        rtf.row.remove(cursorYPos);
    }

    /**
     * Draws blinking cursor.
     * @param g graphics context.
     * @param yPos Vertical position for cursor.
     */
    @Override
    protected void drawBlink(Graphics g, int yPos) {
        // In insert mode the cursor is a block one character wide; otherwise it is a 2-pixel bar.
        int cursorSize = insert ? fontWidth : 2;
        Color currentColor = g.getColor();
        g.setColor(Color.BLACK);
        // XOR drawing makes a second draw at the same place erase the cursor, which gives the
        // blink.
        g.setXORMode(Color.WHITE);

        g.fillRect((position - rtf.displayStartH) * fontWidth - fontLead, yPos + fontPadding - debugWindowRowHeight, cursorSize, debugWindowRowHeight);
        g.setColor(currentColor);
        g.setPaintMode();
    }

    @Override
    protected void refreshUI() {
        // The line numbers are repainted so they follow scrolling and changes in the row count.
        lineNumbers.repaint();
        super.refreshUI();
    }
}
