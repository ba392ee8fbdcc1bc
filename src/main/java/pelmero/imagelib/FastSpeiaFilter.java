package pelmero.imagelib;

import android.graphics.Bitmap;

/**
 * Tones each pixel's luminance toward one colour: black stays black, mid-grey becomes the tone
 * and white stays white. The contrast factor stretches the luminance about mid-grey first.
 */
public class FastSpeiaFilter extends PointFilter {
    private static final int SEPIA = 0x704214;
    private int mToneColor;
    private float mContrast = 1.0f;
    private int[] mTable;

    public FastSpeiaFilter() {
        this(SEPIA);
    }

    public FastSpeiaFilter(int toneColor) {
        mToneColor = toneColor;
    }

    public void setContrast(float contrast) {
        mContrast = contrast;
    }

    private int[] makeTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int l = PixelUtils.clamp(Math.round((i - 128) * mContrast + 128));
            int rgb = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int tone = (mToneColor >> shift) & 0xff;
                int c = (l < 128) ? tone * l / 128 : tone + (255 - tone) * (l - 128) / 127;
                rgb |= c << shift;
            }
            table[i] = rgb;
        }
        return table;
    }

    @Override
    public Bitmap filter(Bitmap src, Bitmap dst) {
        mTable = makeTable();
        return super.filter(src, dst);
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        return (rgb & 0xff000000) | mTable[PixelUtils.brightness(rgb)];
    }
}
