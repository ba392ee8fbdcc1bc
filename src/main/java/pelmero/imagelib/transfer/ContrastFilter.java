/*
 * One table serves all three channels. Centring on 127.5 makes the stretch symmetric: 0 maps to
 * -38, clamped to 0, and 255 maps to 293, clamped to 255.
 */
package pelmero.imagelib.transfer;

import pelmero.imagelib.PixelUtils;

/**
 * Stretches each channel about mid-grey by a fixed factor.
 */
public class ContrastFilter extends TransferFilter {
    private static final float CONTRAST = 1.3f;

    @Override
    protected void initialize() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = PixelUtils.clamp(Math.round((i - 127.5f) * CONTRAST + 127.5f));
        }
        rTable = gTable = bTable = table;
    }
}
