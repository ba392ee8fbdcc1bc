package pelmero.imagelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {

    /**
     * Converts an NV21 camera frame (a w x h luma plane, then interleaved V and U at half
     * resolution) to ARGB pixels. The buffer is reused when it holds at least w * h pixels.
     */
    public static int[] decodeYUV420SP(byte[] nv21, int w, int h, int[] buffer) {
        int frameSize = w * h;
        int[] rgb = (buffer != null && buffer.length >= frameSize) ? buffer : new int[frameSize];
        for (int j = 0, yp = 0; j < h; j++) {
            int uvp = frameSize + (j >> 1) * w;
            int u = 0;
            int v = 0;
            for (int i = 0; i < w; i++, yp++) {
                int y = Math.max(0, (0xff & nv21[yp]) - 16);
                if ((i & 1) == 0) {
                    v = (0xff & nv21[uvp++]) - 128;
                    u = (0xff & nv21[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp18(y1192 + 1634 * v);
                int g = clamp18(y1192 - 833 * v - 400 * u);
                int b = clamp18(y1192 + 2066 * u);
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return rgb;
    }

    private static int clamp18(int c) {
        return c < 0 ? 0 : (c > 262143 ? 262143 : c);
    }

    /** The size that fits w x h into maxSide on its longer side, without enlarging. */
    private static int[] fitSize(int w, int h, int maxSide) {
        int longer = Math.max(w, h);
        if (longer <= maxSide) {
            return new int[] {w, h};
        }
        return new int[] {Math.max(1, Math.round(w * (float) maxSide / longer)),
                Math.max(1, Math.round(h * (float) maxSide / longer))};
    }

    /**
     * The {width, height} that smartDecode gives for the image at path, read without decoding the
     * pixels; {0, 0} when it can't be read.
     */
    public static int[] getImageBound(String path, int maxSide) {
        BitmapFactory.Options opts = readBounds(path);
        return (opts == null) ? new int[] {0, 0} : fitSize(opts.outWidth, opts.outHeight, maxSide);
    }

    /** The image's own size, read without decoding the pixels; null when it can't be read. */
    private static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return (opts.outWidth <= 0 || opts.outHeight <= 0) ? null : opts;
    }

    /**
     * Decodes the image at path with its longer side at most maxSide, subsampling while it is
     * read; null when it can't be read.
     */
    public static Bitmap smartDecode(String path, int maxSide) {
        BitmapFactory.Options opts = readBounds(path);
        if (opts == null) {
            return null;
        }
        int[] size = fitSize(opts.outWidth, opts.outHeight, maxSide);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        if (bmp == null) {
            return null;
        }
        if (bmp.getWidth() != size[0] || bmp.getHeight() != size[1]) {
            bmp = Bitmap.createScaledBitmap(bmp, size[0], size[1], true);
        }
        return bmp;
    }

    /** The largest centred crop of ratioW:ratioH. */
    public static Bitmap cropCenter(Bitmap bmp, int ratioW, int ratioH) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] size = cropCenterSize(w, h, ratioW, ratioH);
        return Bitmap.createBitmap(bmp, (w - size[0]) / 2, (h - size[1]) / 2, size[0], size[1]);
    }

    /** The size of cropCenter's result; {w, h} when ratioW is not above 0. */
    public static int[] cropCenterSize(int w, int h, int ratioW, int ratioH) {
        if (ratioW <= 0) {
            return new int[] {w, h};
        }
        int cw = w;
        int ch = (int) ((long) w * ratioH / ratioW);
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * ratioW / ratioH);
        }
        return new int[] {cw, ch};
    }

    public static Bitmap resizeBitmap(Bitmap bmp, int w, int h) {
        return Bitmap.createScaledBitmap(bmp, w, h, true);
    }
}
