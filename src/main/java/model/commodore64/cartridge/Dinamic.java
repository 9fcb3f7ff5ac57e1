/*
 * A switchable cartridge whose bank is selected by reading its I/O-1 area, with writes ignored.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class Dinamic extends SwitchableCartridge {

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            // The low four address bits choose the bank, so a read at offset 0x05 selects bank 5;
            // peek returns the bus value without switching.
            switchBank(AB & 15);
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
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

    public Dinamic(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        setIO1(io);
    }

    @Override
    int defaultType() {
        return 1;
    }

}
