package ui.video;

import gameloop.GameLoopController;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Collects the video signal into frames, tracks its sync timing and crops the frames into the screen image
 * using a selectable renderer.
 */
public class VideoSignal {
    /**
     * Frame buffer size in pixel entries, shared by every FrameInformation; crops must stay below
     * this.
     */
    private static final int maxFrameSize = 20 * 256 * 160;
    /**
     * Root tree node
     */
    public final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    /**
     * Swing panel for storing and selecting palette choices
     */
    public final JPanel palettePanel;
    /**
     * Set when the signal status text has changed
     */
    public boolean updateStatus;
    private int frameCounter = 0;
    private FrameInformation renderFrame;
    int display_width;
    int display_height;
    /**
     * Current palette as packed RGB values (0xRRGGBB), built by createColors().
     */
    public int[] color = new int[0];
    private final ButtonGroup renderer_group = new ButtonGroup();
    final JPanel deinterlace_mode;
    /**
     * Set when a change to the renderer is requested by the UI
     */
    public volatile boolean changeRenderer = true; //change the render mode on start up.
    private RenderType requestRenderer;
    private final FrameInformation[] frames;
    private static final int maxFrames = 4;
    /**
     * Current working frame used for storing data
     */
    public FrameInformation currentFrame;
    private Renderer render;
    private final Renderer simple;
    private final Renderer interlace;
    private final Renderer blend;
    private final Renderer crt;
    private final Renderer debug;
    private volatile boolean locked;
    /**
     * left position for clipped image
     */
    int sx;
    /**
     * top position for clipped image
     */
    int sy;
    /**
     * Number of scan lines counted in the current frame
     */
    public int scanLines = 0;
    private boolean syncLost;
    private boolean validSync = false;
    private int lastVSync = 0;
    private int oddLines;
    private int evenLines;
    private int stableCount = 0;

    private boolean interlaceON;

    private int hSyncOffset;

    /**
     * Visible screen area; a change of its boundaries requests a renderer update
     */
    public final ScreenDimensions sd;

    /**
     * Controls the colour saturation
     */
    double saturation;
    /**
     * Level controls for the red, green and blue components.
     */
    final Color_component[] RGB = new Color_component[3];

    private static final Luma_Coefficents[] luma_coefficients = new Luma_Coefficents[3];

    static {
        luma_coefficients[0] = new Luma_Coefficents("Rec. 601 ", 0.299, 0.114);
        luma_coefficients[1] = new Luma_Coefficents("Rec. 709 ", 0.2126, 0.0722);
        luma_coefficients[2] = new Luma_Coefficents("Rec. 2020", 0.2627, 0.0593);
    }

    /**
     * Luma coefficients to match standard TV specification
     */
    Luma_Coefficents luma;
    /**
     * Contrast level for TV images
     */
    double con;
    /**
     * Brightness level for TV images
     */
    int bri;
    /**
     * Gamma correction for TV images
     */
    double gamma_dest;

    private int current_luma_coefficient;
    private int dotClock;
    Palette palette;

    final Color_component contrast = new Color_component("Contrast", 0.8f, 1);
    final Color_component saturationComponent = new Color_component("Saturation", 0.5f, 2);
    final Color_component brightnessComponent = new Color_component("Brightness", 0.5f, 1);
    final Color_component gammaComponent = new Color_component("Gamma", 0.55f, 4);

    /**
     * Ways of turning the frames into the screen image
     */
    public enum RenderType {
        /**
         * Plain copy of the rendered frame
         */
        NONE,
        /**
         * Weaves the previous and current frame into alternate lines
         */
        WEAVING,
        /**
         * Simulated CRT scan lines
         */
        CRT,
        /**
         * Averages the previous and current frame
         */
        BLENDING,
        /**
         * Shows the frame currently being written (only enabled in debug mode)
         */
        DEBUG
    }

    class Renderer {
        final RenderType type;
        final JRadioButton button;

        Renderer(String title, boolean selected, RenderType type) {
            this.type = type;
            this.button = new JRadioButton(title, selected);
            button.addItemListener(e -> {
                changeRenderer = true;
                requestRenderer = type;
                GameLoopController.pausedScreenUpdates();
            });
            renderer_group.add(button);
            deinterlace_mode.add(button);
        }

