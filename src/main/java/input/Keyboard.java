/*
 * Base AWT key listener that routes key events to subclass hooks. While alt_on is set, presses
 * call alt() instead of get_key. Page Up outside the numpad calls restore(), and every other key
 * goes to get_key with a pressed or released flag.
 */
package input;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public abstract class Keyboard extends InputDevice implements KeyListener
{
    public boolean CTRL;
    public boolean extra_keys_on = false;

    protected boolean alt_on;

    /**
     * Starts true, so a Page Up press before any Page Up release does not call restore; each
     * release re-arms it for one call.
     */
    boolean restoreON = true;

    public int alt_command = -1;

    public final InputDevice joystick;

    protected abstract void get_key(KeyEvent evt, boolean pressed);

    protected abstract void alt();

    protected abstract void restore();

    public Keyboard()
    {
        joystick = new InputDevice();
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
        // Do nothing
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        if (alt_on)
        {
            // A held key repeats keyPressed with the same code; alt_command blocks those repeats
            // and the Alt key itself, so alt runs once per key until release clears it.
            if (e.getKeyCode() != KeyEvent.VK_ALT && alt_command != e.getKeyCode())
            {
                alt_command = e.getKeyCode();
                alt();
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP && e.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD)
        {
            if (!restoreON)
            {
                restore();
                restoreON = true;
            }

            // Marked consumed even when restore is skipped.
            e.consume();
        }
        else get_key(e, true);
    }

    @Override
    public void keyReleased(KeyEvent ke)
    {
        // Any release in alt mode clears the command, so the next press of the same key calls alt
        // again; releases still reach get_key below, unlike presses.
        if (alt_on)
        {
            alt_command = -1;
        }

        if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP && ke.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD) restoreON = false;
        else get_key(ke, false);
    }

    public void autoPetscii(int[] petscii, boolean to){}

    public void initialise(char[][] matrix){}
    public void initialise(){}

    public boolean getLineState(int pin){return false;}

    public void reset_keyboard(){}
}
