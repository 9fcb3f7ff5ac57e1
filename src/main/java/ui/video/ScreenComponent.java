/*
 * Holds a screen rectangle as fractions from 0 to 1 of the full picture, plus stored saturation,
 * brightness and contrast slider values and a saved screen size. The rectangle is taken from a
 * preset row of dimensions, or changed edge by edge through setters that clamp against the
 * opposite edge. The drag methods instead shift the whole rectangle and keep its size. The saved
 * width and height are copied from and to a VDU and packed into four bytes.
 */
package ui.video;

public class ScreenComponent {
    /**
     * Smallest allowed gap between opposite edges, as a fraction of the picture.
     */
    private static final double padding = 0.05;

    public ScreenComponent() {
        // Field initializers run before this body, so dimensions is already filled here. The saved
        // width becomes 540 * 4 / 3 = 720.
        setBoundaries(0);
        savedScreenHeight = 540;
        savedScreenWidth = savedScreenHeight * 4 /3;
    }

    private static final double[] debugDimensions = {0.0, 0.0, 1.0, 1.0};
    int saturation = 1000, brightness = 1000, contrast = 1600;
    double top, left, bottom, right;
    // selected option
    int currentDimensions;
    private int savedScreenWidth, savedScreenHeight;
    VDU.SCREENMODE mode = VDU.SCREENMODE.WINDOW;
    /**
     * Each row holds left, top, width and height as fractions. This array is the same object as
     * dimensions[0], so setDefaultWidth and setDefaultHeight change preset 0 in place.
     */
    private final double[] defaultDimensions = {0.154, 0.05449, 0.78125, 0.91666};
    final double[][] dimensions = {
            defaultDimensions,
            {0.154, 0.0737, 0.78125, 0.91666},
            {0.154, 0.0737, 0.78125, 0.91666},
            ScreenComponent.debugDimensions
    };


    private void setBoundaries(double left, double top, double hSize, double vSize) {
        // The edges are reset to the full picture first, so the setters clamp against 0 and 1 and
        // not against the previous rectangle. For example, the default row gives top 0.05449,
        // bottom 0.97115, left 0.154 and right 0.93525.
        this.left = 0;
        this.top = 0;
        right = 1;
        bottom = 1;
        setTop(top);
        setBottom(top + vSize);
        setLeft(left);
        setRight(left + hSize);
    }

    void setBoundaries(int d) {
        double[][] dimensions = this.dimensions;
        currentDimensions = d;
        var dim = dimensions[d];
        setBoundaries(dim[0], dim[1], dim[2], dim[3]);
    }

    void setTop(double top) {
        if (top < 0)
            top = 0;
        else if (top >= bottom - padding)
            top = bottom - padding;
        this.top = top;
    }

    void setBottom(double bottom) {
        if (bottom > 1)
            bottom = 1;
        else if (bottom <= top + padding)
            bottom = top + padding;
        this.bottom = bottom;
    }

    void setLeft(double left) {
        if (left < 0)
            left = 0;
        else if (left >= right - padding)
            left = right - padding;
        this.left = left;
    }

    void setRight(double right) {
        if (right > 1)
            right = 1;
        else if (right <= left + padding)
            right = left + padding;
        this.right = right;
    }

    void verticalDrag(double diff) {
        // Both edges move by -diff, so the height is kept. If one edge leaves 0..1, both edges are
        // pushed back by the overshoot: top 0.02, bottom 0.9 and diff 0.05 end as top 0, bottom
        // 0.88.
        top -= diff;
        bottom -= diff;
        if (top < 0) {
            bottom -= top;
            top = 0;
        } else if (bottom > 1) {
            top -= bottom - 1;
            bottom = 1;
        }
    }

    void horizontalDrag(double diff) {
        left -= diff;
        right -= diff;
        if (left < 0) {
            right -= left;
            left = 0;
        } else if (right > 1) {
            left -= right - 1;
            right = 1;
        }
    }

    double getVSize() {
        return this.bottom - this.top;
    }

    double getHSize() {
        return this.right - this.left;
    }

    public void setDefaultWidth(int sx, int width, int totalWidth) {
        defaultDimensions[0] = sx / (totalWidth * 1.0);
        defaultDimensions[2] = width / (totalWidth * 1.0);
    }

    public void setDefaultHeight(int sy, int height, int totalHeight) {
        defaultDimensions[1] = sy / (totalHeight * 1.0);
        defaultDimensions[3] = height / (totalHeight * 1.0);
    }

    double getSaturation() {
        return saturation / 1000.0;
    }

    double getBrightness() {
        // The stored value 1000 maps to 0 and 1200 maps to 10. The default contrast of 1600 maps
        // to 1.0.
        return (brightness - 1000) / 20.;
    }

    double getContrast() {
        return (contrast + 400) / 2000.0;
    }

    void saveState(VDU vdu) {
        savedScreenWidth = vdu.getWidth();
        savedScreenHeight = vdu.getHeight();
        this.mode = vdu.currentMode;
    }

    void restoreState(VDU vdu) {
        vdu.screenWidth = savedScreenWidth;
        vdu.screenHeight = savedScreenHeight;
    }

    public byte[] getState() {
        // Big-endian, two bytes per value, keeping only the low 16 bits. A width of 720 becomes
        // 0x02, 0xD0.
        byte [] ret = new byte[4];
        ret[0] = (byte) (savedScreenWidth >> 8);
        ret[1] = (byte) savedScreenWidth;
        ret[2] = (byte) (savedScreenHeight >> 8);
        ret[3] = (byte) savedScreenHeight;
        return ret;
    }

    void restoreState(byte[] state) {
        if (state.length < 4) {
            System.out.println("VDU restore error");
            return;
        }
        // Masking with 0xff stops sign extension of bytes of 0x80 and above.
        savedScreenWidth = ((state[0] & 0xff) << 8) | (state[1] & 0xff);
        savedScreenHeight = ((state[2] & 0xff) << 8) | (state[3] & 0xff);
    }
}
