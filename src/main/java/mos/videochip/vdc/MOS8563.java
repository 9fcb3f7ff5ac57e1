/*
 * Emulates a character-and-bitmap video display controller that has 64K of video RAM and is driven
 * through a register interface. The CPU side selects a register with setAddress and accesses it
 * through set_data and get_data, and each write updates derived fields at once. clockCycle runs
 * the raster: on each active call it emits eight pixels into the inherited pixels buffer and steps
 * a character counter, and at line end updateRow advances the scanline, row and blank counters.
 * After the pixels, one memory cycle chosen by `cycle` runs: a row fetch into buffers, DRAM
 * refresh counting, or one step of a block transfer. Fetched buffers are promoted to drawing
 * arrays at row or frame boundaries, and the GFX_mode picked by register 25 turns them into 16-bit
 * pixel patterns.
 */
package mos.videochip.vdc;

import pcb.GPU;

import ui.Components;
import ui.video.VideoSignal;

public class MOS8563 extends GPU {
    /**
     * Memory activity run once after each eight-pixel burst in clockCycle; set by busy,
     * updateCycleType, the fetch routines and the display-end column.
     */
    private DecodeVDC.CYCLES cycle;
    private boolean doublePixel = false;
    /**
     * One-shot correction added to the attribute pointer at the next bitmap-mode latch in
     * updateRow; set when register 9 changes on a row's last line, then cleared.
     */
    private int alstart = 0;

    private boolean interlace_on;
    private boolean VDCRamExpansion;
    /**
     * Character height in effect for the line just counted; updateRow copies it from
     * character_total_vertical only at its end, so a register 9 change takes effect one line
     * later.
     */
    private int nextCheck;
    private boolean characterBufferOverflow;
    private int cboNumber;
    private boolean triggerFetch;
    private int locationValue;
    private int blinking_rate, frame_counter;
    private boolean videoInterlace;
    /**
     * Per-column values used while drawing; attributeDataBuffer and gfxDataBuffer collect the next
     * row and are copied in at row boundaries or column by column.
     */
    private final int[] attributeData = new int[256];
    private final int[] gfxData = new int[256];
    private boolean blink_on, cursor_on, v_blank;
    private int char_adjuster, char_adjuster_att, screen_line_count, character_row_count, char_line_count, sync_line_count, screen_row_count;
    private boolean v_blank_ready, drawNow;
    private int h_sync_count;
    private boolean extraPixel;
    private int nextChar = 0;
    private int nextFetch = 0;
    private int character_counter;
    /**
     * Character column where the display window opens; also added to register 1 to find the
     * closing column and to the light-pen X value.
     */
    private final int offset = 7;
    private int draw_data,horizontal_display_end;
    private boolean HDispEnable,execute;
    private int charBaseIncrement;
    private int data,transferMode;
    private boolean hBlankON = false;
    private int vertical_displayed,LPX,LPY;
    private boolean lower_frame;
    private GPU.Simple_Color mode_background, mode_foreground;
    private final GPU.Simple_Color background = new GPU.Simple_Color();
    private final GPU.Simple_Color foreground = new GPU.Simple_Color();
    private final GPU.Simple_Color attr_background = new GPU.Simple_Color();
    private final GPU.Simple_Color attr_foreground = new GPU.Simple_Color();
    private GPU.Simple_Color bit_off, bit_on;
    /**
     * Raw register values indexed by register number; set_data stores every write here before
     * updating derived fields.
     */
    private final int[] registers = new int[64];
    /**
     * Video RAM, one int per byte; it is reached only through the active MemoryMapping, except in
     * peekRAM and reset.
     */
    private final int[] ram = new int[65536];
    /**
     * Status bits: 0x40 is set by a light-pen trigger and cleared by reading registers 16 or 17,
     * and 0x20 is set from the displayed-row limit until row 0; get_status adds 0x80 when idle.
     */
    private int status = 0x01;
    private boolean busy;
    private boolean singlePixelMode = true;
    private int vertical_sync_width,horizontal_sync_width,vertical_adjust_total,character_total_vertical,
            character_shift,top_scan_line_for_cursor,bottom_scan_line_for_cursor;
    private int display_start_latch,cursor_position,location,attribute_memory_latch;
    private int char_disp_h,char_total_h,character_vertical_size,character_base_address,underline_pos,word_count,block_start,cursor_rate;
    private int cursorMode;
    private int X_SCROLL,pixelSize,displayMemory;
    private int registerAddress;
    private boolean drawOFF;
    private MemoryMapping mem;
    /**
     * Row of DecodeVDC.pixelTables chosen by setInterCharacterMask; it widens a glyph byte into
     * the 16-bit pattern shifted out by clockCycle.
     */
    private int[] pixelTable;
    private int fetchCount;
    private final int[] attributeDataBuffer = new int[256];
    private final int[] gfxDataBuffer = new int[256];
    private int refreshDRAMCount;
    private boolean fetchGFX, fetchATTR, allowFetch;
    private boolean noGFXFetch;
    /**
     * Display address that checkCursor compares the cursor position against; it tracks
     * displayMemoryBase only inside the displayed rows.
     */
    private int displayMemoryBaseCSR, charCount;
    private GFX_mode gfx_mode;
    private final GFX_mode[] gfx_modes = new GFX_mode[4];
    private int displayMemoryBase;
    private boolean fetchAttributeReady, fetchGfxReady, even;
    private boolean interlace_ready;
    private boolean set_latches, setAttribute;
    private boolean bit_mode;
    private boolean screen_on;
    private boolean fetchAttributeON;
    private boolean attributeON;
    //buffer pointers
    private int characterP;
    private int attributeP;

