/*
 * Emulates a character and bitmap video display controller: values written through setAddress and
 * set_data fill a 64-entry register array and, in the same call, recompute the timing,
 * memory-mapping, colour and mode fields derived from them. clockCycle is the per-tick driver: it
 * shifts pixels out of draw_data into the pixels buffer, steps a small horizontal stage machine at
 * character boundaries, and at each line end calls updateRow and incrementRowCounter to advance
 * the vertical counters. In cycles when the display is not reading memory, one slot of DRAM
 * refresh, fetch delay, character fetch, attribute fetch or block transfer runs. Fetches fill
 * gfxDataBuffer and attributeDataBuffer, which are copied into gfxData and attributeData at row
 * boundaries and read by the selected GFX_mode. reset sets pixelTable and replays the default
 * registers through set_data, so it must run before clockCycle draws anything.
 */
package mos.videochip.vdc;

import debug.DebugUtils;

import pcb.GPU;

import ui.Components;
import ui.video.VideoSignal;

/**
 * MOS8563 (VDC)
 */
public class MOS8563OLD extends GPU {
    private int alstart = 0;
    /**
     * Set at frame start when registers[6] is non-zero and cleared when the character row reaches
     * registers[6]; copied into allowFetch at every row end.
     */
    private boolean allowFetchValid;
    /**
     * Always the inverse of singlePixelMode; XORed into execute so clockCycle does its work only
     * on every other call.
     */
    private boolean doublePixel = false;
    public boolean VDCRamExpansion;//true for 64 KB
    /**
     * Copy of character_total_vertical taken at the end of each updateRow, so row ends are
     * detected against the height in force on the previous line.
     */
    private int nextCheck;
    /**
     * Set when register 1 is above 82; cboOffset and the fetch routines then treat columns past 41
     * specially, with cboNumber = register 1 - 41.
     */
    private boolean characterBufferOverflow;
    private int cboNumber;
    /**
     * Raised at a row end and consumed by stage 0 of clockCycle, which starts the character and
     * attribute fetches for the next row.
     */
    private boolean triggerFetch;
    /**
     * Byte read by transfer mode 9 and handed back by get_data for register 31.
     */
    private int locationValue;
    /**
     * Mask ANDed with frame_counter: 7 toggles blink every 8 frames, 15 every 16.
     */
    private int blinking_rate;
    private int frame_counter;
    private boolean videoInterlace;
    /**
     * Latched per-column bytes for the row being drawn, indexed by charCount; the *Buffer arrays
     * receive the next row while these are shown.
     */
    private final int[] attributeData = new int[256], gfxData = new int[256];
    private boolean blink_on, cursor_on;
    private int char_adjuster, char_adjuster_att;
    private boolean v_blank;
    private int screen_line_count, character_row_count, char_line_count, sync_line_count, screen_row_count;
    private boolean v_blank_ready, drawNow;
    private int h_sync_count;
    private boolean extraPixel;
    /**
     * Pixel positions in pixels at which the next character clock (nextChar) and the next
     * draw_data load (nextFetch) happen.
     */
    private int nextChar = 0, nextFetch = 0, character_counter;
    private final int offset = 7;
    /**
     * 16-bit pixel shift register: bit 32768 is output first and the value is shifted left once
     * per pixel.
     */
    private int draw_data, horizontal_display_end;
    private boolean HDispEnable, execute;
    private int charBaseIncrement, data, transferMode;
    private boolean hBlankON = false;
    private int vertical_displayed, LPX, LPY;
    private boolean lower_frame;
    private int vertical_sync_width, horizontal_sync_width, vertical_adjust_total, character_total_vertical;
    private int top_scan_line_for_cursor, bottom_scan_line_for_cursor, display_start_latch, cursor_position, location, attribute_memory_latch;
    private int char_disp_h, char_total_h, character_vertical_size, character_base_address, underline_pos, word_count, block_start, cursor_rate;
    private int X_SCROLL, registerAddress, charCount;

    /**
     * mode_* follow the mode bits of register 25; bit_on and bit_off are the pair actually drawn,
     * possibly swapped by set_pen.
     */
    private GPU.Simple_Color mode_background, mode_foreground;
    private final GPU.Simple_Color background = new GPU.Simple_Color(), foreground = new GPU.Simple_Color(), attr_background = new GPU.Simple_Color(), attr_foreground = new GPU.Simple_Color();
    private GPU.Simple_Color bit_off, bit_on;

    /**
     * The palette names go to GPU. Mode 0 becomes both the current mode and gfx_modes[0], and
     * enableRamExpansion(false) selects a memory mapping before anything reads mem.
     */
    public MOS8563OLD() {
        super(new String[]{"vdc_deft", "c128-vdc-deekay", "c128-vdc-deekay-mac"});
        mode_foreground = bit_on = foreground;
        mode_background = bit_off = background;
        gfx_mode = gfx_modes[0] = new GFX_mode();
        gfx_modes[1] = new MC_TEXT();
        gfx_modes[2] = new BM_mode();
        gfx_modes[3] = new BM_MC_Mode();
        enableRamExpansion(false);
    }

    /**
     * Plain text mode and base for the others: get_char loads one glyph row into draw_data and
     * applies the cursor; subclasses override get_char.
     */
    class GFX_mode {
        void get_char() {
            int g = getGFXData();
            draw_data = !noGFXFetch && character_vertical_size >= char_line_count ? pixelTable[mem.getByte((g << character_shift) + char_line_count + char_adjuster)] : 0;
            // XOR with 65535 inverts all 16 pixel bits where the cursor is shown.
            if (checkCursor())
                draw_data ^= 65535;
        }

