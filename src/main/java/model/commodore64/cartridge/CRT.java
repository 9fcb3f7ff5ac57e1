/*
 * Parses a C64 CRT image and serves its ROM as 8 KB halves per bank. init reads the 64-byte
 * header, disables every bank left from an earlier image, and then reads CHIP packets one after
 * another into a map of banks keyed by bank number. Reading stops when a packet header is short or
 * lacks the CHIP signature. getCartridgeBank hands out a bank's live lo or hi array, or a shared
 * all-$FF array when the bank is absent or disabled. getUniqueCartridgeBank creates and enables a
 * bank so it can be written, and eraseBank refills an existing half with $FF. getBank rebuilds
 * CHIP packets from a bank's contents.
 */
package model.commodore64.cartridge;

import debug.DebugUtils;

import files.FileFormat;

import java.util.HashMap;
import java.util.Map;

public class CRT extends FileFormat {

    public Runnable action_on_load;
    public String name = "";
    private int counter;
    private int number_of_banks;

    public int type;

    /**
     * true means the line is inactive (high), as decoded in init; eject restores both to true.
     */
    public boolean EXROM = true;
    public boolean GAME = true;

    /**
     * Banks are created on first use and kept across images; init only disables them.
     */
    private final Map<Integer,CartridgeBank> cartridgeBank = new HashMap<>();

    // default bank
    private final int[] empty_bank = newBank();

    public CRT() {
        super("crt");
    }

    /**
     * Clears the buffer and header state but leaves the bank map untouched, so banks that were
     * enabled stay visible through getCartridgeBank after an eject.
     */
    void eject() {
        dataBuffer = new byte[0];
        GAME = true;
        EXROM = true;
        type = -1;
        counter = 0;
        number_of_banks = 0;
    }

    void init(byte[] buffer) {
        dataBuffer = buffer;
        reset();
        counter = 0;
        number_of_banks = 0;
        // Parsing happens only while eoi is clear after reset; otherwise the image is treated as
        // ejected.
        if (!eoi) {
            // Check for CRT image
            header = getString(16);            // Offset $0000 signature
            getDWordH();                        // Offset $0010 ignored
            version = getWordH();               // Offset $0014
            type = getWordH();                  // Offset $0016
            
            // retrieve EXROM/GAME line status from CRT header         // Offset $0018, $0019
            EXROM = (~getByte()) == -2;
            GAME = (~getByte()) == -2;

            getByte(); // empty                 // Offset $001A unused
            getByte(); // empty                 // Offset $001B unused
            getByte(); // empty                 // Offset $001C unused
            getByte(); // empty                 // Offset $001D unused
            getByte(); // empty                 // Offset $001E unused
            getByte(); // empty                 // Offset $001F unused
            // Read Cartridge name
            name = getString(32); // 32            // Offset $0020 String name

            for (Map.Entry<Integer,CartridgeBank> bank:cartridgeBank.entrySet()) {      // no bank is active until loaded
                bank.getValue().disable();
            }
            while(read_chip()){};

        } else {
            eject();
        }                            
    }

    public String getVersion() {
        // version holds the major number in its high byte and the minor number in its low byte, so
        // 0x0100 prints as 01.00 after the header string.
        return header + " Version: " + DebugUtils.hex(2, version >> 8) + "." + DebugUtils.hex(2, version & 0xff);
    }

    private boolean read_chip() {

        // A packet header is 16 bytes; fewer than that remaining from p ends the chip loop.
        if (dataBuffer.length < p + 16) {
            return false;
        }

        String chip_sig = "";

        for (int loop = 0; loop < 4; loop++) {
            chip_sig += (char) getByte();
        }

        // CHIP
        if (!chip_sig.equals("CHIP")) {
            return false;
        }

        // The packet size is only printed; the next packet is found by reading exactly rom_size
        // data bytes, not by skipping packet_size.
        int packet_size = getDWordH();

        int chip_type = getWordH();

        int bank_number = getWordH();

        int load_address = getWordH();

        int rom_size = getWordH();

        // Create byte array
        int[] data = new int[rom_size];

        for (int loop = 0; loop < rom_size; loop++) {
            data[loop] = getByte();
        }

        if (rom_size > data.length) {
            System.out.println("CHIP rom ERROR");
            return false;
        }

        System.out.println("-------------CHIP-------------");
        System.out.println(chip_sig + " " + counter++);
        System.out.println("Packet Size=" + packet_size);
        System.out.println("Chip Type=" + chip_type);
        System.out.println("Bank Number=" + bank_number);
        System.out.println("Load Address=" + load_address);
        System.out.println("Rom Size=" + rom_size);
        
        // ignore low bits on load address
        load_address &= 0xa000;

        // A second packet for the same bank reuses its entry, so separate lo and hi chips fill the
        // two halves of one bank.
        if (!cartridgeBank.containsKey(bank_number)) {
            cartridgeBank.put(bank_number,new CartridgeBank(bank_number));
        }

        CartridgeBank currentBank = cartridgeBank.get(bank_number);
        // setBank may reject the packet, but the entry stays in the map and parsing continues with
        // the next packet.
        currentBank.setBank(load_address, data, chip_type);

        return true;
    }

