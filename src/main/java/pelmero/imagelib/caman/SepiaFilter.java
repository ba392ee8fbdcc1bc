/*
 * Builds the classic sepia matrix for each channel from the original red, green and blue, then
 * moves each channel toward it by amount. Amount 0 keeps the pixel and 1 gives full sepia; alpha
 * is kept.
 */
package pelmero.imagelib.caman;

import pelmero.imagelib.PixelUtils;
import pelmero.imagelib.PointFilter;

/**
 * The sepia colour matrix, mixed with the original by amount (0 to 1).
 */
public class SepiaFilter extends PointFilter {
    private float mAmount;

    public SepiaFilter(float amount) {
        mAmount = amount;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // These sums can pass 255: white gives about 344 for red, so each mixed channel is
        // clamped.
        float sr = 0.393f * r + 0.769f * g + 0.189f * b;
        float sg = 0.349f * r + 0.686f * g + 0.168f * b;
        float sb = 0.272f * r + 0.534f * g + 0.131f * b;
        r = PixelUtils.clamp(Math.round(r + (sr - r) * mAmount));
        g = PixelUtils.clamp(Math.round(g + (sg - g) * mAmount));
        b = PixelUtils.clamp(Math.round(b + (sb - b) * mAmount));
        return (rgb & 0xff000000) | (r << 16) | (g << 8) | b;
    }
}
