package pelmero.actionsnap.base;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. The preview starts once both the surface and the camera are there,
 * and stops when the surface goes or the camera is set to null.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Preview";

	private Camera mCamera;
	private boolean mHasSurface;
	private boolean mPreviewing;

	public Preview(Context context) {
		super(context);
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCamera(Camera camera) {
		if (camera == null) {
			stopPreview();
		}
		mCamera = camera;
		startPreview();
	}

	private void startPreview() {
		if (mCamera != null && mHasSurface && !mPreviewing) {
			try {
				mCamera.setPreviewDisplay(getHolder());
			} catch (IOException e) {
				Log.d(TAG, "setPreviewDisplay failed", e);
			}
			mCamera.startPreview();
			mPreviewing = true;
		}
	}

	private void stopPreview() {
		if (mCamera != null && mPreviewing) {
			try {
				mCamera.stopPreview();
			} catch (RuntimeException e) {
				// The camera may have been released already.
				Log.d(TAG, "stopPreview failed", e);
			}
		}
		mPreviewing = false;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
		mHasSurface = false;
	}
}
