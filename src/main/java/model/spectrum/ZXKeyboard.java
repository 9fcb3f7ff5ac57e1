/*
 * Maps host key events onto an emulated 8-row, 5-bit keyboard matrix and onto a joystick value,
 * both active-low. get_key tries, in order, the configurable joystick keys, the numeric-keypad
 * joystick keys and then a fixed key table; a key taken by an earlier stage never reaches the
 * matrix. Plain keys change one bit in port. Keys that stand for a shift plus another key write
 * into the separate extra table instead. readPort ANDs both tables, so a bit held low in either
 * reads as pressed.
 */
package model.spectrum;

import input.CustomJoystick;
import input.InputDevice;
import input.Keyboard;

import java.awt.event.KeyEvent;
import java.util.Arrays;

public abstract class ZXKeyboard extends Keyboard {

    /**
     * One entry per row; 31 has all five key bits set, meaning nothing is pressed. A key's bit
     * stays cleared while the key is down.
     */
    int[] port = new int[]{31, 31, 31, 31, 31, 31, 31, 31};
    /**
     * Same layout as port, holding combinations typed by single host keys, such as Backspace as
     * CAPS SHIFT + 0. Keeping them apart means releasing such a key does not release a real shift
     * held in port.
     */
    int[] extra = new int[]{31, 31, 31, 31, 31, 31, 31, 31};
    KeyEvent delay;
    CustomJoystick customJoy;

    public ZXKeyboard(final CustomJoystick customJoy) {
        this.customJoy = customJoy;
    }

    /**
     * Compares keyCode with the five configured codes in order, mapping them to joystick bits 1,
     * 2, 4, 8 and 16; the first match wins. A press clears the bit and a release sets it. Returns
     * false when nothing matches, so the key falls through to the next stage.
     */
    private boolean customJoystick(final InputDevice joystick, final int[] keyCodes, final int keyCode,
                                   final boolean pressed) {
        int joy = -1;
        if (keyCode == keyCodes[0]) {
            joy = 1;
        }
        else if (keyCode == keyCodes[1]) {
            joy = 2;
        }
        else if (keyCode == keyCodes[2]) {
            joy = 4;
        }
        else if (keyCode == keyCodes[3]) {
            joy = 8;
        }
        else if (keyCode == keyCodes[4]) {
            joy = 16;
        }
        if (joy > 0) {
            int value = joystick.getValue();
            value = pressed ? value & ~joy : value | joy;
            joystick.value = value;
            return true;
        }
        return false;
    }

