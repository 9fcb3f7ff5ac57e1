/*
 * Emulates GMod2: one Am29F040 flash backs both ROML and ROMH, and an M93C86 EEPROM is driven bit
 * by bit through IO1. A write to IO1 changes the banking mode when bits 7-6 differ from the last
 * mode, updates the EEPROM chip select and, while selected, its clock and data lines, then selects
 * a bank from bits 5-0. While the EEPROM is selected, IO1 reads clear bit 7 of the bus value and
 * OR in the EEPROM's read data.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class GMOD2 extends SwitchableCartridge {
    
    /**
     * GMod2 cartridge with flash ROM and serial EEPROM.
     * <p>
     * Writes to IO1: bits 7-6 select the mode, bit 6 also selects the EEPROM,
     * bits 5 and 4 drive its clock and data lines, bits 5-0 select the bank.
     */
    public GMOD2(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
        am29F040 = new Am29F040(128 * 256, false, image);
        m93C86 = new M93C86(memory.sidController.clock);
    }

    private final Am29F040 am29F040;
    private final M93C86 m93C86;
    /**
     * Last value of DATA bits 7-6; starts at 0.
     */
    private int mode;

    private final IOBank io = new IOBank() {

        @Override
        public int getByte(final int AB) {
            return m93C86.selected ? memory.DATA & 0x7f | m93C86.readData() : memory.DATA;
        }

        @Override
        public void setByte(final int AB, final int DATA) {
            final int newMode = DATA >> 6;
            if (mode != newMode) {
                switch (newMode) {
                case 0:
                case 2:
                    // Modes 0 and 2 return to banking mode 1 only when leaving an odd mode; e.g. 3
                    // to 2 switches, while 0 to 2 leaves the mode as is.
                    if ((mode & 0x01) == 0x01) {
                        switchBankingMode(1);
                    }
                    break;
                case 1:
                    switchBankingMode(3);
                    break;
                case 3:
                    switchBankingMode(2);
                    break;
                }
                mode = newMode;
            }
            // Chip select follows bit 6, so modes 1 and 3 always select the EEPROM, and clock and
            // data reach it only once selected.
            m93C86.chipSelect((DATA & 0x40) == 0x40);
            if (m93C86.selected) {
                m93C86.clock((DATA & 0x20) == 0x20);
                m93C86.data((DATA & 0x10) == 0x10);
            }
            // Bits 5 and 4 double as EEPROM lines and bank bits, so the bank changes on every
            // write.
            switch_bank(DATA & 0x3f);
        }

        @Override
        public int peek(final int AB) {
            return m93C86.selected ? memory.DATA & 0x7f | m93C86.peekData() : memory.DATA;
        }

        @Override
        public String dump(final boolean brief) {
            return "";
        }
    };

    @Override
    protected void writeROML() {
        // ROML and ROMH writes both go to the single flash chip.
        am29F040.execute(memory.AB, memory.DATA);
    }

    @Override
    protected void writeROMH() {
        am29F040.execute(memory.AB, memory.DATA);
    }

    @Override
    public void connect() {
        setIO1(io);
    }

    public void switch_bank(final int b) {
        currentBank = b;
        roml = romh = am29F040.getCartridgeBank(currentBank);
    }

    @Override
    public void reset() {
        // The EEPROM is reset before the base reset.
        m93C86.reset();
        super.reset();
    }

    @Override
    int defaultType() {
        return 1;
    }
}