        /**
         * The cursor shows when cursor_position equals the row base plus this column. Mode 0
         * covers lines top..bottom-1, mode 1 only the top line, mode 2 wraps: with top 28 and
         * bottom 3 it covers 28..31 and 0..2.
         */
        boolean checkCursor() {
            if (cursor_on && cursor_position == (displayMemoryBaseCSR) + cboOffset()) {
                switch (cursorMode) {
                    case 0:
                        return char_line_count >= top_scan_line_for_cursor && char_line_count < bottom_scan_line_for_cursor;
                    case 1:
                        return char_line_count == top_scan_line_for_cursor;
                    case 2:
                        return char_line_count >= top_scan_line_for_cursor || char_line_count < bottom_scan_line_for_cursor;
                }
            }
            return false;
        }

        void getAttr() {
            // When a freshly fetched row is ready, each column is copied from the buffer on first
            // use; otherwise the byte latched earlier is reused.
            if (fetchAttributeReady)
                attributeData[charCount] = attributeDataBuffer[charCount];
            // Low nibble becomes the attribute foreground; the high nibble is both the attribute
            // background colour and the flag bits tested by MC_TEXT.
            int attr = attributeData[charCount];
            attr_foreground.value = attr & 15;
            attr_background.value = attr >> 4;
        }

        int getGFXData() {
            if (fetchGfxReady)
                gfxData[charCount] = gfxDataBuffer[charCount];
            return gfxData[charCount];
        }
    }

    /**
     * Remaps the column when the row is wider than 82: columns 41 to cboNumber-1 are shifted by
     * 41. With register 1 = 90, cboNumber is 49 and column 45 maps to 86.
     */
    private int cboOffset() {
        return characterBufferOverflow && charCount > 40 && charCount < cboNumber ? charCount + 41 : charCount;
    }

    /**
     * Text with per-character attributes. A blank cell (no fetch, past the glyph height, or flag
     * bit 0 while blink_on) wins over the underline line, which wins over the glyph.
     */
    private class MC_TEXT extends GFX_mode {
        @Override
        public void get_char() {
            getAttr();
            int g = getGFXData();
            if (noGFXFetch || character_vertical_size < char_line_count || blink_on && (attr_background.value & 1) == 1) {
                draw_data = 0;
            } else if ((attr_background.value & 2) == 2 && char_line_count == underline_pos) {
                draw_data = 65535;
            } else {
                // Flag bit 3 picks the second glyph set, which lies 4096 or 8192 bytes above the
                // base.
                draw_data = pixelTable[mem.getByte((g << character_shift) + char_line_count + ((attr_background.value & 8) == 8 ? char_adjuster_att : char_adjuster))];
            }
            // Flag bit 2 and the cursor are XORed, so a cursor over a cell with bit 2 set cancels
            // the inversion.
            if ((attr_background.value & 4) == 4 ^ checkCursor())
                draw_data ^= 65535;
        }
    }

    /**
     * Bitmap mode: each byte comes straight from displayMemory + column, with no glyph lookup and
     * no cursor.
     */
    private class BM_mode extends GFX_mode {
        @Override
        void get_char() {
            draw_data = !noGFXFetch && character_vertical_size >= char_line_count ? pixelTable[mem.getByte(displayMemory + charCount)] : 0;
        }
    }

    /**
     * Bitmap pixels as in BM_mode; the attribute byte then sets attr_foreground and
     * attr_background, which mode 3 uses as the drawn colours.
     */
    private class BM_MC_Mode extends BM_mode {

        @Override
        public void get_char() {
            super.get_char();
            getAttr();
        }
    }

    /**
     * Chosen from gfx_modes by bits 6 and 7 of register 25.
     */
    private GFX_mode gfx_mode;
    private final GFX_mode[] gfx_modes = new GFX_mode[4];
    private boolean busyGFX;
    private int stage, stageCompare;
    /**
     * ram is always reached through mem, whose mapping folds or offsets addresses; only peekRAM
     * indexes it directly.
     */
    private final int[] registers = new int[64], ram = new int[65536];
    /**
     * status bit 32 is set while rows are past vertical_displayed and bit 64 after a light-pen
     * trigger; bit 128 is added on read from busy.
     */
    private int attributeP, characterP, status = 1, displayMemory, displayMemoryBase, displayMemoryBaseCSR;
    private boolean fetchAttributeReady, fetchGfxReady, even, interlace_ready, set_latches, setAttribute;
    private boolean bit_mode;
    private boolean screen_on;
    private boolean fetchAttributeON;
    private boolean attributeON;
    private boolean busy, singlePixelMode = true;
    /**
     * pixelSize is the character cell width in pixels, also the distance between nextChar and
     * nextFetch steps.
     */
    private int character_shift, cursorMode, pixelSize, refreshDRAMCount, raster;
    private boolean drawOFF, refreshDRAM, fetchGFX, fetchATTR, fetchDelay, allowFetch, noGFXFetch;
    private int[] pixelTable;
    private boolean interlace_on;
    private MemoryMapping mem;

    /**
     * Reloads the row base from display_start_latch. In bitmap mode it also skips ahead for video
     * interlace and when the low 5 bits of register 24 exceed those of register 9: with 7 and 9,
     * ((7-9)&31) = 30 rows of charBaseIncrement are added, masked to 16 bits.
     */
    private void setLatches() {
        set_latches = false;
        displayMemoryBase = display_start_latch;
        if (bit_mode) {
            if (videoInterlace)
                displayMemoryBase += charBaseIncrement * (((vertical_adjust_total + 1) >> 1));
            if ((registers[24] & 31) > (registers[9] & 31))
                displayMemoryBase += charBaseIncrement * (((registers[9] & 31) - (registers[24] & 31)) & 31);
            displayMemoryBase &= 65535;
        }
    }

