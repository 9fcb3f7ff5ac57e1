/*
 * Turns host key events into Atari 2600 controller state: joystick direction and fire bits held
 * active-low in an InputDevice value, console switches in SWCHB, and, when a Compumate cartridge
 * is selected, a four-row key matrix. get_key is the entry point and tries, in order, the
 * Compumate matrix (only when extra_keys_on), the enabled custom joystick mappings, then the fixed
 * function keys and numpad. keyboardType should be called once the cartridge type is known,
 * because it rewires which InputDevices the TIA's fire inputs and the PLA's joystick fields point
 * at.
 */
package model.atari2600;

import input.CustomJoystick;
import input.InputDevice;
import input.Keyboard;

import java.awt.event.KeyEvent;

import model.atari2600.cartridge.AtariCartridgeInfo;

/**
 * The keyboard interface for the Atari 2600.<br>
 * Joystick bits: 1 up, 2 down, 4 left, 8 right, 16 fire.
 */
public class AtariInput extends Keyboard {
    /**
     * Starts at 0xB, so bits 0, 1 and 3 are set: reset and select read as released, since they are
     * cleared only while held, and the difficulty bits 0x40 and 0x80 start clear.
     */
    public int SWCHB = 0xB;
    /**
     * Boolean to set whether Mouse or Paddle is on.
     */
    public boolean swap;
    /**
     * Toggle for reading the paddle 0 or 1
     */
    public int mouse;
    /**
     * The owning PLA, used to reach the TIA ports and to rewire its joystick fields.
     */
    final Atari2600PLA memory;
    /**
     * Scanned in array order by get_key; the first enabled entry whose key codes match the key
     * takes the event.
     */
    final CustomJoystick[] customJoy;
    /**
     * Toggled by F1
     */
    private boolean F1;
    /**
     * Toggled by F9
     */
    private boolean F9;

    public AtariInput(Atari2600PLA memory, CustomJoystick[] customJoy) {
        this.memory = memory;
        this.customJoy = customJoy;
    }

    /**
     * keyCodes must hold at least five entries, read as up, down, left, right and fire, which map
     * to bits 1, 2, 4, 8 and 16. A press clears the bit and a release sets it, e.g. value 0x1F
     * with keyCodes[2] pressed gives 0x1F & ~4 = 0x1B. Returns true only on a match, so the caller
     * knows whether to consume the event.
     */
    private boolean customJoystick(InputDevice joystick, int[] keyCodes, int keyCode, boolean pressed) {
        int joy = -1;
        if (keyCode == keyCodes[0]) joy = 1;
        else if (keyCode == keyCodes[1]) joy = 2;
        else if (keyCode == keyCodes[2]) joy = 4;
        else if (keyCode == keyCodes[3]) joy = 8;
        else if (keyCode == keyCodes[4]) joy = 16;
        if (joy > 0) {
            int value = joystick.getValue();
            value = pressed ? value & ~joy : value | joy;
            joystick.value = value;
            return true;
        }
        return false;
    }

