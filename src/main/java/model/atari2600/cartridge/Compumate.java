/*
 * Emulates a cartridge with 16K of ROM in four 4K banks, 2K of RAM and a keyboard read through
 * RIOT port A. Each port A write drives it: the low two bits pick the bank, bits 4 and 5 set RAM
 * access, and rising edges on bits 5 and 6 reset or advance the keyboard column. After each column
 * change, update() copies that column's keys onto TIA inputs and port A bits, and cs() serves each
 * bus access from RAM or the selected bank.
 */
package model.atari2600.cartridge;

import input.InputDevice;

import model.atari2600.Atari2600PLA;

public class Compumate extends Cartridge {
    private final int[] ram = new int[2048];
    private final int[][] cartBanks = new int[4][4096];

    private boolean RAMEnabled = false;
    private boolean RW = false;

    private int columnCount = 0;
    private boolean bit5;
    private boolean bit6;

    Compumate(byte[] cart, Atari2600PLA pla) {
        super(pla);
        // Any image other than 16384 bytes leaves every bank zeroed and installs no port A
        // handler.
        if (cart.length != 16384) return;
        for (int i = 0; i < 4096; i++) {
            cartBanks[0][i] = (int) cart[i] & 0xff;
            cartBanks[1][i] = (int) cart[i | 0x1000] & 0xff;
            cartBanks[2][i] = (int) cart[i | 0x2000] & 0xff;
            cartBanks[3][i] = (int) cart[i | 0x3000] & 0xff;
        }
        pla.riot.PA.device = new InputDevice();
        // Runs on each port A write; an edge is found by comparing the new bit with the copy kept
        // in bit5 or bit6.
        pla.riot.PAAction = () -> {
            int pa = pla.riot.PA.read();
            cartBank = cartBanks[pa & 0x3];
            if (bit5 ^ ((pa & 0x20) != 0)) {
                bit5 = !bit5;
                if (bit5) {
                    columnCount = 0;
                    update();
                }

            }
            if (bit6 ^ ((pa & 0x40) != 0)) {
                bit6 = !bit6;
                if (bit6) {
                    columnCount++;
                    // Columns cycle from 0 to 9, so the tenth rising edge on bit 6 brings the
                    // count back to 0.
                    if (columnCount >= 10) {
                        columnCount = 0;
                    }
                    update();
                }
            }
            // Example: pa 0x20 has bit 4 clear, so RAM is enabled, and bit 5 set, so RW is false
            // and cs() writes.
            RAMEnabled = (pa & 0x10) == 0;
            RW = (pa & 0x20) == 0;
        };
    }


    private void update() {
        // A clear key bit in the row drives the input high (0xff, or the port A bit set), and a
        // set bit drives it low.
        if (((pla.keyboard_a.rows[0]) & (1 << columnCount)) == 0) {
            pla.tia.inpt4.device.value = 0xff;
        } else {
            pla.tia.inpt4.device.value = 0;
        }
        if (((pla.keyboard_a.rows[1]) & (1 << columnCount)) == 0) {
            pla.riot.PA.device.value |= 0b100;
        } else {
            pla.riot.PA.device.value &= ~0b100;
        }

        if (((pla.keyboard_a.rows[2]) & (1 << columnCount)) == 0) {
            pla.tia.inpt5.device.value = 0xff;
        } else {
            pla.tia.inpt5.device.value = 0;
        }
        if (((pla.keyboard_a.rows[3]) & (1 << columnCount)) == 0) {
            pla.riot.PA.device.value |= 0b1000;
        } else {
            pla.riot.PA.device.value &= ~0b1000;
        }
    }

    public void cs() {
        int address = pla.AB & 0xfff;
        // Only the upper 2K of the 4K window can map to RAM; lower addresses always read the bank.
        if (RAMEnabled && address >= 2048) {
            if (RW) {
                pla.DATA = ram[address & 2047];
            } else {
                ram[address & 2047] = pla.DATA;
            }
        } else {
            pla.DATA = cartBank[address];
        }
    }

    @Override
    public int peek(int address) {
        return (RAMEnabled && address >= 2048) ? ram[address & 2047] : cartBank[address & 4095];
    }

    @Override
    public void reset() {
        cartBank = cartBanks[3];
        RAMEnabled = false;
        RW = false;
        InputDevice device = pla.tia.ports[0];
        pla.tia.ports[3].value = 0;
        device.value = 0;
    }
}
