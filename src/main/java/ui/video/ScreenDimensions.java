/*
 * Draws a ScreenComponent's rectangle as a black outline on a cyan field and lets the user reshape
 * it with the mouse or pick a preset. A press records the point and a hit code from getMode. Drags
 * then set one or two edges to the mouse position through the clamped setters, or shift the whole
 * rectangle. After that the custom button is selected and the subclass's applyBoundaries is
 * called. The screenComponent field must be set before painting, mouse use or preset selection,
 * since all of them read it.
 */
package ui.video;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ui.GroupedButtons;

public abstract class ScreenDimensions extends JComponent implements MouseListener, MouseMotionListener {

    public ScreenComponent screenComponent;
    private final GroupedButtons borderSizeButtons;

    private boolean dragging;
    /**
     * mode holds the hit code of the last press. The codes are: -1 outside; 0, 1 and 2 for
     * top-left, top and top-right; 3 left; 4 right; 5, 6 and 7 for bottom-left, bottom and
     * bottom-right; 8 inside.
     */
    private int clickedX = -1, clickedY = -1, mode;
    final JPanel border_mode = new JPanel();

    public ScreenDimensions() {
        border_mode.setLayout((new BoxLayout(border_mode, BoxLayout.PAGE_AXIS)));
        borderSizeButtons = new GroupedButtons(new String[]{"default", "standard", "full", "debug", "custom"}) {
            @Override
            public void execute() {
                // The index is stored even for custom (4). Custom has no row in dimensions, so the
                // check below leaves the dragged rectangle unchanged.
                screenComponent.currentDimensions = this.selected;
                if (selected<screenComponent.dimensions.length) {
                    screenComponent.setBoundaries(selected);
                    applyBoundaries();
                    repaint();
                }
            }
        };
        borderSizeButtons.populate(border_mode);
        // Custom cannot be chosen by clicking; mouseDragged selects it with setButton(4).
        borderSizeButtons.items[4].setEnabled(false);
        addMouseListener(this);
        addMouseMotionListener(this);
        setPreferredSize(new Dimension(400,300));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.CYAN);
        g.fillRect(0,0,getWidth(),getHeight());
        Graphics2D g2 = (Graphics2D)g;
        g2.setStroke(new BasicStroke(6f));
        g.setColor(Color.BLACK);
        // Fractions times the current component size give pixels, so the outline scales with the
        // component.
        int sx = (int) (screenComponent.left * getWidth());
        int sy = (int) (screenComponent.top * getHeight());
        int ex = (int) (screenComponent.right * getWidth());
        int ey = (int) (screenComponent.bottom * getHeight());
        g.drawRect(sx,sy,ex-sx,ey-sy);
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {
        dragging = true;
        clickedX = e.getX();
        clickedY = e.getY();
        // A press outside the rectangle gives -1, which makes later drags do nothing.
        mode = getMode(clickedX, clickedY);
    }

    private int getMode(int x, int y) {
        int sy = (int) (screenComponent.top * getHeight());
        int ey = (int) (screenComponent.bottom * getHeight());
        int sx = (int) (screenComponent.left * getWidth());
        int ex = (int) (screenComponent.right * getWidth());
        // Each edge gets a 4-pixel tolerance. For example, with height 300 and top 0.05, sy is 15,
        // so y from 11 to 19 counts as the top edge.
        if (x < sx - 4 || x > ex + 4 || y < sy - 4 || y > ey + 4) // outside
            return -1;
        boolean left = Math.abs(x - sx) <= 4;
        boolean right = Math.abs(x - ex) <= 4;
        boolean up = Math.abs(y - sy) <= 4;
        // The bottom edge is tested 2 pixels above ey.
        boolean down = Math.abs(y - (ey - 2)) <= 4;
        // Top is tested before bottom, and corners before single edges. So on a very short
        // rectangle, a point near both edges counts as top.
        if (up) {
            if (left) {
                return 0;
            }
            if (right) {
                return 2;
            }
            return 1; // UP
        }
        if (down) {
            if (left) {
                return 5;
            }
            if (right) {
                return 7;
            }
            return 6; // DOWN
        }
        if (left)
            return 3; // LEFT
        if (right)
            return 4; // RIGHT
        return 8; // inside
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        dragging = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    private void up(MouseEvent e){
        // Uses the absolute mouse position as a fraction. setTop clamps it at 0 and at padding
        // above bottom.
        screenComponent.setTop(e.getY() / (getHeight() * 1.0));
    }

    private void down(MouseEvent e){
        screenComponent.setBottom(e.getY() / (getHeight() * 1.0));
    }

    private void left(MouseEvent e){
        screenComponent.setLeft(e.getX() / (getWidth() * 1.0));
    }
    private void right(MouseEvent e) {
        screenComponent.setRight(e.getX() / (getWidth() * 1.0));
    }
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!dragging) return;
        switch (mode) {
            case 0: {
                up(e);
                left(e);
                break;
            }
            case 1: { // UP
                up(e);
                break;
            }
            case 2: {
                up(e);
                right(e);
                break;
            }
            case 3: { // LEFT
                left(e);
                break;
            }
            case 4: { // RIGHT
                right(e);
                break;
            }
            case 5: {
                down(e);
                left(e);
                break;
            }
            case 6: { // DOWN
                down(e);
                break;
            }
            case 7: {
                down(e);
                right(e);
                break;
            }
            case 8: { // inside
                // Moves by the change since the last event, not since the press. Dragging 20 px
                // right on a 400 px width gives diff -0.05, so left and right each grow by 0.05.
                int x = e.getX(), y = e.getY();
                screenComponent.horizontalDrag((clickedX - x) / (getWidth() * 1.0));
                screenComponent.verticalDrag((clickedY - y) / (getHeight() * 1.0));
                // Moving the anchor here makes each event apply only its own step.
                clickedX = x;
                clickedY = y;
                break;
            }
            default:
                // Returns before repaint, so a drag that began outside leaves the preset selection
                // unchanged.
                return;
        }
        repaint();
        // select custom
        borderSizeButtons.setButton(4);
        // Runs after every drag edit so the subclass sees the new edges.
        applyBoundaries();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // The cursor uses the same hit codes as a press, so it shows which edge a drag would move.
        switch (getMode(e.getX(), e.getY())) {
            case 0:
                setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                break;
            case 1:
                setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                break;
            case 2:
                setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                break;
            case 3:
                setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                break;
            case 4:
                setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                break;
            case 5:
                setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                break;
            case 6:
                setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                break;
            case 7:
                setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                break;
            case 8:
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                break;
            default:
                setCursor(Cursor.getDefaultCursor());
                break;
        }
    }

    /**
     * Called after the rectangle changes, by preset or by drag, so the subclass can act on the new
     * edges.
     */
    protected abstract void applyBoundaries();

    public void refresh() {
        // If the stored index is already selected, execute reruns and reapplies its preset.
        // Otherwise the button for the stored index is selected.
        if (borderSizeButtons.selected == screenComponent.currentDimensions) borderSizeButtons.execute();
        else borderSizeButtons.setButton(screenComponent.currentDimensions);
    }
}
