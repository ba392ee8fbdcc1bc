/*
 * Converts each pixel from RGB to hue, saturation and value on 0..1, applies the shift and both
 * factors, then converts back, keeping alpha. The hue wraps around, so a shift of 0.5 turns pure
 * red into cyan: hue 0 becomes 0.5, which is sector 3 with f 0 and gives {0, v, v}.
 */
package pelmero.imagelib;

/**
 * Turns the hue by a fraction of a full turn and scales saturation and value.
 */
public class HsvFilter extends PointFilter {
    private float mHueShift;
    private float mSaturationFactor;
    private float mValueFactor;

    public HsvFilter(float hueShift, float saturationFactor, float valueFactor) {
        mHueShift = hueShift;
        mSaturationFactor = saturationFactor;
        mValueFactor = valueFactor;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = 0;
        // A zero delta means grey: the hue stays 0 and s comes out 0, so greys keep their value
        // and the hue shift cannot tint them.
        if (delta > 0) {
            if (max == r) {
                hue = (g - b) / delta;
            } else if (max == g) {
                hue = 2 + (b - r) / delta;
            } else {
                hue = 4 + (r - g) / delta;
            }
            // Before this division the hue is in sixths of a turn. The red branch can give down to
            // -1, so the result can be negative, for example -1/6 for magenta.
            hue /= 6;
        }
        float s = max == 0 ? 0 : Math.min(1f, delta / max * mSaturationFactor);
        float v = Math.min(1f, max * mValueFactor);
        hue += mHueShift;
        // Subtracting the floor wraps any hue, whether negative or past 1, into 0..1. For example,
        // -0.1 becomes 0.9, and it is then scaled to 0..6 for the sector lookup.
        hue = (hue - (float) Math.floor(hue)) * 6;
        // The % 6 sends a value that rounding brings to exactly 6 back to sector 0.
        int sector = (int) hue % 6;
        float f = hue - (int) hue;
        float p = v * (1 - s);
        float q = v * (1 - s * f);
        float t = v * (1 - s * (1 - f));
        float[] c;
        switch (sector) {
        case 0: c = new float[] {v, t, p}; break;
        case 1: c = new float[] {q, v, p}; break;
        case 2: c = new float[] {p, v, t}; break;
        case 3: c = new float[] {p, q, v}; break;
        case 4: c = new float[] {t, p, v}; break;
        default: c = new float[] {v, p, q}; break;
        }
        return (rgb & 0xff000000) | (Math.round(c[0] * 255) << 16)
                | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
    }
}
