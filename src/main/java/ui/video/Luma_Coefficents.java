/*
 * Holds the red and blue luma weights of one colour standard and converts RGB to YUV and back. U
 * and V are scaled by Umax and Vmax. R, G and B invert the forward formulas, with G solving Y =
 * Wr·R + Wg·G + Wb·B.
 */
package ui.video;

class Luma_Coefficents {

    private final String name;
    //Constants for RGB to YUV (&  YUV to RGB) transformation
    private final double Wr, Wb, Wg, Umax = 0.436, Vmax = 0.615;

    Luma_Coefficents(final String name, final double R, final double B) {
        this.name = name;
        Wr = R;
        // The green weight is 1 - Wr - Wb rounded to four decimals, so 0.299 and 0.114 give 0.587.
        Wg = Math.round((1 - Wr - B) * 10000) / (double) 10000;
        Wb = B;
    }

    double Y(final int R, final int G, final int B) {
        return (Wr * R) + (Wg * G) + (Wb * B);
    }

    double U(final int R, final int G, final int B) {
        return Umax * ((B - Y(R, G, B)) / (1 - Wb));
    }

    double V(final int R, final int G, final int B) {
        return Vmax * ((R - Y(R, G, B)) / (1 - Wr));
    }

    double R(final double Y, final double V) {
        return (Y + (V * ((1 - Wr) / Vmax)));
    }

    double G(final double Y, final double U, final double V) {
        return (Y - (U * ((Wb * (1 - Wb)) / (Umax * Wg))) - (V * (Wr * (1 - Wr)) / (Vmax * Wg)));
    }

    double B(final double Y, final double U) {
        return (Y + (U * ((1 - Wb) / Umax)));
    }

}