    /**
     * Tells whether a half holds loaded data by its size alone, without regard to the enabled
     * flag.
     */
    public boolean bankExists(int bank, boolean hi) {
        if (cartridgeBank.containsKey(bank)) {
            return hi ? cartridgeBank.get(bank).hiRomSize > 0 : cartridgeBank.get(bank).loRomSize > 0;
        }
        return false;
    }

    private int[] newBank() {
        int[] newBank = new int[8192];
        int l = 0;
        while(l < newBank.length) newBank[l++] = 0xff; // erased flash
        return newBank;
    }

    /**
     * Returns the bank's live array, so writes through it change the bank; in an enabled bank a
     * half with size 0 still returns its own array, not empty_bank.
     */
    public int[] getCartridgeBank(int bank, boolean hi) {
        if (cartridgeBank.containsKey(bank)) {  
            CartridgeBank currentBank = cartridgeBank.get(bank);
            if (currentBank.enabled) {
                return hi ? currentBank.hiRom : currentBank.loRom;
            }
        }
        return empty_bank;
    }

    /**
     * Sets a half to $FF without changing its size or enabled state; bank numbers not in the map
     * are ignored.
     */
    public void eraseBank(int bank, boolean hi) {
        if (cartridgeBank.containsKey(bank)) {
            if (hi) cartridgeBank.get(bank).eraseHi();
            else cartridgeBank.get(bank).eraseLo();
        }
    }

    /**
     * Guarantees that a bank and an 8 KB half exist for writing. A half with size 0 is first
     * filled with $FF and given size $2000, wiping data left by an earlier image or by disable,
     * while a loaded half keeps its contents. Either way the bank becomes enabled.
     */
    public int[] getUniqueCartridgeBank(int bank, boolean hi) {
        if (!cartridgeBank.containsKey(bank)) {
            cartridgeBank.put(bank,new CartridgeBank(bank));
        }
        CartridgeBank currentBank = cartridgeBank.get(bank);
        int[] rom = hi ? currentBank.hiRom : currentBank.loRom;
        // if bank content is empty allocate memory
        if (hi && currentBank.hiRomSize == 0) {
            int i = 0;
            while (i < rom.length) rom[i++] = 0xff; // erased flash
            currentBank.hiRomSize = 0x2000;
        } else if (!hi && currentBank.loRomSize == 0) {
            int i = 0;
            while (i < rom.length) rom[i++] = 0xff; // erased flash
            currentBank.loRomSize = 0x2000;
        }
        currentBank.enabled = true;
        return rom;
    }

    /**
     * Holds one bank's lo ($8000) and hi ($A000) halves of 8 KB each, with each half's loaded size
     * and chip type and one enabled flag for the whole bank.
     */
    class CartridgeBank {

        private int loRomSize;
        private int hiRomSize;
        private boolean enabled;
        private int loRomType;
        private int hiRomType;
        private final int bankNumber;

        private final int[] loRom = new int[0x2000];
        private final int[] hiRom = new int[0x2000];

        CartridgeBank(int bankNumber) {
            this.bankNumber = bankNumber;
        }

        /**
         * With full set, builds a single 16 KB packet at $8000 of $4010 ints. Otherwise it builds
         * one packet per half whose size is non-zero. For example, lo $2000 and hi $1000 give
         * $2010 + $1010 = $3020 ints, with the hi packet at $2010.
         */
        public int[] getBank(boolean full) {
            // each CHIP packet carries a 16 byte header before its data
            int[] packet = new int[full ? 0x4000 + 0x10
                    : loRomSize + hiRomSize + (loRomSize > 0 ? 0x10 : 0) + (hiRomSize > 0 ? 0x10 : 0)];
            if (full) {
                getPacket(packet,0x8000,0x4000,0);
            } else {
                int offset = 0x0000;
                if (loRomSize > 0) {
                    getPacket(packet,0x8000,loRomSize,0);
                    offset = loRomSize + 0x10;
                }
                if (hiRomSize > 0) {
                    getPacket(packet,0xa000,hiRomSize,offset);
                }
            }
            return packet;
        }

