/*
 * Emulates a memory management unit whose twelve registers live in d5xx and are reached through
 * mmuIOBank. Writes go through set_byte, which switches between the 8502 and Z80, picks the shared
 * RAM window and relocates pages 0 and 1 via the zp and st RAMBank helpers. getRAM and updateRam
 * turn a CPU address into an index in one of the PLA's RAM bank arrays, applying the page swap and
 * the shared windows on the way. CR turns a configuration byte into ROM and RAM choices on the
 * PLA, and FFxx reloads CR from a stored register.
 */
package mos;

import debug.DebugUtils;

import model.commodore128.C128PLA;

import pcb.IOBank;

import rom.ROMHandler;

public class MOS8722 {
    private final C128PLA memory;
    /**
     * Index into memory.c128_maps: bit 0 is set while I/O is hidden by CR, bit 1 is set while the
     * Z80 is off.
     */
    public int currentMemoryBank;
    public int currentRamBank;
    public boolean ram_bank_zero = true;
    private int ram_mode;
    /**
     * Size in bytes of the shared RAM window, set from register 6 bits 0-1; common_top is always
     * 0xFFFF minus this value.
     */
    private int common_ram = 1024;
    private int common_top = 0xFFFF - 1024;
    private int[] commonRAMBottom;
    public int[] commonRAMTop;
    /**
     * Register file for offsets 0 to 11, holding the values as last stored by set_byte, with
     * forced bits included.
     */
    public final int[] d5xx = new int[12];
    public boolean z80_enabled;
    public boolean c64_mode;
    public boolean FSDIR;
    private boolean zp_st_common_ram;
    private final int[] internallo;
    private final int[] externallo;
    private final int[] internalhi;
    private final int[] externalhi;
    public boolean IO = false;

    public final IOBank mmuIOBank = new IOBank() {
        @Override
        public int getByte(int AB) {
            // Only offsets 0 to 11 of the low byte are registers; any other offset reads 0xFF.
            // Below 0x0C the low nibble equals the low byte, so the switch sees the same offset.
            if ((AB & 0xFF) < 0x0C) {
                switch (AB & 0x0F) {
                    case 5:
                        int MMUMCR = d5xx[5];
                        MMUMCR &= ~0b00110000;
                        MMUMCR |= memory.cartridgePort.c64Cartridge[3].bankingMode << 4; // bits 4-5 carry the C64 cartridge banking mode
                        // While the 40/80 key is held, bit 7 reads back as zero; otherwise the
                        // stored bit is returned.
                        if (memory.c128Keyboard.Display_40_80_pressed)
                            MMUMCR &= ~0b10000000;
                        return MMUMCR;
                    case 0x08:
                        // Registers 8 and 10 are not read from d5xx but rebuilt from the block
                        // value and the page bit currently in force.
                        return zp.getPageBlock();
                    case 0x0A:
                        return st.getPageBlock();
                    default:
                        return d5xx[AB & 0x0F];
                }
            }
            return 0xFF;
        }

        @Override
        public void setByte(int AB, int DATA) {
            MOS8722.this.set_byte(AB, DATA);
        }

        @Override
        public int peek(int address) {
            return getByte(address);
        }

        @Override
        public String dump(boolean brief) {
            final int start = 0xD500;
            final StringBuilder s = new StringBuilder("MMU:");
            s.append('\n');
            s.append(">C:").append(DebugUtils.hex(4, start)).append("  ");
            for (int i = 0; i < 0x0C; i++) {
                s.append(DebugUtils.hex(2, d5xx[i])).append(' ');
                if ((i & 3) == 3)
                    s.append(' ');
            }
            if (brief)
                return s.toString();
            s.append('\n');
            s.append('\n').append("------------------------------------------------------------------------------------------").append('\n');
            s.append("      | RAM Bank | $4000-$7fff | $8000-$bfff  | $c000-$cfff  | $d000-$dfff  | $e000-$ffff ").append('\n');
            s.append("------------------------------------------------------------------------------------------").append('\n');
            s.append("CR:   ");
            dumpCR(s, d5xx[0x00]);
            s.append('\n');
            s.append("PCRA: ");
            dumpCR(s, d5xx[0x01]);
            s.append('\n');
            s.append("PCRB: ");
            dumpCR(s, d5xx[0x02]);
            s.append('\n');
            s.append("PCRC: ");
            dumpCR(s, d5xx[0x03]);
            s.append('\n');
            s.append("PCRD: ");
            dumpCR(s, d5xx[0x04]);
            s.append('\n');
            s.append("------------------------------------------------------------------------------------------").append('\n');
            s.append("MCR: ");
            final int MCR = d5xx[0x05];
            s.append(" CPU: ").append((MCR & 0x01) != 0 ? "8502" : "Z80 ");
            s.append('\n');
            s.append("RCR: ");
            final int RCR = d5xx[0x06];
            s.append("VIC-II RAM bank: ").append((RCR >> 6) & 3);
            s.append(", Shared RAM location: ");
            switch ((RCR & 0b00001100) >> 2) {
                case 0:
                    s.append("None");
                    break;
                case 1:
                    s.append("Bottom");
                    break;
                case 2:
                    s.append("Top");
                    break;
                case 3:
                    s.append("Top/Bottom");
                    break;
            }
            s.append(", Shared RAM size: ");
            switch (RCR & 0x03) {
                case 0:
                    s.append(" 1KiB");
                    break;
                case 1:
                    s.append(" 4KiB");
                    break;
                case 2:
                    s.append(" 8KiB");
                    break;
                case 3:
                    s.append("16KiB");
                    break;
            }
            s.append('\n');
            // peekPageLocation joins the page bit above bit 16 with the page address, so page 1
            // with register 7 at 0x13 prints 11300.
            s.append("Page 0 pointer: $").append(DebugUtils.hex(5, zp.peekPageLocation()));
            s.append('\n');
            s.append("Page 1 pointer: $").append(DebugUtils.hex(5, st.peekPageLocation()));
            s.append('\n');
            final int version = d5xx[0x0B] & 0x0F;
            s.append("MMU version: ").append(version);
            return s.toString();
        }
    };

