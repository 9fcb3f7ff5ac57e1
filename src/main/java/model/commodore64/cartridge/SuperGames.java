/*
 * Models a cartridge switched through one IO2 register at 0xDF00, which picks one of four banks
 * and a banking mode, and can call resetIO2(). IO2 reads return memory.DATA unchanged.
 * idleAddress() takes its word from rom_2.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class SuperGames extends SwitchableCartridge {
    private final IOBank io = new IOBank() {
        public int getByte(final int AB) {
            return memory.DATA;
        }

        public void setByte(final int AB, final int DATA) {
            // Example: writing 0x0D selects bank 1 from bits 0-1, mode 0b11 because bit 2 is set,
            // and then calls resetIO2() for bit 3. Writes to other IO2 addresses are ignored.
            if (AB == 0xDF00) {
                switchBank(DATA & 0x03);
                switchBankingMode((DATA & 0x04) == 0x04 ? 0b11 : 0x00);

                if ((DATA & 0x08) == 0x08) {
                    resetIO2();
                }
            }
        }

        @Override
        public int peek(int AB) {
            return memory.DATA;
        }

        @Override
        public String dump(final boolean brief) {
            return "";
        }
    };

    public SuperGames(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        setIO2(io);
    }

    @Override
    public int idleAddress() {
        // Little-endian word built from rom_2 at 0xFFFC (low byte) and 0xFFFD (high byte).
        return (memory.rom_2[0xfffd] << 8) | memory.rom_2[0xfffc];
    }
}