        void cropImage(RescaledImage image, int renderOffset, int renderOffsetAdjuster) {
            int start = renderOffset;
            int[] croppedPixels = image.source;

            int croppedPixelsSize = image.sourceSize;
            int display_width = image.sourceImageWidth;

            int h;
            int j = 0;

            final int[] pixels = renderFrame.pixelData;

            while (j < croppedPixelsSize) {
                h = j + display_width;
                // Stops before reading past the frame buffer, for example when a bad lock period
                // makes the crop window larger than the frame.
                if (pixels.length < renderOffset + display_width) {
                    System.out.println("Overflow Error: " + syncLost + " " + start + " " + croppedPixelsSize + "," + pixels.length + " " + renderOffset + "+" + display_width + "=" + (renderOffset + display_width));
                    return;
                }
                while (j < h) {
                    croppedPixels[j++] = color[pixels[renderOffset++]];
                }
                renderOffset += renderOffsetAdjuster;
            }
        }

        /**
         * The simple renderer can always render
         */
        boolean ready() {
            return true;
        }

        /**
         * Calculate the horizontal frequency
         */
        double getHFreq() {
            // Depends on lockedPeriod being non-zero.
            return dotClock / (hSync.lockedPeriod * 1.0);
        }

        /**
         * Calculate the vertical frequency
         */
        double getVFreq() {
            return dotClock / (renderFrame.lastSyncPos * 1.0);
        }
    }

    private class Debug_Renderer extends Renderer {
        Debug_Renderer() {
            //option only enabled in debug mode
            super("Debug (Machine monitor only)", false, RenderType.DEBUG);
            button.setEnabled(false);
        }

        @Override
        void cropImage(RescaledImage image, int renderOffset, int renderOffsetAdjuster) {
            int start = renderOffset;
            int[] croppedPixels = image.source;

            int croppedPixelsSize = image.sourceSize;
            int display_width = image.sourceImageWidth;

            int h;
            int j = 0;

            // shows the frame that is still being written
            final int[] pixels = currentFrame.pixelData;

            while (j < croppedPixelsSize) {
                h = j + display_width;
                if (pixels.length < renderOffset + display_width) {
                    System.out.println("Overflow Error: " + syncLost + " " + start + " " + croppedPixelsSize + "," + pixels.length + " " + renderOffset + "+" + display_width + "=" + (renderOffset + display_width));
                    return;
                }
                while (j < h) {
                    croppedPixels[j++] = color[pixels[renderOffset++]];
                }
                renderOffset += renderOffsetAdjuster;
            }
        }
    }

    /**
     * Weaves the previous and the current frame into alternate output lines.
     */
    private class Weave_Renderer extends Renderer {
        private boolean ready;

        Weave_Renderer() {
            super("Weaving", false, RenderType.WEAVING);
        }

        @Override
        void cropImage(RescaledImage image, int renderOffset, int renderOffsetAdjuster) {
            int[] croppedPixels = image.source;

            int croppedPixelsSize = image.sourceSize;

            int j = 0;

            final int[] pixels0 = renderFrame.previous.pixelData;
            final int[] pixels1 = renderFrame.pixelData;
            int h;
            while (j < croppedPixelsSize) {
                h = j + display_width;
                if (pixels1.length < renderOffset + display_width) return;

                while (j < h) {
                    croppedPixels[j++] = color[pixels0[renderOffset++]];
                }
                h += display_width;
                // Each source line gives two output lines: first from the previous frame, then
                // from the current frame at the same offset, which is why the offset steps back
                // one width.
                renderOffset -= display_width;
                while (j < h) {
                    croppedPixels[j++] = color[pixels1[renderOffset++]];
                }
                renderOffset += renderOffsetAdjuster;
            }
        }

        @Override
        protected double getVFreq() {
            // A woven image spans two fields, so the period is the sum of both sync positions.
            return dotClock / ((renderFrame.lastSyncPos + renderFrame.previous.lastSyncPos) * 1.0);
        }

        @Override
        public boolean ready() {
            if (interlaceON) {
                // With interlace, render only once the frame with the even line count arrives, so
                // both fields are paired in the same order each time.
                ready = renderFrame.numberOfLines == evenLines;
            } else {
                // render every second frame
                ready = !ready;
            }

            return ready;
        }
    }

