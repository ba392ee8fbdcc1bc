package pelmero.imagelib.transfer;

/**
 * The colour-dodge blend of a constant colour over each pixel, mixed with the original by opacity.
 */
public class ColorDodgeFilter extends ColorBlendFilter {

    public ColorDodgeFilter(int color, float opacity) {
        super(color, opacity);
    }

    @Override
    protected int blend(int base, int blend) {
        return (blend == 255) ? 255 : Math.min(255, base * 255 / (255 - blend));
    }
}
