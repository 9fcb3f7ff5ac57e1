/*
 * Emulates Final Cartridge III. IO1 and IO2 both read the roml byte at the low 13 address bits,
 * and while the enabled flag is set a write to $DFFF drives a control register. A control write
 * with bit 7 set clears enabled, ignoring further control writes until reset or a freeze sets it
 * again. Command 2 clears the NMI, and the next IRQ-triggered callback re-enables the register and
 * selects banking mode 2 and bank 3.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class FinalCartridgeIII extends FreezeCartridge {

    /**
     * Final Cartridge III.
     */
    public FinalCartridgeIII(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
    }

    @Override
    protected void initFreeze() {
        memory.cartridgePort.cartridgeSetNMI(false);
    }

    @Override
    protected void execFreeze() {
        // The freeze unlocks the control register before changing mode and bank.
        enabled = true;
        switchBankingMode(2);
        switchBank(0x03);
    }

    @Override
    int defaultType() {
        return 0;
    }

    /**
     * Gate for $DFFF writes: set on reset and freeze, cleared by a control write with bit 7.
     */
    private boolean enabled;

    private final IOBank io1 = new IOBank() {

        @Override
        public int getByte(final int AB) {
            return roml[AB & 0x1fff];
        }

        @Override
        public void setByte(final int AB, final int DATA) {
        }

        @Override
        public int peek(final int AB) {
            return getByte(AB);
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

        /**
         * Control register at $DFFF: bit 7 locks the register, bit 6 sets NMI,
         * bits 5 and 4 select the banking mode, bits 1 and 0 select the bank.
         */
        @Override
        public void setByte(final int AB, final int DATA) {
            // Writes to other IO2 addresses, or while locked, are ignored.
            if (enabled && AB == 0xdfff) {
                if ((DATA & 0x80) == 0x80) {
                    enabled = false;
                }
                memory.cartridgePort.cartridgeSetNMI((DATA & 0x40) == 0x40);
                switchBank(DATA & 0x03);
                // Bit 5 gives bit 0 of the mode and bit 4 gives bit 1; e.g. DATA 0x30 gives mode
                // 3, 0x10 mode 2, 0x20 mode 1 and 0x00 mode 0.
                int newBankingMode = (DATA >> 5) & 0x01;
                if ((DATA & 0x10) == 0x10) {
                    newBankingMode |= 0x02;
                }
                // initialise runs only when the mode actually changes.
                if (bankingMode != newBankingMode) {
                    bankingMode = newBankingMode;
                    initialise();
                }
            }
        }

        @Override
        public int peek(final int AB) {
            return getByte(AB);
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
        // Set before the base reset, so the register is unlocked after every reset.
        enabled = true;
        super.reset();
    }
}
