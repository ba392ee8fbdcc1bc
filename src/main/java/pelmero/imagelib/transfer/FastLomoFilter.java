/*
 * Each pixel first goes through a fixed S-shaped table per channel. Its luminance then sets two
 * weights, one for color1 and one for color2, and the channel becomes a weighted sum of itself and
 * the two colours. Alpha is kept throughout.
 */
package pelmero.imagelib.transfer;

import pelmero.imagelib.PixelUtils;
import pelmero.imagelib.PointFilter;

/**
 * A lomo look: an S-curve contrast boost, then color1 tints the shadows (alpha1 its strength) and
 * color2 the highlights.
 */
public class FastLomoFilter extends PointFilter {
    private static final int[] CONTRAST = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            float t = i / 255f;
            // Below the middle the curve is 2t², and above it is the mirror image, so darks drop
            // and lights rise. For example, 64 gives t 0.251 and s 0.126, which maps to 32, while
            // 128 stays at 128.
            float s = (t < 0.5f) ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
            CONTRAST[i] = Math.round(s * 255);
        }
    }
    private int mColor1 = 0x113366;
    private int mColor2 = 0xffdd88;
    private float mAlpha1 = 0.5f;
    private float mAlpha2 = 0.3f;

    public void setColor1(int color) {
        mColor1 = color;
    }

    public void setColor2(int color) {
        mColor2 = color;
    }

    public void setAlpha1(float alpha) {
        mAlpha1 = alpha;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        int c = (rgb & 0xff000000) | (CONTRAST[(rgb >> 16) & 0xff] << 16)
                | (CONTRAST[(rgb >> 8) & 0xff] << 8) | CONTRAST[rgb & 0xff];
        float l = PixelUtils.brightness(c) / 255f;
        // The shadow weight grows as luminance falls and the highlight weight grows as it rises.
        // With the defaults at luminance 0.5, shadow is 0.25, highlight 0.15 and keep 0.6.
        float shadow = mAlpha1 * (1 - l);
        float highlight = mAlpha2 * l;
        float keep = 1 - shadow - highlight;
        int result = c & 0xff000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float v = ((c >> shift) & 0xff) * keep + ((mColor1 >> shift) & 0xff) * shadow
                    + ((mColor2 >> shift) & 0xff) * highlight;
            result |= PixelUtils.clamp(Math.round(v)) << shift;
        }
        return result;
    }
}