    /**
     * Runs once per scan line from clockCycle, twice in video interlace. It advances the line
     * within the character row, and at the row end reloads or keeps the memory pointers, hands the
     * fetched buffers over for display and arms the next fetch. It then advances the row counter
     * and the vertical sync countdown.
     */
    private void updateRow() {
        if (char_line_count == nextCheck) {//end of scan line vertical
            char_line_count = 0;//always applied
            // Last displayed character row reached: text mode, or the lower frame in bitmap mode,
            // restarts pointers from the latches; otherwise attributeP is stepped back one row
            // stride.
            if (character_row_count == registers[6]) {
                allowFetchValid = false;
                if ((lower_frame || !bit_mode)) {
                    if (bit_mode && screen_line_count == character_total_vertical)
                        set_latches = true;
                    else
                        setLatches();
                    characterP = display_start_latch;
                    if (bit_mode) {
                        attributeP = attribute_memory_latch;
                        // A non-zero row skip in register 27 starts attributes one byte past the
                        // latch.
                        if (registers[27] > 0)
                            attributeP++;
                    }
                    setAttribute = true;
                } else
                    attributeP -= charBaseIncrement;
            }
            if (screen_row_count <= registers[6])
                displayMemoryBaseCSR = displayMemoryBase;
            // fetchAttributeReady takes the previous fetchAttributeON before it is refreshed from
            // attributeON, so an attribute-enable change reaches the display one row later.
            fetchAttributeReady = fetchAttributeON;
            fetchGfxReady = true;
            fetchAttributeON = attributeON;
            // On row 0 the whole row, columns 0..registers[1], is copied at once instead of column
            // by column.
            if (character_row_count == 0) {
                for (int i = 0; i <= registers[1]; i++) {
                    gfxData[i] = gfxDataBuffer[i];
                    if (attributeON) {
                        attributeData[i] = attributeDataBuffer[i];
                    }
                }
                noGFXFetch = false;
                displayMemoryBaseCSR = displayMemoryBase;
            }
            allowFetch = allowFetchValid;
            // The next fetch is requested while fetching is allowed, and also on the last
            // displayed row, which loads the data for the next frame's first row.
            triggerFetch = allowFetch || character_row_count == registers[6];
            character_row_count++;
            character_row_count &= 0xff;
        } else {
            char_line_count++;
            char_line_count &= 0x1f;
        }
        // screen_line_count runs in parallel with char_line_count against the same nextCheck and
        // advances the row counter at its own row end; it wraps past 32.
        if (screen_line_count == nextCheck) {//end of character line
            screen_line_count = 0;
            incrementRowCounter();
        } else if (++screen_line_count > 32)
            screen_line_count = 0;
        // Performs the setLatches deferred above once row 1 begins.
        if (set_latches && screen_row_count == 1 && char_line_count == 0) {//at correct time
            setLatches();
        }
        if (v_blank) {
            // Compare-then-increment: starting from -1 with vertical_sync_width 4, the values
            // -1,0,1,2,3,4 are seen, so sync ends on the sixth call.
            if (sync_line_count++ == vertical_sync_width) {
                v_blank = false;
                interlace_ready = false;
                v_blank_ready = true;
                drawNow = true;
            }
            sync_line_count &= 0x1f;
        }
        // Bitmap reads restart every line from the current row base.
        displayMemory = displayMemoryBase;
        nextCheck = character_total_vertical;
    }

    /**
     * Runs at each character row end. It sets status bit 32 and blanks the screen when
     * vertical_displayed is reached, clears them at row 0, handles the vertical-adjust rows after
     * registers[4], and starts vertical sync at registers[7].
     */
    private void incrementRowCounter() {
        if (screen_row_count == vertical_displayed) {
            status |= 32;
            screen_on = false;
            noGFXFetch = true;
        }
        // Display is re-enabled only when the total characters per line exceed the displayed
        // count.
        if (screen_row_count == 0 && nextCheck > 0) {
            status &= ~32;
            screen_on = registers[0] > registers[1];
        }
        if (screen_row_count >= registers[4]) {
            // x is the adjust line count less one, one less again in interlace with a non-zero
            // adjust, and one more on an even field without video interlace.
            int x = vertical_adjust_total - 1 + (interlace_on && vertical_adjust_total > 0 ? -1 : 0);
            if (even && !videoInterlace)
                ++x;
            // With no adjust lines, or once the adjust row is done, the frame restarts; otherwise
            // one extra row is added.
            if (x < 0 || screen_row_count > registers[4]) {
                screen_row_count = 0;
                character_row_count = 0;
                allowFetchValid = registers[6] > 0;
                // lower_frame flips only in video interlace; even flips with interlace_on and is
                // forced false whenever lower_frame is false.
                lower_frame ^= videoInterlace;
                even ^= interlace_on;
                even &= lower_frame;
                // On the even field of bitmap mode without adjust lines, the base moves half a
                // glyph height of rows forward and 16 bytes back.
                if (even && bit_mode && vertical_adjust_total == 0) {
                    displayMemoryBase += charBaseIncrement * (((character_total_vertical + 1) >> 1));
                    displayMemoryBase -= 16;
                    displayMemoryBase &= 65535;
                }
                // The first line of a frame is taken from the low 5 bits of register 24.
                char_line_count = (registers[24] & 31);
                fetchGfxReady = true;
                fetchAttributeReady = fetchAttributeON;
                set_character_total_vertical();
            } else {
                // Presetting to nextCheck - x makes the extra row last x+1 lines; e.g. adjust 5
                // without interlace gives x = 4 and five extra lines.
                screen_line_count = nextCheck - x;
                screen_row_count++;
            }
        } else
            screen_row_count++;
        if (screen_row_count == registers[7])
            v_blank = true;
    }

    /**
     * With a zero glyph height (register 9) the displayed count is registers[4]-1 masked to 8
     * bits, so registers[4] = 0 gives 255; otherwise registers[6].
     */
    private void calculateVerticalDisplayed() {
        vertical_displayed = ((registers[9] & 31) == 0 ? ((registers[4] - 1) & 255) : registers[6]);
    }