    /**
     * Reached only for keypad-located keys. Corner keys change two bits at once: 5 = 1|4, 9 = 1|8,
     * 6 = 2|4 and 10 = 2|8, and releasing a corner sets both bits again.
     */
    private boolean numpadJoystick(final KeyEvent event, final boolean pressed) {
        switch (event.getKeyCode()) {
            case KeyEvent.VK_NUMPAD8:
            case KeyEvent.VK_UP:
                joystick(1, pressed);
                break;
            case KeyEvent.VK_NUMPAD2:
            case KeyEvent.VK_DOWN:
                joystick(2, pressed);
                break;
            case KeyEvent.VK_NUMPAD4:
            case KeyEvent.VK_LEFT:
                joystick(4, pressed);
                break;
            case KeyEvent.VK_NUMPAD6:
            case KeyEvent.VK_RIGHT:
                joystick(8, pressed);
                break;
            case KeyEvent.VK_NUMPAD0:
            case KeyEvent.VK_INSERT:
                joystick(16, pressed);
                break;
            case KeyEvent.VK_NUMPAD7:
            case KeyEvent.VK_HOME:
                joystick(5, pressed);
                break;
            case KeyEvent.VK_NUMPAD9:
            case KeyEvent.VK_PAGE_UP:
                joystick(9, pressed);
                break;
            case KeyEvent.VK_NUMPAD1:
            case KeyEvent.VK_END:
                joystick(6, pressed);
                break;
            case KeyEvent.VK_NUMPAD3:
            case KeyEvent.VK_PAGE_DOWN:
                joystick(10, pressed);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void get_key(final KeyEvent event, final boolean pressed) {
        final int keyCode = event.getKeyCode();
        // Checked first, so configured keys override both the keypad joystick and the matrix.
        if (customJoy.enabled && customJoystick(customJoy.joystick, customJoy.keyCodes, keyCode, pressed)) {
            event.consume();
            return;
        }

        // Arrow, Home and End keys outside the keypad skip this stage and reach the table below,
        // where the arrows type shifted digits.
        if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
            if (numpadJoystick(event, pressed)) {
                event.consume();
                return;
            }
        }

        switch (event.getKeyCode()) {
            // Backspace presses CAPS SHIFT (row 0 bit 0) and 0 (row 4 bit 0) through extra.
            case KeyEvent.VK_BACK_SPACE:
                updateExtra(0, 0, pressed);
                updateExtra(4, 0, pressed); //CAPSHIFT+0
                break;
            case KeyEvent.VK_ENTER:
                updatePort(6, 0, pressed);
                break;
            case KeyEvent.VK_SPACE:
                updatePort(7, 0, pressed);
                break;
            case KeyEvent.VK_SHIFT:
                if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) {
                    updatePort(7, 1, pressed); //SyM shift
                }
                if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT) {
                    updatePort(0, 0, pressed); //CAPS shift
                }
                break;
            // Right Ctrl also acts as fire (bit 16), and left Ctrl also acts as CAPS SHIFT. CTRL
            // records the key state for either side.
            case KeyEvent.VK_CONTROL:
                if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) {
                    joystick(16, pressed);
                }
                CTRL = pressed;
                if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT) {
                    updatePort(0, 0, pressed); //CAPS shift
                }
                break;
            case KeyEvent.VK_ALT:
                // Any Alt event that arrives while alt_on is already set, including the release of
                // a held Alt, releases every key in both tables.
                if (alt_on) {
                    reset_keyboard();
                }
                alt_on = pressed;
                break;
            // Rows follow the matrix. Row 3 holds 1–5, row 4 holds 0 then 9 down to 6, row 2 holds
            // Q–T, row 5 holds P, O, I, U, Y, and row 1 holds A–G. Row 6 holds Enter then L down
            // to H, row 0 holds CAPS SHIFT then Z–V, and row 7 holds Space, SYMBOL SHIFT, M, N, B.
            case KeyEvent.VK_1:
                updatePort(3, 0, pressed);
                break;
            case KeyEvent.VK_2:
                updatePort(3, 1, pressed);
                break;
            case KeyEvent.VK_3:
                updatePort(3, 2, pressed);
                break;
            case KeyEvent.VK_4:
                updatePort(3, 3, pressed);
                break;
            case KeyEvent.VK_5:
                updatePort(3, 4, pressed);
                break;

            case KeyEvent.VK_Q:
                updatePort(2, 0, pressed);
                break;
            case KeyEvent.VK_W:
                updatePort(2, 1, pressed);
                break;
            case KeyEvent.VK_E:
                updatePort(2, 2, pressed);
                break;
            case KeyEvent.VK_R:
                updatePort(2, 3, pressed);
                break;
            case KeyEvent.VK_T:
                updatePort(2, 4, pressed);
                break;

            case KeyEvent.VK_O:
                updatePort(5, 1, pressed);
                break;
            case KeyEvent.VK_P:
                updatePort(5, 0, pressed);
                break;
            case KeyEvent.VK_0:
                updatePort(4, 0, pressed);
                break;
            case KeyEvent.VK_9:
                updatePort(4, 1, pressed);
                break;
            case KeyEvent.VK_8:
                updatePort(4, 2, pressed);
                break;
            case KeyEvent.VK_7:
                updatePort(4, 3, pressed);
                break;
            case KeyEvent.VK_6:
                updatePort(4, 4, pressed);
                break;
            case KeyEvent.VK_Y:
                updatePort(5, 4, pressed);
                break;
            case KeyEvent.VK_U:
                updatePort(5, 3, pressed);
                break;
            case KeyEvent.VK_I:
                updatePort(5, 2, pressed);
                break;

            case KeyEvent.VK_A:
                updatePort(1, 0, pressed);
                break;
            case KeyEvent.VK_S:
                updatePort(1, 1, pressed);
                break;
            case KeyEvent.VK_D:
                updatePort(1, 2, pressed);
                break;
            case KeyEvent.VK_F:
                updatePort(1, 3, pressed);
                break;
            case KeyEvent.VK_G:
                updatePort(1, 4, pressed);
                break;
            case KeyEvent.VK_H:
                updatePort(6, 4, pressed);
                break;

            case KeyEvent.VK_J:
                updatePort(6, 3, pressed);
                break;
            case KeyEvent.VK_K:
                updatePort(6, 2, pressed);
                break;
            case KeyEvent.VK_L:
                updatePort(6, 1, pressed);
                break;

            case KeyEvent.VK_M:
                updatePort(7, 2, pressed);
                break;
            case KeyEvent.VK_N:
                updatePort(7, 3, pressed);
                break;
            case KeyEvent.VK_B:
                updatePort(7, 4, pressed);
                break;
            case KeyEvent.VK_V:
                updatePort(0, 4, pressed);
                break;
            case KeyEvent.VK_C:
                updatePort(0, 3, pressed);
                break;
            case KeyEvent.VK_X:
                updatePort(0, 2, pressed);
                break;
            case KeyEvent.VK_Z:
                updatePort(0, 1, pressed);
                break;

            // Punctuation is typed as SYMBOL SHIFT (row 7 bit 1) plus a key from this table: comma
            // with N, period with M, semicolon with O and equals with L.
            case KeyEvent.VK_COMMA:
                updateExtra(7, 1, pressed);
                updateExtra(7, 3, pressed);
                break;
            case KeyEvent.VK_PERIOD:
                updateExtra(7, 1, pressed);
                updateExtra(7, 2, pressed);
                break;

            case KeyEvent.VK_SEMICOLON:
                updateExtra(7, 1, pressed);
                updateExtra(5, 1, pressed);
                break;
            case KeyEvent.VK_EQUALS:
                updateExtra(7, 1, pressed);
                updateExtra(6, 1, pressed);
                break;

            // Arrows type CAPS SHIFT plus a digit from this table: up with 7, down with 6, left
            // with 5 and right with 8.
            case KeyEvent.VK_UP:
                updateExtra(0, 0, pressed);
                updateExtra(4, 3, pressed);
                break;
            case KeyEvent.VK_DOWN:
                updateExtra(0, 0, pressed);
                updateExtra(4, 4, pressed);
                break;
            case KeyEvent.VK_LEFT:
                updateExtra(0, 0, pressed);
                updateExtra(3, 4, pressed);
                break;
            case KeyEvent.VK_RIGHT:
                updateExtra(0, 0, pressed);
                updateExtra(4, 2, pressed);
                break;
            // Unmapped keys return without consuming the event.
            default:
                return;
        }
        event.consume();
    }

    /**
     * Same active-low update as customJoystick, applied to the inherited joystick value; several
     * bits can change at once.
     */
    private void joystick(final int joy, final boolean pressed) {
        int value = joystick.getValue();
        value = pressed ? value & ~joy : value | joy;
        joystick.value = value;
    }

    private void updatePort(final int p, final int bit, final boolean pressed) {
        updatePort(p, bit, pressed, port);
    }

    private void updateExtra(final int p, final int bit, final boolean pressed) {
        updatePort(p, bit, pressed, extra);
    }

    /**
     * A press clears the key's bit in the given table and a release sets it, so repeated press
     * events leave the bit cleared.
     */
    private void updatePort(final int p, final int bit, final boolean pressed, final int[] port) {
        if (pressed) {
            port[p] &= ~(1 << bit);
        } else {
            port[p] |= 1 << bit;
        }
    }

    @Override
    public void reset_keyboard() {
        Arrays.fill(port, 31);
        Arrays.fill(extra, 31);
    }

    /**
     * Only the low three bits of p select the row. In the result, bits 0–4 are low for each key
     * pressed in either table.
     */
    public int readPort(final int p) {
        return port[p & 0x7] & extra[p & 0x7];
    }

    @Override
    protected void restore() {
    }
}
