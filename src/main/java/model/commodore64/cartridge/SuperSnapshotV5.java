/*
 * Models a freeze cartridge with four 8K RAM banks that can stand in for the low ROM window, all
 * driven by writes anywhere in IO1. Each write sets the banking mode, the RAM flag and one of four
 * banks together. execFreeze() writes 0, which gives mode 0x02, RAM on and bank 0.
 */
package model.commodore64.cartridge;

import java.util.Arrays;

import model.commodore64.C64Core;

import pcb.IOBank;

public class SuperSnapshotV5 extends FreezeCartridge {
    private boolean RAMenabled;
    private final int[][] ram = new int[4][8 * 1024];
    private int[] loRom;
    private final IOBank io = new IOBank() {
        public int getByte(final int AB) {
            return loRom[AB & 0x1FFF];
        }

        public void setByte(final int AB, final int DATA) {
            switchBankingMode((DATA & 0x03) ^ 0x02);
            RAMenabled = (bankingMode & 0x02) == 0x02;
            // DATA bit 2 becomes bank bit 0, and bit 4 becomes bank bit 1; bit 5 is shifted past
            // the mask. Example: 0x14 gives (0x04 | 0x08) >> 2 = 3.
            switchBank(((DATA & 0x04) | ((DATA & 0x30) >> 1)) >> 2 & 0x03);

            if ((DATA & 0x08) == 0x08) {
                resetIO1();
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

    public SuperSnapshotV5(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
    }

    @Override
    void switchBank(final int bank) {
        currentBank = bank;
        loRom = image.getCartridgeBank(bank, false);
        romh = image.getCartridgeBank(bank, true);
        // The RAM bank follows the ROM bank number, so each bank has its own 8K of RAM.
        roml = (RAMenabled) ? ram[bank & 0x03] : loRom;
    }

    @Override
    protected void initFreeze() {
        memory.cartridgePort.cartridgeSetIRQ(false);
        memory.cartridgePort.cartridgeSetNMI(false);
    }

    @Override
    protected void execFreeze() {
        memory.cartridgePort.resetCartridgeInterrupts();
        setIO1(io);
        io.setByte(0, 0);
    }

    @Override
    public void connect() {
        reset();
    }

    @Override
    public void reset() {
        // The flag is cleared before super.reset(), so any bank switch made there maps ROM into
        // ROML.
        RAMenabled = false;
        super.reset();
        setIO1(io);
        for (int[] r : ram) Arrays.fill(r, 0);
        memory.cartridgePort.resetCartridgeInterrupts();
    }

    @Override
    int defaultType() {
        return 0x00;
    }

    @Override
    protected void writeROML() {
        if (RAMenabled) {
            // roml is the RAM bank chosen by switchBank(), so the write goes into the current
            // bank's RAM.
            roml[memory.AB & 0x1FFF] = memory.DATA;
        }
    }
}
