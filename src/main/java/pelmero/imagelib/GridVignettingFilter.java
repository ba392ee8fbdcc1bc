package pelmero.imagelib;

/**
 * Darkens each cell of a rows x cols collage toward its corners. Within a cell the distance from
 * the centre runs from 0 to 1 at the corners; past the start the darkening grows to the strength.
 */
public class GridVignettingFilter extends PointFilter {
    private float mStart = 0.5f;
    private float mStrength = 1.0f;
    private float[] mDx2;
    private float[] mDy2;

    public void setParam(float start, float strength) {
        mStart = start;
        mStrength = strength;
    }

    public void initialize(int w, int h, int rows, int cols) {
        mDx2 = squaredOffsets(w, cols);
        mDy2 = squaredOffsets(h, rows);
    }

    /** Each position's squared distance from its cell's centre, half a cell being 1. */
    private static float[] squaredOffsets(int size, int cells) {
        float[] d = new float[size];
        float cell = size * 1.0f / cells;
        for (int i = 0; i < size; i++) {
            float inCell = i - (int) (i / cell) * cell;
            float o = (inCell + 0.5f) / cell * 2 - 1;
            d[i] = o * o;
        }
        return d;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        float d = (float) Math.sqrt((mDx2[x] + mDy2[y]) / 2);
        if (d <= mStart) {
            return rgb;
        }
        float t = (d - mStart) / (1 - mStart);
        float f = 1 - mStrength * Math.min(1f, t * t);
        int r = (int) (((rgb >> 16) & 0xff) * f);
        int g = (int) (((rgb >> 8) & 0xff) * f);
        int b = (int) ((rgb & 0xff) * f);
        return (rgb & 0xff000000) | (r << 16) | (g << 8) | b;
    }
}
