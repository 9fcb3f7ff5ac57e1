/*
 * Draws a disk's directory listing as 8x8 palette-colored text into a 224-pixel-wide packed RGB
 * raster, shown at double scale, with a scroll bar that counts unscaled pixel rows.
 * printDirectory(DiskImageFormat) loads a directory and turns the view on. After that, key, mouse,
 * resize and scroll events change dos.selectedFile (where -1 means none) or the scroll value, then
 * call updateImage. updateImage rebuilds the raster after a resize and redraws the visible lines.
 * Enter, Space or a double click on a file call dos.autoload.
 */
package media;

import files.DiskImageFormat;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class DiskViewer extends JPanel {

    private boolean clicked;

    private boolean active = false;
    /**
     * Listing height in unscaled pixel rows, eight per text line; printDirectory(DiskImageFormat)
     * sets it to (files + 3) * 8.
     */
    private int viewableSize = 23 + 1;
    /**
     * Set when the raster must be rebuilt for a new screenHeight; updateImage clears it, and the
     * resize listener skips events while it is set.
     */
    private volatile boolean resize = true;

    private final int[] colors;
    private final int[] characters;
    private int foregroundColor;
    private int backgroundColor;
    /**
     * Byte offset of the glyph set in characters; 0x800 skips 256 eight-byte glyphs to the second
     * set, and F1 or setLowerCase switches it.
     */
    private int characterOffset = 0x000;


    private static final int[] rgbMask = {0xFF0000, 0xFF00, 0xFF};
    private int[] pixels = new int[0];
    private DataBufferInt dataBuffer;
    private final int screenWidth = 224;
    /**
     * Component height in screen pixels; at 2x scale, screenHeight >> 4 is the number of whole
     * text lines visible.
     */
    int screenHeight;
    public final JScrollBar scrollBar = new JScrollBar(Adjustable.VERTICAL);

    BufferedImage processedImage;
    private static final DirectColorModel colorModel = new DirectColorModel(24, 0xFF0000, 0x00FF00, 0x0000FF, 0x000000);

    DiskImageFormat dos;

    public final JComponent image = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            AffineTransform at = AffineTransform.getScaleInstance(2, 2);
            g2.drawRenderedImage(processedImage, at);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(448, super.getPreferredSize().height);
        }
    };

    public DiskViewer(int[][] rgb, int[] characters) {
        this.characters = characters;

        colors = new int[rgb.length];
        // Packs each red, green and blue value, masked to 0-255, into 0xRRGGBB to match
        // colorModel.
        for (int loop = 0; loop < rgb.length; loop++)
            colors[loop] = (rgb[loop][0] << 16 & 0xFF0000) | (rgb[loop][1] << 8 & 0xFF00) | (rgb[loop][2] & 0xFF);

        setLayout(new BorderLayout());

        add(image, BorderLayout.CENTER);
        add(scrollBar, BorderLayout.EAST);

        scrollBar.setEnabled(false);

        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                if (screenHeight != getHeight() && !resize && getHeight() > 0) {
                    resize = true;
                    screenHeight = getHeight();
                    updateImage();
                }
            }
        });

        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Keys do nothing until a directory with at least one file is loaded.
                if (dos == null || dos.number_of_files <= 0) return;
                // Scroll values are unscaled pixel rows, so >> 3 gives the top text line; file i
                // sits on line i + 2.
                int firstLineDisplayed = scrollBar.getValue() >> 3;
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                    case KeyEvent.VK_SPACE:
                        doubleClick();
                        break;
                    case KeyEvent.VK_UP:
                        // At the first file, Up scrolls one line toward the header instead of
                        // moving the selection.
                        if (dos.selectedFile == 0 && firstLineDisplayed > 0) {
                            firstLineDisplayed--;
                            printDirectory();
                        }
                        if (dos.selectedFile > 0) {
                            dos.selectedFile--;
                            // This is the selection's screen row; below 0 it is above the view, so
                            // the view scrolls up one line.
                            if ((dos.selectedFile - (firstLineDisplayed) + 2) < 0) {
                                firstLineDisplayed--;
                                printDirectory();
                            }
                        }
                        scrollBar.setValue(firstLineDisplayed << 3);
                        break;
                    case KeyEvent.VK_DOWN:
                        if (dos.selectedFile < dos.number_of_files - 1) {
                            dos.selectedFile++;
                        }
                        // The view scrolls when the selection passes the last visible row, or when
                        // it reaches that row on the last file so the BLOCKS FREE line shows.
                        // Example: screenHeight 400 gives rows 0 to 24.
                        if ((dos.selectedFile == dos.number_of_files - 1) && (dos.selectedFile - (firstLineDisplayed) + 2 == (screenHeight >> 4) - 1)) {
                            firstLineDisplayed++;
                            printDirectory();
                        } else if ((dos.selectedFile - (firstLineDisplayed) + 2 > (screenHeight >> 4) - 1)) {
                            firstLineDisplayed++;
                            printDirectory();
                        }
                        scrollBar.setValue(firstLineDisplayed << 3);
                        break;
                    case KeyEvent.VK_F1:
                        characterOffset ^= 0x800;
                        printDirectory();
                        break;
                    default:
                        return;
                }

                e.consume();
                clicked = true;
                updateImage();
            }

        });

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                DiskViewer.this.requestFocus();
                if (active && dos.number_of_files > 0) {
                    clicked = true;
                    // Mouse y over 2 maps a screen pixel to a pixel row at 2x scale, and the
                    // scroll value is added before the row is divided into text lines of 8; the -2
                    // skips the blank row and the header. A row outside the file range clears the
                    // selection.
                    dos.selectedFile = ((scrollBar.getValue() + (e.getY() / 2)) >> 3) - 2;
                    if (dos.selectedFile >= dos.number_of_files || dos.selectedFile < 0) {
                        dos.selectedFile = -1;
                    }
                    updateImage();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (active && dos.number_of_files > 0) {
                    clicked = true;
                    // Uses the same row mapping as mousePressed; only a double click on a valid
                    // row autoloads.
                    dos.selectedFile = ((scrollBar.getValue() + (e.getY() / 2)) >> 3) - 2;
                    if (dos.selectedFile >= dos.number_of_files || dos.selectedFile < 0) {
                        dos.selectedFile = -1;
                    } else if (e.getClickCount() == 2) {
                        doubleClick();
                    }
                }
            }
        });

        scrollBar.addAdjustmentListener(e -> updateImage());

        // Starting height until a resize reports the real one; resize starts true, so this call
        // builds the first raster.
        screenHeight = 400;
        updateImage();
    }

    private void setPen(int backgroundColor, int foregroundColor) {
        this.backgroundColor = colors[backgroundColor];
        this.foregroundColor = colors[foregroundColor];
    }

    private synchronized void updateImage() {
        if (resize) {
            resize = false;
            // Scrolling is needed only when the doubled listing is taller than the component.
            // Example: 40 files give viewableSize 344; at height 400 the bar shows 200 rows and
            // the value is capped at 144.
            scrollBar.setEnabled(screenHeight < (viewableSize * 2));
            if (scrollBar.isEnabled()) {
                scrollBar.setVisibleAmount(screenHeight >> 1);
                if (scrollBar.getValue() >= viewableSize - (screenHeight >> 1))
                    scrollBar.setValue(viewableSize - (screenHeight >> 1));
            } else
                scrollBar.setValue(0);
            final int pixelSize = screenWidth * screenHeight;
            // The buffer only grows, and it keeps eight spare pixel rows, one text line, past the
            // raster's height.
            if (pixels.length < pixelSize + (8 * screenWidth)) {
                dataBuffer = new DataBufferInt(pixelSize + (8 * screenWidth));
                pixels = dataBuffer.getData();
            }
            WritableRaster writableRaster = Raster.createPackedRaster(dataBuffer, this.screenWidth, screenHeight, this.screenWidth, rgbMask, null);
            processedImage = new BufferedImage(colorModel, writableRaster, false, null);
        }
        if (active) {
            printDirectory();
        }
        image.repaint();
    }

    private void clear(int color) {
        Arrays.fill(pixels, color);
    }

    public void setLowerCase(boolean set) {
        characterOffset = set ? 0x800 : 0x000;
    }

    private static String rightPadded(String s, int size) {
        StringBuilder paddedString = new StringBuilder(size);
        paddedString.append(s);
        while (paddedString.length() < size) {
            paddedString.append(' ');
        }
        return paddedString.toString();
    }

    /**
     * Resets the selection to none, fits the scroll range to the blank, header, file and BLOCKS
     * FREE lines, then draws through setActive.
     */
    public synchronized void printDirectory(DiskImageFormat dos) {
        this.dos = dos;
        dos.selectedFile = -1;
        dos.updateDirectory();
        viewableSize = (dos.number_of_files + 3) * 8;

        scrollBar.setMaximum(viewableSize);
        scrollBar.setEnabled(screenHeight < (viewableSize * 2));
        scrollBar.setVisibleAmount(screenHeight >> 1);
        scrollBar.setValue(0);

        setActive(true);
    }

    private void printDirectory() {
        setPen(6, 14);
        clear(backgroundColor);

        int startPos = scrollBar.getValue();
        int currentLine = startPos >> 3;
        int startLinePos = startPos & 0x07;
        // Row where the view ends inside its last line; 0 or a disabled bar counts as a full line
        // of 8.
        int lastLinePosFinal = (startPos + (screenHeight >> 1)) & 0x07;
        if (lastLinePosFinal == 0 || !scrollBar.isEnabled())
            lastLinePosFinal = 8;

        int lastLine = currentLine + (screenHeight >> 4);
        // When the view ends deeper in a line than it starts, one more partial line is needed.
        if (lastLinePosFinal < startLinePos)
            lastLine++;

        // Drawing never goes past the BLOCKS FREE line, number_of_files + 2.
        if (lastLine >= (viewableSize >> 3))
            lastLine = (viewableSize >> 3) - 1;

        int test = 0;
        int pos;
        int lastLinePos;

        for (; currentLine <= lastLine; currentLine++) {
            pos = test;
            // Every line is drawn down to its last glyph row; only the first line is cut at the
            // top.
            lastLinePos = (currentLine == lastLine) ? 8 : 8;
            if (currentLine == 1) {
                print(pos, "0", startLinePos, lastLinePos);

                setPen(14, 6);
                pos += 16;
                print(pos, '"' + dos.readDirHeader() + '"' + dos.readDirHeaderID(), startLinePos, lastLinePos);
                setPen(6, 14);
            } else if (currentLine == dos.number_of_files + 2) {
                print(pos, dos.free_blocks() + " BLOCKS FREE.", startLinePos, lastLinePos);
            } else if (currentLine > 1) {
                Disk_file file = dos.files_2[currentLine - 2];

                // The cursor row and files marked selected both draw reversed, and the normal pen
                // is restored afterward.
                if (dos.selectedFile == currentLine - 2)
                    setPen(14, 6);
                if (file.selected)
                    setPen(14, 6);

                print(pos, getFileDetail(currentLine - 2), startLinePos, lastLinePos);

                if (file.selected)
                    setPen(6, 14);
                if (dos.selectedFile == currentLine - 2)
                    setPen(6, 14);
            }
            // Advancing by the rows actually drawn puts the next line right under a partial first
            // line.
            test += (8 - startLinePos) * screenWidth;
            startLinePos = 0;
        }
        image.repaint();
    }

    private String getFileDetail(int file) {
        // Builds the size padded to five columns, the quoted name, spaces to column 24, then the
        // type. Example: size 12 and name GAME give "12" plus three spaces, the quoted name, 13
        // spaces, then "PRG ".
        StringBuilder out = new StringBuilder(rightPadded("" + dos.files_2[file].size, 5));
        out.append('"');
        out.append(dos.files_2[file].name);
        out.append('"');
        while (out.length() < 24)
            out.append(' ');
        out.append(dos.files_2[file].getType());
        return out.toString();
    }

    private void print(int pos, String output, int start, int end) {
        for (char c : output.toCharArray()) {
            // Each glyph is eight bytes, one per row, so screen code * 8 finds it; adding start
            // skips rows above the view.
            int character = characterOffset + (PETSCII.PETSCIItoScreenCode(c) * 8) + start;
            // character - start + end is the index just past row end of the same glyph.
            printChar(pos, character, character - start + end);
            pos += 8;
        }
    }

    /**
     * Each byte is one row, most significant bit leftmost; p then steps to the same x on the next
     * row.
     */
    private void printChar(final int pos, int character, int end) {
        int p = pos;
        while (character < end) {
            int line = characters[character++] & 0xff;
            for (int i = 0; i < 8; i++) {
                pixels[p++] = (line & 128) == 128 ? foregroundColor : backgroundColor;
                line = line << 1;
            }
            p += screenWidth - 8;
        }
    }

    public synchronized void setActive(boolean set) {
        active = set;
        if (active) {
            printDirectory();
        } else {
            setPen(0, 0);
            scrollBar.setEnabled(false);
            clear(backgroundColor);
        }
        image.repaint();
    }

    protected void doubleClick() {
        dos.autoload();
    }
}
