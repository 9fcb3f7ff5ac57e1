/*
 * Draws PETSCII text as 8x8 glyphs from a character bitmap array into an int pixel buffer with a
 * padded border. The buffer is handed to a RescaledImage shown at double size. Callers pick
 * colours with setPen, write with printPETSCII and call refresh to push the buffer to screen;
 * clear fills and refreshes in one step.
 */
package ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JComponent;

import media.PETSCII;

import ui.video.RescaledImage;

public class PetsciiDisplay {
  private final int[] colors;
  private final int[] pixels;
  private final int[] characters;
  private int foregroundColor;
  private int backgroundColor;
  private int characterOffset;
  public final RescaledImage rescaledImage;
  private final int width;
  private final int displayOffset;
  BufferedImage processedImage;
  private final int screenWidth;

  public PetsciiDisplay(int[][]rgb, int[] characters,int rows,int columns,int padding) {
    characterOffset = 0;
    this.characters = characters;
    screenWidth = columns*8+padding;
    width = columns*8+padding;
    int height = rows*8+padding;
    pixels = new int[width*height];
    rescaledImage = new RescaledImage(width*2,height*2);
    rescaledImage.setSourceImage(width,height,pixels);
    rescaledImage.setSize(width*2, height*2);
    colors = new int[rgb.length];
    // Packs each red, green, blue triple into one 0xRRGGBB int, masking each channel to eight
    // bits.
    for (int loop=0;loop< rgb.length;loop++)
      colors[loop] =  (rgb[loop][0]<<16)&0xff0000 | (rgb[loop][1]<<8) & 0xff00 | (rgb[loop][2]) & 0xff;

    // Skips half the padding in both rows and columns. With 40 columns and padding 16 the width is
    // 336, so text starts at pixel 336*8+8.
    displayOffset = width*(padding/2) + (padding/2);

  }

  public void setHeight(int height) {
    rescaledImage.setSize(width * 2,height);
  }

  public void printPETSCII(String output,int x, int y) {
    printPETSCII(output.toCharArray(),x,y);
  }

  public void printPETSCII(final char[] output, final int x, final int y) {
    // x and y count character cells, and each cell row is 8 pixel rows, so y*width*8 skips whole
    // text lines. Text that runs past the buffer end throws ArrayIndexOutOfBoundsException.
    int s = (x + y * width) * 8 + displayOffset;
    for (char c : output) {
      int character = characterOffset + (PETSCII.PETSCIItoScreenCode(c)) * 8;
      int start = s;
      int end = character + 8;
      while (character < end) {

        // Each glyph byte is one pixel row with the most significant bit leftmost; set bits take
        // the foreground colour.
        int line = characters[character++] & 0xff;
        for (int i = 0; i < 8; i++) {
          pixels[start++] = ((line & 0x80)) == 0x80 ? foregroundColor : backgroundColor;
          line <<= 1;
        }

        // Moves to the same column one pixel row down.
        start += width - 8;
      }
      s += 8;
    }
  }

  public void setPen(int backgroundColor, int foregroundColor) {
    // The arguments are palette indices into colors, not RGB values.
    this.backgroundColor = colors[backgroundColor];
    this.foregroundColor = colors[foregroundColor];
  }

  private static int printPETSCIIChar(int out) {
    if (out < 32)
      out = 32;
    else if (out < 64)
      ;
    else if (out < 96)
      out -= 64;
    else if (out < 128)
      out -= 32;
    else if (out < 160)
      out += 64;
    else if (out < 192)
      out -= 64;
    else if (out < 255)
      out -= 128;
    else if (out == 255)
      out = 94;
    return out;
  }

  public void clear(int color) {
    Arrays.fill(pixels,color);
    refresh();
  }

  public void clear() {
    clear(backgroundColor);
  }

  public void refresh() {
    rescaledImage.render();
    rescaledImage.image.repaint();
  }

  public void setLowerCase(boolean set) {
    // 2048 bytes is 256 glyphs of 8 bytes, so this selects the second block of glyphs.
    characterOffset = set?2048:0;
  }

  public final JComponent image = new JComponent() {
    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      AffineTransform at = AffineTransform.getScaleInstance(2,2);
      g2.drawRenderedImage(processedImage, at);
    }

    public Dimension getPreferredSize() {
      return new Dimension(screenWidth*2,super.getPreferredSize().height);
    }
  };
}
