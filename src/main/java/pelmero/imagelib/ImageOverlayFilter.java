/*
 * Overlays a bitmap onto an image at a fixed offset, one pixel at a time.
 */
package pelmero.imagelib;

import android.graphics.Bitmap;

public class ImageOverlayFilter extends PointFilter {
    Bitmap mBmp;
    int mW;
    int mH;
    int mOX;
    int mOY;

    public ImageOverlayFilter(Bitmap bmp, int x, int y) {
        mBmp = bmp;

        mW = bmp.getWidth();
        mH = bmp.getHeight();

        mOX = x;
        mOY = y;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        // Shifts into overlay coordinates: with offset (10, 5), image pixel (12, 7) reads overlay
        // pixel (2, 2), and pixels outside the bitmap pass through unchanged.
        x -= mOX;
        y -= mOY;
        if(x >= 0 && x < mW && y >= 0 && y < mH) {
            // Get overlay.
            rgb = PixelUtils.combinePixels(mBmp.getPixel(x, y), rgb, 1);
        }
        return rgb;
    }
}