    public MOS8722(C128PLA memory) {
        this.memory = memory;
        // Both shared windows are always taken from block 0x10, which is the first entry of
        // availableBlocks, at the first and last 16K slice.
        this.commonRAMBottom = memory.memoryBlockManager.getMemoryBlock(0x10, memory.memoryBlockID[0]);
        this.commonRAMTop = memory.memoryBlockManager.getMemoryBlock(0x10, memory.memoryBlockID[0x03]);
        // Register 11 reads back 0x20; set_byte never stores offsets from 11 up, so this value
        // stays as set here.
        d5xx[0x0B] = 0x20;
        internallo = ROMHandler.getSystemROM(memory.hostID, "internallo");
        externallo = ROMHandler.getSystemROM(memory.hostID, "externallo");
        internalhi = ROMHandler.getSystemROM(memory.hostID, "internalhi");
        externalhi = ROMHandler.getSystemROM(memory.hostID, "externalhi");
    }

    private final RAMBank zp = new RAMBank();
    private final RAMBank st = new RAMBank();

    /**
     * Addresses from 0x200 up are split into 16K quarters by bits 14-15 and indexed by the low 14
     * bits. Pages 0 and 1 bypass page_0_1 and write straight into the relocated page.
     */
    public void updateRam(int AB, int DATA) {
        if (AB >= 0x0200) {
            AB = page_0_1(AB);
            switch (AB >> 14) {
                case 1:
                    memory.ramBank[1][AB & 0x3FFF] = DATA;
                    break;
                case 2:
                    memory.ramBank[2][AB & 0x3FFF] = DATA;
                    break;
                case 3:
                    ((ram_mode & 2) != 0 && AB > common_top ? commonRAMTop : memory.ramBank[3])[AB & 0x3FFF] = DATA;
                    break;
                default:
                    (zp_st_common_ram && AB < common_ram ? commonRAMBottom : memory.ramBank[0])[AB] = DATA;
                    break;
            }
        } else if (AB >= 0x0100) {
            // Page 1 uses st.pageMask as its page, keeping only the low byte of AB as the offset.
            st.bank[(st.pageMask | AB & 0xFF) & 0x3FFF] = DATA;
        } else {
            // With register 7 at 0x40, pageMask is 0x4000 and zero page byte 0x12 becomes index
            // (0x4000 | 0x12) & 0x3FFF = 0x12 in the block chosen by setBank.
            zp.bank[(zp.pageMask | AB) & 0x3FFF] = DATA;
        }
    }