    /**
     * Starts with plain foreground and background as pens and text mode 0 selected; reset must
     * still run to load register defaults.
     */
    public MOS8563() {
        super(new String[]{"vdc_deft"});
        mode_foreground = this.bit_on = this.foreground;
        mode_background = this.bit_off = this.background;
        gfx_mode = gfx_modes[0] = new GFX_mode();
        gfx_modes[1] = new MC_TEXT();
        gfx_modes[2] = new BM_mode();
        gfx_modes[3] = new BM_MC_Mode();
        enableRamExpansion(true);
    }

    @Override
    protected VideoSignal getVideoSignal() {
        // This controller draws onto video output 1 of Components.
        return Components.getVideo(1);
    }

    public int get_status() {
        // Bit 0x80 is set only while no transfer is pending, so it reads as a ready flag.
        return status | (busy ? 0x00 : 0x80);
    }

    public void setAddress(int address) {
        registerAddress = address;
    }

    /**
     * Reloads the display address for a new frame from the register 12/13 latch; in bitmap mode it
     * also adds whole row increments for video interlace and for a register 24 scroll larger than
     * the character height.
     */
    private void setLatches() {
        set_latches = false;
        displayMemoryBase = display_start_latch;
        if (bit_mode) {
            if (videoInterlace)
                displayMemoryBase += charBaseIncrement * (vertical_adjust_total + 1 >> 1);
            if ((registers[24] & 0x1f) > (registers[9] & 0x1f))
                displayMemoryBase += charBaseIncrement * (((registers[9] & 0x1f) - registers[24] & 0x1f) & 0x1f);
            // Keeps the address inside the 16-bit video address space.
            displayMemoryBase &= 0xffff;
        }
    }

    /**
     * Runs once per line end (twice in video interlace mode) and advances the scanline within the
     * character row, the row count and vertical sync. char_line_count wraps after nextCheck+1
     * lines, and the row counter then increments.
     */
    private void updateRow() {
        if (char_line_count == nextCheck) {
            char_line_count = 0;
            // Row counter at register 6 means the displayed rows are done, so the pointers for the
            // next frame are latched here.
            if (character_row_count == registers[6]) {
                //active display ( 0/1)
                if (!lower_frame && bit_mode) {
                    // In bitmap mode on the upper interlace field, the attribute pointer is moved
                    // back one row so that the same attribute row is fetched again.
                    attributeP -= charBaseIncrement;
                } else {
                    if (bit_mode && screen_line_count == character_total_vertical) {
                        set_latches = true;
                    } else {
                        setLatches();
                    }
                    characterP = display_start_latch;

                    if (bit_mode) {
                        attributeP = attribute_memory_latch + alstart;
                        alstart = 0;
                    } else {
                        setAttribute = true;
                    }
                }
            }
            if (screen_row_count <= registers[6])
                displayMemoryBaseCSR = displayMemoryBase;
            // end active display


            fetchAttributeReady = fetchAttributeON;
            fetchGfxReady = true;
            fetchAttributeON = attributeON;
            // At the first row, the whole prefetched row (registers[1]+1 columns) is copied into
            // the drawing arrays at once.
            if (character_row_count == 0) {
                // inside character display
                for (int i = 0; i <= registers[1]; i++) {
                    gfxData[i] = gfxDataBuffer[i];
                    if (attributeON)
                        attributeData[i] = attributeDataBuffer[i];
                }
                noGFXFetch = false;
                displayMemoryBaseCSR = displayMemoryBase;
            }
            // Fetches for the next row are allowed only inside the displayed rows; triggerFetch
            // also covers the row right after them, to prefetch the first row of the next frame.
            allowFetch = character_row_count < registers[6];
            triggerFetch = allowFetch || (character_row_count == registers[6]);
            character_row_count++;
            character_row_count &= 0xff;
        } else {
            char_line_count++;
            char_line_count &= 0x1f;
        }
        //video ready
        if (screen_line_count == nextCheck) {
            screen_line_count = 0;
            incrementRowCounter(); // vertical adjust top
            if (set_latches && screen_row_count == 1 && char_line_count == 0)
                setLatches();
        } else {
            if (++screen_line_count > 32)
                screen_line_count = 0;
        }
        if (v_blank) {
            // Post-increment compares the old count, so vsync lasts vertical_sync_width+1 lines
            // from a count of 0, or one more from the -1 preset in clockCycle.
            if (sync_line_count++ == vertical_sync_width) {
                v_blank = false;
                interlace_ready = false;
                v_blank_ready = true;
                // Ending vsync requests a frame paint at the next hsync column and arms blink and
                // cursor counting.
                drawNow = true;
            }
            sync_line_count &= 0x1f;
        }
        displayMemory = displayMemoryBase;
        nextCheck = character_total_vertical;
    }