    @Override
    protected void get_key(KeyEvent event, boolean pressed) {
        int keyCode = event.getKeyCode();
        // The matrix is tried first, so while extra_keys_on is set, mapped letters, digits and
        // punctuation never reach the custom joysticks or the switch below.
        if (extra_keys_on && compumate(event, pressed)) return;
        for (CustomJoystick joy : customJoy) {
            if (joy.enabled) {
                // Returning here stops a mapped key from also acting as a function key or numpad
                // direction.
                if (customJoystick(joy.joystick, joy.keyCodes, keyCode, pressed)) {
                    event.consume();
                    return;
                }
            }
        }
        switch (event.getKeyCode()) {
            case KeyEvent.VK_CONTROL:
                // Only right Control fires the joystick, but CTRL follows either Control key.
                if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) joystick(16, pressed);
                CTRL = pressed;
                // In Compumate mode, Control also drives TIA port 0 to 0xff while held and back to
                // 0 on release.
                if (extra_keys_on) memory.tia.ports[0].value = pressed ? 0xff : 0;
                break;
            case KeyEvent.VK_ALT:
                // Any Alt event that arrives while alt_on is already set first calls
                // reset_keyboard, then alt_on takes the new pressed state.
                if (alt_on) reset_keyboard();
                alt_on = pressed;
                break;
            case KeyEvent.VK_F2:  // On/Off Colour/Black&White
                // Toggles on every press event and ignores releases, so each press flips
                // colour/black-and-white once.
                if (pressed) SWCHB ^= 0x8;
                break;
            case KeyEvent.VK_F9:
                if (pressed) F9 = !F9;
                break;
            case KeyEvent.VK_F1:
                if (pressed) F1 = !F1;
                break;
            case KeyEvent.VK_F3:    // Player 1 Difficulty (A/B)
                if (pressed) SWCHB ^= 0x40;
                break;
            case KeyEvent.VK_F6: //Player 2 Difficulty (A/B)
                if (pressed) SWCHB ^= 0x80;
                break;
            case KeyEvent.VK_F7:    // Game select
                // Select and reset are momentary: the bit is clear only while the key is held,
                // e.g. SWCHB 0xB becomes 0x9 on pressing F7 and 0xB again on release.
                SWCHB = pressed ? SWCHB & ~0x2 : SWCHB | 0x2;
                break;
            case KeyEvent.VK_F8:    // Game reset
                SWCHB = pressed ? SWCHB & ~0x1 : SWCHB | 0x1;
                break;
            case KeyEvent.VK_F11:   // Mouse or Paddle key
                if (pressed) {
                    // Sets swap and alternates mouse between 0 and 1, since adding one then
                    // masking with 1 maps 0 to 1 and 1 to 0.
                    swap = true;
                    mouse += 1;
                    mouse &= 1;
                }
                break;
            default:
                // Only keys whose location is reported as the numpad reach these cases; the
                // navigation codes let the numpad steer with Num Lock off, while the same codes
                // from the main arrow block do nothing here.
                if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.VK_NUMPAD0:
                            joystick(16, pressed);
                            break;
                        case KeyEvent.VK_NUMPAD7:
                        case KeyEvent.VK_HOME:
                            // Diagonals clear two direction bits at once, e.g. 1 | 4 = 5 releases
                            // up and left together.
                            joystick(1 | 4, pressed);
                            break;
                        case KeyEvent.VK_NUMPAD8:
                        case KeyEvent.VK_UP:
                            joystick(1, pressed);
                            break;
                        case KeyEvent.VK_NUMPAD9:
                        case KeyEvent.VK_PAGE_UP:
                            joystick(1 | 8, pressed);
                            break;
                        case KeyEvent.VK_NUMPAD4:
                        case KeyEvent.VK_LEFT:
                            joystick(4, pressed);
                            break;
                        case KeyEvent.VK_NUMPAD2:
                        case KeyEvent.VK_DOWN:
                            joystick(2, pressed);
                            break;
                        case KeyEvent.VK_NUMPAD1:
                        case KeyEvent.VK_END:
                            joystick(2 | 4, pressed);
                            break;
                        case KeyEvent.VK_NUMPAD6:
                        case KeyEvent.VK_RIGHT:
                            joystick(8, pressed);
                            break;
                        case KeyEvent.VK_NUMPAD3:
                        case KeyEvent.VK_PAGE_DOWN:
                            joystick(2 | 8, pressed);
                            break;
                        case KeyEvent.VK_INSERT:
                            joystick(16, pressed);
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Drives the same select bit as F7, for callers that are not key events.
     */
    public void pressSelect(boolean pressed) {
        SWCHB = pressed ? SWCHB & ~0x2 : SWCHB | 0x2;
    }

    /**
     * Drives the same reset bit as F8, for callers that are not key events.
     */
    public void pressReset(boolean pressed) {
        SWCHB = pressed ? SWCHB & ~0x1 : SWCHB | 0x1;
    }

    /**
     * Both branches reassign both ports so the PLA's joystick fields and the TIA inputs stay the
     * same objects. In Compumate mode, port 0 gets a fresh device, so the keyboard joystick no
     * longer reaches the TIA; otherwise port 0 is the keyboard joystick again.
     */
    public void keyboardType(AtariCartridgeInfo.TYPE type) {
        if (type == AtariCartridgeInfo.TYPE.COMPUMATE) {
            extra_keys_on = true;
            memory.tia.inpt4.device = memory.joystick0 = new InputDevice();
            memory.tia.inpt5.device = memory.joystick1 = new InputDevice();
        } else {
            extra_keys_on = false;
            memory.tia.inpt4.device = memory.joystick0 = joystick;
            memory.tia.inpt5.device = memory.joystick1 = new InputDevice();
        }
    }

    /**
     * The rows and columns of the Compumate Keyboard
     */
    public final int[] rows = new int[4];

    /**
     * Maps a key to a row from 0 to 3 and a column from 0 to 9, then keeps bit 1 << column in
     * rows[row] set while the key is held, the reverse polarity of the joystick bits. For example,
     * pressing A sets bit 0x100 in rows[2]. Returns false for keys it does not map, so get_key
     * goes on to its other handlers.
     */
    private boolean compumate(KeyEvent event, boolean pressed) {
        int row, column;
        switch (event.getKeyCode()) {
            case KeyEvent.VK_BACK_SPACE:
                // There is no break, so Backspace also sets or clears row 3 column 5, the bit
                // Space uses, besides driving TIA port 0.
                memory.tia.ports[0].value = pressed ? 0xff : 0;
            case KeyEvent.VK_SPACE:
                row = 3;
                column = 5;
                break;
            case KeyEvent.VK_ENTER:
                row = 2;
                column = 5;
                break;
            case KeyEvent.VK_SHIFT:
                // Shift drives only TIA port 3 and leaves the matrix untouched.
                memory.tia.ports[3].value = pressed ? 0xff : 0;
                return true;
            case KeyEvent.VK_COMMA:
                row = 3;
                column = 2;
                break;
            case KeyEvent.VK_PERIOD:
                row = 3;
                column = 6;
                break;
            case KeyEvent.VK_A:
                row = 2;
                column = 8;
                break;
            case KeyEvent.VK_B:
                row = 3;
                column = 7;
                break;
            case KeyEvent.VK_C:
                row = 3;
                column = 4;
                break;
            case KeyEvent.VK_D:
                row = 2;
                column = 4;
                break;
            case KeyEvent.VK_E:
                row = 1;
                column = 4;
                break;
            case KeyEvent.VK_F:
                row = 2;
                column = 9;
                break;
            case KeyEvent.VK_G:
                row = 2;
                column = 7;
                break;
            case KeyEvent.VK_H:
                row = 2;
                column = 1;
                break;
            case KeyEvent.VK_I:
                row = 1;
                column = 2;
                break;
            case KeyEvent.VK_J:
                row = 2;
                column = 0;
                break;
            case KeyEvent.VK_K:
                row = 2;
                column = 2;
                break;
            case KeyEvent.VK_L:
                row = 2;
                column = 6;
                break;
            case KeyEvent.VK_M:
                row = 3;
                column = 0;
                break;
            case KeyEvent.VK_N:
                row = 3;
                column = 1;
                break;
            case KeyEvent.VK_O:
                row = 1;
                column = 6;
                break;
            case KeyEvent.VK_P:
                row = 1;
                column = 5;
                break;
            case KeyEvent.VK_Q:
                row = 1;
                column = 8;
                break;
            case KeyEvent.VK_R:
                row = 1;
                column = 9;
                break;
            case KeyEvent.VK_S:
                row = 2;
                column = 3;
                break;
            case KeyEvent.VK_T:
                row = 1;
                column = 7;
                break;
            case KeyEvent.VK_U:
                row = 1;
                column = 0;
                break;
            case KeyEvent.VK_V:
                row = 3;
                column = 9;
                break;
            case KeyEvent.VK_W:
                row = 1;
                column = 3;
                break;
            case KeyEvent.VK_X:
                row = 3;
                column = 3;
                break;
            case KeyEvent.VK_Y:
                row = 1;
                column = 1;
                break;
            case KeyEvent.VK_Z:
                row = 3;
                column = 8;
                break;
            case KeyEvent.VK_0:
                row = 0;
                column = 5;
                break;
            case KeyEvent.VK_1:
                row = 0;
                column = 8;
                break;
            case KeyEvent.VK_2:
                row = 0;
                column = 3;
                break;
            case KeyEvent.VK_3:
                row = 0;
                column = 4;
                break;
            case KeyEvent.VK_4:
                row = 0;
                column = 9;
                break;
            case KeyEvent.VK_5:
                row = 0;
                column = 7;
                break;
            case KeyEvent.VK_6:
                row = 0;
                column = 1;
                break;
            case KeyEvent.VK_7:
                row = 0;
                column = 0;
                break;
            case KeyEvent.VK_8:
                row = 0;
                column = 2;
                break;
            case KeyEvent.VK_9:
                row = 0;
                column = 6;
                break;
            default:
                return false;
        }
        // Setting and clearing a single bit leaves the other keys in the row as they were, so
        // several held keys combine.
        if (pressed) rows[row] |= (1 << column);
        else rows[row] &= ~(1 << column);
        return true;
    }

    @Override
    protected void alt() {
    }

    @Override
    protected void restore() {
    }

    /**
     * Same active-low rule as customJoystick, but it always writes the keyboard's own joystick
     * device, not a custom one.
     */
    private void joystick(int joy, boolean pressed) {
        int value = joystick.getValue();
        value = pressed ? value & ~joy : value | joy;
        joystick.value = value;
    }

    /**
     * Clears the Compumate keyboard rows<br>
     * Leaves the swap setting as before
     */
    public void reset() {
        // Only the matrix is cleared; SWCHB, swap and mouse keep their values.
        for (int i = 0; i < 4; i++) rows[i] = 0;
    }
}
