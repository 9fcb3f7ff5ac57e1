/*
 * Emulates the Epyx Fastload cartridge, whose ROM stays mapped only while it keeps being accessed.
 * lastclocktick holds the SID clock tick of the last IO1 write or in-time ROML read. An IO1 write
 * records the tick and selects banking mode 1, while a ROML read 512 or more ticks later selects
 * mode 3 and returns memory.getDATA instead. IO2 reads return the roml byte at the low 13 address
 * bits, whatever the timer state.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class EpyxFastload extends SwitchableCartridge {
    
    /**
     * Captured at construction, at reset, on each IO1 write and on each in-time ROML read.
     */
    private int lastclocktick;
    
    /**
     * Epyx Fastload cartridge.
     */
    public EpyxFastload(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
        lastclocktick = memory.sidController.clock.tick;
    }

    // The ROM stays visible only while it is accessed within 512 ticks of the last access.
    @Override
    protected int readROML() {
        // E.g. with the last tick at 1000, a read at 1511 (difference 511) still sees the ROM and
        // moves the mark to 1511, while a read at 1512 falls through.
        if (memory.sidController.clock.tick - lastclocktick < 512) {
            lastclocktick = memory.sidController.clock.tick;
            return roml[memory.cpu.AB & 0x1fff];
        }
        switchBankingMode(3);
        return memory.getDATA();
    }

    private final IOBank io1 = new IOBank() {
        @Override
        public int getByte(final int AB) {
            // IO1 reads leave the bus value unchanged and do not restart the timer.
            return memory.DATA;
        }

        @Override
        public void setByte(final int AB, final int DATA) {
            lastclocktick = memory.sidController.clock.tick;
            switchBankingMode(1);
        }

        @Override
        public int peek(final int address) {
            return memory.DATA;
        }

        @Override
        public String dump(final boolean brief) {
            return "";
        }
    };

    private final IOBank io2 = new IOBank() {
        @Override
        public int getByte(final int AB) {
            return roml[AB & 0x1fff];
        }

        @Override
        public void setByte(final int AB, final int DATA) {
        }

        @Override
        public int peek(final int address) {
            return roml[address & 0x1fff];
        }

        @Override
        public String dump(final boolean brief) {
            return "";
        }
    };

    @Override
    public void connect() {
        setIO1(io1);
        setIO2(io2);
    }

    @Override
    public void reset() {
        super.reset();
        lastclocktick = memory.sidController.clock.tick;
    }

    @Override
    int defaultType() {
        return 1;
    }
}
