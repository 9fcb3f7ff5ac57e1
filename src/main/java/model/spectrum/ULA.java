/*
 * Generates the emulated machine's video output one CPU cycle at a time. Each clockCycle call
 * first lets the current ULAMode variant run its timing for that cycle, then writes two pixels:
 * bitmap pixels coloured by the latched attribute, or the border colour. The mode objects read
 * bitmap and attribute bytes from ram through the shared bus, gfxLatch and attributeLatch fields,
 * using row offsets precomputed in two static tables, and raise the public contended flag during
 * the fetch windows. clockCycle also counts lines, opens and closes the 192-line screen area at
 * model-specific rasters, and ends each frame through resetRaster. setModel picks the line length,
 * the model flags and the timing variant.
 */
package model.spectrum;

import gameloop.MasterClock;

import pcb.GPU;
import pcb.signal.Interrupt;

import ui.Components;
import ui.video.VideoSignal;

public class ULA extends GPU {

    /**
     * Offset of each screen row's first bitmap byte. Bits 6–7 of y pick a third of the screen,
     * bits 0–2 the pixel line within a character cell and bits 3–5 the character row, so for y = 9
     * the offset is 0x100 | 0x20 = 0x120.
     */
    private static final int[] GFXOFFETS = new int[192];
    /**
     * Offset of each screen row's first attribute byte, starting at 0x1800. All eight pixel lines
     * of a character row share one value: y = 9 gives 0x1820, and y = 65 gives 0x1800 | 0x100 =
     * 0x1900.
     */
    private static final int[] ATTOFFSET = new int[192];

    static {
        for (int y = 0; y < 192; y++) {
            // Character-row bits 3–5 move to bits 5–7 in both tables, which leaves bits 0–4 free
            // so that a column x of 0–31 can be ORed in.
            int common = (y & 0x38) << 2;
            GFXOFFETS[y] = ((y & 0xc0) << 5) | ((y & 0x07) << 8) | common;
            ATTOFFSET[y] = 0x1800 | ((y & 0xc0) << 2) | common;
        }
    }

    /**
     * One tick past the tick at which irq last ran; reset moves it back by almost a whole frame.
     */
    public int lastClock = 0;
    /**
     * Count of two-pixel steps drawn on the current screen line. updateGFX uses its low three bits
     * as the fetch pipeline phase and its value to stop fetching after 32 columns.
     */
    int pixelCycle = 0;
    /**
     * Shift register for the bitmap byte being drawn: bits 7 and 6 give the next two pixels.
     */
    private int gfx = 0;
    /**
     * True outside the 192 screen lines. While it is set, y and x do not advance at line end and
     * the cycle-38 check leaves contended false.
     */
    private boolean borderON = true;
    /**
     * y is the screen row 0–191 used to index the offset tables; x is the column of the next byte
     * to fetch and advances after each attribute fetch.
     */
    int y = 0;
    int x = 0;
    /**
     * Palette indices 0–15 built by updatePen.
     */
    int paper, ink;
    boolean drawGFX = false;
    private int yGFXOffset;
    private int yATTOffset;
    int gfxLatch = 0;
    int attributeLatch = 0;
    /**
     * Raised by snow() for the fetch pair in progress. It is copied into snowPipe at each bitmap
     * fetch so the paired attribute fetch follows the same choice, and it is cleared after every
     * attribute fetch.
     */
    private boolean snow;
    /**
     * Low seven bits of the value passed to snow(); they replace the low address bits of a snowed
     * fetch.
     */
    private int refresh;
    private boolean snowPipe;
    /**
     * Last byte read by a fetch, set to 0xff on idle steps; consecutive fetch steps hand values to
     * each other through it.
     */
    int bus = 0xff;

    /**
     * There is one instance per timing variant. setModel repoints currentMode among them without
     * clearing any line state.
     */
    private final ULAMode modeULA6 = new ULAMode();
    private final ULAMode modeULA128 = new ULAMode128();
    private final ULAMode modeULA7 = new ULAMode7();