    /**
     * REMAPS ADDRESS TO USE BANK0'S RAM
     */
    private int page_0_1(int address) {
        // The page that page 0 was moved to shows the original page 0 in return, but only while
        // the CPU bank equals zp.page: with register 7 at 0x20 in bank 0, address 0x2034 becomes
        // 0x0034.
        if ((address & 0xff00) == zp.pageMask && currentRamBank == zp.page)
            return address & 0xff;
        if ((address & 0xff00) == st.pageMask && currentRamBank == st.page)
            return 0x100 | address & 0xff;
        return address;
    }

    /**
     * Reads pages 0 and 1 through their relocated banks, everything else through getRAM.
     */
    public int getRamBottom(final int AB) {
        return AB < 512 ? (AB < 256 ? zp.bank[(zp.pageMask | AB) & 0x3FFF] : st.bank[(st.pageMask | AB & 0xFF) & 0x3FFF]) : getRAM(AB);
    }

    public int getRAM(int AB) {
        AB = page_0_1(AB);
        switch (AB >> 14) {
            case 1:
                return memory.ramBank[1][AB & 0x3FFF];
            case 2:
                return memory.ramBank[2][AB & 0x3FFF];
            case 3:
                return ((ram_mode & 2) != 0 && AB > common_top ? commonRAMTop : memory.ramBank[3])[AB & 0x3FFF];
            default:
                return (zp_st_common_ram && AB < common_ram ? commonRAMBottom : memory.ramBank[0])[AB];
        }
    }

