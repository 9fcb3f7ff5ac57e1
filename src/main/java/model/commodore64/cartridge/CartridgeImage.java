/*
 * Parses a cartridge image byte array: prepareBuffer checks the 16-byte signature, reads the
 * big-endian header and records each chip packet, and populate reruns that parse and copies each
 * packet's data into CartridgeBank objects keyed by bank number. All get* readers share the cursor
 * pos and the eoi flag, so reads must follow the file layout in order. The bank accessors serve
 * those banks and fall back to the other half of a bank or to an all-0xff bank.
 */
package model.commodore64.cartridge;

import debug.DebugUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CartridgeImage {

    private static final String[] types = new String[]{"ROM", "RAM", "Flash"};
    private static final String signature = "C64 CARTRIDGE   ";
    private static final int[] empty_bank = newBank();
    private int pos;

    int version, type;
    String name;
    public byte[] buffer;
    /**
     * Set once the last byte has been read; after that getByte returns 0 without moving pos, so
     * reading past the end gives zeros instead of an exception.
     */
    private boolean eoi;
    public boolean EXROM = true, GAME = true;
    public int defaultType = 3, revision;

    private final LinkedList<CHIP> chip = new LinkedList<>();
    private final Map<Integer, CartridgeBank> banks = new HashMap<>();

    CartridgeBank getBank(int bankNumber) {
        if (banks.containsKey(bankNumber)) {
            return banks.get(bankNumber);
        }
        CartridgeBank bank = new CartridgeBank();
        banks.put(bankNumber, bank);
        return bank;
    }

    public void prepareBuffer(byte[] buffer) {

        this.buffer = buffer;
        eoi = buffer.length == 0;
        pos = 0;

        // The || short-circuits, so the header-length dword at offset 16 is read only after the
        // signature matched; an empty buffer fails here, and type -1 marks the image invalid.
        if (!getString(16).equals(signature) || buffer.length < getDWordH()) {
            type = -1;
            return;
        }

        version = getWordH();
        type = getWordH();
        EXROM = getByte() == 1;
        GAME = getByte() == 1;
        // GAME is bit 0 and EXROM bit 1: an EXROM byte of 0 with a GAME byte of 1 gives 1, and
        // both set gives 3.
        defaultType = (GAME ? 1 : 0) | (EXROM ? 2 : 0);
        revision = getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        name = getString(32);
        chip.clear();
        while (readChip()) {
        }
        // A type-0 image with both lines set and a single chip at $8000 is reclassified by size:
        // 0x4000 bytes gives 0, and any other size gives 1.
        if (defaultType == 3 && type == 0 && chip.size() == 1) {
            CHIP c = chip.get(0);
            if (c.address == 0x8000) defaultType = c.size == 0x4000 ? 0 : 1;
        }
    }

    public void populate(byte[] buffer) {

        prepareBuffer(buffer);

        // prepareBuffer leaves pos after the last packet, so it is rewound to the first one at
        // 0x40; packets lie back to back, and each 16-byte header is skipped before its data is
        // copied.
        pos = 0x40;
        for (CHIP c : chip) {
            pos += 16;
            int[] data = new int[c.size];
            for (int loop = 0; loop < c.size; loop++) {
                data[loop] = getByte();
            }
            // The mask folds the load address to $8000 or $A000: $8000 stays as it is, while $A000
            // and $E000 both become $A000.
            getBank(c.bankNumber).setBank(c.address & 0xa000, data, c.type);
        }
    }

    Object[][] getChipInfo() {

        Object[][] chipInfo = new Object[chip.size()][4];
        int i = 0;

        for (CHIP c : chip) {
            chipInfo[i][0] = (c.type < 3) ? types[c.type] : "? " + c.type + " ?";
            chipInfo[i][1] = "$" + DebugUtils.hex(4, c.address).toUpperCase();
            chipInfo[i][2] = "$" + DebugUtils.hex(4, c.size).toUpperCase();
            chipInfo[i][3] = c.bankNumber;
            i++;
        }
        return chipInfo;
    }

    protected int getByte() {
        if (eoi) return 0;
        eoi = (pos >= buffer.length - 1);
        return buffer[pos++] & 0xff;
    }

    protected int getWord() {
        return getByte() | (getByte() << 8);
    }

    protected int getDWord() {
        return getWord() | (getWord() << 16);
    }

    /**
     * Operands evaluate left to right, so the first byte read is the high byte: 0x12 then 0x34
     * gives 0x1234.
     */
    protected int getWordH() {
        return (getByte() << 8) | getByte();
    }

    protected int getDWordH() {
        return (getWordH()<<16)|getWordH();
    }

    /**
     * Always consumes length bytes but stops appending at the first zero byte, so any padding
     * after a name is dropped.
     */
    protected String getString(int length) {
        StringBuilder text = new StringBuilder();
        boolean valid = true;
        for (int i = 0; i < length; i++) {
            int c = getByte();
            if (valid &= (c != 0)) text.append((char) c);
        }
        return text.toString();
    }

    private static int[] newBank() {
        int[] newBank = new int[8192];
        Arrays.fill(newBank, 0xff);
        return newBank;
    }

    private class CHIP {

        final int type, bankNumber, address, size;

        CHIP(int type, int bankNumber, int address, int size) {
            this.type = type;
            this.bankNumber = bankNumber;
            this.address = address;
            this.size = size;
        }
    }

    private boolean readChip() {

        // A packet needs a 16-byte header beyond pos and must start with the fixed chip marker,
        // otherwise parsing stops; the data is only skipped here and is copied later by populate.
        if (buffer.length < pos + 16) return false;
        if (getDWordH() != 0x43484950) return false;

        getDWordH();
        int chip_type = getWordH();
        int bank_number = getWordH();
        int load_address = getWordH();
        int rom_size = getWordH();

        if (buffer.length < pos + rom_size) {
            System.out.println("CHIP ROM ERROR");
            return false;
        }

        chip.add(new CHIP(chip_type, bank_number, load_address, rom_size));
        pos += rom_size;
        return true;
    }

    /**
     * An empty requested half falls back to the other half, and a bank number that was never
     * loaded gets the shared 0xff-filled empty_bank.
     */
    public int[] getCartridgeBank(int bank, boolean hi) {
        if (banks.containsKey(bank)) {
            CartridgeBank currentBank = banks.get(bank);
            if (hi) {
                return (currentBank.hiRomSize > 0) ? currentBank.hiRom : currentBank.loRom;
            } else {
                return (currentBank.loRomSize > 0) ? currentBank.loRom : currentBank.hiRom;
            }
        }
        return empty_bank;
    }

    public String getVersion() {
        return signature + " Version: " + DebugUtils.hex(2, version >> 8) + "." + DebugUtils.hex(2, version & 255);
    }

    /**
     * Creates the bank if needed and always returns the requested half's own array; an empty half
     * is first filled with 0xff and marked as 0x2000 bytes, so bankExists then reports it.
     */
    public int[] getUniqueCartridgeBank(int bank, boolean hi) {
        if (!banks.containsKey(bank)) {
            banks.put(bank, new CartridgeBank());
        }
        CartridgeBank currentBank = banks.get(bank);
        int[] rom = hi ? currentBank.hiRom : currentBank.loRom;
        if (hi && currentBank.hiRomSize == 0) {
            Arrays.fill(rom, 0xff);
            currentBank.hiRomSize = 0x2000;
        } else if (!hi && currentBank.loRomSize == 0) {
            Arrays.fill(rom, 0xff);
            currentBank.loRomSize = 0x2000;
        }
        return rom;
    }

    public void eraseBank(int bank, boolean hi) {
        if (banks.containsKey(bank)) {
            if (hi) banks.get(bank).eraseHi();
            else banks.get(bank).eraseLo();
        }
    }

    public boolean bankExists(int bank, boolean hi) {
        if (banks.containsKey(bank)) {
            return hi ? banks.get(bank).hiRomSize > 0 : banks.get(bank).loRomSize > 0;
        } else return false;
    }

    public void removeALL() {
        banks.clear();
    }
}
