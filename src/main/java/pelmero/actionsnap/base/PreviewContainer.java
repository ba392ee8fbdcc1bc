/*
 * Hosts a camera preview view and an overlay view on top of it, and fits both children into a
 * centred box with a 4:3 shape when the orientation is 0 and a 3:4 shape otherwise. setCamera
 * records the orientation, passes it to the overlay, marks that a layout is needed and asks for
 * one, then hands the camera to the preview. onLayout redoes the placement only when the bounds
 * changed or that mark is set.
 */
package pelmero.actionsnap.base;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PreviewContainer extends ViewGroup {
	private static final String TAG = "PreviewContainer";
	
	List<Camera.Size> mSupportedPreviewSizes;
	Camera.Size previewSize;
	Preview mPreview;
	PreviewOverlay mOverlay;
	int mOrientation;
	/**
	 * Forces onLayout to place the children again even when the bounds are unchanged; it is set at
	 * construction and on each non-null setCamera, and cleared once placement runs.
	 */
	boolean mNeedLayout;
	
	public PreviewContainer(Context context) {
        super(context);
        initView(context);
    }
	
	public PreviewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
	
	public PreviewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
	
	private void initView(Context context) {
		mOrientation = 0;
		mNeedLayout = true;
		mPreview = new Preview(context);
		// Order matters: the preview becomes child 0 and the overlay child 1, which is how
		// onLayout finds them.
		addView(mPreview);
		mOverlay = new PreviewOverlay(context);
		addView(mOverlay);
	}
	
	public Preview getPreview() {
		return mPreview;
	}
	
	public void setCamera(Camera camera) {
		setCamera(camera, 0);
	}
	
	public void setCamera(Camera camera, int orientation) {
		// A null camera leaves the layout state alone but is still passed on to the preview.
		if (camera != null) {
			mNeedLayout = true;
			mOverlay.setOrientation(orientation);
			mOrientation = orientation;
			requestLayout();
			invalidate();
		}
		mPreview.setCamera(camera);
	}
	
	public void setOverlayRatio(int w, int h) {
		mOverlay.setRatio(w,h);
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(TAG, String.format("onLayout ltrb %d %d: %d %d %d %d", changed?1:0, mNeedLayout?1:0, l, t, r, b));
        mOverlay.invalidate();
        if ((changed || mNeedLayout) && (getChildCount() > 0)) {
        	mNeedLayout = false;
            View child = getChildAt(0);
            View overlay = null;
            if (getChildCount() > 1) {
            	overlay = getChildAt(1);
            }

            // Sizes are relative to this view, so the children are laid out from 0,0 rather than
            // from l,t.
            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;

            // Example: width 1920, height 1080, orientation 0 gives previewHeight 1440, which
            // exceeds 1080, so the height becomes 1080 and the width 1440.
            if (mOrientation == 0) {
            	// set to 4/3 ratio
            	previewHeight = previewWidth * 3 / 4;
                if (previewHeight > height) {
                    previewHeight = height;
                    previewWidth = previewHeight * 4 / 3;
                }
            } else {
            	// set to 3/4 ratio
            	previewHeight = previewWidth * 4 / 3;
                if (previewHeight > height) {
                    previewHeight = height;
                    previewWidth = previewHeight * 3 / 4;
                }
            }
            
            Log.d(TAG, String.format("preview: %d %d", previewWidth, previewHeight));
            // Only one axis gets margins, and the children keep the full other dimension; in the
            // example above paddingX is (1920 - 1440) / 2 = 240, so both children span 240 to 1680
            // across the full height.
            if (width > previewWidth) {
            	// empty margin at left and right
                int paddingX = (width - previewWidth) / 2;
                child.layout(paddingX, 0, width - paddingX, height);
                overlay.layout(paddingX, 0, width - paddingX, height);
            } else { 
            	// empty margin at up and bottom
                int paddingY = (height - previewHeight) / 2;
                child.layout(0, paddingY, width, height - paddingY);
                overlay.layout(0, paddingY, width, height - paddingY);
            }
            overlay.invalidate();
        }
    }
}