    private void set_character_total_vertical() {
        character_total_vertical = registers[9] & 31;
        // Glyphs taller than 16 lines use 32-byte slots (shift 5), else 16-byte slots (shift 4).
        character_shift = character_total_vertical > 15 ? 5 : 4;
        // The base is aligned to 16 KB (mask 192) with 32-byte glyphs or 8 KB (mask 224) with
        // 16-byte glyphs, and the second set lies half that size higher.
        character_base_address = (registers[28] & (character_shift == 5 ? 192 : 224)) << 8;
        char_adjuster = character_base_address;
        char_adjuster_att = character_base_address + (character_total_vertical > 15 ? 8192 : 4096);
    }

    /**
     * Stores the raw value first, then updates the fields derived from that register; registers
     * with no case are only stored. restoreState and reset rely on replaying values through here.
     */
    public void set_data(int data) {
        registers[registerAddress] = data;
        switch (registerAddress) {// Horizontal:
            case 0:
                // Horizontal blanking and the display stay on only while their registers remain
                // below the new line total.
                hBlankON &= registers[34] < data;
                screen_on &= (data > registers[1]);
                busyGFX &= screen_on;
                if (stage == 3)
                    stageCompare = data + 1;
                break;
            case 1:
                // Row stride in memory: displayed columns plus the skip in register 27, e.g. 80 +
                // 0 = 80.
                charBaseIncrement = registers[27] + data;
                // Stage 1 of clockCycle fires at character registers[1] + 6.
                horizontal_display_end = data + offset - 1;
                if (stage == 1)
                    stageCompare = horizontal_display_end;
                screen_on &= (registers[0] > data);
                busyGFX &= screen_on;
                // Assignment inside the test: widths above 82 enable the overflow handling, e.g.
                // 90 gives cboNumber 49.
                if (characterBufferOverflow = data > 82) {
                    cboNumber = data - 41;
                }
                break;
            case 3:
                // Register 3 holds vertical sync width in its high nibble and horizontal sync
                // width in its low nibble.
                vertical_sync_width = data >> 4;
                horizontal_sync_width = data & 0xf;
                break;
            case 6:
            case 4:
                calculateVerticalDisplayed();
                break;
            case 9:
                int newCTH = data & 31;
                if (character_total_vertical != newCTH) {
                    calculateVerticalDisplayed();
                    if ((status & 32) == 0) {//display phase
                        if (screen_line_count == character_total_vertical) {
                            alstart = character_total_vertical == 0 ? 3 : -registers[1];
                        } else if (newCTH == 0) {
                            if (character_total_vertical > 1)
                                displayMemoryBase += charBaseIncrement;
                            incrementRowCounter();
                        }
                        set_character_total_vertical();
                    } else if (screen_row_count == (registers[6] + 1) && screen_line_count == 0) {
                        set_character_total_vertical();
                    }
                }
                break;
            case 5://vertical adjust
                vertical_adjust_total = data & 31;
                break;
            case 2:
                break;
            case 7:
                break;
            case 8:
                // Toggling bit 0 flips interlace_on and resets the field flags; video interlace
                // needs both low bits set.
                if (interlace_on ^ ((data & 1) == 1)) {
                    lower_frame = true;
                    interlace_on = !interlace_on;
                    even = interlace_on;
                }
                videoInterlace = (data & 3) == 3;
                break;

            case 14:// Cursor:
                // 16-bit values are built from register pairs: a high-byte write keeps the low
                // byte, so 0x12 then 0x34 gives 0x1234.
                cursor_position = (data << 8) | (cursor_position & 255);
                break;
            case 15:
                cursor_position = (cursor_position & 65280) | data;
                break;
            case 10:
                top_scan_line_for_cursor = data & 31;
                setCursorMode();
                // Bits 5-6: 0 steady cursor, 1 no cursor, 2 and 3 blink with masks 7 and 15, i.e.
                // every 8 or 16 frames.
                switch ((data & 96) >> 5) {
                    case 0:
                        cursor_rate = 0;
                        cursor_on = true;
                        break;
                    case 1:
                        cursor_rate = 0;
                        cursor_on = false;
                        break;
                    case 2:
                        cursor_rate = 7;
                        break;
                    case 3:
                        cursor_rate = 15;
                        break;
                }
                break;
            case 11:
                bottom_scan_line_for_cursor = data & 31;
                setCursorMode();
                break;

            case 12:// Screen:
                display_start_latch = (data << 8) | (display_start_latch & 255);
                break;
            case 13:
                display_start_latch = (display_start_latch & 65280) | data;
                break;
            case 28:
                // Same base calculation as set_character_total_vertical; the bank is reselected
                // because bit 4 of register 28 chooses the mapping.
                character_base_address = (data & (character_shift == 5 ? 192 : 224)) << 8;
                char_adjuster = character_base_address;
                char_adjuster_att = character_base_address + (character_total_vertical > 15 ? 8192 : 4096);
                setVDCMemoryBank();
                break;
            case 18:
                location = (data << 8) | (location & 255);
                break;
            case 19:
                location = (location & 65280) | data;
                // Writing the low byte starts a single read (mode 9) unless a transfer is already
                // running.
                if (!busy) {
                    busy = true;
                    transferMode = 9;
                }
                break;
            case 20:// Screen:
                attribute_memory_latch = (data << 8) | (attribute_memory_latch & 255);
                break;
            case 21:
                attribute_memory_latch = (attribute_memory_latch & 65280) | data;
                break;
            case 22:
                char_disp_h = data & 0xf;
                char_total_h = data >> 4;
                setInterCharacterMask();
                break;
            case 23:
                character_vertical_size = data & 31;
                break;
            case 25:
                X_SCROLL = data & 0xf;
                // Register 25 bit 4 clear means single-pixel mode. Switching changes dot clock and
                // sync offset, and setting execute ensures clockCycle keeps running in
                // single-pixel mode.
                if (singlePixelMode ^ ((data & 16) == 0)) {
                    singlePixelMode = !singlePixelMode;
                    doublePixel = !singlePixelMode;
                    execute |= singlePixelMode;
                    videoSignal.setDotClock(singlePixelMode ? 16_000_000 : 8_000_000);
                    videoSignal.setHSyncOffet(singlePixelMode ? 26 : 13);
                }
                attributeON = (data & 64) == 64;
                // On a bitmap-mode change the current pointer carries across between displayMemory
                // and characterP.
                if (bit_mode ^ ((data & 128) == 128)) {
                    bit_mode = !bit_mode;
                    if (bit_mode)
                        displayMemory = characterP;
                    else
                        characterP = displayMemory;
                }
                // Bits 6-7 select one of four modes: odd modes draw the attribute foreground, and
                // mode 3 also the attribute background.
                int mode = data >> 6;
                mode_foreground = (mode & 1) == 0 ? foreground : attr_foreground;
                mode_background = mode == 3 ? attr_background : background;
                gfx_mode = gfx_modes[mode];
                set_pen();
                setInterCharacterMask();
                break;
            case 24:
                // Register 24 bit 5 selects the slower blink mask.
                blinking_rate = (data & 32) == 32 ? 15 : 7;
                set_pen();
                break;
            case 26:
                background.value = data & 15;
                foreground.value = data >> 4;
                break;
            case 27:
                charBaseIncrement = registers[1] + data;
                break;
            case 29:
                underline_pos = data & 31;
                break;
            case 30:
                // A word count of 0 means 256; bit 7 of register 24 chooses copy (mode 1) or fill
                // (mode 0).
                word_count = data == 0 ? 256 : data;
                if (!busy) {
                    busy = true;
                    transferMode = (registers[24] & 128) == 128 ? 1 : 0;
                }
                break;
            case 31:
                // A data write stores the byte and starts a single write-and-increment (mode 10).
                this.data = data;
                if (!busy) {
                    busy = true;
                    transferMode = 10;
                }
                break;
            case 32:
                block_start = (data << 8) | (block_start & 255);
                break;
            case 33:
                block_start = (block_start & 65280) | data;
                break;
            case 34:
                hBlankON &= data < registers[0];
                break;
        }
    }

