/*
 * Turns host mouse motion into two pot readings and a button byte. Each motion event adds the
 * pointer's offset from the panel centre to 9-bit accumulators and scales them into the pot
 * values. Robot then moves the real pointer back to that centre, so every event measures fresh
 * relative motion. Capture begins on a move while enabled is true; leaving the panel or losing
 * focus gives the normal cursor back.
 */
package input;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

public class Mouse extends MouseDevice implements MouseMotionListener, MouseListener, FocusListener
{
	/**
	 * Values returned by readPOTX and readPOTY.
	 */
	protected int potx = 0xff;
	protected int poty = 0xff;
	/**
	 * Accumulated motion, kept within 0..511 by the mask in output.
	 */
	private int potx1 = 0;
	private int poty1 = 0;

	private boolean focused = true;

	private final byte [] imageByte = new byte[0];
	private final Point myPoint = new Point(0,0);
	private final Image cursorImage = Toolkit.getDefaultToolkit().createImage(imageByte);

	/**
	 * Half the panel size, the point inside the panel that motion is measured from.
	 */
	private int xoffset = 0;
	private int yoffset = 0;
	/**
	 * Screen coordinates of the panel centre, where Robot puts the pointer back.
	 */
	private int x = 0;
	private int y = 0;

	private final JPanel mainFrame;
	private static final Cursor defaultCursor = Cursor.getDefaultCursor();
	private final java.awt.Cursor myCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorImage,myPoint,"cursor");
	/**
	 * Stays null if Robot cannot be created; output then skips moving the pointer.
	 */
	private Robot rob;

	public Mouse(final JPanel frame)
	{
		mainFrame = frame;
		enabled = false;
		frame.addMouseMotionListener(this);
		frame.addMouseListener(this);
		try
		{	rob = new Robot();
		}
		catch (final AWTException e)
		{	e.printStackTrace();
		}
	}

	@Override
	public void focusGained(FocusEvent event)
	{
		if (enabled)
		{
			// Centre recomputed here and on mouseEntered, so a moved or resized panel still
			// recentres at the right point.
			final Point locOnScreen = mainFrame.getLocationOnScreen();
			xoffset = mainFrame.getWidth()/2;
			yoffset = mainFrame.getHeight()/2;
			x = locOnScreen.x + xoffset;
			y = locOnScreen.y + yoffset;
		}
	}

	@Override
	public void focusLost(FocusEvent event)
	{
		mainFrame.setCursor(defaultCursor);
		enabled = false;
	}

	@Override
	public void mouseClicked(final MouseEvent e)
	{
		if (!enabled)
		{
			return;
		}
	}

	@Override
	public void mouseEntered(final MouseEvent event)
	{
		final Point locOnScreen = mainFrame.getLocationOnScreen();
		xoffset = mainFrame.getWidth()/2;
		yoffset = mainFrame.getHeight()/2;
		x = locOnScreen.x + xoffset;
		y = locOnScreen.y + yoffset;
	}

	@Override
	public void mouseExited(final MouseEvent event)
	{
		mainFrame.setCursor(defaultCursor);
		focused = false;
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		if (focused)
		{
			int value = getValue();
			// Active-low: the left button clears 0x10 and any other button clears 0x01;
			// mouseReleased sets the same bit back.
			if (e.getButton() == MouseEvent.BUTTON1) value &= 0xef;
			else value &= 0xfe;
			this.value = value;
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e)
	{
		// Release is handled even when not focused, so a bit cleared by a press is always set
		// again.
		int value = getValue();
		if (e.getButton() == MouseEvent.BUTTON1) value |= 0x10;
		else value |= 0x01;
		this.value = value;
	}

	@Override
	public void mouseDragged(final MouseEvent e)
	{
		output(e);
	}

	@Override
	public void mouseMoved(final MouseEvent e)
	{
		output(e);
	}

	private void output(final MouseEvent e)
	{
		updatePOTs();

		// Brings capture in line with enabled: it begins on the first move after enabling, and
		// once enabled is cleared the next move restores the cursor and resets the pots.
		if (!focused && enabled)
		{
			focused = true;
			mainFrame.setCursor(myCursor);
		}
		else if (focused && !enabled)
		{
			focused = false;
			mainFrame.setCursor(defaultCursor);
			resetmice();
		}
		if (focused)
		{
			// The offset from centre is added modulo 512, with Y reversed so upward motion
			// increases poty1. Example: potx1 = 0 and a move 8 pixels right of centre give potx1 =
			// 8, (8>>2)&126 = 2 and potx = 66. The mask keeps only even values, so potx stays
			// within 64..190.
			potx1 = (potx1 + e.getX()-xoffset) & 511;
			poty1 = (poty1 + (yoffset-e.getY()))& 511;
			potx = ((potx1>>2) & 126)+64;
			poty = ((poty1>>2) & 126)+64;
			// Moving back to the centre makes the next event's offset equal to the new motion
			// only.
			if (rob != null) rob.mouseMove(x,y);
		}
	}

	protected void updatePOTs()
	{
		// Does nothing by default
	}

	@Override
	public void resetmice()
	{
		// Resets the pots but not the accumulators, so later motion continues from the old counts.
		potx = 0x40;
		poty = 0x40;
		value = 0xff;
	}

	@Override
	public int readPOTX()
	{
		return potx;
	}

	@Override
	public int readPOTY()
	{
		return poty;
	}
}
