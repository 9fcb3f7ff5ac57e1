package debug;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;

/**
 * Rich text field. Holds the rows of a text window; lines are not wrapped.
 */
public class RTF {

    private final Color defaultColor = Color.GREEN;

    /**
     * Vertical pixel position of the row being drawn.
     */
    public int rowPosition;

    /**
     * Start positions on screen for horizontal scrolling.
     */
    public int displayStartH;

    public final ArrayList<RTFContent> row = new ArrayList<>();

    /**
     * Returns maximum row length for RTF.
     * @return Maximum horizontal drawing position.
     */
    int getHorizontalMax() {
        int horizontal = 0;
        for (RTFContent r : row) {
            if (r.getLength() > horizontal) {
                horizontal = r.getLength();
            }
        }
        return horizontal;
    }

    private class RTFDATA extends RTFContent {

        RTFDATA(byte data[]) {
            super(data);
        }

        @Override
        protected void processLine(Graphics g, int line) {
            String out = new String(data);
            if (displayStartH > 0) {
                // If the scroll offset is larger than the text, substring throws an exception.
                // processLine in RTF only calls this when the row is longer than the offset.
                out = out.substring(displayStartH);
            }
            g.drawString(out, 0, rowPosition);
        }

        @Override
        public String toString() {
            return new String(data);
        }

        @Override
        public int getLength() {
            // Counts characters of the text decoded with the platform encoding.
            return new String(data).length();
        }
    }

    /**
     * Text drawn in given color.
     */
    private class RTFFORMATED extends RTFDATA {

        final Color color;

        RTFFORMATED(byte data[], Color defaultColor) {
            super(data);
            color = defaultColor;
        }

        @Override
        protected void processLine(Graphics g, int line) {
            g.setColor(color);
            super.processLine(g, line);
            // Restores green, not the caller's previous colour.
            g.setColor(defaultColor);
        }
    }

    private class RTFState extends RTFContent {

        final CaptureState state;

        RTFState(CaptureState state) {
            super(state.data);
            this.state = state;
        }

        @Override
        protected void processLine(Graphics g, int line) {
            String out = toString();
            if (displayStartH > 0) {
                out = out.substring(displayStartH);
            }
            g.drawString(out, 0, rowPosition);
        }

        @Override
        public String toString() {
            return state.output();
        }

        @Override
        public int getLength() {
            return state.getLength();
        }
    }

    /**
     * Adds a row showing captured state.
     * @param state MemoryDump or similar.
     */
    public void write(CaptureState state) {
        RTFContent data = new RTFState(state);
        row.add(data);
    }

    public void write(String text, int pos) {
        RTFDATA data = new RTFDATA(text.getBytes());
        row.add(pos, data);
    }

    public void write(String text) {
        RTFDATA data = new RTFDATA(text.getBytes());
        row.add(data);
    }

    public void write(String text, Color color) {
        RTFDATA data = new RTFFORMATED(text.getBytes(), color);
        row.add(data);
    }

    public void write(int pos, RTFContent data) {
        row.add(pos, data);
    }

    /**
     * Draws the row at given position.
     *
     * @param g drawing context
     * @param rowPosition y pixel position of line to add
     * @param pos position of current string in source field.
     */
    public void processLine(Graphics g, int rowPosition, int pos) {
        this.rowPosition = rowPosition;
        // Positions past the last row draw nothing.
        if (pos < row.size()) {
            RTFContent r = row.get(pos);
            // Only processing line inside horizontal window, displayStartH.
            if (r.getLength() > displayStartH) {
                r.processLine(g, pos);
            }
        }
    }

    /**
     * Returns number of visible characters of a row.
     * @param pos Position in area.
     * @return -1 if pos is beyond the rows, otherwise number of characters visible.
     */
    public int getDrawSize(int pos) {
        if (pos < row.size()) {
            RTFContent r = row.get(pos);
            // Only processing line inside horizontal window, displayStartH.
            if (r.getLength() > displayStartH) {
                return r.getLength() - displayStartH;
            } else {
                return 0;
            }
        }
        return -1;
    }

    public String getLineText(int line) {
        // Past the end this returns "", which lets the editor treat the line after the last row as
        // empty.
        if (line < row.size()) {
            return row.get(line).toString();
        } else {
            return "";
        }
    }

    public int getLineLength(int line) {
        if (line < row.size()) {
            return row.get(line).getLength();
        } else {
            return 0;
        }
    }
}
