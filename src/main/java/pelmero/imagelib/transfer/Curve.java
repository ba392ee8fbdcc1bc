/*
 * Stores the knots as two parallel arrays sorted by x. addKnot keeps them in order, which both the
 * binary search and makeTable's segment walk depend on. makeTable takes the secant slope of each
 * segment, limits the tangents so no segment overshoots its knots, and evaluates a cubic Hermite
 * at each of the 256 inputs.
 */
package pelmero.imagelib.transfer;

import java.util.Arrays;

import pelmero.imagelib.PixelUtils;

/**
 * A tone curve through knots in 0..1, (0,0) and (1,1) by default; makeTable gives a smooth
 * monotone cubic through them as 256 values.
 */
public class Curve {
    public float[] x = {0, 1};
    public float[] y = {0, 1};

    /** Adds a knot, or moves the knot already at that x. */
    public void addKnot(float kx, float ky) {
        // binarySearch only works while x is in ascending order.
        int i = Arrays.binarySearch(x, kx);
        if (i >= 0) {
            y[i] = ky;
            return;
        }
        // For a missing key, binarySearch returns -(insertion point) - 1. This line turns that
        // back into the index where the new knot goes.
        i = -i - 1;
        int n = x.length;
        float[] nx = new float[n + 1];
        float[] ny = new float[n + 1];
        System.arraycopy(x, 0, nx, 0, i);
        System.arraycopy(y, 0, ny, 0, i);
        nx[i] = kx;
        ny[i] = ky;
        System.arraycopy(x, i, nx, i + 1, n - i);
        System.arraycopy(y, i, ny, i + 1, n - i);
        x = nx;
        y = ny;
    }

    public void addIntKnot(int kx, int ky) {
        addKnot(kx / 255f, ky / 255f);
    }

    public int[] makeTable() {
        int n = x.length;
        float[] d = new float[n - 1];
        for (int k = 0; k < n - 1; k++) {
            // Two knots at the same x would divide by zero here. addKnot moves an existing knot
            // instead of adding a duplicate.
            d[k] = (y[k + 1] - y[k]) / (x[k + 1] - x[k]);
        }
        // Fritsch-Carlson tangents keep each segment between its knots.
        float[] m = new float[n];
        m[0] = d[0];
        m[n - 1] = d[n - 2];
        for (int k = 1; k < n - 1; k++) {
            // A tangent of 0 at a local peak or valley stops the curve rising past it.
            m[k] = (d[k - 1] * d[k] <= 0) ? 0 : (d[k - 1] + d[k]) / 2;
        }
        for (int k = 0; k < n - 1; k++) {
            if (d[k] == 0) {
                m[k] = 0;
                m[k + 1] = 0;
            } else {
                float a = m[k] / d[k];
                float b = m[k + 1] / d[k];
                float s = a * a + b * b;
                // When a² + b² exceeds 9, both tangents are scaled onto the circle of radius 3,
                // which keeps the segment monotone.
                if (s > 9) {
                    float t = 3 / (float) Math.sqrt(s);
                    m[k] = t * a * d[k];
                    m[k + 1] = t * b * d[k];
                }
            }
        }
        int[] table = new int[256];
        int k = 0;
        for (int i = 0; i < 256; i++) {
            float xi = i / 255f;
            // k only moves forward because xi only rises. It stops at the last segment, n - 2, so
            // inputs past the last knot still use that segment.
            while (k < n - 2 && xi > x[k + 1]) {
                k++;
            }
            float h = x[k + 1] - x[k];
            // Clamping t means inputs outside the knot range take the end value. For example, with
            // the first knot at x 0.2, an input of 0.1 gives t 0 and so y[0].
            float t = Math.max(0, Math.min(1, (xi - x[k]) / h));
            float t2 = t * t;
            float t3 = t2 * t;
            float v = (2 * t3 - 3 * t2 + 1) * y[k] + (t3 - 2 * t2 + t) * h * m[k]
                    + (-2 * t3 + 3 * t2) * y[k + 1] + (t3 - t2) * h * m[k + 1];
            table[i] = PixelUtils.clamp(Math.round(v * 255));
        }
        return table;
    }
}
