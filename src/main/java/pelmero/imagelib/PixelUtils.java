package pelmero.imagelib;

public class PixelUtils {
    /** Lays the first pixel over the second by the first one's alpha. */
    public static final int NORMAL = 1;

    /**
     * Combines two ARGB pixels with the given operation; NORMAL is the one defined here.
     */
    public static int combinePixels(int rgb1, int rgb2, int op) {
        int a1 = rgb1 >>> 24;
        int a2 = rgb2 >>> 24;
        // The second pixel shows through by what the first one leaves of it.
        int rest = a2 * (255 - a1) / 255;
        int a = a1 + rest;
        if (a == 0) {
            return 0;
        }
        int r = (((rgb1 >> 16) & 0xff) * a1 + ((rgb2 >> 16) & 0xff) * rest) / a;
        int g = (((rgb1 >> 8) & 0xff) * a1 + ((rgb2 >> 8) & 0xff) * rest) / a;
        int b = ((rgb1 & 0xff) * a1 + (rgb2 & 0xff) * rest) / a;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /** Rec. 601 luminance, 0 to 255. */
    public static int brightness(int rgb) {
        return (((rgb >> 16) & 0xff) * 77 + ((rgb >> 8) & 0xff) * 151 + (rgb & 0xff) * 28) >> 8;
    }
}
