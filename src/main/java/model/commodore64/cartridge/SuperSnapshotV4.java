/*
 * Models a freeze cartridge whose 8K of RAM can replace the low ROM window. IO1 reads and writes
 * that RAM, and IO2 holds two control registers. reset() starts in mode 0 and bank 1 with RAM off.
 * execFreeze() writes 0 to the IO2 register at offset 0, which selects mode 0x02, bank 0 and RAM.
 * switchBank() reads RAMenabled to choose between ram and loRom for ROML, so callers set that flag
 * first.
 */
package model.commodore64.cartridge;

import java.util.Arrays;

import model.commodore64.C64Core;

import pcb.IOBank;

public class SuperSnapshotV4 extends FreezeCartridge {
    private boolean RAMenabled;
    private final int[] ram = new int[8 * 1024];
    /**
     * Handshake counter: RAM is switched in only by writing ramConfig minus one and out by writing
     * ramConfig plus one, mod 256. From the initial 0, writing 0xFF enables RAM and 0x01 disables
     * it; other values do nothing.
     */
    private int ramConfig;
    private int[] loRom;
    private final IOBank io1 = new IOBank() {
        public int getByte(final int AB) {
            // IO1 addresses 0xDE00-0xDEFF land on RAM offsets 0x1E00-0x1EFF. For example, 0xDE10 &
            // 0x1FFF = 0x1E10, so IO1 shares bytes with the RAM seen through ROML.
            return ram[(AB & 0x1FFF)];
        }

        public void setByte(final int AB, final int DATA) {
            ram[(AB & 0x1FFF)] = DATA;
        }

        @Override
        public int peek(int address) {
            return ram[(address & 0x1FFF)];
        }

        @Override
        public String dump(boolean brief) {
            return "";
        }
    };
    private final IOBank io2 = new IOBank() {
        public int getByte(final int AB) {
            return (AB & 0xFF) == 0x01 ? ramConfig : loRom[AB & 0x1FFF];
        }

        public void setByte(final int AB, final int DATA) {
            if ((AB & 0xFF) == 0x00) {
                // Bit 1 is inverted: DATA 0 gives mode 0x02 with RAM on, and DATA 0x02 gives mode
                // 0 with RAM off. The flag is updated here before switchBank() reads it.
                switchBankingMode((DATA & 0x03) ^ 0x02);
                RAMenabled = (bankingMode & 0x02) == 0x02;
                if ((DATA & 0x02) != 0) {
                    memory.cartridgePort.resetCartridgeInterrupts();
                }
                switchBank((DATA & 0x04) >> 2);
                if ((DATA & 0x08) == 0x08) {
                    resetIO();
                }
            } else if ((AB & 0xFF) == 0x01) {
                if (DATA == ((ramConfig - 1) & 0xFF)) {
                    switchBankingMode(bankingMode | 0b10);
                    roml = ram;
                    RAMenabled = true;
                    ramConfig = DATA;
                } else if (DATA == ((ramConfig + 1) & 0xFF)) {
                    switchBankingMode(bankingMode & ~0b10);
                    roml = loRom;
                    RAMenabled = false;
                    ramConfig = DATA;
                }
            }
        }

        @Override
        public int peek(int address) {
            return getByte(address);
        }

        @Override
        public String dump(boolean brief) {
            return "";
        }
    };

    public SuperSnapshotV4(final C64Core memory, final CartridgeImage image) {
        super(memory, image);

        // If bankExists(0, true) is false, bank 1's low ROM is installed at 0xA000 in bank 0.
        // Likewise, bank 1 takes the low ROM of banks 2 and 3 at 0x8000 and 0xA000.
        if (!image.bankExists(0, true)) {
            image.getBank(0).setBank(0xA000, image.getBank(1).loRom, 0);
        }

        if (!image.bankExists(1, true)) {
            image.getBank(1).setBank(0x8000, image.getBank(2).loRom, 0);
            image.getBank(1).setBank(0xA000, image.getBank(3).loRom, 0);
        }
    }

    @Override
    void switchBank(int bank) {
        currentBank = bank;
        loRom = image.getCartridgeBank(bank, false);
        romh = image.getCartridgeBank(bank, true);
        roml = RAMenabled ? ram : loRom;
    }

    @Override
    protected void initFreeze() {
        memory.cartridgePort.cartridgeSetIRQ(false);
        memory.cartridgePort.cartridgeSetNMI(false);
    }

    @Override
    protected void execFreeze() {
        io2.setByte(0, 0);
        setIO1(io1);
        setIO2(io2);
    }

    @Override
    public void connect() {
        reset();
    }

    @Override
    public void reset() {
        RAMenabled = false;
        switchBankingMode(defaultType());
        switchBank(1);
        setIO1(io1);
        setIO2(io2);
        Arrays.fill(ram, 0);
        memory.cartridgePort.resetCartridgeInterrupts();
    }

    @Override
    int defaultType() {
        return 0x00;
    }

    @Override
    protected void writeROML() {
        // ROML writes reach RAM only while it is mapped; otherwise they are dropped.
        if (RAMenabled) {
            ram[(memory.AB & 0x1FFF)] = memory.DATA;
        }
    }
}
