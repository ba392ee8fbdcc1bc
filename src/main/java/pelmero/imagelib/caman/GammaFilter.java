package pelmero.imagelib.caman;

import pelmero.imagelib.transfer.TransferFilter;

/**
 * Gamma correction, v' = v^gamma on 0..1: below 1 brightens, above 1 darkens.
 */
public class GammaFilter extends TransferFilter {
    private float mGamma;

    public GammaFilter(float gamma) {
        mGamma = gamma;
    }

    /** Builds the lookup table; filter builds it when this was not called. */
    @Override
    public void initialize() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = (int) Math.round(Math.pow(i / 255.0, mGamma) * 255);
        }
        rTable = gTable = bTable = table;
    }
}