    /**
     * Only the low byte of AB selects the register, so any address with a matching low byte
     * reaches the same register. Most cases fall through to the store at the end, which may hold
     * an altered DATA.
     */
    public void set_byte(int AB, int DATA) {
        AB = AB & 0xFF;
        switch (AB) {
            case 0:
                CR(DATA);
                break;
            // Registers 1 to 4 are only stored here; they take effect when FFxx copies them into
            // CR.
            case 1, 2, 3, 4:
                break;
            case 5:
                // The == binds before ^, so this runs when z80_enabled equals the value of bit 0:
                // bit 0 clear selects the Z80, bit 0 set the 8502.
                if (z80_enabled ^ (DATA & 0x01) == 0) {
                    if (z80_enabled = !z80_enabled) // Z80 on, CPU off
                        currentMemoryBank &= ~2;
                    else
                        currentMemoryBank |= 2;        // Z80 off
                    memory.cpu = z80_enabled ? memory.z80 : memory.mos6510;
                    memory.adjustClock(memory.fastVIC);
                    memory.cpu.enable();
                    memory.currentC64Bank = memory.c128_maps[currentMemoryBank];
                }
                if (FSDIR ^ (DATA & 0x08) == 0x08) { //don't run it if 0x08 is the same with FSDIR
                    FSDIR = !FSDIR;
                    if (FSDIR) {    //Computer(0x08) we want Computer to send
                        // With the direction bit set, the disk controller gets the inverted SRQIN
                        // line.
                        memory.diskDriveController.SRQ(!memory.serialBus.SRQIN);
                    } else {
                        // With the direction bit clear, CIA1 receives the inverted bus lines; SP
                        // and FLAG follow DATA only while SRQIN is low.
                        if (!memory.serialBus.SRQIN) {
                            memory.cia1.SP.input(!memory.serialBus.DATA);
                            memory.cia1.setFLAG(!memory.serialBus.DATA);
                        }
                        memory.cia1.CNT.input(!memory.serialBus.SRQIN);
                    }
                    memory.serialOUT();
                }
                // enter64mode runs on each write with bit 6 set, not only when the bit changes.
                c64_mode = (DATA & 0x40) == 0x40;
                if (c64_mode)
                    memory.enter64mode();
                // Bits 1 and 2 are stored as set, so they always read back as 1.
                DATA |= 0b00000110;
                break;
            case 6:
                switch (DATA & 0x03) {
                    case 0 -> common_ram = 1024;      // 1KB
                    case 1 -> common_ram = 4096;    // 4KB
                    case 2 -> common_ram = 8192;    // 8KB
                    case 3 -> common_ram = 16384;    // 16KB
                }
                // For 4KiB, common_top is 0xFFFF - 4096 = 0xEFFF, so the top window starts at
                // 0xF000.
                common_top = 0xFFFF - common_ram;
                ram_mode = (DATA & 0x0C) >> 2;
                zp_st_common_ram = (ram_mode & 1) == 1;
                // Both relocated pages refetch their arrays, since the bottom shared flag decides
                // whether they use block 0x10 or their own bank.
                zp.setBank(zp_st_common_ram);
                st.setBank(zp_st_common_ram);
                // d5xx[6] still holds the old value here because the store comes last, so the
                // graphics blocks are updated only when bits 6-7 change.
                if (((d5xx[6] ^ DATA) & 0b11000000) != 0)
                    memory.updateGFXMemoryBlocks(availableBlocks[((DATA & 0b11000000) >> 6) & memory.ramBankMask]);
                break;
            case 7:
                zp.pagePTR(DATA);
                break;
            case 8:
                // The block value is kept but takes no effect until the next write to register 7
                // copies its low bit into page.
                zp.blockPTR(DATA);
                DATA |= 0b11110000;
                break;
            case 9:
                st.pagePTR(DATA);
                break;
            case 10:
                st.blockPTR(DATA);
                DATA |= 0b11110000;
                break;
            // Offsets from 11 up are not stored, so the version register keeps its value.
            default:
                return;
        }
        d5xx[AB] = DATA;
    }

    /**
     * With set true the blocks follow the bank in register 6 bits 6-7, otherwise the CPU bank from
     * CR.
     */
    public void enableDMA(boolean set) {
        if (set)
            memory.updateMemoryBlocks(availableBlocks[(d5xx[6] & 0b11000000) >> 6 & memory.ramBankMask]);
        else
            memory.updateMemoryBlocks(availableBlocks[currentRamBank & memory.ramBankMask]);
    }

    /**
     * Holds where page 0 or page 1 has been moved: pageMask is the target page address, page is
     * the bank bit, bank is the 16K array that contains that page.
     */
    private class RAMBank {
        int[] bank;
        int page;
        int pageMask;
        int block;

        void pagePTR(int data) {
            page = block & 0x01;
            pageMask = data << 8;
            setBank(zp_st_common_ram);
        }

        void setBank(boolean common) {
            // The 16K slice is chosen by bits 14-15 of pageMask, in block 0x10 when shared,
            // otherwise in the block of page's bank.
            bank = memory.memoryBlockManager.getMemoryBlock(common ? 0x10 : availableBlocks[page], memory.memoryBlockID[pageMask >> 14]);
        }

        void blockPTR(int data) {
            // The high nibble is forced on, so a written 0x01 becomes 0xF1, and getPageBlock then
            // returns 0xF0 | page.
            block = 0b11110000 | data;
        }

        int getPageBlock() {
            return block & 0xFE | page;
        }

        int peekPageLocation() {
            return pageMask | (page << 16);
        }
    }

    /**
     * Block ID for each RAM bank index; callers mask the index with memory.ramBankMask first.
     */
    private final int[] availableBlocks = new int[]{0x10, 0x20, 0x30, 0x40};

