/*
 * Turns a table of source RGB colours into display RGB. On the first updateRGB each colour is
 * converted to YUV with the signal's luma coefficients. Every update then applies saturation,
 * contrast and brightness from the screen component, converts back, scales by the per-channel
 * gains and corrects gamma. Results go to processed_rgb, which has twice as many rows as input
 * colours because the second half repeats each colour with V negated. readPalette parses palette
 * text into a 16-row table usable as constructor input.
 */
package ui.video;

import app.Application;

import java.nio.charset.Charset;

/**
 * Palette holding a set of rgb colors; generates yuv from rgb and applies
 * the picture adjustments to it
 */
public class Palette {

    private boolean initialised = false;
    private final int number_of_colors;
    private final boolean rgb_set;
    private final double gamma_src;
    private final int[][] rgb;
    final int[][] processed_rgb;
    private final double[][] yuv_double;

    public Palette(final int[][] value_array, final double gamma_src) {
        number_of_colors = value_array.length;
        this.gamma_src = gamma_src;
        processed_rgb = new int[number_of_colors << 1][3];
        rgb = value_array;
        yuv_double = new double[number_of_colors << 1][3];
        rgb_set = true;
    }

    /**
     * Converts RGB to YUV to allow modification by adjustments. The second half
     * of the table holds the same colors with inverted V.
     *
     * @param video_out
     */
    private void init_YUV(final VideoSignal video_out) {
        final Luma_Coefficents cc = video_out.luma;
        if (rgb_set) {
            for (int i = 0; i < number_of_colors; i++) {
                int r = rgb[i][0];
                int g = rgb[i][1];
                int b = rgb[i][2];
                yuv_double[i][0] = yuv_double[i + number_of_colors][0] = cc.Y(r, g, b);
                yuv_double[i][1] = yuv_double[i + number_of_colors][1] = cc.U(r, g, b);
                yuv_double[i][2] = cc.V(r, g, b);
                yuv_double[i + number_of_colors][2] = yuv_double[i][2] * -1;
            }
        }
    }

    /**
     * Apply adjustments and converts the YUV result to RGB (call on each screen refresh)
     */
    void updateRGB(final VideoSignal video_out) {
        final double bri = video_out.sd.screenComponent.getBrightness();
        final double con = video_out.sd.screenComponent.getContrast();
        final double saturation = video_out.sd.screenComponent.getSaturation();
        // The YUV table is built once, with the luma coefficients present at the first call. Later
        // updates only reapply the adjustments.
        if (!initialised) {
            init_YUV(video_out);
            initialised = true;
        }
        for (int i = 0; i < yuv_double.length; i++) {
            double y = yuv_double[i][0];
            double u = yuv_double[i][1] * saturation;
            double v = yuv_double[i][2] * saturation;
            y *= con;
            u *= con;
            v *= con;
            // Saturation scales only chroma, contrast scales luma and chroma together, and
            // brightness is an offset added to luma afterwards.
            y += bri;

            // Each channel gain is doubled, so a gain of 0.5 leaves the channel unchanged. Results
            // are clamped to 0–255 inside gamma_pepto.
            final int r = (int) gamma_pepto(video_out.luma.R(y, v) * video_out.RGB[0].value * 2, video_out.gamma_dest);
            final int g = (int) gamma_pepto(video_out.luma.G(y, u, v) * video_out.RGB[1].value * 2, video_out.gamma_dest);
            final int b = (int) gamma_pepto(video_out.luma.B(y, u) * video_out.RGB[2].value * 2, video_out.gamma_dest);
            processed_rgb[i][0] = r;
            processed_rgb[i][1] = g;
            processed_rgb[i][2] = b;
        }
    }

    /**
     * Clamps to 0–255, applies the source gamma, then the inverse of the destination gamma. Each
     * power is normalised by 255^(1-g) so that 0 and 255 map to themselves. With both gammas at
     * 2.2, 128 becomes about 56 after the first step and returns to 128 after the second.
     */
    private double gamma_pepto(double value, final double gamma_dest) {
        value = Math.min(Math.max(value, 0), 255);
        final double factor = Math.pow(255, 1 - gamma_src);
        value = Math.min(Math.max(factor * Math.pow(value, gamma_src), 0), 255);
        final double factor_dest = Math.pow(255, 1 - (1 / gamma_dest));
        value = Math.min(Math.max(factor_dest * Math.pow(value, (1 / gamma_dest)), 0), 255);
        return Math.round(value);
    }

    public static int[][] readPalette(final String filename) {
        return readPalette(Application.getResource(filename));
    }

    public static int[][] readPalette(final byte[] data) {
        int[][] palette = new int[16][4];
        final String filecontents = new String(data, Charset.defaultCharset());
        final String[] lines = filecontents.split("\n");
        int color_number = 0;
        for (final String l : lines) {
            final String line = l.trim();
            // Blank lines and lines starting with # are skipped and do not use a palette row.
            if (line.length() <= 0 || line.charAt(0) == '#') {
                continue;
            }
            final String[] rgb = line.split("\\s+");
            // Each entry needs exactly four whitespace-separated hex fields. On the first bad
            // line, the rows filled so far are returned and the rest stay zero.
            if (rgb.length != 4) {
                System.out.println("invalid file structure");
                return palette;
            }
            for (int c = 0; c < 4; c++) {
                final String colorcomponent = rgb[c];
                if (!colorcomponent.matches("[0-9a-fA-F]+")) {
                    System.out.println("invalid entry :" + colorcomponent);
                    return palette;
                }
                palette[color_number][c] = Integer.parseInt(colorcomponent, 16);
            }
            color_number++;
        }
        return palette;
    }
}
