/*
 * Emulates Final Cartridge 1 as a freeze cartridge whose banking mode changes on IO reads. An IO1
 * read selects mode 3 and an IO2 read selects mode 0, both returning the roml byte at the low 13
 * address bits. Command 2 clears the cartridge NMI at once, and the next IRQ-triggered callback
 * selects mode 2 and resets the cartridge interrupts.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class FinalCartridge1 extends FreezeCartridge {
    
    /**
     * Final Cartridge 1.
     */
    public FinalCartridge1(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
    }

    /*
     * Reading IO1 or IO2 switches the banking mode; writes are ignored.
     */
    private final IOBank io1 = new IOBank() {
        @Override
        public int getByte(final int AB) {
            switchBankingMode(3);
            return roml[AB & 0x1fff];
        }

        @Override
        public void setByte(final int AB, final int DATA) {
        }

        @Override
        public int peek(final int AB) {
            // Peeks return the same byte without switching the banking mode.
            return roml[AB & 0x1fff];
        }

        @Override
        public String dump(final boolean brief) {
            return "";
        }
    };

    private final IOBank io2 = new IOBank() {
        @Override
        public int getByte(final int AB) {
            switchBankingMode(0);
            return roml[AB & 0x1fff];
        }

        @Override
        public void setByte(final int AB, final int DATA) {
        }

        @Override
        public int peek(final int AB) {
            return roml[AB & 0x1fff];
        }

        @Override
        public String dump(final boolean brief) {
            return "";
        }
    };

    @Override
    public void connect() {
        // Both handlers are installed on every connect.
        setIO1(io1);
        setIO2(io2);
    }
    
    @Override
    protected void initFreeze() {
        memory.cartridgePort.cartridgeSetNMI(false);
    }

    @Override
    protected void execFreeze() {
        switchBankingMode(2);
        // The mode switch happens before the interrupts are reset.
        memory.cartridgePort.resetCartridgeInterrupts();
    }
    
    @Override
    int defaultType() {
        // Returned as the default banking type.
        return 0;
    }
}
