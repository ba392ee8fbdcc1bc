package pelmero.imagelib;

import android.graphics.Bitmap;

/**
 * Base of the per-pixel filters: filterRGB maps each pixel of the source into the destination.
 */
public abstract class PointFilter {

    public abstract int filterRGB(int x, int y, int rgb);

    /**
     * Writes filterRGB of each src pixel into dst and returns dst. A null dst becomes a new
     * mutable ARGB_8888 bitmap of src's size; src and dst may be the same bitmap.
     */
    public Bitmap filter(Bitmap src, Bitmap dst) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (dst == null) {
            dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0, i = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i++) {
                pixels[i] = filterRGB(x, y, pixels[i]);
            }
        }
        dst.setPixels(pixels, 0, w, 0, 0, w, h);
        return dst;
    }
}
