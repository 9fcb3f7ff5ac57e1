/*
 * Models a freeze cartridge that maps one image bank into both ROM windows. On freeze,
 * execFreeze() places its own handler in memory.dfxxIO, clears cartridge interrupts and selects
 * banking mode 0x02. The next read or write there calls resetIO2() and selects mode 0x03. reset()
 * puts SID bank 5 back into dfxxIO and clears interrupts, and connect() only calls reset().
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class Snapshot64 extends FreezeCartridge {
    private final IOBank io = new IOBank() {
        public int getByte(int AB) {
            // A read and a write at any address both end the freeze the same way, and reads always
            // yield 0.
            resetIO2();
            switchBankingMode(0x03);
            return 0;
        }

        public void setByte(int AB, int DATA) {
            resetIO2();
            switchBankingMode(0x03);
        }

        @Override
        public int peek(int address) {
            return 0;
        }

        @Override
        public String dump(boolean brief) {
            return "";
        }
    };

    public Snapshot64(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
    }

    @Override
    protected void initFreeze() {
        memory.cartridgePort.cartridgeSetNMI(false);
    }

    @Override
    protected void execFreeze() {
        // Set directly on dfxxIO rather than through setIO2, so only reset() restores the SID bank
        // there.
        memory.dfxxIO = io;
        memory.cartridgePort.resetCartridgeInterrupts();
        switchBankingMode(0x02);
    }

    @Override
    void switchBank(final int bank) {
        currentBank = bank;
        // ROMH gets the same low-half array as ROML, so both windows show identical bytes for the
        // chosen bank.
        roml = romh = image.getCartridgeBank(bank, false);
    }

    @Override
    public void connect() {
        reset();
    }

    @Override
    int defaultType() {
        return 0x03;
    }

    @Override
    public void reset() {
        super.reset();
        memory.dfxxIO = memory.sidController.getSIDBank(5);
        memory.cartridgePort.resetCartridgeInterrupts();
    }
}