    /**
     * Decodes one configuration byte: bits 6-7 bank, bit 1 the $4000 area, bits 2-3 the $8000
     * area, bits 4-5 the top areas, and bit 0 clear shows I/O at $d000.
     */
    private void dumpCR(StringBuilder s, final int value) {
        s.append("| bank ").append((value >> 6) & 3).append("   | ");
        s.append(((value & 2) != 0) ? "RAM      " : "BASIC ROM");
        s.append("   | ");
        switch ((value >> 2) & 3) {
            case 0:
                s.append("BASIC ROM   ");
                break;
            case 1:
                s.append("INTERNAL ROM");
                break;
            case 2:
                s.append("EXTERNAL ROM");
                break;
            case 3:
                s.append("RAM         ");
                break;
        }
        s.append(" | ");
        final String[] memHi = new String[]{"KERNAL ROM  ", "INTERNAL ROM", "EXTERNAL ROM", "RAM         "};
        final String hi = memHi[(value >> 4) & 3];
        s.append(hi);
        s.append(" | ");
        s.append(((value & 0b00000001) != 0) ? hi : "I/O         ");
        s.append(" | ");
        s.append(hi);
    }

    private void CR(int data) {
        // The old value is compared before the store so each section below reruns only when its
        // bits differ.
        final int diff = data ^ d5xx[0];
        d5xx[0] = data;

        if ((diff & 0b11000000) != 0) {
            currentRamBank = (data >> 6) & memory.ramBankMask;
            ram_bank_zero = currentRamBank == 0;
            memory.updateMemoryBlocks(availableBlocks[currentRamBank & memory.ramBankMask]);
        }

        // The mask includes the bank bits, so a bank change alone also reselects the top ROM; RAM3
        // is cleared first and set only by selection 3.
        if ((diff & 0b11110000) != 0) {
            memory.RAM3 = false;
            switch ((data & 0b00110000) >> 4) {
                case 0 -> memory.rom_hi_space = memory.hiROM;
                case 1 -> memory.rom_hi_space = internalhi;
                case 2 -> memory.rom_hi_space = externalhi;
                case 3 -> memory.RAM3 = true;
            }
        }

        if ((diff & 0b11001100) != 0) {
            memory.RAM2 = false;
            switch ((data & 0b00001100) >> 2) {
                case 0 -> memory.rom_mid_space = memory.midROM;
                case 1 -> memory.rom_mid_space = internallo;
                case 2 -> memory.rom_mid_space = externallo;
                case 3 -> memory.RAM2 = true;
            }
        }

        // RAM1 and the I/O flag are recomputed on each call, whether or not their bits changed.
        memory.RAM1 = (data & 0b00000010) == 2;

        IO = (data & 0b00000001) == 0b00000000;
        if (IO)
            currentMemoryBank &= ~1;
        else
            currentMemoryBank |= 1;
        memory.currentC64Bank = memory.c128_maps[currentMemoryBank];
    }

    /**
     * Refetches every cached block array; needed after the block manager or memoryBlockID may have
     * changed.
     */
    public void updateMemoryBlocks() {
        commonRAMBottom = memory.memoryBlockManager.getMemoryBlock(0x10, memory.memoryBlockID[0]);
        commonRAMTop = memory.memoryBlockManager.getMemoryBlock(0x10, memory.memoryBlockID[0x03]);
        zp.setBank(zp_st_common_ram);
        st.setBank(zp_st_common_ram);
        memory.updateGFXMemoryBlocks(availableBlocks[(d5xx[6] & 0b11000000) >> 6 & memory.ramBankMask]);
    }

    public void FFxx(final int address, final int data) {
        // Zero applies data as the new configuration; any other index ignores data and reapplies
        // the stored register value through CR.
        final int reg = address & 0x07;
        if (reg == 0)
            CR(data);
        else
            CR(d5xx[reg]);  // load the stored register value into CR
    }

    public void reset() {
        // Filling 0xFF before writing 0 makes every bit differ from the stored value, so CR and
        // the register 6 graphics update run all their sections. Only offsets 0 to 10 are reset.
        for (int i = 0; i < 0x0B; i++) {
            d5xx[i] = 0xFF;
            set_byte(i, 0);
        }
        memory.d5xxIO = mmuIOBank;
    }
}