    private ULAMode currentMode;
    /**
     * Set by setModel: spectrum48 for models 0 and 1, ntsc for model 2, and spectrum128 for model
     * 3 and up. clockCycle uses them to choose the frame's line layout.
     */
    private boolean spectrum128 = false;
    private boolean spectrum48 = true;
    private boolean ntsc;

    /**
     * flashON inverts the bitmap of every cell whose attribute has bit 7 set; flashCounter counts
     * frames toward the next flip.
     */
    private boolean flashON = false;
    private int flashCounter = 0;

    private final MasterClock clock;
    /**
     * Line number within the frame; it advances at each line end and is cleared by resetRaster.
     */
    private int raster;
    /**
     * CPU cycle within the current line, from 0 to cycles_per_line − 1. The mode objects key their
     * fetch and interrupt timing off it.
     */
    private int cycle;
    /**
     * Written by setBorder and copied into border only on a 4-cycle boundary, so a border change
     * shows in 8-pixel steps.
     */
    public int borderLatch;
    private int border = 0;
    private int[] ram;

    private final Interrupt IRQ;
    public boolean contended = false;

    private final ZXSpectrumPLA memory;

    public ULA(final MasterClock clock, final int[] ram, final Interrupt IRQ,
               final ZXSpectrumPLA memory) {
        super(new String[]{"spectrum"});
        this.clock = clock;
        this.ram = ram;
        // 224 cycles at two pixels each give 448 pixels per line. setModel changes this to 228 for
        // models 3 and up.
        this.cycles_per_line = 224;
        this.lines_per_frame = 312;
        this.IRQ = IRQ;
        this.memory = memory;
        currentMode = modeULA6; //default
    }

    public void setMemory(final int[] ram) {
        this.ram = ram;
    }

    @Override
    protected VideoSignal getVideoSignal() {
        return Components.getVideo(0);
    }

    @Override
    public String get_name() {
        return "zx";
    }

    @Override
    protected void switchModel() {
    }

    @Override
    protected void prepareForDisplay() {
        // The dot clock is twice the CPU clock because each clockCycle call writes two pixels. 448
        // is the 224-cycle line width and 312 is the 48-model frame height.
        videoSignal.allowDynamicResize = false;
        videoSignal.setDotClock(clock.cycles_per_second * 2);
        screenComponent.setDefaultWidth(52, 320, 448);
        screenComponent.setDefaultHeight(32, 256, 312);
    }

    @Override
    public void reset() {
        paintScreen(true);
        pos = 0;
        raster = 0;
        cycle = 0;
        x = 0;
        y = 0;
        borderON = true;
        contended = false;
        // Puts lastClock almost one frame behind the current tick: 69888 is 224 cycles × 312 lines
        // and 70908 is 228 × 311, each less 40. The model is read from the memory object, not from
        // this class's flags.
        lastClock = clock.tick - ((memory.spectrum128 ? 70908 : 69888) - 40);
        drawGFX = false;
    }

    @Override
    protected void createState() {
        //nothing  yet
    }

    @Override
    public void restoreState(byte[] state) {
        //nothing  yet
    }

    @Override
    public boolean include() {
        return false;
    }

    /**
     * Reads the bitmap byte for column x of the current row onto the bus. On snow, the low seven
     * address bits are replaced by refresh, so a different byte is read.
     */
    private void fetchGFX() {
        snowPipe = snow;
        bus = ram[snowPipe ? (yGFXOffset & 0x3f80) | refresh : yGFXOffset | x];
    }

    /**
     * Moves the bitmap byte into gfxLatch before the bus is reused for the attribute, then steps
     * to the next column. It also clears snow, so snow must be raised again for the next pair.
     */
    private void fetchATTR() {
        gfxLatch = bus;
        bus = ram[snowPipe ? (yATTOffset & 0x3f80) | refresh : yATTOffset | x];
        x++;
        snow = false;
    }

    /**
     * Second-pair bitmap fetch used by the base updateGFX. On snow no read happens, and the bus
     * keeps the attribute of the first pair.
     */
    private void fetchGFX2() {
        snowPipe = snow;
        if (!snowPipe) {
            bus = ram[yGFXOffset | x];
        }
    }

