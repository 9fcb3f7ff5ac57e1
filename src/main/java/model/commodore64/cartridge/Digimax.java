/*
 * A relocatable I/O device that feeds one 8-bit sample register to the SID controller's DigiMax
 * channel 1; connect enables that channel, and eject zeroes and disables it.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class Digimax extends RelocatableIO {

    private int value;

    Digimax(C64Core memory) {
        super(memory);
    }

    @Override
    public void connect() {

        active = true;

        memory.sidController.setDigiMax(1, true);
    }

    @Override
    public void eject() {
        memory.sidController.digimax1 = 0;
        memory.sidController.setDigiMax(1, false);
        active = false;
    }

    @Override
    protected IOBank getIO() {
        return new IOBank() {

            @Override
            public int getByte(int AB) {
                return ((AB & 0xff) == 0) ? value : memory.DATA;
            }

            @Override
            public void setByte(int AB, int DATA) {
                // Only offset 0 within the page is a register; writes elsewhere are ignored, and
                // reads elsewhere return the bus value.
                if ((AB & 0xff) == 0) {
                    value = DATA;
                    // Converts the unsigned byte to a signed 16-bit level: 0x00 gives -32768, 0x80
                    // gives 0 and 0xFF gives 32512.
                    memory.sidController.digimax1 = (value << 8) - 32768;
                }
            }

            @Override
            public int peek(int address) {
                return value;
            }

            @Override
            public String dump(boolean brief) {
                return "";
            }

        };
    }

    @Override
    protected String name() {
        return "digimax";
    }
}
