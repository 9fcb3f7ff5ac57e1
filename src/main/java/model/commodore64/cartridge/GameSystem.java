package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class GameSystem extends SwitchableCartridge {
    
    /**
     * Game System cartridge.
     * <p>
     * A write to IO1 selects the bank from the low address bits,
     * a read from IO1 selects bank 0.
     */
    public GameSystem(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
    }

    private final IOBank io = new IOBank() {
        
        @Override
        public int getByte(final int AB) {
            // Even a read from IO1 switches back to bank 0.
            switchBank(0);
            return memory.DATA;
        }

        @Override
        public void setByte(final int AB, final int DATA) {
            // The bank comes from the low six address bits; the data byte is ignored.
            switchBank(AB & 0x3f);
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

    @Override
    public void connect() {
        setIO1(io);
    }

    @Override
    int defaultType() {
        return 1;
    }
}
