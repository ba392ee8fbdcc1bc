/*
 * Wraps one image that is either raw YUV420SP bytes of known size or a file path, and produces a
 * Bitmap on demand. The decoded bitmap is cached in bmp. For file sources the stored width and
 * height are overwritten with the decoded size, which then bounds the next decode. reset recycles
 * the cached bitmap, and clear also drops the raw bytes and the scratch buffer.
 */
package pelmero.actionsnap.base;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import pelmero.imagelib.ImageUtil;

public class ImageProxy {
    private static final String TAG = "ImageProxy";
    int width;
    int height;
    int orientation;
    byte[] yuv;
    /**
     * Optional caller-supplied scratch array for the YUV-to-RGB conversion, set through setBuffer.
     */
    int[] buffer;
    Bitmap bmp;
    String path;

    public ImageProxy(String filePath, int maxSide) {
        this(filePath, maxSide, 0);
    }

    public ImageProxy(String filePath, int maxSide, int orientation) {
        path = filePath;
        // Only the bounds are read here: bound[0] becomes width and bound[1] height.
        int[] bound = ImageUtil.getImageBound(filePath, maxSide);
        width = bound[0];
        height = bound[1];
        this.orientation = orientation;
        Log.d(TAG, String.format("init %d %d", width, height));
    }

    public ImageProxy(byte[] yuvData, int w, int h) {
        this(yuvData, w, h, 0);
    }

    public ImageProxy(byte[] yuvData, int w, int h, int orientation) {
        yuv = yuvData;
        width = w;
        height = h;
        this.orientation = orientation;
        path = null;
    }

    public Bitmap getBitmap() {
        // File sources are decoded again on every call, bounded by the longer stored side.
        if (this.path != null) {
            return getBitmapFromPath();
        }
        else {
            if (bmp == null) {
                int[] rgb = ImageUtil.decodeYUV420SP(yuv, width, height, buffer);
                bmp = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
            }
            return bmp;
        }
    }

    public Bitmap getBitmap(Matrix matrix) {
        // Decodes again when no bitmap is cached or its size differs from the stored size, as
        // after an earlier scaled copy.
        if ((path != null) && ((bmp == null) || (bmp.getWidth() != width) || (bmp.getHeight() != height))) {
            bmp = getBitmapFromPath();
        }
        else if ((bmp == null) || (bmp.getWidth() != width) || (bmp.getHeight() != height)) {
            int[] rgb = ImageUtil.decodeYUV420SP(yuv, width, height, buffer);
            bmp = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
        }

        // The transformed copy replaces the cache, so its size feeds the next check.
        bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
        return bmp;
    }

    public Bitmap getBitmap(int w, int h) {
        if (path != null) {
            getBitmapFromPath((w > h) ? w : h);
        }
        // Scale comes from widths alone and applies to both axes; width 1600 and w 800 give 0.5.
        float scale = w * 1f / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return getBitmap(matrix);
    }

    public Bitmap getBitmapByRatio(int ratioWidth, int ratioHeight) {
        // A ratio width of zero or less returns the whole bitmap uncropped.
        return (ratioWidth > 0) ? ImageUtil.cropCenter(getBitmap(), ratioWidth, ratioHeight) : getBitmap();
    }

    public int[] getBitmapSizeByRatio(int ratioWidth, int ratioHeight) {
        return ImageUtil.cropCenterSize(getWidth(), getHeight(), ratioWidth, ratioHeight);
    }

    private Bitmap getBitmapFromPath(int maxSide) {
        bmp = ImageUtil.smartDecode(path, maxSide);
        if (bmp != null) {
            width = bmp.getWidth();
            height = bmp.getHeight();
        }

        return bmp;
    }

    private Bitmap getBitmapFromPath() {
        return getBitmapFromPath((width > height) ? width : height);
    }

    public void reset() {
        if (bmp != null)
        {
            bmp.recycle();
            bmp = null;
        }
    }

    public void clear() {
        reset();
        yuv = null;
        buffer = null;
    }

    public ImageProxy setBuffer(int[] buf) {
        buffer = buf;
        return this;
    }

    public int getWidth() {
        // Once a bitmap is cached, its real size takes precedence over the stored one.
        return (bmp == null) ? width : bmp.getWidth();
    }

    public int getHeight() {
        return (bmp == null) ? height : bmp.getHeight();
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean needDecode()
    {
        return (yuv != null);
    }
}
