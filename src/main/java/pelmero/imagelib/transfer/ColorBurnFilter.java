package pelmero.imagelib.transfer;

/**
 * The colour-burn blend of a constant colour over each pixel, mixed with the original by opacity.
 */
public class ColorBurnFilter extends ColorBlendFilter {

    public ColorBurnFilter(int color, float opacity) {
        super(color, opacity);
    }

    @Override
    protected int blend(int base, int blend) {
        return (blend == 0) ? 0 : Math.max(0, 255 - (255 - base) * 255 / blend);
    }
}
