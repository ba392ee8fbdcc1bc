package pelmero.actionsnap.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws four semi-transparent yellow corner marks around the largest box of the set ratio that
 * fits centred in the view. The width and height of that ratio are swapped when the orientation is
 * not 0. The view's size is taken in onLayout and used in onDraw.
 */
class PreviewOverlay extends View {
	private static final String TAG = "PreviewOverlay";
	private static final int HALF_STROKE_WIDTH = 2;
	/**
	 * An odd width of 5 pixels, so the stroke spreads HALF_STROKE_WIDTH on each side of its centre
	 * line.
	 */
	private static final int STROKE_WIDTH = 2 * HALF_STROKE_WIDTH + 1;
	private int mW, mH;
	private int mOrientation;
	private Paint mPaint, mPaintBg;
	private int mRatioW, mRatioH;

	public PreviewOverlay(Context context) {
		super(context);

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setARGB(153, 255, 255, 0);
		mPaint.setStrokeWidth(STROKE_WIDTH);

		mPaintBg = new Paint();
		mPaintBg.setStyle(Paint.Style.FILL);
		mPaintBg.setARGB(102, 0, 0, 0);

		mRatioW = 1;
		// A 1:1 ratio is the default until setRatio is called.
		mRatioH = 1;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		mW = r - l;
		mH = b - t;
		super.onLayout(changed, l, t, r, b);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int nw, nh;
		int ratioW, ratioH;
		if (mOrientation == 0) {
			ratioW = mRatioW;
			ratioH = mRatioH;
		} else {
			ratioW = mRatioH;
			ratioH = mRatioW;
		}
		// fit the largest area of the given ratio into the view
		nh = mH;
		nw = nh * ratioW / ratioH;
		if (nw > mW) {
			nw = mW;
			nh = nw * ratioH / ratioW;
		}

		// Each corner arm is a quarter of the box's shorter side, so 202 pixels in the example
		// above.
		final int h = (nw < nh ? nw : nh) / 4;
		final int horPadding = (mW - nw) / 2;
		final int verPadding = (mH - nh) / 2;

		final int l = horPadding;
		// The right and bottom edges are pulled in by half a stroke so that those lines stay
		// inside the view.
		final int r = mW - horPadding - HALF_STROKE_WIDTH;
		final int t = verPadding;
		final int b = mH - verPadding - HALF_STROKE_WIDTH;

		// Each call draws two segments meeting at one corner: a vertical arm, then a horizontal
		// arm.
		canvas.drawLines(new float[] { l, t + h, l, t, l, t, l + h, t }, mPaint);
		canvas.drawLines(new float[] { r, t + h, r, t, r, t, r - h, t }, mPaint);
		canvas.drawLines(new float[] { l, b - h, l, b, l, b, l + h, b }, mPaint);
		canvas.drawLines(new float[] { r, b - h, r, b, r, b, r - h, b }, mPaint);

		super.onDraw(canvas);
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		invalidate();
	}

	public void setRatio(int w, int h) {
		mRatioW = w;
		mRatioH = h;
		invalidate();
	}
}