    /**
     * Latches the light-pen position: X is the character counter + 7, wrapped by the line total; Y
     * is the row, one higher on a row's last line. Reading register 16 or 17 clears status bit 64.
     */
    public void trigger_lp(boolean state) {
        if (state) {
            status |= 64;
            LPX = character_counter + 7;
            LPY = character_row_count;
            if (char_line_count == character_total_vertical)
                LPY++;
            if (LPX > registers[0])
                LPX -= registers[0];
        }
    }

    /**
     * One step per free memory slot. Fill (0) writes data and counts down; copy alternates a read
     * (1) and a write (2 falling into 0). Modes 7 and 8 idle, 9 reads location into locationValue
     * and clears busy, 10 writes and falls into 11, which increments and joins 8. Filling 2 bytes
     * takes 2 writes, then 7, 8 and 9: five slots.
     */
    private void transfer() {
        switch (transferMode) {
            case 2:
                transferMode = 1;
            case 0:
                if (--word_count <= 0)
                    transferMode = 7;
                mem.setByte(location, data);
                location++;
                location &= 65535;
                break;
            case 1:
                data = mem.getByte(block_start);
                block_start++;
                block_start &= 65535;
                transferMode++;
                break;
            case 7: /*no operation*/
            case 8:
                transferMode++;
                break;
            case 9:
                locationValue = mem.getByte(location);
                busy = false;
                break;
            case 10:
                mem.setByte(location, data);
            case 11:
                location++;
                location &= 65535;
                transferMode = 8;
                break;
        }
    }

    private int fetchCount;

    /**
     * fetchCount is 0 here, so the delay lasts exactly one slot.
     */
    private void fetchDelay() {
        if (++fetchCount >= 0) {
            fetchCount = 0;
            fetchDelay = false;
        }
    }

    private final int[] attributeDataBuffer = new int[256], gfxDataBuffer = new int[256];

    /**
     * Reads one character byte per slot. After registers[1]+1 bytes it stops, skips register 27
     * bytes, arms the one-slot delay and loads a pending attribute pointer.
     */
    private void fetchGFX() {
        gfxDataBuffer[fetchCount] = mem.getByte(characterP);
        if (++fetchCount > registers[1]) {
            fetchCount = 0;
            fetchGFX = false;
            fetchDelay = true;
            characterP += registers[27];
            if (setAttribute) {
                attributeP = attribute_memory_latch;
                setAttribute = false;
            }
        } else
            characterP++;
        characterP &= 65535;
        // For overflow rows, once fetchCount reaches 83 each byte is mirrored 41 columns back,
        // e.g. entry 82 into entry 41.
        if (fetchCount >= 83)
            gfxDataBuffer[fetchCount - 42] = gfxDataBuffer[fetchCount - 1];
    }

    /**
     * Same per-slot scheme for attribute bytes; a pending reload skips register 27 less 2 extra
     * bytes.
     */
    private void fetchAttr() {
        attributeDataBuffer[fetchCount] = mem.getByte(attributeP);
        if (++fetchCount > registers[1]) {
            fetchCount = 0;
            fetchATTR = false;
            fetchDelay = true;
            if (setAttribute) {
                setAttribute = false;
                attributeP += registers[27] == 0 ? 0 : registers[27] - 2;
            }
            attributeP += registers[27];
        } else
            attributeP++;
        attributeP &= 65535;
        if (fetchCount >= 83)
            attributeDataBuffer[fetchCount - 42] = attributeDataBuffer[fetchCount - 1];
    }