    /**
     * Advances the vertical row counter once per character row and handles the frame end. At
     * register 4, the vertical adjust lines are run by presetting screen_line_count, and the frame
     * wraps at the next call.
     */
    private void incrementRowCounter() {
        if (screen_row_count == vertical_displayed) {
            status |= 0x20;
            screen_on = false;
            noGFXFetch = true;
        }
        if (screen_row_count == 0 && nextCheck > 0) {
            status &= ~0x20;
            screen_on = registers[0] > registers[1];
        }
        // adjust counts extra lines: vertical_adjust_total-1, one less in interlace, one more on
        // an even field without video interlace. For example, total 3 with nextCheck 7 presets
        // screen_line_count to 5, so the row ends after two more lines.
        if (screen_row_count >= registers[4]) {
            int adjust = vertical_adjust_total - 1 + (interlace_on && vertical_adjust_total > 0 ? -1 : 0);
            if (even && !videoInterlace)
                adjust++;
            // Negative adjust (total 0) wraps at once; otherwise the frame wraps on the next call,
            // when the counter has passed register 4.
            if (adjust < 0 || screen_row_count > registers[4]) {
                screen_row_count = 0;
                character_row_count = 0;
                // Field parity flips only in interlace modes; even is kept false on upper fields.
                lower_frame ^= videoInterlace;
                even ^= interlace_on;
                even &= lower_frame;
                if (even && vertical_adjust_total == 0) {
                    displayMemoryBase += charBaseIncrement * (character_total_vertical + 1 >> 1);
                    displayMemoryBase -= 0x10;
                    displayMemoryBase &= 0xffff;
                }
                // A new frame starts its first row at the register 24 low five bits, which gives a
                // vertical scroll within the character.
                char_line_count = registers[24] & 0x1f;
                fetchGfxReady = true;
                fetchAttributeReady = fetchAttributeON;
                // Character height from register 9 is reloaded only at frame start, except for the
                // cases handled in set_data.
                set_character_total_vertical(registers[9] & 0x1f);
            } else {
                screen_line_count = nextCheck - adjust;
                screen_row_count++;
            }
        } else
            screen_row_count++;
        // Vertical sync starts once when the row counter hits register 7; updateRow clears it.
        v_blank |= (screen_row_count == registers[7]);
    }

    private void calculateVerticalDisplayed() {
        // A zero character height uses register 4 minus one, masked to a byte, as the display
        // limit; for example, register 4 = 0 gives 0xff.
        vertical_displayed = (registers[9] & 0x1f) == 0 ? registers[4] - 1 & 0xff : registers[6];
    }

    /**
     * Glyphs take 16 bytes (shift 4) for heights up to 15 and 32 bytes (shift 5) above that. The
     * set base comes from the top bits of register 28, and the alternate set lies one set size
     * above it. For example, register 28 = 0x20 with height 7 gives base 0x2000 and alternate
     * 0x3000.
     */
    private void set_character_total_vertical(int value) {
        character_total_vertical = value;
        character_shift = character_total_vertical > 0xf ? 5 : 4;
        character_base_address = ((registers[28] & (character_shift == 5 ? 0xc0 : 0xe0)) << 8);
        char_adjuster = character_base_address;
        char_adjuster_att = character_base_address + (character_total_vertical > 0xf ? 0x2000 : 0x1000);
    }