    /**
     * On snow, gfxLatch keeps the previous bitmap byte and the bus gets the previous attribute
     * back, so the second cell repeats the first cell's bitmap and colours; x still advances.
     */
    private void fetchATTR2() {
        if (!snowPipe) {
            gfxLatch = bus;
        }
        bus = snowPipe ? attributeLatch : ram[yATTOffset | x];
        x++;
        snow = false;
    }

    /**
     * Reloads the shift register and splits the attribute into bit 7 flash, bit 6 bright, bits 3–5
     * paper and bits 0–2 ink, with bright copied into bit 3 of both colours. For attribute 0x47:
     * bright is 8, paper is 0|8 = 8 and ink is 7|8 = 15.
     */
    private void updatePen() {
        gfx = gfxLatch;
        if (flashON && attributeLatch > 127) {
            gfx ^= 0xff;
        }
        int brightness = (attributeLatch >> 3) & 8;
        paper = (attributeLatch >> 3) & 7;
        paper |= brightness;
        ink = (attributeLatch & 7);
        ink |= brightness;
    }

    /**
     * Clears state 2 of the IRQ object and notes the tick. The mode's cycle() sets the state again
     * 32 cycles later, or 37 cycles later in the 128 variant.
     */
    private void irq() {
        IRQ.clearState(2);
        lastClock = clock.tick + 1;
    }

