/*
 * A Swing component that paints its status lines in black bold 14-point monospaced text on a cyan
 * background; updateStatus swaps the lines and schedules a repaint, and the no-argument
 * constructor shows an <EMPTY> placeholder.
 */
package model.commodore64.cartridge;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

public class CartridgeInfo extends JComponent {

    private String[] crtStatus;

    public CartridgeInfo() {
        setFont(new Font("monospaced", Font.BOLD, 14));
        crtStatus = new String[]{"             <EMPTY>"};
    }

    public CartridgeInfo(String[] crtStatus) {
        setFont(new Font("monospaced", Font.BOLD, 14));
        this.crtStatus = crtStatus;
    }

    @Override
    protected void paintComponent(Graphics g) {

        super.paintComponent(g);

        g.setColor(Color.CYAN);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        FontMetrics fm = getFontMetrics(getFont());
        // Starting at minus the descent and adding one font height per line places the first
        // baseline one font height minus the descent from the top, so each line fills a row of
        // font height.
        int yPos = -fm.getMaxDescent();

        g.setColor(Color.BLACK);
        for (String line : crtStatus) {
            yPos += fm.getHeight();
            g.drawString(line, 0, yPos);
        }
    }

    public void updateStatus(String[] crtStatus) {
        this.crtStatus = crtStatus;
        repaint();
    }
}
