package pelmero.imagelib.transfer;

/**
 * The colour-burn blend of a constant colour over each pixel, mixed with the original by opacity.
 */
public class ColorBurnFilter extends TransferFilter {
    private int mColor;
    private float mOpacity;

    public ColorBurnFilter(int color, float opacity) {
        mColor = color;
        mOpacity = opacity;
    }

    private int[] table(int blend) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = (blend == 0) ? 0 : Math.max(0, 255 - (255 - i) * 255 / blend);
        }
        return mix(table, mOpacity);
    }

    @Override
    protected void initialize() {
        gTable = table((mColor >> 8) & 0xff);
        bTable = table(mColor & 0xff);
        rTable = table((mColor >> 16) & 0xff);
    }
}
