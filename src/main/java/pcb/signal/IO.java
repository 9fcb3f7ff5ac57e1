/*
 * Models an eight-bit port. Bits set in mask read back the latched output and clear bits read the
 * input device. readPortLines reports those clear bits as high instead.
 */
package pcb.signal;

import input.InputDevice;

public class IO {
    public int mask, output;
    public InputDevice device;

    public IO() {
        mask = 0xff;
        output = 0xff;
        device = new InputDevice();
    }

    public void write(int state) {
        output = state;
    }

    public int read() {
        return (output & mask) | (device.getValue() & ~mask);
    }

    public int readPortLines() {
        return (output & mask) | (~mask & 0xff);
    }

    public void reset() {
        device.value = 0xff;
        output = 0x00;
        mask = 0;
    }
}
