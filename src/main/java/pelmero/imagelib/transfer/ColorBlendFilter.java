package pelmero.imagelib.transfer;

/**
 * A blend of a constant colour over each pixel, channel by channel, mixed with the original by
 * opacity.
 */
public abstract class ColorBlendFilter extends TransferFilter {
    private int mColor;
    private float mOpacity;

    protected ColorBlendFilter(int color, float opacity) {
        mColor = color;
        mOpacity = opacity;
    }

    /** The blended value of one channel, 0 to 255. */
    protected abstract int blend(int base, int blend);

    private int[] table(int blend) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = blend(i, blend);
        }
        return mix(table, mOpacity);
    }

    @Override
    protected void initialize() {
        rTable = table((mColor >> 16) & 0xff);
        gTable = table((mColor >> 8) & 0xff);
        bTable = table(mColor & 0xff);
    }
}