    private void refreshDRAM() {
        // Lasts the low nibble of register 36 in slots; refresh is armed only when that value is
        // non-zero.
        if (++refreshDRAMCount >= (registers[36] & 15)) {
            refreshDRAMCount = 0;
            refreshDRAM = false;
        }
    }

    /**
     * Bit 7 reads as set while no transfer is running.
     */
    public int get_status() {
        return status | (busy ? 0 : 128);
    }

    /**
     * Register numbers above 36 read 255. Light-pen reads clear bit 64, and 18/19 return the live
     * transfer address rather than the stored bytes.
     */
    public int get_data() {
        if (registerAddress > 36)
            return 255;
        switch (registerAddress) {
            case 16:
                status &= ~64;
                return LPY;
            case 17:
                status &= ~64;
                return LPX;
            case 18:
                return location >> 8;
            case 19:
                return location & 255;
            // Returns the last byte read and starts mode 11, which increments location and then
            // reads the next byte for the following access.
            case 31:
                if (!busy) {
                    busy = true;
                    transferMode = 11;
                }
                return data = locationValue;
        }
        // Other registers return the stored value ORed with the fixed unused-bit mask from
        // DecodeVDC.
        return registers[registerAddress] | DecodeVDC.registerUnusedBits[registerAddress];
    }

    public void setAddress(int address) {
        registerAddress = address;
    }

    @Override
    protected VideoSignal getVideoSignal() {
        return Components.getVideo(1);
    }

    /**
     * Fills ram with alternating 255 and 0. Each default is written inverted and then as is, so
     * every register value changes on the final write; the last assignments then set fixed start
     * values.
     */
    @Override
    public void reset() {
        pixelTable = DecodeVDC.pixelTables[0][0];
        int v = 255;
        for (int i = 0; i < ram.length; i++) {
            ram[i] = v;
            v ^= 255;
        }

        lower_frame = true;
        for (int i = 0; i < DecodeVDC.VDCRegisterDefaults.length; i++) {
            registerAddress = i;
            set_data((DecodeVDC.VDCRegisterDefaults[i] ^ 255));
            set_data(DecodeVDC.VDCRegisterDefaults[i]);
        }
        busy = false;
        data = 194;
        locationValue = 194;
        LPY = 1;
        LPX = 94;
        character_total_vertical = 31;
        vertical_displayed = 255;
        stage = 0;
        stageCompare = 7;
    }

    /**
     * Saves only the register address, registers and ram; restoreState reads them back in the same
     * order.
     */
    @Override
    protected void createState() {
        ssw(0, registerAddress);//int
        ssw(registers);
        ssw(ram);
    }

    @Override
    public void restoreState(byte[] state) {
        ss_pos = 0;
        snapshot = state;
        registerAddress = ssr(0);
        ssr(registers);
        ssr(ram);
        int r, address = registerAddress;
        // Replaying each register through set_data rebuilds every derived field, then the saved
        // register address is restored.
        for (r = 0; r < registers.length; r++) {
            registerAddress = r;
            set_data(registers[r]);
        }
        registerAddress = address;
    }

    @Override
    public boolean include() {
        return true;
    }

    @Override
    public String get_name() {
        return "vdc";
    }

    @Override
    protected void switchModel() {
    }

    @Override
    protected void prepareForDisplay() {
        videoSignal.allowDynamicResize = true;
        videoSignal.setDotClock(singlePixelMode ? 16_000_000 : 8_000_000);
    }

    /**
     * 16 KB layout: bits 8-13 move up one place while bits 0-8 and 15 stay, so 0x1234 maps to
     * 0x2434.
     */
    class MemoryMapping {
        int getByte(int address) {
            return ram[((address & 0x3f00) << 1) | (address & 0x81ff)];
        }

        void setByte(int address, int data) {
            ram[((address & 0x3f00) << 1) | (address & 0x81ff)] = data;
        }
    }

    private final MemoryMapping KB16 = new MemoryMapping();
    /**
     * Flat mapping: the address is used as is, masked to 16 bits.
     */
    private final MemoryMapping KB64/*flat 64kb*/ = new MemoryMapping() {
        @Override
        int getByte(int address) {
            return ram[(address & 0xffff)];
        }

        @Override
        void setByte(int address, int data) {
            ram[(address & 0xffff)] = data;
        }
    };
    /**
     * 16 KB layout with bits 8 and 15 forced on: 0x1234 maps to 0x2434 | 0x8100 = 0xA534.
     */
    private final MemoryMapping KB1616/*16 kb mods 16kb but in 64 kb ram*/ = new MemoryMapping() {
        @Override
        int getByte(int address) {
            return ram[(((address & 0x3f00) << 1) | (address & 0xff)) | 0x8100];
        }

        @Override
        void setByte(int address, int data) {
            ram[(((address & 0x3f00) << 1) | (address & 0xff)) | 0x8100] = data;
        }
    };
    /**
     * Flat 16-bit address with bits 8 and 15 forced on.
     */
    private final MemoryMapping KB1664/*16kb mods 64kb but in 64 kb ram*/ = new MemoryMapping() {
        @Override
        int getByte(int address) {
            return ram[((address & 0xffff)) | 0x8100];
        }

        @Override
        void setByte(int address, int data) {
            ram[((address & 0xffff)) | 0x8100] = data;
        }
    };

    public void enableRamExpansion(boolean set) {
        VDCRamExpansion = set;
        setVDCMemoryBank();
    }