        /**
         * Writes a 16-int CHIP header at off, high byte first: packet length in entries 6-7, chip
         * type in 9, bank in 11, load address in 12-13 and data size in 14-15. Entries 4, 5, 8 and
         * 10 stay 0 from array creation. For example, a size of $2000 gives a total of $2010, so
         * entry 6 is $20 and entry 7 is $10.
         */
        private void getPacket(int[] src, int address, int size, int off) {
            int totalSize = 0x10 + size;
            src[off + 0] = 'C';
            src[off + 1] = 'H';
            src[off + 2] = 'I';
            src[off + 3] = 'P';
            src[off + 6] = totalSize >> 8;
            src[off + 7] = totalSize & 255;
            // This writes the chip type this side of the bank was loaded with.
            src[off + 9] = (address == 0x8000) ? loRomType : hiRomType;
            src[off + 11] = bankNumber;
            src[off + 12] = address >> 8;
            src[off + 13] = address & 255;
            src[off + 14] = size >> 8;
            src[off + 15] = size & 255;
            // The 16 KB case copies to the fixed offsets $10 and $2010, so it needs off to be 0,
            // as getBank(true) passes.
            if (size == 0x4000) {
                System.arraycopy(loRom, 0, src, 0x10, 0x2000);
                System.arraycopy(hiRom, 0, src, 0x2010, 0x2000);
            } else {
                int[] rom = (address == 0x8000) ? loRom : hiRom;
                System.arraycopy(rom, 0, src, 0x10 + off, size);
            }
        }

        private void setBank(int address, int[] data, int type) {
            // Chip types outside 0 to 2 are rejected before any state changes.
            if (type > 2 || type < 0) {
                System.out.println("Unrecognised ROM type:" + type);
                return;
            }
            // Passes when bit 15 is set and bits 0-12 are clear, with bits 13 and 14 free: $8000,
            // $A000, $C000 and $E000 pass, while $9000 fails.
            if ((address & 0x9fff) != 0x8000) {
                System.out.println("Invalid Cartridge Chip address :" + address);
                return;
            }
            if (data.length == 0x1000) {  // 4k chip, mirrored in the 8k bank
                // Bit 13 picks the half: $8000 leaves 0 for lo and $A000 leaves $2000 for hi. A 4
                // KB chip at $A000 fills hiRom $0000-$0FFF and its mirror at $1000-$1FFF and sets
                // hiRomSize to $1000.
                address &= 0x2000;
                boolean lo = address == 0x0000;
                int[] rom = (lo) ? loRom : hiRom;
                if (lo) {
                    loRomSize = 0x1000;
                } else {
                    hiRomSize = 0x1000;
                }
                System.arraycopy(data, 0, rom, 0, 0x1000);
                System.arraycopy(data, 0, rom, 0x1000, 0x1000);
            } else if (data.length == 0x2000) {              // 8k chip
                address &= 0x2000;    // force LO or HI
                boolean lo = address == 0x0000;
                int[] rom = (lo) ? loRom : hiRom;

                if (lo) {
                    loRomSize = 0x2000;
                } else {
                    hiRomSize = 0x2000;
                }
                System.arraycopy(data, 0, rom, 0, 0x2000);
            } else if (data.length == 0x4000) { // 16kb Cartridge
                System.arraycopy(data, 0, loRom, 0, 0x2000);
                System.arraycopy(data, 0x2000, hiRom, 0, 0x2000);
                hiRomSize = 0x2000;
                loRomSize = 0x2000;
            } else {
                System.out.println("Invalid Cartridge Chip Content size :" + data.length);
                return;
            }
            // For 4 and 8 KB chips address is already reduced to 0 or $2000, so bit 13 selects
            // which type to record; a 16 KB chip records its type for both halves.
            if ((address & 0x2000) == 0 || data.length == 0x4000) loRomType = type;
            if ((address & 0x2000) != 0 || data.length == 0x4000) hiRomType = type;
            // enabled is set only after a successful copy; an early return leaves the flag as it
            // was.
            enabled = true;
        }

        /**
         * Zeroes both sizes and hides the bank from getCartridgeBank, but the ROM contents stay in
         * the arrays.
         */
        private void disable() {
            hiRomSize = 0;
            loRomSize = 0;
            enabled = false;
        }

        private void eraseHi() {
            int i = 0;
            while (i < hiRom.length) hiRom[i++] = 0xff;
        }

        private void eraseLo() {
            int i = 0;
            while (i < loRom.length) loRom[i++] = 0xff;
        }

    }

    @Override
    public void write(String filename) {
        filename.split("\\.(?=[^\\.]+$)");
    }
}