    private class Blend_Renderer extends Renderer {
        Blend_Renderer() {
            super("Blending", false, RenderType.BLENDING);
        }

        void cropImage(RescaledImage image, int renderOffset, int renderOffsetAdjuster) {
            int[] croppedPixels = image.source;

            int croppedPixelsSize = image.sourceSize;

            int j = 0;
            final int[] pixels0 = renderFrame.previous.pixelData;
            final int[] pixels1 = renderFrame.pixelData;
            int h;
            while (j < croppedPixelsSize) {
                h = j + display_width;

                if (pixels1.length < renderOffset + display_width) return;
                while (j < h) {
                    int c = color[pixels0[renderOffset]];
                    int c2 = color[pixels1[renderOffset++]];

                    // Averages two packed RGB pixels by summing green apart from red+blue, since
                    // each sum needs one spare bit to avoid carrying into the next channel.
                    // Example: green 0x80 and 0x40 give (0x8000+0x4000)>>1 = 0x6000.
                    croppedPixels[j++] = ((c & 0xff00) + (c2 & 0xff00)) >> 1 & 0xff00 | ((c & 0xff00ff) + (c2 & 0xff00ff)) >> 1 & 0xff00ff;

                }

                renderOffset += renderOffsetAdjuster;
            }
        }
    }

    private class CRT_Renderer extends Renderer {
        private static final int interlaceMult = 6;
        private static final int interlaceShift = 3;

        CRT_Renderer() {
            super("CRT", false, RenderType.CRT);
        }

        void cropImage(RescaledImage image, int renderOffset, int renderOffsetAdjuster) {
            int[] croppedPixels = image.source;
            int croppedPixelsSize = image.sourceSize;
            int j = 0;

            final int[] pixels1 = renderFrame.pixelData;
            final int[] pixels0;

            int h;

            //speed critical option
            boolean interlace = interlaceON;

            if (interlace) {
                pixels0 = renderFrame.previous.pixelData;
            } else {
                pixels0 = pixels1;
            }

            //Render speed critical - loops expanded per field order instead of testing inside the loop
            if (interlaceON) {
                // The field order decides which output line of each pair takes the dimmed previous
                // field; the loops are duplicated so the inner loops carry no test.
                if (renderFrame.numberOfLines == evenLines) {
                    while (j < croppedPixelsSize) {
                        h = j + display_width;

                        if (pixels1.length < renderOffset + display_width) return;
                        while (j < h) {
                            int c = color[pixels0[renderOffset++]];
                            // Scales each channel by 6/8 to dim the previous field. Red and blue
                            // are masked together and green separately, so a channel scaled up
                            // cannot spill into its neighbour.
                            croppedPixels[j++] = (c & 0xff00) * interlaceMult >> interlaceShift & 0xff00 | ((c & 0xff00ff) * interlaceMult >> interlaceShift & 0xff00ff);
                        }

                        h += display_width;
                        renderOffset -= display_width;
                        while (j < h) {
                            croppedPixels[j++] = color[pixels1[renderOffset++]];
                        }
                        renderOffset += renderOffsetAdjuster;
                    }
                } else {
                    while (j < croppedPixelsSize) {
                        h = j + display_width;

                        if (pixels1.length < renderOffset + display_width) return;
                        while (j < h) {
                            croppedPixels[j++] = color[pixels1[renderOffset++]];
                        }

                        h += display_width;
                        renderOffset -= display_width;
                        while (j < h) {
                            int c = color[pixels0[renderOffset++]];
                            croppedPixels[j++] = (c & 0xff00) * interlaceMult >> interlaceShift & 0xff00 | ((c & 0xff00ff) * interlaceMult >> interlaceShift & 0xff00ff);
                        }
                        renderOffset += renderOffsetAdjuster;
                    }
                }

            } else {

                // In non-interlaced mode each source line becomes two output lines, so the output
                // advances two lines per source line.
                final int display_width2 = display_width << 1;

                //first line

                j = 0;

                if (pixels1.length < renderOffset + display_width) return;
                while (j < display_width) {
                    // The first source line fills output lines 0 and 1; output line 1 is later
                    // overwritten by the mix with source line 2.
                    croppedPixels[j + display_width] = croppedPixels[j++] = color[pixels1[renderOffset++]];
                }
                renderOffset += renderOffsetAdjuster;
                j += display_width;

                // Stops two output lines before the end so that writing j + display_width stays
                // inside the image; the last source line is handled after the loop.
                int k2 = croppedPixelsSize - display_width2;
                while (j < k2) {
                    h = j + display_width;
                    if (pixels1.length < renderOffset + display_width) return;

                    while (j < h) {
                        int c = color[pixels1[renderOffset++]];
                        int c2 = croppedPixels[j - display_width];
                        // the line in between is a dimmed mix of its neighbours
                        croppedPixels[j - display_width] = ((c & 0xff00ff) + (c2 & 0xff00ff) >> 2 & 0xff00ff | ((c & 0xff00) + (c2 & 0xff00) >> 2 & 0xff00));

                        croppedPixels[j + display_width] = c;
                        croppedPixels[j++] = c;
                    }

                    j += display_width;
                    renderOffset += renderOffsetAdjuster;
                }

                //2nd last line
                if (pixels1.length < renderOffset + display_width) return;
                while (j < croppedPixelsSize - display_width) {
                    int c = color[pixels1[renderOffset++]];
                    int c2 = croppedPixels[j - display_width];
                    croppedPixels[j - display_width] = ((c & 0xff00ff) + (c2 & 0xff00ff) >> 2 & 0xff00ff | ((c & 0xff00) + (c2 & 0xff00) >> 2 & 0xff00));

                    // The line below the last row has no neighbour after it, so it is filled with
                    // this row at half brightness instead of a mix.
                    croppedPixels[j + display_width] = ((c & 0xff00ff) >> 1 & 0xff00ff | (c & 0xff00) >> 1 & 0xff00);
                    croppedPixels[j++] = c;
                }

            }
        }
    }