    /**
     * Four mappings, chosen by the expansion flag and bit 4 of register 28.
     */
    private void setVDCMemoryBank() {
        if (VDCRamExpansion)
            mem = (registers[28] & 16) == 16 ? KB64 : KB16;
        else
            mem = (registers[28] & 16) == 16 ? KB1664 : KB1616;
    }

    private void set_pen() {
        // Register 24 bit 6 swaps the colours drawn for set and clear pixels.
        if ((registers[24] & 64) == 64) {
            bit_on = mode_background;
            bit_off = mode_foreground;
        } else {
            bit_on = mode_foreground;
            bit_off = mode_background;
        }
    }

    private void setCursorMode() {
        // Compares the top and bottom cursor lines to pick the range test used by checkCursor.
        if (top_scan_line_for_cursor < bottom_scan_line_for_cursor)
            cursorMode = 0;
        else if (top_scan_line_for_cursor == bottom_scan_line_for_cursor)
            cursorMode = 1;
        else
            cursorMode = 2;
    }

    /**
     * Chooses the pixel table from cell width, displayed width and scroll, and sets drawOFF when
     * the scroll reaches the cell width. E.g. total 7, displayed 7, single pixel, scroll 0:
     * pixelSize 8, maskIndex 8-1-0 = 7.
     */
    private void setInterCharacterMask() {
        pixelSize = char_total_h + (singlePixelMode ? 1 : 0);
        // Register 25 bit 5 selects the second table set, which one branch below also forces.
        boolean semiGraphicSet = (registers[25] & 32) == 32;
        int maskIndex;
        if (drawOFF = X_SCROLL >= pixelSize)
            maskIndex = 0;
        else {
            if (X_SCROLL == char_disp_h)
                maskIndex = semiGraphicSet ? 15 : 0;
            else {
                if (char_total_h == char_disp_h + (singlePixelMode ? 0 : 1))
                    maskIndex = pixelSize - (1 + X_SCROLL);
                else if (char_total_h == char_disp_h) {
                    maskIndex = pixelSize - X_SCROLL;
                    semiGraphicSet = true;
                } else if (char_total_h < char_disp_h)
                    maskIndex = 15;
                else if (X_SCROLL >= char_disp_h)
                    maskIndex = pixelSize - (X_SCROLL - char_disp_h);
                else
                    maskIndex = char_disp_h - X_SCROLL;
            }
        }
        pixelTable = DecodeVDC.pixelTables[semiGraphicSet ? 1 : 0][maskIndex];
    }

    /**
     * Each active call draws eight pixels, then performs at most one memory slot when the display
     * is not reading. With doublePixel, execute alternates, so only every other call does work.
     */
    public void clockCycle() {
        if (execute ^= doublePixel) {
            for (int i = 0; i < 8; i++) {
                if (HDispEnable) {
                    // Blanking or drawOFF output 0; otherwise bit 32768 picks bit_on or bit_off.
                    pixels[pos++] = (hBlankON || drawOFF) ? 0 : ((draw_data & 32768) == 32768 ? bit_on.value : bit_off.value);
                    draw_data <<= 1;
                    // A new character is loaded every pixelSize pixels; in stage 2 with no row
                    // skip it is blanked.
                    if (pos >= nextFetch) {
                        charCount++;
                        charCount &= 0xff;
                        gfx_mode.get_char();
                        if (stage == 2) {
                            if (registers[27] == 0)
                                draw_data = 0;
                        }
                        nextFetch = pos + pixelSize;
                        if (nextFetch >= pixels.length) {
                            nextChar = pos - nextChar;
                            nextFetch = pos - nextFetch;
                            paintScreen(true);
                        }
                    }
                    // In double-pixel text mode display ends one pixel after stage 2.
                    if (extraPixel) {
                        HDispEnable = false;
                        extraPixel = false;
                    }
                } else
                    pixels[pos++] = (hBlankON ? 0 : background.value);//clear free video border
                if (pos >= nextChar) {
                    // Stage 0 at character 7 starts display and requests the row fetch, stage 1 at
                    // horizontal_display_end advances the row base and frees memory slots, and
                    // stage 2 ends display.
                    if (character_counter == stageCompare) {
                        switch (stage) {
                            case 0:
                                if (HDispEnable = screen_on) {
                                    charCount = 0;
                                    gfx_mode.get_char();
                                    // Horizontal scroll: the first cell is pre-shifted and cut
                                    // short, so with pixelSize 8 and scroll 7 it is shown whole.
                                    draw_data <<= (pixelSize - (X_SCROLL + 1));
                                    nextFetch = pos + (X_SCROLL + 1);
                                    busyGFX = true;
                                }
                                if (triggerFetch && !fetchGFX && !fetchATTR) {
                                    fetchGFX = !bit_mode;
                                    fetchATTR = attributeON;
                                    triggerFetch = false;
                                }
                                stage++;
                                stageCompare = horizontal_display_end;
                                break;
                            case 1:
                                if (allowFetch) {
                                    // In text mode the base advances once per row, because
                                    // allowFetch drops until the next row end; in bitmap mode it
                                    // advances every line.
                                    displayMemoryBase += charBaseIncrement;//valid display fetch occurred
                                    displayMemoryBase &= 65535;
                                    allowFetch = bit_mode;
                                }
                                refreshDRAM = (registers[36] & 15) > 0;
                                busyGFX = false;
                                stage++;
                                stageCompare++;
                                break;
                            case 2:
                                if (singlePixelMode || bit_mode) {
                                    HDispEnable = false;
                                } else
                                    extraPixel = HDispEnable;
                                stage++;
                                break;
                        }
                    }
                    // The counter is reset once it passes registers[0], so a line spans
                    // registers[0]+1 character clocks, e.g. 127 for 126.
                    if (character_counter > registers[0]) {
                        character_counter = 0;
                        fetchGfxReady = false;
                        fetchAttributeReady = false;
                        updateRow();
                        // In video interlace a second updateRow steps two scan lines per output
                        // line.
                        if (interlace_ready)
                            updateRow();
                        interlace_ready = videoInterlace;
                        HDispEnable = false;
                        stage = 0;
                        stageCompare = 7;
                    }
                    // Horizontal sync ends horizontal_sync_width+1 character clocks after it
                    // starts at registers[2].
                    if (videoSignal.hSync.set && ++h_sync_count > horizontal_sync_width) {
                        h_sync_count = 0;
                        videoSignal.hSync.enable(false, pos);
                        if (videoSignal.checkInvalid(600))
                            paintScreen(true);
                    }
                    if (character_counter == registers[2]) {
                        videoSignal.hSync.enable(true, pos);
                        // The frame is painted at the first sync start after vertical sync ends.
                        if (drawNow) {
                            raster = videoSignal.scanLines;
                            nextChar = pos - nextChar;
                            nextFetch = pos - nextFetch;
                            paintScreen(false);
                            drawNow = false;
                        }
                        if (v_blank_ready) {
                            // Non-interlaced and upper-field frames start the sync count at -1,
                            // giving one more sync line.
                            sync_line_count = (videoInterlace && lower_frame) ? 00 : -01;
                            frame_counter++;
                            // Blink and cursor toggle when frame_counter has all bits of their
                            // mask clear, i.e. every 8 or 16 frames.
                            if ((frame_counter & blinking_rate) == 0)
                                blink_on = !blink_on;
                            if (cursor_rate > 0 && ((frame_counter & cursor_rate) == 0))
                                cursor_on = !cursor_on;
                            v_blank_ready = false;
                        }
                    }
                    // Blanking clears at registers[34] and sets at registers[35]; setting comes
                    // second, so equal values leave it on.
                    hBlankON &= character_counter != registers[34];
                    hBlankON |= character_counter == registers[35];
                    character_counter++;
                    character_counter &= 0xff;
                    nextChar = pos + pixelSize;
                    if (nextChar >= pixels.length) {
                        nextChar = pos - nextChar;
                        nextFetch = pos - nextFetch;
                        paintScreen(true);
                    }
                }
            }
            // Priority: refresh, then fetch delay, then character fetch, then attribute fetch,
            // then block transfer.
            if (!busyGFX) {
                if (refreshDRAM)
                    refreshDRAM();
                else if (fetchDelay)
                    fetchDelay();
                else if (fetchGFX)
                    fetchGFX();
                else if (fetchATTR)
                    fetchAttr();
                else if (busy)
                    transfer();
            }
        }
    }

