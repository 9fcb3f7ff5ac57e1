/*
 * Emulates an EasyFlash cartridge. Two Am29F040 flash models back ROML and ROMH, an IO1 register
 * pair selects the bank and the banking mode, and IO2 exposes 256 bytes of RAM. populate hands an
 * image to both flash chips and then calls reset, which refills that RAM. switchBank takes the
 * same bank number from each chip into roml and romh. A write to the control register recomputes
 * bankingMode through easyflash_memconfig, and a boot-switch flag toggled by command decides the
 * default type and whether connect resets the port config.
 */
package model.commodore64.cartridge;

import java.util.Arrays;

import model.commodore64.C64Core;

import pcb.IOBank;

public class EasyFlash extends SwitchableCartridge {
    
    /**
     * Set by command 3 and cleared by command 2; read by connect and defaultType.
     */
    private boolean bootSwitchSet;
    /**
     * Blank image that the constructor passes to populate, so both flash chips hold content before
     * any other image is loaded.
     */
    private final CartridgeImage defaultImage = new CartridgeImage();

    /**
     * 64-byte buffer filled once by the static block below, when the class loads.
     */
    private static final byte [] emptyEasyFlash = new byte [64];

    static {
        createHeader(emptyEasyFlash);
    }

    /**
     * EasyFlash cartridge.
     */
    EasyFlash(final C64Core commodore64) {
        super(commodore64);
        // Both chips must exist before populate below, which initialises each of them from the
        // image.
        am29F0401 = new Am29F040(4 * 8192, false);
        am29F0402 = new Am29F040(7 * 8192, true);
        // 256 entries match the AB & 0xff indexing in io2, so every IO2 address maps onto one
        // byte.
        ram = new int [256];
        populate(defaultImage);
    }

    @Override
    public void populate(final CartridgeImage image) {
        this.image = image;
        am29F0401.initialise(image);
        am29F0402.initialise(image);
        // reset comes after the chips are initialised, so the IO2 RAM is refilled with 0xFF for
        // each new image.
        reset();
    }

    /**
     * The flash is organised as 64 banks of ROML and ROMH.
     */

    private final int EASYFLASH_N_BANK_BITS = 6;
    /**
     * 6 bank bits give 64 banks and a mask of 0x3F, the same mask io1 applies to register $00.
     */
    private final int EASYFLASH_N_BANKS = 1 << EASYFLASH_N_BANK_BITS;
    private final int EASYFLASH_BANK_MASK = EASYFLASH_N_BANKS - 1;

    private int easyflash_register_00;
    private int easyflash_register_02;
    /**
     * Fixed at 0, so the memconfig index is just bits 2-0 of register $02 and only the first 8
     * table entries are reached.
     */
    private final int easyflash_jumper = 0;

    private final Am29F040 am29F0401;
    private final Am29F040 am29F0402;
    
    private static void createHeader(final byte [] image) {
        int offset = 0;
        final String headerString = "C64 CARTRIDGE   ";
        // Copies the 16-character signature into bytes 0-15, one char per byte.
        while (offset < headerString.length()) {
            image[offset] = (byte) headerString.charAt(offset++);
        }

        // Bytes 0x13 through 0x19 are filled in sequence, with offset advancing once per write.
        offset = 0x13;
        image[offset++] = 0x40;
        image[offset++] = 0x01;
        image[offset++] = 0x00;

        image[offset++] = 0x00; // CARTRIDGE_EASYFLASH
        image[offset++] = 0x20;

        image[offset++] = 0x01;
        image[offset++] = 0x00;

        // The 9-character name fills bytes 0x20 to 0x28, inside the 64-byte buffer.
        offset = 0x20; // 32
        final String name = "EasyFlash";
        int i = 0;
        while (i < name.length()) {
            image[offset++] = (byte) name.charAt(i++);
        }
    }

    /* This table is the mapping between the register and the mem-config
     * lines (C64PLA).
     */
    private final int [] easyflash_memconfig = {
        0x03, // 0 0 0 0 0 0
        0x03, // 0 0 0 0 0 1
        0x01, // 0 0 0 0 1 0
        0x01, // 0 0 0 0 1 1
        0x02, // 0 0 0 1 0 0
        0x03, // 0 0 0 1 0 1
        0x00, // 0 0 0 1 1 0
        0x01, // 0 0 0 1 1 1
        0x02, // 0 0 1 0 0 0
        0x03, // 0 0 1 0 0 1
        0x00, // 0 0 1 0 1 0
        0x01, // 0 0 1 0 1 1
        0x02, // 0 0 1 1 0 0
        0x03, // 0 0 1 1 0 1
        0x00, // 0 0 1 1 1 0
        0x01, // 0 0 1 1 1 1
    };

