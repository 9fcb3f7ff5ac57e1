/*
 * A switchable cartridge whose I/O-1 register sets both the bank and the banking mode on writes,
 * while reads return memory.DATA.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class Comal80 extends SwitchableCartridge {

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            switchBank(DATA & 3);
            // Bits 0-1 pick the bank, and bits 6-7 XORed with 2 give the mode, so 0xC1 gives bank
            // 1 with mode 1, and 0x00 gives bank 0 with mode 2.
            switchBankingMode((((DATA >> 6) & 3) ^ 2));
        }

        @Override
        public int peek(int AB) {
            return memory.DATA;
        }

        @Override
        public String dump(boolean brief) {
            return "";
        }

    };

    public Comal80(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        setIO1(io);
    }

    @Override
    int defaultType() {
        return 0;
    }

}
