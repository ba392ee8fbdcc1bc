package pelmero.actionsnap.imagelib;

import pelmero.imagelib.transfer.TransferFilter;

/**
 * A warm sunrise tone: red and a little green lifted, blue held down.
 */
public class SunriseFilter extends TransferFilter {

    @Override
    protected void initialize() {
        rTable = new int[256];
        gTable = new int[256];
        bTable = new int[256];
        for (int i = 0; i < 256; i++) {
            rTable[i] = Math.min(255, Math.round(i * 1.1f + 20));
            gTable[i] = Math.min(255, Math.round(i * 0.98f + 8));
            bTable[i] = Math.round(i * 0.8f);
        }
    }
}