    /**
     * Counts stabilisation passes before the signal is reported as lost
     */
    private int outOfSyncCount;
    private boolean outOfSync;
    private String status;

    /**
     * Horizontal sync signal; every reset counts a scan line
     */
    public final Signal hSync = new Signal("HSYNC") {
        @Override
        public void reset(int pos) {
            int newperiod = pos - lastReset;
            if (newperiod > 0) {
                // cyclesOn is the time since the last set, which is the length of the sync pulse.
                if (pos - clockTick != cyclesOn) {
                    cyclesOn = pos - clockTick;
                }

                if (period != newperiod) {
                    period = newperiod;

                    // A changed period while stable forces a stabilisation window of two passes; a
                    // period that returns to the locked value resets the out-of-sync counting.
                    if (stableCount < 2) {
                        if (lockedPeriod != period) {
                            stableCount = 2;
                        } else {
                            outOfSyncCount = stableCount = 0;
                        }
                    }

                } else {
                    //if the period is repeated, it is taken as valid
                    lockedPeriod = period;
                }
            }

            lastReset = pos;

            scanLines++;
        }
    };

    public VideoSignal() {
        palettePanel = new JPanel();
        palettePanel.setBorder(BorderFactory.createTitledBorder("Palette"));
        palettePanel.setLayout(new BoxLayout(palettePanel, BoxLayout.PAGE_AXIS));

        sd = new ScreenDimensions() {
            @Override
            public void applyBoundaries() {
                changeRenderer = true;
                GameLoopController.pausedScreenUpdates();
            }
        };

        frames = new FrameInformation[maxFrames];
        //chain each frame to the one before it

        frames[0] = new FrameInformation();

        int i = 1;
        while (i < maxFrames) {
            frames[i] = new FrameInformation();
            frames[i].previous = frames[i - 1];
            i++;
        }

        // make it a loop
        renderFrame = (frames[0]).previous = frames[maxFrames - 1];

        currentFrame = frames[0];

        currentFrame.available = false;

        requestRenderer = RenderType.NONE;

        deinterlace_mode = new JPanel();
        deinterlace_mode.setLayout(new BoxLayout(deinterlace_mode, BoxLayout.PAGE_AXIS));
        deinterlace_mode.setBorder(BorderFactory.createTitledBorder("Deinterlacing"));

        render = simple = new Renderer("None", true, RenderType.NONE);

        interlace = new Weave_Renderer();
        blend = new Blend_Renderer();
        crt = new CRT_Renderer();

        debug = new Debug_Renderer();

        //init RGB options
        RGB[0] = new Color_component("R", 0.5f, 2);
        RGB[1] = new Color_component("G", 0.5f, 2);
        RGB[2] = new Color_component("B", 0.5f, 2);

        //initialise parameters to configure image
        set_luma_coefficients(0);
        setSaturation();
        setBrightness();
        setContrast();
        setGamma();

        status = "????,???";

        allowDynamicResize = false;
        savedMode = RenderType.NONE;
        debugModeAtStart = true;
    }