    private final IOBank io1 = new IOBank() {
        @Override
        public int getByte(final int AB) {
            /* IO1 is used for EasyFlash Banking */
            return (AB & 0x0002) == 0x0002 ? easyflash_register_02 :
            easyflash_register_00;
        }

        @Override
        public void setByte(final int AB, final int DATA) {
            // AB bit 1 picks the register, so any IO1 address with bit 1 clear writes the bank
            // register; the 0x3F mask keeps it within 64 banks.
            if ((AB & 0x0002) == 0) {
                easyflash_register_00 = DATA & 0x3F;
                switchBank(easyflash_register_00);
            } else {
                // Only bits 7 and 2-0 are kept, and bits 2-0 index easyflash_memconfig.
                easyflash_register_02 = DATA & 0x87;
                final int mem_mode = easyflash_memconfig[easyflash_jumper | (easyflash_register_02 & 0x07)];
                // The table value's low two bits, with bit 0 inverted, give bankingMode; e.g. DATA
                // 0x05 reads entry 5 (0x03) and gives 0x03 ^ 1 = 2, while DATA 0x07 reads 0x01 and
                // gives 0.
                bankingMode = mem_mode & 0x03;
                bankingMode ^= 1;
                // Runs after every control write, even when bankingMode is unchanged.
                initialise();
            }
        }
        
        @Override
        public int peek(final int AB) {
            return ram[AB & 0xff];
        }

        @Override
        public String dump(final boolean brief) {
            return "";
        }
    };

    private final int [] ram;
    
    private final IOBank io2 = new IOBank() {
        @Override
        public int getByte(final int AB) {
            return ram[AB & 0xff];
        }

        @Override
        public void setByte(final int AB, final int DATA) {
            // IO2 reads and writes both use only the low 8 address bits.
            ram[AB & 0xff] = DATA;
        }
        
        @Override
        public int peek(final int AB) {
            return ram[AB & 0xff];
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
        if (bootSwitchSet) {
            // With the boot switch set, the port's config is reset with true when the cartridge
            // connects.
            memory.cartridgePort.config.reset(true);
        }
    }

    @Override
    protected void writeROML() {
        // Writes into ROML or ROMH are handed to the matching flash chip with the current bus
        // address and data.
        am29F0401.execute(memory.AB, memory.DATA);
    }

    @Override
    protected void writeROMH() {
        am29F0402.execute(memory.AB, memory.DATA);
    }

    @Override
    protected int readROML() {
        return am29F0401.read(memory.AB);
    }

    @Override
    protected int readROMH() {
        return am29F0402.read(memory.AB);
    }

    @Override
    protected int peekROML(final int peekAddress) {
        return am29F0401.read(peekAddress);
    }

    @Override
    protected int peekROMH(final int peekAddress) {
        return am29F0402.read(peekAddress);
    }

    @Override
    public void reset() {
        super.reset();
        // The base reset runs first; the IO2 RAM then reads 0xFF at every offset.
        Arrays.fill(ram, 0xff);
    }

    @Override
    public void switchBank(final int b) {
        // The mask keeps the bank within 0-63 whatever value the caller passes.
        currentBank = b & EASYFLASH_BANK_MASK;
        roml = am29F0401.getCartridgeBank(currentBank);
        romh = am29F0402.getCartridgeBank(currentBank);
    }

    @Override
    public int defaultType() {
        // 2 while the boot switch is set, 3 otherwise.
        return bootSwitchSet ? 2 : 3;
    }

    /**
     * Commands 2 and 3 turn the boot switch off and on.
     */
    @Override
    public void command(final int command) {
        // Any other command leaves the flag as it is; the new value affects defaultType and the
        // next connect.
        switch (command) {
        case 2:
            bootSwitchSet = false;
            break;
        case 3:
            bootSwitchSet = true;
            break;
        }
    }
}
