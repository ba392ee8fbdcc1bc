package pelmero.imagelib.transfer;

import android.graphics.Bitmap;

import pelmero.imagelib.PointFilter;

/**
 * Maps each colour channel through its own 256-entry table, built by initialize() when filter
 * runs before anyone built them.
 */
public abstract class TransferFilter extends PointFilter {
    protected int[] rTable, gTable, bTable;

    protected abstract void initialize();

    @Override
    public Bitmap filter(Bitmap src, Bitmap dst) {
        if (rTable == null) {
            initialize();
        }
        return super.filter(src, dst);
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        return (rgb & 0xff000000) | (rTable[(rgb >> 16) & 0xff] << 16)
                | (gTable[(rgb >> 8) & 0xff] << 8) | bTable[rgb & 0xff];
    }

    /** Mixes a table toward the identity: opacity 1 keeps it, 0 gives the original. */
    protected static int[] mix(int[] table, float opacity) {
        for (int i = 0; i < 256; i++) {
            table[i] = Math.round(i + (table[i] - i) * opacity);
        }
        return table;
    }
}