    /**
     * Tracks the period and on-time of a sync signal
     */
    public static class Signal {
        int lastReset;
        public boolean set;
        int lockedPeriod;
        int period;
        int clockTick;
        int cyclesOn;
        final String name;

        Signal(String name) {
            this.name = name;
        }

        /**
         * Change the state of the Signal and update the clock
         */
        public void enable(boolean set, int pos) {
            if (this.set ^ set) {
                this.set = !this.set;
                if (set) {
                    set(pos);
                } else {
                    reset(pos);
                }
            }
        }

        void set(int pos) {
            clockTick = pos;
        }

        void reset(int pos) {
            int newperiod = pos - lastReset;

            if (newperiod > 0) {
                if (pos - clockTick != cyclesOn) {
                    cyclesOn = pos - clockTick;
                }

                if (period != newperiod) {
                    period = newperiod;
                }
            }

            lastReset = pos;
        }
    }

    /**
     * Check to see if valid VSYNC period found
     */
    public boolean checkInvalid(int maxLines) {
        // Over 600 lines always counts as invalid, whether or not sync is lost.
        return (syncLost && scanLines > maxLines) || (scanLines > 600);
    }

    private boolean interlace_set;

    /**
     * Change palette
     */
    public void switchPalette(Palette palette) {
        this.palette = palette; //change the palette here
        createColors();
    }

    /**
     * Sets the pixel clock
     */
    public void setDotClock(int dotClock) {
        this.dotClock = dotClock;
        sd.refresh();
    }

    void setSaturation() {
        // Maps the component value to a saturation twice its size; 0.5 gives 1.0.
        saturation = saturationComponent.value * 80 / 40.0;
    }

    void setContrast() {
        // Adds 0.2, rounded to three places; 0.8 gives 1.0.
        con = Math.round((contrast.value + 0.2) * 1000) / 1000.0;
    }

    void setBrightness() {
        // Maps 0..1 to a brightness of -50..50.
        bri = (int) (brightnessComponent.value * 100 - 50);
    }

    void setGamma() {
        // Maps to a gamma of up to 4, rounded to three places; 0.55 gives 2.2.
        gamma_dest = Math.round(gammaComponent.value * 4000.0) / 1000.0;
    }

    void createColors() {
        palette.updateRGB(this);
        int c = palette.processed_rgb.length;

        if (color.length != c) {
            color = new int[c];
        }

        int[][] colors = palette.processed_rgb;

        for (int loop = 0; loop < c; loop++) {
            // Packs the processed channels into 0xRRGGBB, masking each to eight bits.
            color[loop] = ((colors[loop][0] << 16) & 0x00FF0000) | ((colors[loop][1] << 8) & 0x0000FF00) | (colors[loop][2] & 0x000000FF);
        }

        GameLoopController.pausedScreenUpdates(); //force refresh
    }

    boolean cropImage(RescaledImage image) {
        stabilise();//stabilise after a change in signal

        if (changeRenderer) {
            changeRenderer(image);
        }

        boolean ready = render.ready();

        if (ready) {
            // Both frames read by the renderers are marked so that getAvailableFrame skips them
            // and vSync keeps renderFrame unchanged during the crop.
            locked = renderFrame.previous.lockedForRendering = renderFrame.lockedForRendering = true;

            crop(sx, sy, display_width, image);

            // Once cropped, the older of the pair can be written to again.
            renderFrame.previous.available = true;
            locked = renderFrame.previous.lockedForRendering = renderFrame.lockedForRendering = false;

            image.render();
        }

        return ready;
    }

