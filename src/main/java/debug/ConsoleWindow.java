/*
 * Implements a scrolling text console drawn onto a Swing component: output rows are held in rtf,
 * and one editable command line in com starts with a prompt and is drawn at row cursorYPos. Key
 * and mouse adapters edit the command line, move a character-grid selection from (startX, startY)
 * to (endX, endY) and use the system clipboard. A background thread started by startBlinker
 * toggles the caret, auto-scrolls during drags and repaints whenever updateRequired is set. Enter
 * sends the line through processRow, which echoes it, stores it in a numbered history, handles cd,
 * cls, dir and ls itself and passes any other command to the subclass's command method. setFont
 * must run before input or resizing, because pixel positions are divided by the font metrics it
 * caches.
 */
package debug;

import app.Application;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public abstract class ConsoleWindow {


    /**
     * Collects the characters typed, deleted or backspaced since the last recordHistory call.
     * recordHistory is an empty hook here, so only an override can read or reset this buffer.
     */
    final StringBuilder historyRecorder = new StringBuilder();
    ArrayList<History> historyRecords = new ArrayList<>();
    int currentHistoryPos = 0;
    /**
     * Bit flags: 0x1 mirrors insert mode and is toggled by the Insert key, 0x2 marks a run of
     * Delete presses and 0x4 a run of Backspace presses. recordHistory is called whenever a run of
     * a new kind starts, so each typing, delete or backspace streak is bounded by calls.
     */
    int recorderMode = 0;
    private int recorderPosX = 0;
    private int recorderPosY = 0;

    public Font boldFont, normalFont;
    private boolean mousePressed = false;
    boolean selectionON = false;
    private File[] files;
    String command = "";
    private boolean historyON;
    /**
     * Set from the event thread and read by the blinker thread, which clears it and repaints;
     * volatile makes the write visible across the two threads.
     */
    volatile boolean updateRequired = false;
    /**
     * Widest column count seen so far: each written row's length plus one, and at least the prompt
     * length. It sets the horizontal scroll range.
     */
    int horizontal;
    private volatile boolean isRunning = false;
    private boolean dragUP, dragDown;
    private int visible;
    private int visibleH;
    private int dragValue;
    /**
     * Index of the first row drawn at the top of the window; the vertical scroll bar's adjustment
     * listener keeps it equal to the bar's value.
     */
    int displayStart = 0;
    private String commandString = "> ";
    /**
     * Columns before this index in com belong to the prompt, so keyLeft and applyBackspace never
     * move the caret into it or delete from it.
     */
    int startCommandPos = commandString.length();
    boolean insert;
    boolean blink;
    int fontLead;
    protected int fontWidth;
    protected int fontPadding;
    protected int debugWindowRowHeight;
    /**
     * The editable line, prompt included. It is drawn in place of row cursorYPos and handed whole
     * to processRow on Enter.
     */
    protected final StringBuilder com = new StringBuilder(commandString);
    /**
     * Caret index into com, kept between startCommandPos and com.length().
     */
    protected int position = commandString.length();
    public final JPanel consoleWindow;
    private final JScrollBar scrollBar = new JScrollBar(Adjustable.VERTICAL);
    private final JScrollBar scrollBarH = new JScrollBar(Adjustable.HORIZONTAL);
    public RTF rtf = new RTF();
    private final Map<Integer, String> history = new TreeMap<>();
    private int historyPosition = 0;
    private boolean allowEdit = false;
    /**
     * Row where the command line is drawn. Each write adds a row and moves it down by one, and cls
     * resets it to 0.
     */
    public int cursorYPos = 0;
    Color background = Color.BLACK;
    private int currentWidth = 0;
    boolean shiftDown;
    public final JComponent window;
    int blinkCount;

    /**
     * Runs on its own thread, ticking every 20 ms, until stopBlinker clears isRunning. Each tick
     * scrolls by dragValue while a drag is held past an edge. Every 15 ticks (about 300 ms plus
     * work time) it flips blink and calls scheduledTask. It repaints when updateRequired was set,
     * so event handlers only mark the flag and do not paint directly.
     */
    private final Runnable blinker = new Runnable() {
        @Override
        public void run() {
            isRunning = true;
            while (isRunning) {
                // Keep scrolling while a selection is dragged past the visible area
                if (dragUP) {//Dragging UP
                    if (displayStart > 0) {
                        // Example: with displayStart 10 and dragValue -2, the view moves to row 8
                        // and the selection end follows to the new top row.
                        scrollBar.setValue(displayStart + dragValue);
                        endY = displayStart;
                    } else endX = 0;
                } else if (dragDown) { //Dragging Down
                    if (displayStart + visible < rtf.row.size()) {
                        scrollBar.setValue(displayStart + dragValue);
                        endY = displayStart + visible - 1;
                    }
                }
                if (++blinkCount >= 15) {
                    blinkCount = 0;
                    blink = !blink;
                    updateRequired = true;
                    scheduledTask();
                }
                if (updateRequired) {
                    updateRequired = false;
                    refreshUI();
                }

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    private final KeyAdapter keyAdapter = new KeyAdapter() {

        @Override
        public void keyPressed(KeyEvent e) {
            // Key presses are ignored while a mouse button is held, so typing cannot interfere
            // with a drag selection. Navigation keys arrive here by key code; characters,
            // including control characters, arrive in keyTyped by char value.
            if (mousePressed) return;
            int key = e.getKeyCode();
            switch (key) {
                case KeyEvent.VK_SHIFT:
                    // Holding Shift repeats keyPressed, and this flag keeps the anchor from being
                    // reset on each repeat. When no selection is active, both ends are pinned to
                    // the caret so a later Shift-click extends from there.
                    if (!shiftDown) {//Prevent repeat
                        shiftDown = true;
                        if (!selectionON) {
                            startX = endX = position;
                            startY = endY = cursorYPos;
                        }
                    }
                    break;
                case KeyEvent.VK_UP:
                    keyUp();
                    break;
                case KeyEvent.VK_DOWN:
                    keyDown();
                    break;
                case KeyEvent.VK_LEFT:
                    keyLeft();

                    break;
                case KeyEvent.VK_RIGHT:
                    keyRight();

                    break;
                case KeyEvent.VK_INSERT:
                    recordHistory();
                    // Insert toggles overwrite mode: while insert is true, insertChar replaces the
                    // character under the caret and drawBlink draws a taller caret.
                    insert = !insert;
                    recorderMode ^= 0x1;
                    updateRequired = true;
                    break;
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (mousePressed) return;
            char key = e.getKeyChar();
            switch (key) {
                case KeyEvent.VK_ENTER:
                    enter();
                    recordHistory();

                    break;
                case KeyEvent.VK_ESCAPE:
                    // Escape drops any recalled history entry and shows a bare prompt again,
                    // because history.size() is one past the last key.
                    if (historyPosition != history.size()) updateCMD(history.size());
                    break;
                case KeyEvent.VK_BACK_SPACE:
                    // Only the first Backspace of a run calls recordHistory. The 0x4 flag then
                    // covers the following presses in the same run, and the 0x1 insert bit is
                    // kept.
                    if ((recorderMode & 0x4) == 0) {
                        recordHistory();
                        recorderMode &= 0x1;
                        recorderMode |= 0x4;
                    }
                    // delete() is a hook that returns true here; an override that returns false
                    // stops the single-character removal.
                    if (delete()) applyBackspace();
                    update();
                    updateRequired = true;
                    break;
                case KeyEvent.VK_DELETE:
                    if ((recorderMode & 0x2) == 0) {
                        recordHistory();
                        recorderMode &= 0x1;
                        recorderMode |= 0x2;
                    }
                    if (delete()) applyDelete();
                    update();
                    updateRequired = true;
                    break;
                case KeyEvent.VK_TAB:
                    // Tab becomes three spaces through the single-line paste path, so the spaces
                    // are appended at the end of com, not at the caret.
                    paste(new String[]{"   "});
                    break;
                // Character codes 25 and 26 are swallowed so they are not inserted. Code 3 copies
                // the selection, 24 copies and then calls delete(), 1 selects all rows and 22
                // pastes from the clipboard.
                case 25:
                    break;
                case 3:
                    copy(false);
                    break;
                case 24:
                    copy(true);
                    break;
                case 26:
                    break;
                case 1:
                    selectAll();
                    break;
                case 22:
                    paste();
                    break;
                default:
                    // Typing after a Delete or Backspace run closes that run with a recordHistory
                    // call and clears both run bits.
                    if ((recorderMode & 0x6) != 0) {
                        recordHistory();
                        recorderMode &= 0x1;
                    }
                    // Other control characters are shown in caret notation: code 5 becomes '^'
                    // followed by (char)(5 + 'A' - 1), which is 'E'.
                    if (key < ' ') insert("^" + (char) (key + 'A' - 1));
                    else insert(key);
                    updateRequired = true;
                    break;
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            int key = e.getKeyCode();
            switch (key) {
                case KeyEvent.VK_SHIFT:
                    shiftDown = false;
                    break;
            }
        }
    };


    /**
     * Selection anchor (startX, startY) and moving end (endX, endY), in columns and rows of the
     * whole buffer rather than of the view. A startX of -1 means there is no selection.
     */
    int startX, startY, endX, endY;
    /**
     * Converts pixel positions to grid cells by dividing by fontWidth and debugWindowRowHeight and
     * adding the scroll offsets, then clamps them to existing rows and line lengths.
     */
    private final MouseAdapter mouseAdapter = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            final JComponent comp = (JComponent) e.getSource();
            comp.requestFocusInWindow();
            if (SwingUtilities.isRightMouseButton(e)) {
                // A right click only clears the selection anchor; the caret and cursor row are
                // left alone.
                startX = -1;
            } else {
                // Example: with fontWidth 8, a click at x=43 lands in column 5, plus
                // rtf.displayStartH when the view is scrolled horizontally.
                int posX = e.getX() / fontWidth + rtf.displayStartH;
                if (posX < 0) posX = 0;
                int posY = e.getY() / debugWindowRowHeight;
                if (posY < 0) posY = 0;
                posY += displayStart;
                // A click below the last row snaps to that row. Otherwise the column is clamped to
                // the clicked line's length.
                if (posY > rtf.row.size() - 1) {
                    posY = rtf.row.size() - 1;
                } else {
                    int x = rtf.getLineLength(posY);
                    if (posX > x) posX = x;
                }
                endY = posY;
                // With no rows at all, posY becomes -1 and the column is marked invalid too.
                if (posY < 0) posX = -1;
                // Shift-click keeps the earlier anchor and moves only the end. A plain click
                // starts a new anchor with no end yet (endX -1), so nothing is highlighted until a
                // drag.
                if (shiftDown) {//Shift
                    endX = posX;
                } else {
                    endX = -1;
                    startX = posX;
                    startY = posY;
                }

                setCursorPosition(posX, posY);
            }
            updateRequired = true;
            mousePressed = true;
            selectionON = shiftDown;
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation() * 5);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);
            dragUP = dragDown = mousePressed = false;
            if (allowEdit) {
                // When editing is allowed and the cursor row differs from the anchor row on
                // release, that row's stored text is loaded into com and becomes the line being
                // edited.
                if (cursorYPos != startY) {
                    com.setLength(0);
                    com.append(rtf.getLineText(cursorYPos));
                }
            }
        }

        public void mouseDragged(MouseEvent e) {
            super.mouseDragged(e);
            // There is nothing to select in an empty buffer.
            if (rtf.row.size() < 1) return;
            endX = e.getX() / fontWidth + rtf.displayStartH;
            if (endX < 0) endX = 0;
            int newY = e.getY() / debugWindowRowHeight;
            // The row is recomputed, and edge tracking updated, only when the mouse crosses into a
            // different row.
            if (newY + displayStart != endY) {
                endY = newY;
                // A position above the window sets dragUP with a negative dragValue, the number of
                // rows above the top. The blinker thread then scrolls by that amount each tick
                // while the selection end stays on the top visible row.
                if (dragUP = endY < 0) {
                    dragValue = endY;
                    endY = 0;
                    if (displayStart == 0) endX = 0;
                }
                // Example: with 20 visible rows and the mouse at row 23, dragDown is set,
                // dragValue is 3, and endY becomes 20 before displayStart is added.
                if (dragDown = endY > visible) {
                    dragValue = endY - visible;
                    endY = visible;
                }
                (endY) += displayStart;
                int lastRow = rtf.row.size() - 1;
                if (endY > lastRow) {
                    endY = lastRow;
                    if (lastRow < rtf.row.size()) endX = rtf.getLineLength(lastRow);
                }
                // The horizontal scroll returns to the left edge on every row change.
                scrollBarH.setValue(0);

            }
            // The end column is clamped to its row's length; an invalid column resets to 0.
            if (endX >= 0 && endY < rtf.row.size()) {
                int x = rtf.getLineLength(endY);
                if (endX > x) endX = x;
            } else {
                endX = 0;
            }
            // In edit mode the caret follows the drag end, so releasing the button leaves it at
            // the last dragged cell.
            if (allowEdit) {
                cursorYPos = endY;
                position = endX;
            }
            updateRequired = true;
            selectionON = true;
        }
    };

    /**
     * Builds the drawing component and wraps it with a vertical scroll bar on the right and a
     * horizontal one along the bottom. Their listeners copy the bar values into displayStart and
     * rtf.displayStartH. The file list for dir is first read here from Application.currentDir.
     */
    public ConsoleWindow() {
        files = Application.currentDir.listFiles();
        window = new JComponent() {
            {
                // Disabling focus traversal keys lets Tab reach keyTyped instead of moving focus.
                setFocusTraversalKeysEnabled(false);
            }

            // Paints rows from displayStart down until the window height is filled. The selection
            // is first normalized so (sx, sy) comes before (ex, ey), then shifted by the
            // horizontal scroll. For a one-row selection dragged leftward, the two columns are
            // swapped.
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setColor(background);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Color.GREEN);
                int sy, ey, sx, ex;
                if (startY <= endY) {
                    sy = startY;
                    ey = endY;
                    if (sy == ey && startX > endX) {
                        sx = endX - rtf.displayStartH;
                        ex = startX - rtf.displayStartH;
                    } else {
                        sx = startX - rtf.displayStartH;
                        ex = endX - rtf.displayStartH;
                    }
                } else {
                    sy = endY;
                    ey = startY;
                    sx = endX - rtf.displayStartH;
                    ex = startX - rtf.displayStartH;
                }
                int pos = displayStart, yPos = -fontPadding;
                // highlight starts true only when the selection began above the first visible row
                // and ends at or after it, so a selection already in progress continues from
                // column 0.
                boolean highlight = startX >= 0 && pos > sy && pos <= ey;
                if (sy < pos || sx < 0) {
                    sx = 0;
                }
                for (int i = 0; i * debugWindowRowHeight < getHeight(); i++, pos++) {
                    yPos += debugWindowRowHeight;
                    if (pos == cursorYPos) highlightCL(g, yPos);
                    // The cursor row is measured from com, except while editing with the mouse
                    // held, when the stored row is used so the drag sees the buffer text.
                    int rowLength = pos == cursorYPos && (!mousePressed || !allowEdit) ? com.length() : rtf.getDrawSize(pos);
                    if (rowLength >= 0) {
                        highlight |= pos == sy && startX >= 0 && endX >= 0;
                        if (highlight && rowLength > 0) {
                            // Rows before the last selected row are highlighted to their full
                            // length and keep highlight on for the next row; the last row stops at
                            // ex. Example: sx 2 and ex 6 on a 10-column row give a 4-column box
                            // from column 2. After the first highlighted row, sx drops to 0 so
                            // later rows start at the left edge.
                            int width = (highlight = pos < ey) ? rowLength : ex;
                            width -= sx;
                            if (width > 0) {
                                if (width > rowLength) width = rowLength;
                                enableHighlight(g);
                                g.fillRect(sx * fontWidth, yPos + fontPadding - debugWindowRowHeight, width * fontWidth, debugWindowRowHeight);
                                g.setPaintMode();
                                g.setColor(Color.GREEN);
                            }
                            sx = 0;
                        }
                    }
                    if (pos == cursorYPos && (!mousePressed || !allowEdit)) {
                        g.setColor(Color.CYAN);
                        if (rtf.displayStartH < com.length()) drawCommandLine(g, yPos);
                    } else rtf.processLine(g, yPos, pos);
                    // A negative size from rtf.getDrawSize ends painting once that row has been
                    // handed to processLine.
                    if (rowLength < 0) break;
                    // The caret is drawn only on blink-on frames, and only when its column is not
                    // scrolled off to the left.
                    if (blink && pos == cursorYPos) if (position >= rtf.displayStartH)
                        drawBlink(g, yPos);
                }
            }

            @Override
            public void setFont(Font font) {
                super.setFont(font);
                // Metrics are cached for the grid: column width from 'W', row height from the font
                // height, and descent as padding below the baseline. Every pixel-to-cell division
                // elsewhere uses them, so they stay zero until a font is set.
                FontMetrics fm = getFontMetrics(font);
                fontLead = fm.getLeading();
                fontWidth = fm.charWidth('W');
                fontPadding = fm.getMaxDescent();
                debugWindowRowHeight = fm.getHeight();
            }

            @Override
            public Dimension getPreferredSize() {
                return getMinimumSize();
            }

            @Override
            public Dimension getMinimumSize() {
                // Preferred and minimum size both request an 80-column by 25-row grid in the
                // current font.
                return new Dimension(80 * fontWidth, 25 * debugWindowRowHeight);
            }
        };

        consoleWindow = new JPanel(new BorderLayout());
        consoleWindow.add(window, BorderLayout.CENTER);
        consoleWindow.add(scrollBar, BorderLayout.EAST);
        consoleWindow.add(scrollBarH, BorderLayout.SOUTH);

        consoleWindow.addComponentListener(new ComponentAdapter() {
            // Recomputes how many rows and columns fit the new size, then pulls the scroll
            // positions back if the view now runs past the content.
            @Override
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                visible = window.getHeight() / debugWindowRowHeight;
                visibleH = window.getWidth() / fontWidth;
                // Example: with 100 rows, 30 visible and displayStart 80, the check gives 110 >
                // 101, so the value becomes 71. The horizontal scroll is pulled back the same way
                // against horizontal.
                if (visible + displayStart > rtf.row.size() + 1) {
                    scrollBar.setValue(rtf.row.size() + 1 - visible);
                } else {
                    updateScrollbar();
                }
                if (visibleH + scrollBarH.getValue() > horizontal + 1) {
                    scrollBarH.setValue(horizontal + 1 - visibleH);
                }
                updateScrollbarH();
            }
        });

        scrollBar.addAdjustmentListener(e -> {
            displayStart = scrollBar.getValue();
            updateRequired = true;
        });
        scrollBarH.addAdjustmentListener(e -> {
            rtf.displayStartH = scrollBarH.getValue();
            updateRequired = true;
        });

        scrollBar.addMouseWheelListener(mouseAdapter);
        window.addKeyListener(keyAdapter);

        window.addMouseListener(mouseAdapter);
        window.addMouseMotionListener(mouseAdapter);
        window.addMouseWheelListener(mouseAdapter);
        // Starting with no selection anchor keeps paintComponent and copy from treating the
        // zero-initialized coordinates as a selection.
        startX = startY = -1;
    }

    public void allowEdit(boolean set) {
        allowEdit = set;
    }

    /**
     * Hook for the selection colour; paintComponent restores green after each highlighted row.
     */
    protected void enableHighlight(Graphics g) {
        g.setColor(Color.BLUE);
    }

    /**
     * Hook called with the cursor row's baseline before anything is drawn on that row; empty here.
     */
    protected void highlightCL(Graphics g, int yPos) {
    }


    protected void drawBlink(Graphics g, int yPos) {
        // In overwrite mode the caret is a tall block reaching up from the descent line; otherwise
        // it is a low bar as tall as the descent. XOR mode inverts the text underneath, and paint
        // mode is restored afterwards so later drawing is not XORed.
        int cursorSize = insert ? debugWindowRowHeight - fontPadding : fontPadding;
        //Paint blink
        g.setXORMode(Color.BLACK);
        g.fillRect((position - rtf.displayStartH) * fontWidth - fontLead, yPos + fontPadding - cursorSize, fontWidth, cursorSize);
        g.setPaintMode();
    }

    protected void drawCommandLine(Graphics g, int yPos) {
        // Draws com starting at the first horizontally scrolled column; paintComponent calls this
        // only when that column lies inside com.
        g.drawString(com.substring(rtf.displayStartH), 0, yPos);

    }

    /**
     * Replaces the prompt and resets the command line to it, discarding anything typed. The caret
     * and the left editing limit both move to the prompt's end.
     */
    public void setCommandString(String text) {
        commandString = text;
        com.setLength(0);
        com.append(text);
        startCommandPos = position = com.length();
        if (horizontal < commandString.length()) horizontal = commandString.length();
    }

    /**
     * Appends to the command line as if typed and moves the caret to the end, without any history
     * recording.
     */
    public void writeCommand(String text) {
        com.append(text);
        position = com.length();
        updateRequired = true;
    }

    protected void refreshUI() {
        window.repaint();
    }

    /**
     * Hook run on the blinker thread at each caret flip.
     */
    protected void scheduledTask() {
    }


    /**
     * Reapplies a recorded edit. The caret moves to the record's position, which is kept in
     * recorderPosX and recorderPosY; for type 0 the text is inserted back and the caret placed
     * after it. Other types do nothing.
     */
    private void redo(History record) {
        setCursorPosition(record.pos, record.line);
        recorderPosX = position;
        recorderPosY = cursorYPos;
        switch (record.type) {
            case 0:
                com.insert(record.pos, record.text);
                setCursorPosition(record.pos + record.text.length(), record.line);
                break;
            default:
                break;
        }
    }

    /**
     * Reverses a type 0 record by removing its text from com at the stored position; the console
     * printout shows the history position and the record.
     */
    private void undo(History record) {
        setCursorPosition(record.pos, record.line);
        recorderPosX = position;
        recorderPosY = cursorYPos;
        System.out.println(historyPosition + ":" + record.text + "  " + record.pos + "," + record.line);
        switch (record.type) {
            case 0:
                com.replace(record.pos, record.pos + record.text.length(), "");
                break;
            default:
                break;
        }
    }

    /**
     * Empty hook called at the start of each typing, delete or backspace run, on Enter and on
     * Insert.
     */
    protected void recordHistory() {
    }


    protected void keyLeft() {
        if (position > startCommandPos) {
            position--;
            update();
            updateRequired = true;
        }
    }

    protected void keyRight() {
        if (position < com.length()) {
            position++;
            update();
            updateRequired = true;
        }
    }

    /**
     * Selects from column 0 of row 0 through the end of the last row; an empty buffer leaves the
     * selection unchanged.
     */
    public void selectAll() {
        if (rtf.row.size() > 0) {
            endY = rtf.row.size() - 1;
            endX = rtf.getLineLength(endY);
            startY = 0;
            startX = 0;
            updateRequired = true;
            selectionON = true;
        }
    }

    /**
     * The removed character is added to historyRecorder before it is deleted, so a recorder can
     * restore it.
     */
    protected void applyBackspace() {
        if (position > startCommandPos) {
            position--;
            historyRecorder.append(com.charAt(position));
            com.deleteCharAt(position);
        }
    }

    protected void applyDelete() {
        // Delete removes the character under the caret and leaves the caret where it is; at the
        // end of com it does nothing.
        if (position >= startCommandPos && com.length() > position) {
            historyRecorder.append(com.charAt(position));
            com.deleteCharAt(position);
        }
    }

    /**
     * Rebuilds the command line as the prompt plus history entry pos; a pos with no entry, such as
     * history.size(), gives a bare prompt. Clearing historyON makes the next Down step advance by
     * one.
     */
    private void updateCMD(int pos) {
        historyPosition = pos;
        com.setLength(0);
        com.append(commandString);
        if (history.containsKey(pos)) com.append(history.get(pos));
        position = com.length();
        updateRequired = true;
        historyON = false;
    }


    /**
     * Example: after three commands historyPosition is 3. Up shows entry 2, Up again entry 1, Down
     * entry 2, and Down again reaches position 3, which has no entry and shows an empty prompt.
     */
    void keyUp() {
        if (historyPosition > 0) updateCMD(--historyPosition);
    }

    void keyDown() {
        if (historyPosition < history.size()) updateCMD(historyPosition + (historyON ? 0 : 1));
    }

    /**
     * The whole line, prompt included, goes to processRow after the command line has been reset.
     * Output written by the command therefore appears below the echo, with the fresh prompt after
     * it.
     */
    void enter() {
        String out = com.toString();
        com.setLength(0);
        com.append(commandString);
        position = com.length();
        processRow(out);
        updateRequired = true;
    }

    /**
     * Hook for removing selected text; returning true lets Backspace and Delete go on to remove
     * one character.
     */
    boolean delete() {
        return true;
    }

    /**
     * Copies the selected cells to the system clipboard, with rows joined by "\n". The end column
     * is exclusive: ex is taken as endX - 1 and then incremented, so a selection from column 2 to
     * column 5 on one row copies substring(2, 5). Across several rows, the first row is taken from
     * sx, middle rows whole, and the last up to ex clamped to its length. With delete set,
     * delete() is called whether or not a selection existed.
     */
    public void copy(boolean delete) {
        if (startX != -1 && endX != -1) {
            StringBuilder s = new StringBuilder();
            int sy, ey, sx, ex;
            if (startY <= endY) {
                sy = startY;
                ey = endY;
                sx = startX;
                ex = endX - 1;
            } else {
                sy = endY;
                ey = startY;
                sx = endX;
                ex = startX - 1;
            }
            if (sy != ey) {
                String text = rtf.getLineText(sy).substring(sx);
                s.append(text).append("\n");
                while (++sy != ey) {
                    s.append(rtf.getLineText(sy)).append("\n");
                }
                text = rtf.getLineText(sy);
                if (++ex > text.length()) ex = text.length();
                text = text.substring(0, ex);
                s.append(text);
            } else {
                if (startX > endX) {
                    sx = endX;
                    ex = startX - 1;
                }
                ex++;
                String text = rtf.getLineText(sy);
                if (ex > text.length()) ex = text.length();
                text = text.substring(sx, ex);
                s.append(text);
            }
            StringSelection stringSelection = new StringSelection(s.toString());
            Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            clpbrd.setContents(stringSelection, null);
        }
        if (delete) delete();
    }

    /**
     * Joins every row with "\n", using com for the cursor row, and includes the cursor row even
     * when it lies past the stored rows. The bytes use the platform default charset.
     */
    public byte[] getAll() {
        StringBuilder s = new StringBuilder();
        int lines = Math.max(rtf.row.size(), cursorYPos + 1);
        for (int i = 0; i < lines; i++) {
            s.append(getLine(i));
            if (i != lines - 1) s.append("\n");
        }
        return s.toString().getBytes();
    }

    /**
     * Tabs become three spaces, and the text is split on LF or CRLF before going to
     * paste(String[]).
     */
    public void paste() {
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = c.getContents(null);
        if (t == null) return;
        if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                String result = ((String) t.getTransferData(DataFlavor.stringFlavor)).replaceAll("\t", "   ");
                paste(result.split("\\r?\\n"));
            } catch (UnsupportedFlavorException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A single line is appended to the end of the command line. With several lines, each is run as
     * a command: the first is joined to whatever was already typed after the prompt, and every
     * line gets the prompt prefixed so processRow strips it the usual way. The command line is
     * then left empty.
     */
    public void paste(String[] s) {
        if (s.length == 1) {
            com.append(s[0]);
            position = com.length();
            updateRequired = true;
        } else {
            s[0] = com.substring(commandString.length()) + s[0];
            for (String line : s) processRow(commandString + line);
            com.setLength(0);
            com.append(commandString);
            position = com.length();
            updateRequired = true;
        }
    }

    /**
     * Runs a command as if it had been typed after the prompt, without touching the current
     * command line.
     */
    public void auto(String command) {
        processRow(commandString + command);
    }

    /**
     * Receives every command that processRow does not handle itself, already split by
     * Convert.parse with the first element lower-cased.
     */
    protected abstract void command(String[] arg);

    /**
     * Hook for moving the caret to a grid cell; empty here, so clicks change only the selection.
     */
    void setCursorPosition(int posX, int posY) {
    }

    /**
     * Starts the blinker thread when isRunning is false, then brings the scroll bars and the
     * visible caret up to date.
     */
    public void startBlinker() {
        if (!isRunning) {
            new Thread(blinker, "Machine Monitor").start();
            update();
        }
    }

    public void stopBlinker() {
        isRunning = false;
    }

    /**
     * delete() runs first so an override can act before the character goes in; the selection
     * anchor is then cleared.
     */
    private void insert(char text) {
        delete();
        insertChar(text);
        update();
        startX = -1;
    }

    private void insert(String text) {
        delete();
        for (char c : text.toCharArray()) insertChar(c);
        update();
        startX = -1;
    }

    /**
     * In overwrite mode the character under the caret is removed first, except at the end of the
     * line, where the character is simply appended.
     */
    protected void insertChar(char text) {
        if (insert && position < com.length()) {
            com.deleteCharAt(position);
        }
        com.insert(position, text);
        position++;
        historyRecorder.append(text);
    }

    /**
     * Scrolls vertically to keep the cursor row visible, but only when the rows do not all fit.
     * Horizontally, once com is at least as wide as the window, the view follows the caret.
     * Example: with width 80, caret 100 and displayStartH 10, 100 - 80 > 10, so the view starts at
     * column 21. A shorter line scrolls back to column 0.
     */
    private void showCursor() {
        if (visible < rtf.row.size() + 1) {
            if (scrollBar.getValue() <= cursorYPos - visible) {
                scrollBar.setValue(cursorYPos - visible + 1);
            } else if (cursorYPos < scrollBar.getValue()) scrollBar.setValue(cursorYPos);
        }
        if (com.length() >= currentWidth) {
            if (position - currentWidth > rtf.displayStartH) {
                scrollBarH.setValue(position - currentWidth + 1);
            } else if (position < rtf.displayStartH) scrollBarH.setValue(position);
        } else {
            scrollBarH.setValue(0);
        }
    }

    /**
     * Each call adds exactly one row and moves the command line down one row; horizontal grows to
     * fit the row plus a caret column.
     */
    public void write(String text) {
        rtf.write(text);
        cursorYPos++;
        if (horizontal < text.length() + 1) horizontal = text.length() + 1;
    }

    public void write(CaptureState state) {
        rtf.write(state);
        cursorYPos++;
        if (horizontal < state.getLength() + 1) horizontal = state.getLength() + 1;
    }

    /**
     * Each line becomes its own row. String.split drops trailing empty pieces, so text ending in
     * "\n" adds no blank row.
     */
    public void writeln(String text) {
        String[] s = text.split("\n");
        for (String line : s) write(line);
    }

    public void writeln(String text, Color color) {
        String[] s = text.split("\n");
        for (String line : s) write(line, color);
    }

    /**
     * Called after most edits so the scroll ranges and the visible caret stay in step with the
     * rows and com.
     */
    public void update() {
        updateScrollbar();
        updateScrollbarH();
        showCursor();
    }

    public void write(String text, Color color) {
        rtf.write(text, color);
        cursorYPos++;
        if (horizontal < text.length() + 1) horizontal = text.length() + 1;
    }


    /**
     * The range covers the widest row or the command line plus a caret column, and the bar is
     * shown only when that is at least the window width. currentWidth, the number of visible
     * columns, is also used by showCursor.
     */
    void updateScrollbarH() {
        int h = Math.max(horizontal, com.length() + 1);
        scrollBarH.setVisible(h * fontWidth >= window.getWidth());
        scrollBarH.setMaximum(h + 1);
        currentWidth = window.getWidth() / fontWidth;
        scrollBarH.setVisibleAmount(currentWidth);
    }

    /**
     * One extra row in the maximum leaves room for the command line below the last stored row.
     */
    void updateScrollbar() {
        scrollBar.setVisible(rtf.row.size() * debugWindowRowHeight >= window.getHeight());
        scrollBar.setMaximum(rtf.row.size() + 1);
        scrollBar.setVisibleAmount(window.getHeight() / debugWindowRowHeight);
    }

    /**
     * Echoes the line in cyan, then takes the text after startCommandPos as the command. Nonempty
     * commands are stored under key history.size(), so keys stay 0, 1, 2 in order. historyPosition
     * moves on by one from wherever Up or Down left it, and historyON records that it is still
     * inside the list. Example: with three entries recalled to position 1, Enter stores key 3 and
     * sets the position to 2 with historyON true.
     */
    protected void processRow(String text) {
        write(text, Color.CYAN);
        if (text.length() > startCommandPos) {
            command = text.substring(startCommandPos).trim();
            if (command.length() > 0) {
                history.put(history.size(), command);
                historyPosition++;
                historyON = historyPosition < history.size();
            }
        }
        if (command.length() > 0) {
            // The command name is lower-cased after parsing, so the built-in names match in any
            // case.
            String[] arg = Convert.parse(command);
            arg[0] = arg[0].toLowerCase();
            switch (arg[0]) {
                case "cd":
                case "cd..":
                    write(cd(arg));
                    break;
                case "cls":
                    // cls drops all rows and resets the cursor row, scroll position and width to
                    // the prompt alone.
                    rtf.row.clear();
                    cursorYPos = 0;
                    updateScrollbar();
                    horizontal = commandString.length();
                    updateScrollbarH();
                    displayStart = 0;
                    break;
                case "dir":
                case "ls":
                    directory();
                    break;
                default:
                    command(arg);
                    break;
            }
        }
        update();
    }

    /**
     * Returns the message to print, starting with "\n"; with no argument it reports the current
     * folder. ".." or "cd.." moves to the parent and stays put at a root. Otherwise the argument
     * is tried relative to the current folder and then as a path of its own. If neither is a
     * folder, the current folder is kept and the not-found message is returned. A successful move
     * re-reads the file list used by dir.
     */
    private String cd(String[] arg) {
        File new_file;
        String cd;
        if (arg.length < 2 && !arg[0].equals("cd..")) return "\n" + Application.currentDir.getAbsolutePath();
        if (arg[0].equals("cd..") || arg[1].equals("..")) {
            new_file = Application.currentDir.getParentFile();
            if (new_file == null) new_file = Application.currentDir;
            Application.currentDir = new_file;
            files = Application.currentDir.listFiles();
        } else {
            if ((new_file = new File(Application.currentDir.getAbsoluteFile() + "/" + arg[1])).isDirectory() || (new_file = new File(arg[1])).isDirectory()) {
                Application.currentDir = new_file;
                files = Application.currentDir.listFiles();
            }
        }
        if (!new_file.isDirectory()) {
            cd = "\nThe system cannot find the path specified";
        } else cd = "\n" + Application.currentDir.getAbsolutePath();
        return cd;
    }

    /**
     * dir lists the files array, which is re-read only here, in cd and in the constructor, so
     * changes on disk appear after this call.
     */
    public void refreshDirectory() {
        files = Application.currentDir.listFiles();
    }

    /**
     * Writes a listing: a header, "." and ".." entries when a parent exists, then one row per
     * entry. Each row has a date and either "<DIR>" or the size padded to 18 columns. Totals of
     * files, bytes and free space come last. Each size is cast to int before being added to an int
     * total.
     */
    private void directory() {
        int file_count = 0, dir_count = 0;
        write("");
        write("Directory of " + Application.currentDir.getAbsolutePath());
        write("");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy  HH:mm a");
        int totalSize = 0;
        if (Application.currentDir.getParentFile() != null) {
            String h = simpleDateFormat.format(Application.currentDir.lastModified()) + "    <DIR>          ";
            write(h + ".");
            write(h + "..");
            dir_count = 2;
        }
        for (File file : files) {
            String h;
            if (file.isDirectory()) {
                h = simpleDateFormat.format(file.lastModified()) + "    <DIR>          ";
                dir_count++;
            } else {
                int fileSize = (int) file.length();
                totalSize += fileSize;
                h = simpleDateFormat.format(file.lastModified()) + DebugUtils.leftPad(18, fileSize) + " ";
                file_count++;
            }
            write(h + file.getName());
        }
        write(DebugUtils.leftPad(16, file_count) + " File(s)" + DebugUtils.leftPad(16, totalSize) + " bytes");
        write(DebugUtils.leftPad(16, dir_count) + " Dir(s)" + DebugUtils.leftPad(18, Application.currentDir.getFreeSpace()) + " bytes free");
        write("");
    }

    /**
     * Keeps a plain and a bold version of the font and passes the plain one to the component,
     * whose override recomputes the grid metrics.
     */
    public void setFont(Font f) {
        normalFont = f;
        boldFont = new Font(f.getFontName(), Font.BOLD, f.getSize());
        window.setFont(f);
    }

    /**
     * The cursor row comes from com; any other index must be a stored row.
     */
    public String getLine(int lineNumber) {
        return lineNumber == cursorYPos ? com.toString() : rtf.row.get(lineNumber).toString();
    }
}