    /**
     * Called once per CPU cycle. The mode step runs first, so a fetch or drawGFX change at this
     * cycle already applies to the two pixels written now.
     */
    public void clockCycle() {
        currentMode.cycle();
        if (drawGFX) {
            pixels[pos++] = ((gfx & 0x80) == 0) ? paper : ink;
            pixels[pos++] = ((gfx & 0x40) == 0) ? paper : ink;
            // Keeps the next two pixels in bits 7 and 6; updatePen reloads gfx every four steps,
            // which is every 8 pixels.
            gfx <<= 2;
            currentMode.updateGFX();
            pixelCycle++;
        } else {
            // Border pixels use the 3-bit border value directly, so the border never shows colours
            // 8–15.
            pixels[pos++] = pixels[pos++] = border;
        }
        cycle++;
        if (cycle >= cycles_per_line) {
            videoSignal.hSync.enable(true, pos);
            videoSignal.hSync.enable(false, pos);
            cycle = 0;
            // This check runs before the raster switch, so the line that closes the screen area
            // still increments y to 192. screenStart later resets y to 0.
            if (!borderON) {
                y++;
                x = 0;
            }
            raster++;
            // Each model opens the screen at one line and closes it 192 lines later: 63 to 255 for
            // 128 models, 64 to 256 for 48 models and 40 to 232 for NTSC. Frames end after 311,
            // 264 or 312 lines. Case 312 has no model check, and it is the one that ends 48-model
            // frames.
            switch (raster) {
                case 63:
                    if (spectrum128) {
                        screenStart();
                    }
                    break;
                case 40:
                    if (ntsc) {
                        screenStart();
                    }
                    break;

                case 64:
                    if (spectrum48) {
                        screenStart();
                    }
                    break;
                case 255:
                    if (spectrum128) {
                        borderON = true;
                    }
                    break;
                case 232:
                    if (ntsc) {
                        borderON = true;
                    }
                    break;
                case 256:
                    if (spectrum48) {
                        borderON = true;
                    }
                    break;
                case 311:
                    if (spectrum128) {
                        resetRaster();
                    }
                    break;
                case 264:
                    if (ntsc) {
                        resetRaster();
                    }
                    break;
                case 312:
                    resetRaster();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the screen area. From the next line on, the mode's cycle-38 check raises contended and
     * line ends advance y.
     */
    private void screenStart() {
        borderON = false;
        y = 0;
        x = 0;
    }

    /**
     * Timing for models 0–2. Cycles 40–43 of a screen line preload two bitmap/attribute pairs.
     * updateGFX then drives an eight-step pipeline per 16 pixels: steps 4–7 fetch two pairs, and
     * steps 0 and 3 pass the second pair to the pen.
     */
    private class ULAMode {

        protected void cycle() {
            // The border is latched on cycles divisible by 4.
            if ((cycle & 0x3) == 0) {
                border = borderLatch;
            }
            // Cycle 38 marks a screen line as contended. Cycle 40 loads the row offsets and first
            // bitmap byte, 41 reads its attribute, 42–43 load the pen and fetch the second pair,
            // and 44 starts drawing.
            switch (cycle) {
                case 38:
                    contended = !borderON;
                    break;
                case 44:
                    drawGFX = contended;
                    break;
                case 40:
                    if (contended) {
                        prepareGFX();
                    }
                    break;
                case 41:
                    if (contended) {
                        fetchATTR();
                    }
                    break;
                case 42:
                    if (contended) {
                        attributeLatch = bus;
                        fetchGFX2();
                    }
                    break;
                case 43:
                    if (contended) {
                        updatePen();
                        fetchATTR2();
                    }
                    break;
                case 39:
                    // This runs only on raster 0, so the IRQ state is cleared once per frame, from
                    // cycle 39 until cycle 71.
                    if (raster == 0) {
                        irq();
                    }
                    break;
                case 71:
                    if (raster == 0) {
                        IRQ.setState(2);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Runs after each drawn two-pixel step. pixelCycle 116 is the last value to pass the < 124
         * test, so the 2 preloaded columns plus 15 groups of 2 fetch all 32 columns. At 127, step
         * 7 finds contended false and stops drawing after 128 steps, which is 256 pixels.
         */
        protected void updateGFX() {
            switch (pixelCycle & 7) {
                case 0:
                    // Step 0 moves the previous pair's second attribute into the latch and idles
                    // the bus.
                    attributeLatch = bus;
                    bus = 255;
                    contended = false;
                    break;
                case 1:
                    bus = 255;
                    break;
                case 2:
                    // Reopens the contended window two steps before the next fetch; from
                    // pixelCycle 122 on it stays closed.
                    contended = pixelCycle < 122;
                    break;
                case 3:
                    updatePen();
                    break;
                case 4:
                    // This is an assignment, not a comparison: it sets contended and also serves
                    // as the fetch condition.
                    if (contended = pixelCycle < 124) {
                        fetchGFX();
                    }
                    break;
                case 5:
                    if (contended) {
                        fetchATTR();
                    }
                    break;
                case 6:
                    if (contended) {
                        attributeLatch = bus;
                        fetchGFX2();
                    }
                    break;
                case 7:
                    if (contended) {
                        updatePen();
                        fetchATTR2();
                    } else {
                        drawGFX = false;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Starts a screen line. It selects row y's offsets, clears pending snow and pixelCycle,
         * and fetches the first byte at column x, which screenStart or the previous line end has
         * set to 0.
         */
        protected void prepareGFX() {
            snow = false;
            yGFXOffset = GFXOFFETS[y];
            yATTOffset = ATTOFFSET[y];
            pixelCycle = 0;
            fetchGFX();
        }
    }

    /**
     * Timing for model 5. The border is latched when cycle & 3 is 3, the prelude runs three cycles
     * later than the base mode (43–46, drawing from 47), and the IRQ window spans cycles 41–73.
     * Fetches use fetchGFX and fetchATTR, so snow on a second pair changes the address instead of
     * repeating the first cell.
     */
    private class ULAMode7 extends ULAMode {

        @Override
        protected void cycle() {
            if ((cycle & 0x3) == 3) {
                border = borderLatch;
            }
            switch (cycle) {
                // On screen lines contended is raised at 38, dropped at 39 and raised again at 40.
                case 38:
                case 40:
                    contended = !borderON;
                    break;
                case 47:
                    drawGFX = contended;
                    break;
                case 39:
                    contended = false;
                    break;
                case 43:
                    if (contended) {
                        prepareGFX();
                    }
                    break;
                case 44:
                    if (contended) {
                        fetchATTR();
                    }
                    break;
                case 45:
                    if (contended) {
                        attributeLatch = bus;
                        fetchGFX();
                    }
                    break;
                case 46:
                    if (contended) {
                        updatePen();
                        fetchATTR();
                    }
                    break;
                case 41:
                    if (raster == 0) {
                        irq();
                    }
                    break;
                case 73:
                    if (raster == 0) {
                        IRQ.setState(2);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void updateGFX() {
            switch (pixelCycle & 7) {
                case 0:
                    attributeLatch = bus;
                    bus = 255;
                    contended = false;
                    break;
                case 1:
                    bus = 255;
                    // Step 1 opens the window for the coming fetch: pixelCycle 113 passes and 121
                    // fails, so the last group is again fetched at 116.
                    contended = pixelCycle < 121;
                    break;
                case 3:
                    updatePen();
                    break;
                case 4:
                    if (contended) {
                        fetchGFX();
                    }
                    break;
                case 5:
                    if (contended) {
                        fetchATTR();
                    }
                    break;
                case 6:
                    if (contended) {
                        attributeLatch = bus;
                        fetchGFX();
                    }
                    break;
                case 7:
                    if (contended) {
                        updatePen();
                        fetchATTR();
                    } else {
                        drawGFX = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Timing for models 3 and 4. The prelude uses the base mode's cycles 40–44 but calls fetchGFX
     * and fetchATTR, while the inherited updateGFX still uses the second-pair variants. On raster
     * 0, cycle 41 both clears the IRQ state and fetches the first attribute, and the window closes
     * at 78.
     */
    private class ULAMode128 extends ULAMode {

        @Override
        protected void cycle() {
            if ((cycle & 0x3) == 0) {
                border = borderLatch;
            }
            switch (cycle) {
                case 38:
                    contended = !borderON;
                    break;
                case 42:
                    if (contended) {
                        attributeLatch = bus;
                        fetchGFX();
                    }
                    break;
                case 43:
                    if (contended) {
                        updatePen();
                        fetchATTR();
                    }
                    break;
                case 44:
                    drawGFX = contended;
                    break;
                case 41:
                    if (raster == 0) {
                        irq();
                    }
                    if (contended) {
                        fetchATTR();
                    }
                    break;
                case 40:
                    if (contended) {
                        prepareGFX();
                    }
                    break;
                case 78:
                    if (raster == 0) {
                        IRQ.setState(2);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Ends a frame by painting it and counting it for flash. flashON flips every 16 frames, which
     * gives a 32-frame flash period.
     */
    private void resetRaster() {
        raster = 0;
        paintScreen(false);
        flashCounter++;
        if ((flashCounter & 0xf) == 0) {
            flashON = !flashON;
            flashCounter = 0;
        }
    }

    /**
     * An unsupported model prints a message and keeps the previous mode object, but the flags and
     * line length have already been changed.
     */
    public void setModel(final int model) {
        cycles_per_line = model >= 3 ? 228 :
                224;
        ntsc = model == 2;
        spectrum48 = model == 1 || model == 0;
        spectrum128 = model >= 3;
        switch (model) {
            case 0:
            case 1:
            case 2://NTSC
                currentMode = modeULA6;
                break;
            case 3:
            case 4:
                currentMode = modeULA128;
                break;
            case 5:
                currentMode = modeULA7;
                snow = false;
                break;
            default:
                System.out.println(model + ": Not supported yet");
                break;
        }
    }

    void prepareSnow() {
    }

    /**
     * Raises snow for the pair in progress when the line is contended, except at pixelCycle 4, 12
     * and 22. It keeps the low seven bits of refresh for the snowed address.
     */
    void snow(final int refresh) {
        int test = pixelCycle & 7;
        snow = (contended) && (pixelCycle != 4) && (pixelCycle != 12) && (pixelCycle != 22);
        this.refresh = refresh & 0x7f;
        if (snow) {
            System.out.println(y + "," + x + ":" + pixelCycle + " " + (pixelCycle & 7));
        }
    }

    /**
     * Only bits 0–2 are kept, giving border colour 0–7.
     */
    public void setBorder(final int value) {
        borderLatch = value & 0x7;
    }
}