    void crop(int sx, int sy, int display_width, RescaledImage image) {
        // offset of the first cropped pixel inside the frame's pixel data
        int renderOffset = (sy * hSync.lockedPeriod) + sx;

        // amount to skip to reach the start of the next scanline
        final int renderOffsetAdjuster = hSync.lockedPeriod - display_width;

        render.cropImage(image, renderOffset, renderOffsetAdjuster);
    }

    private void stabilise() {
        // Cases fall through on purpose: stableCount 1 refreshes the status and renderer, then it
        // is also decremented like 2 to 4.
        switch (stableCount) {

            case 1:
                updateStatus = true;
                status = hSync.lockedPeriod + "," + currentFrame.numberOfLines;
                outOfSyncCount = 0;
                outOfSync = false;
                changeRenderer = true;

            case 2:
            case 3:
            case 4:
                stableCount--;

                // Runs only while stableCount is counting down. After more than 10 such passes
                // without a return to 1, the signal is reported as lost once.
                if (!outOfSync && outOfSyncCount++ > 10) {
                    System.out.println("SIGNAL LOST");
                    outOfSync = true;
                }
        }
    }

    /**
     * Used for debugging
     */
    public String status() {
        return status;
    }

    private void changeRenderer(RescaledImage image) {

        changeRenderer = false;

        // Only switches renderer and updates the UI when a different type is requested; the crop
        // is always recalculated.
        if (render.type != requestRenderer) {
            switch (requestRenderer) {
                case NONE:
                    render = simple;
                    break;
                case WEAVING:
                    render = interlace;
                    break;
                case CRT:
                    render = crt;
                    break;
                case BLENDING:
                    render = blend;
                    break;
                case DEBUG:
                    render = debug;
                    break;
            }

            render.button.setSelected(true);
        }

        // Cropping rectangle from the locked line period and the line count of the rendered frame
        sx = (int) (hSync.lockedPeriod * sd.screenComponent.left) + hSyncOffset;
        display_width = (int) (hSync.lockedPeriod * sd.screenComponent.getHSize());
        sy = (int) (renderFrame.numberOfLines * sd.screenComponent.top);
        display_height = (int) (renderFrame.numberOfLines * sd.screenComponent.getVSize());

        // These renderers output two image lines for each source line.
        if (render.type == RenderType.WEAVING || render.type == RenderType.CRT) {
            display_height <<= 1;
        }

        image.forceSetSize = true;

        image.setScreenDimensions(display_width, display_height);
    }

    /**
     * Sync position of the previous frame, at least 1
     */
    public int lastPos() {
        // Never returns 0, so callers can divide by it.
        return currentFrame.previous.lastSyncPos == 0 ? 1 : currentFrame.previous.lastSyncPos;
    }

    /**
     * Pixel data and sync state of one frame
     */
    public class FrameInformation {

        private final int id;

        //stored status fields
        private int lastSyncPos;
        private volatile boolean available = true; // is available to write to
        private FrameInformation previous; //the previous frame

        /**
         * Set while this frame is being rendered
         */
        private volatile boolean lockedForRendering;
        final int[] pixelData;
        private int numberOfLines;

        public FrameInformation() {
            pixelData = new int[maxFrameSize];
            id = frameCounter++;
        }

        /**
         * Wipes the frame up to the last sync position
         */
        private void clear() {
            for (int i = 0; i < lastSyncPos; i++) {
                pixelData[i] = 0;
            }
        }

        /**
         * Clears pixels written beyond the new sync position and stores the position
         */
        public void prepareForRender(int pos) {

            //first clear the area (if less than last write)
            if (pos < lastSyncPos) {
                for (int overflow = pos; overflow < lastSyncPos; overflow++) {
                    pixelData[overflow] = 0;
                }
            }

            lastSyncPos = pos;
        }
    }

