/*
 * Switches banking mode bit 0 through the IO1 area: a read anywhere in IO1 sets it and a write to
 * 0xDE00 clears it, and initialise() runs after each change. connect() installs the handler, and
 * defaultType() reports 1.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class SimonsBASIC extends SwitchableCartridge {
    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            // Any IO1 address sets the bit, and the read itself hands back memory.DATA unchanged.
            bankingMode |= 1;
            initialise();
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            // Only 0xDE00 clears the bit; writes to the rest of IO1 are ignored.
            if (AB == 0xde00) {
                bankingMode &= ~1;
                initialise();
            }
        }

        @Override
        public int peek(int address) {
            return memory.DATA;
        }

        @Override
        public String dump(boolean brief) {
            return "";
        }
    };

    public SimonsBASIC(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    int defaultType() {
        return 1;
    }

    @Override
    public void connect() {
        setIO1(io);
    }
}
