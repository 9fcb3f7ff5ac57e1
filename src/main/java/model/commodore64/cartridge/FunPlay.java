/*
 * Emulates the FunPlay cartridge: a write to IO1 offset $00 selects a bank and, for two data
 * patterns, the banking mode. switchBank looks the bank up in the image with the masked value but
 * stores a rearranged number in currentBank.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class FunPlay extends SwitchableCartridge {
    
    /**
     * FunPlay cartridge.
     */
    public FunPlay(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
    }

    /**
     * The current bank number takes bit 0 as bit 3 and bits 5-3 as bits 2-0.
     */
    @Override
    public void switchBank(final int bank) {
        // E.g. bank 0x09 (bits 0 and 3) gives (1 << 3) | 1 = 9, and bank 0x28 (bits 5 and 3) gives
        // (0 << 3) | 5 = 5.
        currentBank = ((bank & 0x01) << 3) | ((bank >> 3) & 0x07);
        // The image lookup uses the unconverted value, and ROML and ROMH share one bank.
        roml = romh = image.getCartridgeBank(bank, false);
    }

    private final IOBank io = new IOBank() {
        
        @Override
        public int getByte(final int AB) {
            return memory.DATA;
        }

        @Override
        public void setByte(final int AB, final int DATA) {
            // Only offset $00 is decoded; the 0x39 mask keeps bits 0 and 5-3 for the bank.
            if ((AB & 0x00ff) == 0) {
                switchBank(DATA & 0x39);
                // Bits 7, 6, 2 and 1 all clear select mode 1, 0x86 (bits 7, 2, 1 set, bit 6 clear)
                // selects mode 3, and other patterns keep the mode.
                if ((DATA & 0xc6) == 0x00) {
                    switchBankingMode(1);
                } else if ((DATA & 0xc6) == 0x86) {
                    switchBankingMode(3);
                }
            }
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