    /**
     * Synchronise end of frame
     *
     * @return Array containing the pixel data for the next frame to write
     */
    public int[] vSync(boolean syncLost, int pos) {

        //sync state changed
        if (this.syncLost ^ syncLost) {
            // After losing sync it is regained only on the second valid frame in a row.
            if (!syncLost) {
                if (validSync) {
                    //only regain sync after a second valid frame
                    this.syncLost = false;
                }
                validSync = true;
            }

            if (syncLost) {
                validSync = false;
                this.syncLost = true;
                // Wipes every frame so that stale images are not shown while sync is lost.
                clear();
            }

        } else {
            if (syncLost) {
                validSync = false;
            }
        }

        currentFrame.prepareForRender(pos);

        FrameInformation previousFrame = currentFrame.previous;
        // The frame two behind the current one is no longer needed by any renderer, so it is
        // released for writing.
        previousFrame.previous.available = true;

        // Same line count and the same end position as the last frame means a progressive signal.
        if (previousFrame.numberOfLines == scanLines && pos == lastVSync) {
            //same frame length as before: progressive signal
            if (interlaceON) {
                interlace(false);
            }
        } else {

            // Line counts that alternate by one between frames show an interlaced signal;
            // interlace starts only once both the even and the odd count have been seen.
            if (previousFrame.numberOfLines == scanLines - 1) {
                if (!interlaceON && previousFrame.numberOfLines == evenLines && scanLines == oddLines) {
                    interlace(true);
                } else {
                    if (scanLines != (oddLines)) {
                        interlace(false);
                        oddLines = scanLines;
                    }
                }
            } else if (previousFrame.numberOfLines == scanLines + 1) {

                if (scanLines != (evenLines)) {
                    interlace(false);
                    evenLines = scanLines;
                }

            } else {
                //line count outside the expected variance
                stableCount = 4; //ensure stability
            }

            lastVSync = pos;

        }

        currentFrame.numberOfLines = scanLines;

        // While a render is in progress the old renderFrame is kept, and that frame is shown
        // again.
        if (!locked) {
            // only switch the render frame while it isn't being rendered
            renderFrame = currentFrame;
        }

        FrameInformation newFrame = getAvailableFrame();

        // If no frame is free, writing continues into the same frame, overwriting it.
        if (newFrame != null) {
            newFrame.previous = currentFrame; //chain before we complete the write
            // The old frame is marked unavailable so it is not handed out again before it is
            // rendered.
            currentFrame.available = newFrame.available = false; //lock before we swap the data

            currentFrame = newFrame;
        }

        scanLines = 0;

        return currentFrame.pixelData;
    }

    /**
     * Clears all frames
     */
    public void clear() {
        for (FrameInformation frame : frames) {
            frame.clear();
        }
    }

    private void interlace(boolean set) {
        if (interlaceON ^ set) {
            interlaceON = set;

            // Weaving is selected automatically only when the plain renderer is active, and the
            // plain one is restored only if this code made that change.
            if (interlaceON && simple.button.isSelected()) {
                interlace.button.setSelected(true);
                interlace_set = true;
            } else if (interlace_set) {
                //switch back to the previous deinterlace setting (if the interlace picture has disappeared)
                simple.button.setSelected(true);
                interlace_set = false;
            }
        }
    }

    /**
     * Set the horizontal offset used for cropping the output
     */
    public void setHSyncOffet(int hSyncOffset) {
        this.hSyncOffset = hSyncOffset;
    }

    private FrameInformation getAvailableFrame() {
        // Picks a frame that is free, not being rendered and not the current one.
        for (FrameInformation frame : frames) {
            if (frame.available && !frame.lockedForRendering && frame.id != currentFrame.id) {
                return frame;
            }
        }

        // If none is free, every flag is reset so a frame can be found on the next vSync.
        for (FrameInformation frame : frames) {
            frame.available = true;
            frame.lockedForRendering = false;
        }

        System.out.println("Frame not available!!");

        return null;
    }

    private void set_luma_coefficients(int luma) {
        this.luma = luma_coefficients[luma];
        current_luma_coefficient = luma;
    }

    private boolean debugModeAtStart;
    private RenderType savedMode;

    public void debugMode(boolean set) {
        if (set) {

            savedMode = render.type;

            //make the debug renderer selectable
            debug.button.setEnabled(true);

            // Debug is selected automatically on the first enable, and later only if it was still
            // selected when debug mode was last left.
            if (debugModeAtStart) {
                requestRenderer = RenderType.DEBUG;
            }
        } else {
            //remember if debug is still selected
            if (debugModeAtStart = debug.button.isSelected()) {
                requestRenderer = savedMode;
            }

            debug.button.setEnabled(false);
        }

        changeRenderer = true;
    }

    public boolean allowDynamicResize;
}