    /**
     * Eight rows of eight bytes read through mem, each shown as an address, hex bytes and '#'/'.'
     * bit patterns.
     */
    public String mem(int start) {
        StringBuilder t = new StringBuilder();
        StringBuilder bitmap;
        for (int i = start; i < start + 64; i += 8) {
            t.append("\n").append(DebugUtils.hex(4, i)).append(":");
            bitmap = new StringBuilder();
            for (int j = 0; j < 8; j++) {
                t.append(DebugUtils.hex(2, mem.getByte(i + j))).append(" ");
                bitmap.append(DebugUtils.bool(8, mem.getByte(i + j), 0, '#', '.')).append(" ");
            }
            t.append(bitmap);
        }
        return t + "\n";
    }

    /**
     * Reads vertical_displayed rows of registers[1] bytes from the display start. A width of 0
     * gives an empty string.
     */
    public String getScreenCharacters() {
        int horizontal_displayed = registers[1];
        int start = display_start_latch;
        int end = start + (horizontal_displayed * vertical_displayed);
        StringBuilder s = new StringBuilder(horizontal_displayed * vertical_displayed);
        int spaces;
        char c;
        for (int i = start; i < end; i += horizontal_displayed) {
            spaces = 0;
            for (int j = i; j < i + horizontal_displayed; j++) {
                c = DebugUtils.cbmToAscii(mem.getByte(j));
                // Spaces are only counted and written before the next non-space, so trailing
                // spaces of each row are dropped.
                if (c == ' ') {
                    spaces++;
                } else {
                    for (; spaces > 0; spaces--)
                        s.append(' ');
                    s.append(c);
                }
            }
            s.append('\n');
        }
        return s.toString();
    }

    /**
     * Prints registers in rows of 16, 16 and 6 as hex, then the expected line count: register 4 =
     * 38, height 7 and adjust 0 give 39 * 8 = 312.
     */
    public String stat() {
        StringBuilder t = new StringBuilder("\n");
        for (int i = 0; i < 16; i++)
            t.append(DebugUtils.hex(2, registers[i])).append(" ");
        t.append("\n");
        for (int i = 16; i < 32; i++)
            t.append(DebugUtils.hex(2, registers[i])).append(" ");
        t.append("\n");
        for (int i = 32; i < 38; i++)
            t.append(DebugUtils.hex(2, registers[i])).append(" ");
        t.append("\n\n\n");
        t.append("Calculated scan lines=").append(((registers[4] + 1) * (character_total_vertical + 1) + vertical_adjust_total)).append(' ');
        t.append("Actual scan lines=").append(raster).append(',').append(screen_row_count).append(",").append(screen_line_count).append(",").append(character_row_count).append(",").append(char_line_count).append(" ").append(refreshDRAMCount).append(",").append(fetchCount).append(",").append(word_count).append(",").append(busyGFX).append(" ").append(character_counter).append(",").append(pos).append(",").append(nextChar).append(",").append(nextFetch);
        return t.toString();
    }

    /**
     * Indexes ram directly, without the memory mapping.
     */
    public int peekRAM(int AB) {
        return ram[AB];
    }

    /**
     * 15 is the highest value the 4-bit colour fields can hold.
     */
    @Override
    protected int getWhite() {
        return 15;
    }
}
