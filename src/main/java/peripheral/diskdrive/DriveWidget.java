/*
 * Swing panel showing a drive's number, a status text and one or two LED bars. When showPower is
 * set, the power LED is painted as a top bar with the activity LED below it. Otherwise the
 * activity LED alone fills the height. updateLEDS repaints only when either LED reports an
 * intensity change for the tick.
 */
package peripheral.diskdrive;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DriveWidget extends JPanel {
	private boolean showPower = true;
	private Dimension dimension;
	private LED activityLED;
	private LED powerLED;
	private final String driveIndex;
	/**
	 * Derived in setSize from the scale factor.
	 */
	private int ledHeight, led2pos;

	private final JLabel status = new JLabel();
	private final JLabel info;

	private JComponent leds = new JComponent() {

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if (showPower) {
				g.setColor(powerLED.getColor());
				g.fillRect(0, 2, getWidth(), ledHeight);
			}
			g.setColor(activityLED.getColor());
			// Without the power bar, the activity bar starts at y 2 and leaves a 2-pixel margin at
			// the bottom.
			g.fillRect(0, showPower ? led2pos : 2, getWidth(), showPower ? ledHeight : getHeight() - 4);
		}

		@Override
		public Dimension getPreferredSize() {
			return dimension;
		}

	};

	/**
	 * Everything scales linearly, e.g. size 1 gives a 16x16 LED area, 14-point fonts, bars 7 high
	 * with the second at y 11, and size 2 gives 32x32, 28-point fonts, bars 14 high with the
	 * second at y 19.
	 */
	private void setSize(int size) {
		dimension = new Dimension(size * 16, size * 16);
		status.setFont(new Font("Monospaced", Font.PLAIN, 14 * size));
		info.setFont(new Font("Monospaced", Font.BOLD, 14 * size));
		ledHeight = 7 * size;
		led2pos = 3 + (size * 8);
	}

	/**
	 * Create the widget with an activity LED
	 *
	 * @param activityLED
	 */
	public DriveWidget(int drive, LED activityLED, LED powerLED) {
		this.activityLED = activityLED;
		this.powerLED = powerLED;
		// Pads to a fixed width: drive 8 gives "  8:" and drive 10 gives " 10:".
		this.driveIndex = (drive < 10 ? "  " : " ") + drive + ":";
		setLayout(new BorderLayout());
		setText("");
		JPanel textPanel = new JPanel(new BorderLayout());

		info = new JLabel((drive < 10 ? "  " : " ") + drive + ":");
		textPanel.add(info, BorderLayout.WEST);
		textPanel.add(status, BorderLayout.EAST);
		add(textPanel, BorderLayout.WEST);
		add(leds, BorderLayout.EAST);
		// Must run after info is assigned, because it sets info's font.
		setSize(1);

	}

	/**
	 * Set the drive tracks text displayed.
	 *
	 * @param text - the text
	 */
	public void setText(String text) {
		// A trailing space keeps the text off the LED column.
		status.setText(text + " ");
	}

	public void updateLEDS(int tick) {
		if (activityLED.intensity_changed(tick) || powerLED.intensity_changed(tick))
			leds.repaint();
	}
}
