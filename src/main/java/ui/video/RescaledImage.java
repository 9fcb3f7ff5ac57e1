package ui.video;

import gameloop.GameLoopController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.JComponent;

public class RescaledImage {

    private final boolean allowDisableSoftware;
    /**
     * Scale factors are fixed point with 256 as 1.0: 384 means ×1.5 and 128 means ×0.5.
     */
    private final int maxPixelFactor = 256;
    private int scaleFactorX, scaleFactorY;
    private RenderMethod renderX, renderY;

    //processing data
    public BufferedImage processedImage;
    private int[] processedPixels, processedX;
    private int screenWidth, screenHeight;
    int sourceImageWidth;
    private int sourceImageHeight;
    int[] source = new int[0];
    int sourceSize;
    private int processedPixelsSize;
    private int processedXSize;
    private DataBufferInt dataBuffer;
    private boolean readyToDraw;
    private int width, height;
    boolean forceSetSize = false;
    boolean keepAspectRatio = false;
    public final JComponent image = new JComponent() {
        @Override
        protected void paintComponent(final Graphics g) {
            if (readyToDraw) {
                final Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, GameLoopController.RENDERING_METHOD);

                int x = 0;
                int w = getWidth();
                int h = getHeight();

                if (keepAspectRatio) {
                    // With a fixed aspect ratio the image is drawn 4:3 at full height and centred,
                    // with black bars filling the sides.
                    x = w;
                    w = getHeight() * 4 / 3;
                    x = (x - w) / 2;
                    g2.setColor(Color.BLACK);
                    g2.fillRect(0, 0, x, h);
                    g2.fillRect(x + w, 0, x, h);
                }
                g2.drawImage(processedImage, x, 0, w, h, this);
                Toolkit.getDefaultToolkit().sync();
                g2.dispose();
            } else {
                noSignal(g);
            }
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(screenWidth, screenHeight);
        }

    };

    protected void noSignal(final Graphics g) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    RescaledImage() {
        final GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        final int width = gd.getDisplayMode().getWidth();
        final int height = gd.getDisplayMode().getHeight();
        // The horizontal buffer is sized for the display width times 1080 rows; setSize enlarges
        // it when needed.
        processedX = new int[width * 1080];
        dataBuffer = new DataBufferInt(width * height);
        processedPixels = dataBuffer.getData();
        allowDisableSoftware = true;
    }

    /**
     * Constructor with a fixed buffer size; this instance always scales in software
     */
    public RescaledImage(final int width, final int height) {
        processedX = new int[width * height];
        dataBuffer = new DataBufferInt(width * height);
        processedPixels = dataBuffer.getData();
        allowDisableSoftware = false;
    }

    public void setSourceImage(final int width, final int height, final int[] source) {
        this.sourceImageWidth = width;
        this.sourceImageHeight = height;
        this.source = source;
        sourceSize = width * height;
    }

    /**
     * Pixels are packed 0x00RRGGBB integers, with no alpha.
     */
    private static final DirectColorModel colorModel = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF, 0x0);
    private static final int[] rgbMask = new int[]{0x00FF0000, 0x0000FF00, 0x000000FF};

    void forceSize(final int width, final int height) {
        screenWidth = width;
        screenHeight = height;
        forceSetSize = true;
    }

    public void forceRefresh() {
        forceSize(screenWidth, screenHeight);
    }

    public void setSize(int width, int height) {
        if (keepAspectRatio) {
            int x = 4, y = 3;
            // The size is trimmed to 4:3 by shrinking whichever side is too large for it.
            if (width * y / x > height) {
                width = height * x / y;
            } else {
                height = width * y / x;
            }
        }
        this.width = width;
        this.height = height;

        // Factors are rounded up, so the recomputed target size is never smaller than the
        // source-based size. A width of 800 from 320 gives 640 → 640×320/256 = 800.
        scaleFactorX = (int) Math.ceil((width * maxPixelFactor) / (double) sourceImageWidth);
        scaleFactorY = (int) Math.ceil((height * maxPixelFactor) / (double) sourceImageHeight);

        // Recompute the target size from the rounded scale factors
        width = scaleFactorX * sourceImageWidth / maxPixelFactor;
        height = scaleFactorY * sourceImageHeight / maxPixelFactor;
        // A zero target size or zero source leaves readyToDraw false; render() then retries
        // setSize on every call.
        if (!(readyToDraw = width > 0 && height > 0)) {
            return;
        }

        // Without software rendering the buffers stay at source size and the plain copy is used,
        // so the scaling is left to drawImage.
        final boolean softwareRendering = GameLoopController.SOFTWARE_RENDERING || !allowDisableSoftware;
        final int renderWidth = softwareRendering ? width : sourceImageWidth;
        final int renderHeight = softwareRendering ? height : sourceImageHeight;

        if (forceSetSize || screenWidth != width || screenHeight != height || processedImage == null
                || processedImage.getWidth() != renderWidth || processedImage.getHeight() != renderHeight) {
            screenWidth = width;
            screenHeight = height;
            processedPixelsSize = renderWidth * renderHeight;
            // Buffers only ever grow; a smaller size reuses the larger array through the raster.
            if (processedPixels.length < processedPixelsSize) {
                dataBuffer = new DataBufferInt(processedPixelsSize);
                processedPixels = dataBuffer.getData();
            }
            final WritableRaster writableRaster = Raster.createPackedRaster(dataBuffer, renderWidth,
                    renderHeight, renderWidth, rgbMask, null);
            processedImage = new BufferedImage(colorModel, writableRaster, false, null);
            image.revalidate();
            forceSetSize = false;
        }
        // Buffer holding the horizontally scaled image
        if (processedXSize != renderWidth * sourceImageHeight) {
            processedXSize = renderWidth * sourceImageHeight;
            if (processedX.length < processedXSize) {
                processedX = new int[processedXSize];
                System.out.println("New processX Buffer created=" + processedXSize);
            }
        }
        // The pass for each axis is chosen from its own factor, so X and Y can use different
        // methods.
        renderX = softwareRendering ? getDrawMethod(scaleFactorX) : block;
        renderY = softwareRendering ? getDrawMethod(scaleFactorY) : block;
    }

    public void render() {
        if (!readyToDraw) {
            setSize(width, height);
        }
        if (readyToDraw) {
            renderX.rescaleX();
            renderY.rescaleY();
        }
    }

    private RenderMethod getDrawMethod(final int scaleFactor) {
        if (scaleFactor <= 0) {
            return block;
        }
        // A whole multiple above 1× repeats pixels, exactly 1× copies, and fractional factors
        // interpolate.
        if (scaleFactor % maxPixelFactor == 0) {
            return (scaleFactor > maxPixelFactor) ? blockResize : block;
        }
        return (scaleFactor < maxPixelFactor) ? scaleDOWN : scaleUP;
    }

    // Plain copy without scaling; the subclasses implement the scaling passes
    private class RenderMethod {

        void rescaleX() {
            System.arraycopy(source, 0, processedX, 0, sourceSize);
        }

        void rescaleY() {
            System.arraycopy(processedX, 0, processedPixels, 0, processedXSize);
        }
    }

    // ----------------------------------------------------------
    // Nearest neighbour
    // ----------------------------------------------------------
    private final RenderMethod block = new RenderMethod();

    private final RenderMethod blockResize = new RenderMethod() {
        @Override
        public void rescaleX() {
            // The horizontal repeat count comes from integer division of the sizes, which matches
            // the whole multiple of 256 chosen for this pass.
            int p = 0, basePOS = 0, rescaleFactor = screenWidth / sourceImageWidth;
            while (p < processedXSize) {
                final int end = p + screenWidth;
                while (p < end) {
                    final int c = source[basePOS++];
                    for (final int end_ = p + rescaleFactor; p < end_; p++) {
                        processedX[p] = c;
                    }
                }
            }
        }

        @Override
        public void rescaleY() {
            // Process the image vertically, copying whole runs of
            // input pixels in horizontally
            int y = 0, p = 0, destPOS = 0, f = scaleFactorY / maxPixelFactor;
            while (y < screenHeight) {
                for (final int end = y + f; y < end; y++) {
                    System.arraycopy(processedX, p, processedPixels, destPOS, screenWidth);
                    destPOS += screenWidth;
                }
                p += screenWidth;
            }
        }
    };

    // ----------------------------------------------------------
    // Scale down algorithm
    // ----------------------------------------------------------
    private final RenderMethod scaleDOWN = new RenderMethod() {
        @Override
        public void rescaleX() {
            // Based on the target scale, scale horizontally using
            // averaging algorithm
            int target = 0, pos = 0, basePOS = 0, f, mf, rb, gr, c;

            // When scaling down, each source pixel could contribute
            // to two target pixels.
            f = scaleFactorX; // Scale factor
            while (target < processedXSize) {
                c = source[pos++];

                // Run a loop to produce screenWidth pixels
                // horizontally
                final int end = target + screenWidth;
                int factor = f;
                while (target < end) {
                    // Initialise the partial value with the first
                    // part, if any, and forward the source
                    // pointer.
                    rb = (c & 0x00FF00FF) * factor;
                    gr = (c & 0x0000FF00) * factor;

                    c = source[pos++];

                    // Accumulate whole source pixels until the
                    // next destination pixel is complete
                    for (factor += f; factor < maxPixelFactor; factor += f) {
                        rb += (c & 0x00FF00FF) * f;
                        gr += (c & 0x0000FF00) * f;
                        c = source[pos++];
                    }

                    // Produce the blended output of a whole
                    // pixel and the next fractional pixel
                    mf = maxPixelFactor - (factor - f);
                    rb += (c & 0x00FF00FF) * mf;
                    gr += (c & 0x0000FF00) * mf;
                    processedX[target++] = ((rb & 0xFF00FF00) | (gr & 0x00FF0000)) >> 8;
                    // The remainder carries into the next output pixel as the weight of the pixel
                    // it starts with.
                    factor -= maxPixelFactor;
                }

                basePOS += sourceImageWidth;
                // Each row restarts at its source-row start, dropping any read ahead past the end
                // of the row.
                pos = basePOS;
            }
        }

        @Override
        public void rescaleY() {
            int destPOS, destBase, mf, factor, X, end;
            int c, f = scaleFactorY;

            X = 0;
            destPOS = 0;

            // Just like the horizontal pass, we create a fractional
            // initial value which corresponds to the fraction which
            // was not placed in the target buffer in the first
            // iteration. Once this initial value is placed, the rest
            // run in non-fractional mode until the last partial
            // value.
            factor = scaleFactorY;

            // Iterate row by row
            while (destPOS < processedPixelsSize) {
                end = X + screenWidth;
                destBase = destPOS;

                // Place the initial fraction first
                while (X < end) {
                    c = processedX[X++];
                    processedPixels[destPOS++] =
                            (((c & 0x00FF00FF) * factor) & 0xFF00FF00)
                            | (((c & 0x0000FF00) * factor) & 0x00FF0000);
                }

                // Advance factor
                factor += f;

                // Add whole rows until the destination row is complete
                while (factor < maxPixelFactor) {
                    destPOS = destBase;
                    end += screenWidth;

                    while (X < end) {
                        c = processedX[X++];
                        processedPixels[destPOS++] +=
                                (((c & 0x00FF00FF) * f) & 0xFF00FF00)
                                | (((c & 0x0000FF00) * f) & 0x00FF0000);
                    }

                    factor += f;
                }

                // Place the last fraction
                end += screenWidth;
                mf = maxPixelFactor - (factor - f);
                destPOS = destBase;
                while (X < end) {
                    // Stops at the end of the horizontal buffer so the final row does not read
                    // past valid data.
                    if (X >= processedXSize) {
                        break;
                    }
                    c = processedX[X++];
                    processedPixels[destPOS++] +=
                            (((c & 0x00FF00FF) * mf) & 0xFF00FF00)
                            | (((c & 0x0000FF00) * mf) & 0x00FF0000);
                    processedPixels[destPOS - 1] >>= 8;
                }

                // Reduce factor by maxPixelFactor
                X -= screenWidth;
                factor -= maxPixelFactor;
            }
        }
    };

    // ----------------------------------------------------------
    // Scale up algorithm
    // ----------------------------------------------------------
    private final RenderMethod scaleUP = new RenderMethod() {
        @Override
        public void rescaleX() {

            int[] image = source;
            int[] temp = processedX;
            int pos = 0;
            int target = 0;
            int f, mf, rb, gr, c;

            // The following loop nest contains the scaling algorithm.
            // Here we apply the principal to perform interpolation
            // and write coordinates
            f = scaleFactorX - maxPixelFactor;
            int Y_SourcePOS = 0;
            while (target < processedXSize) {
                c = image[pos++];

                // Run a loop to produce screenWidth pixels
                // horizontally
                final int X_Target_END = target + screenWidth;
                int SHIFT = scaleFactorX;
                while (target < X_Target_END) {
                    // While a whole source pixel remains, copy it,
                    // otherwise interpolate with the next one.
                    if (SHIFT >= maxPixelFactor) {
                        temp[target++] = c;
                        SHIFT -= maxPixelFactor;
                        continue;
                    }

                    // Interpolation routine goes here:
                    // Interpolate using the numeric
                    // approximation technique to avoid the
                    // floating point operators being
                    // used. Data is summed simultaneously
                    mf = maxPixelFactor - SHIFT;
                    rb = (c & 0x00FF00FF) * SHIFT;
                    gr = (c & 0x0000FF00) * SHIFT;
                    c = image[pos++];
                    rb += (c & 0x00FF00FF) * mf;
                    gr += (c & 0x0000FF00) * mf;

                    SHIFT += f;
                    // Write the interpolated pixel to the buffer
                    temp[target++] = ((rb & 0xFF00FF00) | (gr & 0x00FF0000)) >> 8;
                }
                // Reading can run one pixel into the next row; the next row then restarts at its
                // own start.
                pos = Y_SourcePOS += sourceImageWidth;
            }
        }

        @Override
        public void rescaleY() {
            // Based on the target scale, scale vertically using
            // linear interpolation algorithm
            int rb, gr, mf, Y = 0, destP, Y_SourceP;
            final int f = scaleFactorY - maxPixelFactor;

            Y_SourceP = 0;
            destP = 0;
            int SHIFT = scaleFactorY;

            // Iterate row by row
            while (Y++ < screenHeight) {
                if (SHIFT >= maxPixelFactor) {
                    // Insert the current row onto the target buffer
                    System.arraycopy(processedX, Y_SourceP, processedPixels, destP, screenWidth);
                    destP += screenWidth;
                    SHIFT -= maxPixelFactor;
                    continue;
                }

                mf = maxPixelFactor - SHIFT;
                // Interpolation routine goes here:
                final int X_TARGET_END = Y_SourceP + screenWidth;

                while (Y_SourceP < X_TARGET_END) {
                    // Interpolate using the numeric
                    // approximation technique to avoid the
                    // floating point operators being
                    // used. Data is summed simultaneously
                    int a_above = processedX[Y_SourceP + screenWidth];
                    int a_below = processedX[Y_SourceP++];
                    rb = ((a_below & 0x00FF00FF) * SHIFT) + ((a_above & 0x00FF00FF) * mf);
                    gr = ((a_below & 0x0000FF00) * SHIFT) + ((a_above & 0x0000FF00) * mf);
                    // Write the pixel to the location of the
                    // destination
                    processedPixels[destP++] = ((rb & 0xFF00FF00) | (gr & 0x00FF0000)) >> 8;
                }
                SHIFT += f;
            }
        }
    };

    void setScreenDimensions(final int display_width, final int display_height) {
        sourceSize = display_width * display_height;
        // One extra row of padding is kept because the scaling passes may read a pixel past the
        // end of the source.
        if (source.length < sourceSize + display_width) {
            source = new int[sourceSize + display_width];
        }
        this.setSourceImage(display_width, display_height, source);
        // The target size is re-applied so the scale factors and buffers follow the new source
        // size.
        setSize(width, height);
    }
}
