package pelmero.imagelib.transfer;

/**
 * Maps red, green and blue through their own curves.
 */
public class CurvesFilter extends TransferFilter {
    private Curve[] mCurves = {new Curve(), new Curve(), new Curve()};

    /** The curves for red, green and blue, in that order. */
    public void setCurves(Curve[] curves) {
        mCurves = curves;
        rTable = null;
    }

    public void setCurve(Curve curve) {
        setCurves(new Curve[] {curve, curve, curve});
    }

    @Override
    protected void initialize() {
        rTable = mCurves[0].makeTable();
        gTable = mCurves[1].makeTable();
        bTable = mCurves[2].makeTable();
    }
}