    /**
     * Stores the value in the selected register and then recomputes anything derived from it, so
     * callers must call setAddress first; registers without a case only keep the raw value.
     */
    public void set_data(int data) {
        registers[registerAddress] = data;
        switch (registerAddress) {
            case 0: {
                hBlankON &= registers[34] < data;
                screen_on &= data > registers[1];
            }
            break;
            case 1: {
                // charBaseIncrement is the address step per row: displayed characters plus the
                // register 27 skip.
                charBaseIncrement = data + registers[27];
                horizontal_display_end = data + offset;
                screen_on &= registers[0] > data;
                // Rows wider than 82 characters set an overflow mapping: fetches copy entries from
                // index 82 upward to 41 lower, and checkCursor remaps columns 41 to cboNumber-1.
                // For example, 90 gives cboNumber 49.
                if (characterBufferOverflow = data > 82) {
                    cboNumber = data - 41;
                }
            }
            break;
            case 3: {
                vertical_sync_width = data >> 4;
                horizontal_sync_width = data & 0xf;
            }
            break;
            case 4:
            case 6:
                calculateVerticalDisplayed();
                break;
            case 5:
                vertical_adjust_total = data & 0x1f;
                break;
            case 8: {
                // Only a change of bit 0 restarts the field sequence on the lower field;
                // videoInterlace needs both low bits set.
                if (interlace_on ^ ((data & 1) == 1)) {
                    lower_frame = true;
                    interlace_on = !interlace_on;
                    even = interlace_on;
                }
                videoInterlace = (data & 3) == 3;
            }
            break;
            case 9: {
                int newCTH = data & 0x1f;
                if (character_total_vertical != newCTH) {
                    calculateVerticalDisplayed();
                    // A height change during display takes effect at once. On a row's last line it
                    // instead shifts the next attribute latch, and a new height of 0 forces a row
                    // step. Inside the blank area, it applies only on the first line after the
                    // displayed rows.
                    if ((status & 0x20) == 0) {
                        if (screen_line_count == character_total_vertical) {
                            alstart = character_total_vertical == 0 ? 3 : -registers[1];
                        } else if (newCTH == 0) {
                            if (character_total_vertical > 1)
                                displayMemoryBase += charBaseIncrement;
                            incrementRowCounter();
                        }
                        set_character_total_vertical(newCTH);
                    } else if (screen_row_count == registers[6] + 1 && screen_line_count == 0) {
                        set_character_total_vertical(newCTH);
                    }
                }
            }
            break;
            case 10: // CUR_TOP_LOC
                top_scan_line_for_cursor = data & 0x1f;
                setCursorMode();
                // Bits 5–6 choose the cursor: 0 steady on, 1 off, 2 and 3 blink masks. Since the
                // toggle happens when frame_counter & mask is 0, 7 toggles every 8 frames and 15
                // every 16.
                switch ((data & 0x60) >> 5) {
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
            case 11: // CUR_BOT_LOC
                bottom_scan_line_for_cursor = data & 0x1f;
                setCursorMode();
                break;
            case 12:// DISP_BASE_HI
                display_start_latch = (data << 8) | (display_start_latch & 0xff);
                break;
            case 13:// DISP_BASE_LO
                display_start_latch = (display_start_latch & 0xff00) | data;
                break;
            case 14:
                cursor_position = (data << 8) | (cursor_position & 0xff);
                break;
            case 15:
                cursor_position = (cursor_position & 0xff00) | data;
                break;
            case 18:
                location = (data << 8) | (location & 0xff);
                break;
            case 19:
            {
                location = (location & 0xff00) | data;
                // Writing the low address byte queues a single read (mode 9) that leaves the byte
                // in locationValue for register 31; a write while busy only moves the address.
                if (!busy) {
                    busy();
                    transferMode = 9;
                }
            }
            break;
            case 20:
                attribute_memory_latch = (data << 8) | (attribute_memory_latch & 0xff);
                break;
            case 21:
                attribute_memory_latch = (attribute_memory_latch & 0xff00) | data;
                break;
            case 22:
                char_disp_h = data & 0x0f;
                char_total_h = data >> 4;
                setInterCharacterMask();
                break;
            case 23:
                character_vertical_size = data & 0x1f;
                break;
            case 24:
                // Mask used against frame_counter for attribute blink: 15 toggles every 16 frames,
                // 7 every 8. The pens are rechecked because bit 0x40 reverses them.
                blinking_rate = (data & 0x20) == 0x20 ? 15 : 7;
                set_pen();
                break;
            case 25: {
                X_SCROLL = data & 0x0f;
                // Bit 4 clear is single-pixel mode. A change sets the dot clock and hsync offset,
                // and entering single mode forces execute true so clockCycle does not skip every
                // other call.
                if (singlePixelMode ^ ((data & 0x10) == 0)) {
                    singlePixelMode = !singlePixelMode;
                    doublePixel = !singlePixelMode;
                    execute |= singlePixelMode;
                    videoSignal.setDotClock(singlePixelMode ? 16000000 : 8000000);
                    videoSignal.setHSyncOffet(singlePixelMode ? 26 : 13);
                }
                attributeON = (data & 0x40) == 0x40;
                // Switching into or out of bitmap mode hands the current address from one pointer
                // to the other, so display continues at the same place.
                if (bit_mode ^ ((data & 0x80) == 0x80)) {
                    bit_mode = !bit_mode;
                    if (bit_mode)
                        displayMemory = characterP;
                    else
                        characterP = displayMemory;
                }

                // The top two bits select the drawing mode: 0 plain text, 1 text with attributes,
                // 2 bitmap, 3 bitmap with attribute colours. Attribute foreground is used in modes
                // 1 and 3, and attribute background only in mode 3.
                int mode = data >> 6;
                mode_foreground = (mode & 1) == 0 ? foreground : attr_foreground;
                mode_background = mode == 3 ? attr_background : background;
                gfx_mode = gfx_modes[mode];
                set_pen();
                setInterCharacterMask();
            }
            break;
            case 26:
                background.value = data & 0x0f;
                foreground.value = data >> 4;
                break;
            case 27:
                charBaseIncrement = registers[1] + data;
                break;
            case 28: {
                // Same derivation as set_character_total_vertical, run now so that a new base
                // applies mid-frame; bit 0x10 also picks the memory mapping.
                character_base_address = ((data & (character_shift == 5 ? 0xc0 : 0xe0)) << 8);
                char_adjuster = character_base_address;
                char_adjuster_att = character_base_address + (character_total_vertical > 0xf ? 0x2000 : 0x1000);
                setVDCMemoryBank();
            }
            break;
            case 29:
                underline_pos = data & 0x1f;
                break;
            case 30:
                // Zero counts as 256 words. The write starts a fill (mode 0) or, with register 24
                // bit 7 set, a copy (mode 1).
                word_count = data == 0 ? 256 : data;
                if (!busy) {
                    busy();
                    transferMode = (registers[24] & 0x80) == 0x80 ? 1 : 0;
                }
                break;
            case 31:
                // Stored in data so that transfer mode 10 writes it to location.
                this.data = data;
                if (!busy) {
                    busy();
                    transferMode = 10;
                }
                break;
            case 32:
                block_start = (data << 8) | (block_start & 0xff);
                break;
            case 33:
                block_start = (block_start & 0xff00) | data;
                break;
            case 34:
                // Horizontal blank is kept on only while register 34 is below the total; it is
                // re-evaluated per character in clockCycle.
                hBlankON &= data < registers[0];
                break;
        }
    }

    /**
     * A rising trigger latches the beam position into LPX and LPY and sets status 0x40. For
     * example, character_counter 100 with register 0 = 100 gives 107, which wraps to 7.
     */
    public void trigger_lp(boolean state) {
        if (state) {
            status |= 0x40;
            LPX = character_counter + offset;
            LPY = character_row_count;
            //check if change scan line done.
            if (char_line_count == character_total_vertical)
                LPY++;
            if (LPX > registers[0])
                LPX -= registers[0];

        }
    }

    /**
     * Marks a transfer pending; an ongoing fetch or refresh cycle is left running and
     * updateCycleType switches to BUSY when it ends.
     */
    private void busy() {
        busy = true;
        if (cycle == DecodeVDC.CYCLES.IDLE)
            cycle = DecodeVDC.CYCLES.BUSY;
    }

    /**
     * Advances the pending transfer by one memory cycle. A copy alternates mode 1 (read
     * block_start into data) and mode 2 (write to location). Fill and copy end through modes 7 and
     * 8 in mode 9, which reads the byte at location into locationValue and clears busy; modes 10
     * and 11 also end there.
     */
    private void transfer() {
        switch (transferMode) {
            case 2:
                transferMode = 1;
                //intentionally no break
            case 0://fill
                // A fill with word_count 3 writes three bytes, then spends two cycles in modes 7
                // and 8 before the read.
                if (--word_count <= 0)
                    transferMode = 7;
                mem.setByte(location, data);
                location++;
                location &= 0xffff;
                break;

            case 1://copy read
                data = mem.getByte(block_start);
                block_start++;
                block_start &= 0xffff;
                transferMode++;
                break;
            case 8:
            case 7:
                transferMode++;
                break;
            case 9:
                //read byte
                locationValue = mem.getByte(location);
                busy = false;
                cycle = DecodeVDC.CYCLES.IDLE;
                break;
            case 10:
                mem.setByte(location, data);
                //intentionally no break
            case 11:
                location++;
                location &= 0xffff;
                transferMode = 8;
                break;


        }
    }

    /**
     * Text mode without attributes; the subclasses override get_char for the other modes and share
     * the cursor and buffer helpers.
     */
    class GFX_mode {
        void get_char() {
            int g = getGFXData();
            draw_data = noGFXFetch || character_vertical_size < char_line_count ? 0 : pixelTable[mem.getByte((g << character_shift) + char_line_count + char_adjuster)];
            if (this.checkCursor())
                draw_data ^= 0xffff;
        }

        boolean checkCursor() {
            // Cursor is on the column whose display address matches the cursor position. Mode 0
            // covers lines top to bottom-1, mode 1 only the top line, and mode 2 the wrapped
            // range.
            if (cursor_on && cursor_position == displayMemoryBaseCSR + ((characterBufferOverflow && charCount > 40 && charCount < cboNumber) ? charCount + 41 : charCount))
                switch (cursorMode) {
                    case 0:
                        return char_line_count >= top_scan_line_for_cursor && char_line_count < bottom_scan_line_for_cursor;
                    case 1:
                        return (char_line_count == top_scan_line_for_cursor);
                    default:
                        return char_line_count >= top_scan_line_for_cursor || char_line_count < bottom_scan_line_for_cursor;

                }
            return false;
        }

        /**
         * Low nibble is the foreground colour. The high nibble is the background colour in mode 3;
         * in text mode MC_TEXT reads it as flags.
         */
        void getAttr() {
            // While the ready flag is set, each column takes its fresh entry from the buffer as it
            // is drawn.
            if (fetchAttributeReady)
                attributeData[charCount] = attributeDataBuffer[charCount];
            int attr = attributeData[charCount];
            attr_foreground.value = attr & 0xf;
            attr_background.value = attr >> 4;
        }

        int getGFXData() {
            if (fetchGfxReady)
                gfxData[charCount] = gfxDataBuffer[charCount];
            return gfxData[charCount];
        }

    }

    private class MC_TEXT extends GFX_mode {
        @Override
        public void get_char() {
            // Attribute high nibble bits: 1 blanks the cell while blink_on, 2 draws a full
            // underline line, 4 inverts (cancelled by the cursor through the xor), and 8 selects
            // the alternate character set.
            getAttr();
            int g = getGFXData();
            if (noGFXFetch || character_vertical_size < char_line_count || (blink_on && (attr_background.value & 1) == 1))
                draw_data = 0;
            else
                draw_data = (attr_background.value & 2) == 2 && char_line_count == underline_pos ? 0xffff : pixelTable[mem.getByte((g << character_shift) + char_line_count + (((attr_background.value & 8) == 8) ? char_adjuster_att : char_adjuster))];
            if (((attr_background.value & 4) == 4) ^ this.checkCursor())
                draw_data ^= 0xffff;
        }
    }

    private class BM_mode extends GFX_mode {
        @Override
        void get_char() {
            // Bitmap bytes are read straight from displayMemory plus the column, without
            // prefetched buffers.
            draw_data = noGFXFetch || character_vertical_size < char_line_count ? 0 : pixelTable[mem.getByte(displayMemory + charCount)];
        }
    }

    private class BM_MC_Mode extends BM_mode {
        @Override
        public void get_char() {
            super.get_char();
            getAttr();
        }
    }

    private void fetchGFX() {
        // One byte per memory cycle: registers[1]+1 bytes are fetched, then characterP skips the
        // register 27 bytes so that it points at the next row.
        gfxDataBuffer[fetchCount] = mem.getByte(characterP);
        if (fetchCount >= registers[1]) {
            fetchCount = 0;
            fetchGFX = false;
            characterP += registers[27];
            characterP &= 0xffff;
            // Text mode loads the attribute pointer from the register 20/21 latch only after the
            // first row fetch of a frame has finished.
            if (setAttribute) {
                attributeP = attribute_memory_latch;
                setAttribute = false;
            }
            updateCycleType();
        } else {
            characterP++;
            characterP &= 0xffff;
            if (fetchCount >= 82) {
                // Overflow rows fold entries down by 41; for example, index 85 is also stored at
                // 44.
                gfxDataBuffer[fetchCount - (40 + 1)] = gfxDataBuffer[fetchCount];
            }
            fetchCount++;
        }
    }

    private void fetchAttr() {
        attributeDataBuffer[fetchCount] = mem.getByte(attributeP);
        if (fetchCount >= registers[1]) {
            fetchCount = 0;
            fetchATTR = false;
            attributeP += registers[27];
            attributeP &= 0xffff;
            // Attributes are fetched after characters, so when they finish, the controller goes
            // idle or back to a pending transfer.
            cycle = busy ? DecodeVDC.CYCLES.BUSY : DecodeVDC.CYCLES.IDLE;
        } else {
            attributeP += 1;
            attributeP &= 0xffff;
            if (fetchCount >= 82) {
                attributeDataBuffer[fetchCount - (40 + 1)] = attributeDataBuffer[fetchCount];
            }
            fetchCount += 1;
        }
    }

    private void refreshDRAM() {
        // Register 36 low nibble gives refresh cycles per line; with 0 the cycle is never entered,
        // because clockCycle checks for > 0.
        if (++refreshDRAMCount >= (registers[36] & 0xf)) {
            refreshDRAMCount = 0;
            updateCycleType();
        }
    }

    public int get_data() {
        // Registers above 36 read as 0xff; unlisted ones return the stored value with the
        // DecodeVDC unused bits set.
        if (registerAddress > 36) return 0xff;
        switch (registerAddress) {
            case 16:
                status &= ~0x40;
                return LPY;
            case 17:
                status &= ~0x40;
                return LPX;
            case 18:
                return location >> 8;
            case 19:
                return location & 0xff;
            case 31: {
                if (!busy) {
                    // Each read returns the byte fetched by the previous operation and queues mode
                    // 11, which advances location and reads the next byte.
                    busy();
                    transferMode = 11;
                }
                data = locationValue;
            }
            return data;
        }
        // unused register bits read as set
        return registers[registerAddress]
                | DecodeVDC.registerUnusedBits[registerAddress];
    }

    public void enableRamExpansion(boolean set) {
        VDCRamExpansion = set;
        setVDCMemoryBank();
    }

    private void setVDCMemoryBank() {
        // Expansion and register 28 bit 0x10 pick one of four address mappings.
        mem = VDCRamExpansion ? ((registers[28] & 0x10) == 0x10) ? KB64 : KB16 : ((registers[28] & 0x10) == 0x10) ? KB1664 : KB1616;
    }

    private void set_pen() {
        // Register 24 bit 0x40 swaps the pens, giving reverse video for the whole screen.
        if ((registers[24] & 0x40) == 0x40) {
            this.bit_on = mode_background;
            this.bit_off = mode_foreground;
        } else {
            this.bit_on = mode_foreground;
            this.bit_off = mode_background;
        }
    }

    private void setCursorMode() {
        if (top_scan_line_for_cursor < bottom_scan_line_for_cursor)
            cursorMode = 0;
        else if (top_scan_line_for_cursor == bottom_scan_line_for_cursor)
            cursorMode = 1;
        else
            cursorMode = 2;
    }

    /**
     * pixelSize is the character cell width in dots: the register 22 high nibble, plus one in
     * single-pixel mode. The branches pick a mask index from that width, the displayed width and
     * the scroll, and a scroll at or beyond the cell width blanks output through drawOFF. For
     * example, total 7, displayed 7 and scroll 0 in single mode give pixelSize 8 and index 7.
     */
    private void setInterCharacterMask() {
        pixelSize = char_total_h + (singlePixelMode ? 1 : 0);
        boolean semiGraphicSet = (registers[25] & 0x20) == 0x20;
        int maskIndex;
        if (drawOFF = (X_SCROLL >= pixelSize))
            maskIndex = 0;
        else if (X_SCROLL == char_disp_h) {// fetching extra one char
            maskIndex = semiGraphicSet ? 15 : 0;
        } else if (char_total_h == char_disp_h + (singlePixelMode ? 0 : 1)) {
            maskIndex = pixelSize - (1 + X_SCROLL);
        } else if (char_total_h == char_disp_h) {
            maskIndex = pixelSize - X_SCROLL;
            semiGraphicSet = true;
        } else if (char_total_h < char_disp_h) {
            maskIndex = 15;
        } else {
            if (X_SCROLL >= char_disp_h)
                maskIndex = pixelSize - (X_SCROLL - char_disp_h);
            else
                maskIndex = char_disp_h - X_SCROLL;
        }
        pixelTable = DecodeVDC.pixelTables[semiGraphicSet ? 1 : 0][maskIndex];
    }

    class MemoryMapping {
        int getByte(int address) {
            // Spreads the address: bits 0x3f00 move up one place and bits 0x81ff stay, so 0x1234
            // maps to 0x2434.
            return MOS8563.this.ram[((address & 0x3f00) << 1) | (address & 0x81ff)];
        }

        void setByte(int address, int data) {
            MOS8563.this.ram[((address & 0x3f00) << 1) | (address & 0x81ff)] = data;
        }
    }

    private final MemoryMapping KB16 = new MemoryMapping();
    private final MemoryMapping KB64 = new MemoryMapping() {
        int getByte(int address) {
            return MOS8563.this.ram[address & 0xffff];
        }

        void setByte(int address, int data) {
            MOS8563.this.ram[address & 0xffff] = data;
        }
    };
    private final MemoryMapping KB1616 = new MemoryMapping() {
        @Override
        int getByte(int address) {
            // Like KB16, but bits 0x8100 are always set; for example, 0x0012 maps to 0x8112.
            return MOS8563.this.ram[((address & 0x3f00) << 1) | (address & 0xff) | 0x8100];
        }

        @Override
        void setByte(int address, int data) {
            MOS8563.this.ram[((address & 0x3f00) << 1) | (address & 0xff) | 0x8100] = data;
        }
    };
    private final MemoryMapping KB1664 = new MemoryMapping() {
        @Override
        int getByte(int address) {
            // Full 16-bit address with bits 0x8100 forced on.
            return MOS8563.this.ram[(address & 0xffff) | 0x8100];
        }

        @Override
        void setByte(int address, int data) {
            MOS8563.this.ram[(address & 0xffff) | 0x8100] = data;
        }
    };


    public String get_name() {
        return "vdc";
    }

    public boolean include() {
        return false;
    }

    public void clockCycle() {
        // execute toggles on each call in double-pixel mode, so the body runs every other call; in
        // single-pixel mode it stays true and runs every call.
        if (execute ^= doublePixel) {
            for (int i = 0; i < 8; i++) {

                if (HDispEnable) {
                    // Emits the top bit of the 16-bit pattern, then shifts; blank or scrolled-off
                    // output is colour 0.
                    pixels[pos++] = hBlankON || drawOFF ? 0 :
                            (draw_data & 0x8000) == 0x8000 ? bit_on.value : bit_off.value;
                    draw_data <<= 1;
                    // When a cell's dots are used up, the next column's pattern is built; after
                    // the last displayed column, a zero register 27 blanks it.
                    if (pos >= nextFetch) {
                        charCount++;
                        charCount &= 0xff;
                        gfx_mode.get_char();
                        if (charCount >= registers[1] && registers[27] == 0)
                            draw_data = 0;
                        nextFetch = pos + pixelSize;
                        // Before the buffer fills, both boundaries are recomputed from pos and
                        // paintScreen(true) is called.
                        if (nextFetch >= pixels.length) {
                            nextChar = pos - nextChar;
                            nextFetch = pos - nextFetch;
                            paintScreen(true);
                        }
                    }
                    // The extra pixel granted at display end closes the window after exactly one
                    // more dot.
                    if (extraPixel) {
                        HDispEnable = false;
                        extraPixel = false;
                    }
                } else {
                    pixels[pos++] = hBlankON ? 0 : background.value;
                }
                if (pos >= nextChar) {
                    // At the opening column, a pending row fetch starts (characters unless in
                    // bitmap mode, plus attributes if enabled), and if the screen is on, the first
                    // column is drawn.
                    if (character_counter == offset) {
                        if (triggerFetch && !fetchGFX && !fetchATTR) {
                            fetchGFX = !bit_mode;
                            fetchATTR = attributeON;
                            triggerFetch = false;
                            updateCycleType();
                        }
                        if (HDispEnable = screen_on) {
                            charCount = 0;
                            gfx_mode.get_char();
                            // The first pattern is pre-shifted so that X_SCROLL moves the row:
                            // with pixelSize 8 and scroll 0 it shifts by 7, and the next fetch
                            // comes one dot later.
                            draw_data <<= pixelSize - (X_SCROLL + 1);
                            nextFetch = pos + X_SCROLL + 1;
                            cycle = DecodeVDC.CYCLES.BUSYGFX;
                        }
                    } else if (character_counter == horizontal_display_end) {
                        // Display stays enabled past its end only in double-pixel text mode, and
                        // then for one extra pixel.
                        extraPixel = (HDispEnable &= doublePixel && !bit_mode);
                        if ((registers[36] & 0x0f) > 0)
                            cycle = DecodeVDC.CYCLES.REFRESHDRAM;
                        else
                            updateCycleType();

                        // Once per fetched row, the display address moves on by one row; in text
                        // mode allowFetch is then cleared, so it moves once per character row,
                        // while bitmap mode advances on every line.
                        if (allowFetch) {
                            displayMemoryBase += charBaseIncrement;
                            displayMemoryBase &= 0xffff;
                            allowFetch = bit_mode;
                        }
                    }
                    // Line end: clearing the ready flags stops buffer promotion mid-line. With
                    // video interlace, a second updateRow advances two scanlines per line, except
                    // on the line where vsync ends.
                    if (character_counter > registers[0]) {
                        character_counter = 0;
                        fetchGfxReady = false;
                        fetchAttributeReady = false;
                        updateRow();

                        if (interlace_ready)
                            updateRow();
                        interlace_ready = videoInterlace;
                        HDispEnable = false;
                    }
                    // Hsync stays active for horizontal_sync_width+1 characters after register 2.
                    if (videoSignal.hSync.set && ++h_sync_count > horizontal_sync_width) {
                        h_sync_count = 0;
                        videoSignal.hSync.enable(false, pos);
                    }
                    if (character_counter == registers[2]) {
                        videoSignal.hSync.enable(true, pos);
                        if (drawNow) {
                            nextChar = pos - nextChar;
                            nextFetch = pos - nextFetch;
                            paintScreen(false);
                            drawNow = false;
                        }

                        if (v_blank_ready) {
                            // Vsync counting restarts at -1, so the sync takes one more line; the
                            // lower interlace field starts at 0.
                            sync_line_count = videoInterlace ? lower_frame ? 0 : -1 : -1;
                            frame_counter++;
                            if ((frame_counter & blinking_rate) == 0)
                                blink_on = !blink_on;
                            if (cursor_rate > 0 && (frame_counter & cursor_rate) == 0)
                                cursor_on = !cursor_on;
                            v_blank_ready = false;
                        }
                    }


                    // Horizontal blank turns off at the register 34 column and on at the register
                    // 35 column; the second test wins when both match.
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

            // One memory cycle per burst; IDLE and BUSYGFX do nothing here.
            switch (cycle) {
                case REFRESHDRAM:
                    refreshDRAM();
                    break;
                case FETCHGFX:
                    fetchGFX();
                    break;
                case FETCHATTR:
                    fetchAttr();
                    break;
                case BUSY:
                    transfer();
                    break;
            }
        }
    }

    /**
     * Priority order is character fetch, then attribute fetch, then a pending transfer, then idle.
     */
    private void updateCycleType() {
        if (fetchGFX)
            cycle = DecodeVDC.CYCLES.FETCHGFX;
        else if (fetchATTR)
            cycle = DecodeVDC.CYCLES.FETCHATTR;
        else if (busy)
            cycle = DecodeVDC.CYCLES.BUSY;
        else
            cycle = DecodeVDC.CYCLES.IDLE;

    }

    @Override
    public void switchModel() {
        //vdc model not change.
    }

    @Override
    protected void prepareForDisplay() {
        videoSignal.allowDynamicResize = true;
        videoSignal.setDotClock(singlePixelMode ? 16000000 : 8000000);
    }

    /**
     * Fills RAM with alternating 0xff and 0x00, then writes each register default inverted and
     * then as-is. This ensures every change-detecting branch in set_data fires, whatever the prior
     * state.
     */
    public void reset() {
        int v = 0xff;
        for (int i = 0; i < ram.length; i++, v ^= 0xff)
            ram[i] = v;
        for (int i = 0; i < DecodeVDC.VDCRegisterDefaults.length; i++) {
            registerAddress = i;
            set_data(DecodeVDC.VDCRegisterDefaults[i] ^ 0xff);
            set_data(DecodeVDC.VDCRegisterDefaults[i]);
        }
        busy = false;
        updateCycleType();
        cycle=DecodeVDC.CYCLES.IDLE;
        data = 0xc2;
        locationValue = 0xc2;
        LPY = 0x1;
        LPX = 0x5e;
        vertical_displayed = 0xff;
    }

    protected int getWhite() {
        return 0x0f;
    }

    @Override
    protected void createState() {

    }

    @Override
    public int getSnapshotSize() {
        return 0;
    }

    @Override
    public byte[] getState() {
        return new byte[0];
    }

    /**
     * Reads raw RAM without the address mapping or transfer side effects; AB must be 0–65535.
     */
    public int peekRAM(int AB) {
        // no side effect return RAM
        return ram[AB];
    }

    /**
     * No state is saved: getSnapshotSize is 0, getState is empty, and restoreState ignores its
     * input.
     */
    @Override
    public void restoreState(byte[] state) {

    }
}
