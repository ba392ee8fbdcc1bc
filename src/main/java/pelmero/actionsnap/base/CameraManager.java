/*
 * Opens a camera by index and records whether it faces the front and which display orientation it
 * was given, for callers to read after each open. Before Gingerbread there is only the default
 * camera to open. On a fixed list of device models the front camera is then chosen through a
 * "camera-id" parameter.
 */
package pelmero.actionsnap.base;

import android.hardware.Camera;
import android.os.Build;

public class CameraManager {
	private static final int SDK = Build.VERSION.SDK_INT;
	private static final String[] FRONT_CAMERA_FROYO_MODELS = new String[] {
		"SHW-M180L", "SHW-M180K", "SPH-P100",
		"SHW-M180S", "SGH-T849", "GT-P1000",
		"SCH-I800", "GT-P1000R", "GT-P1000T",
		"GT-P1000M", "GT-P1000N", "GT-P1000L",
		"SC-01C"
	};

	private boolean mIsFrontFacingCamera = false;
	private int mDisplayOrientation = 0;

	public Camera open(int cameraId) {
		// Reset on every call so flags from an earlier camera never carry over.
		mIsFrontFacingCamera = false;
		mDisplayOrientation = 0;

		Camera camera;
		if (SDK < Build.VERSION_CODES.GINGERBREAD) {
			camera = Camera.open();

			if (SDK >= Build.VERSION_CODES.FROYO && haveFrontCameraFroyo()) {
				Camera.Parameters p = camera.getParameters();

				if (cameraId > 0) {
					// The index is shifted by one for the parameter, so cameraId 1 is sent as 2.
					p.set("camera-id", cameraId + 1);
					camera.setParameters(p);
					mDisplayOrientation = 270;
					camera.setDisplayOrientation(mDisplayOrientation);
					mIsFrontFacingCamera = true;
				}
			}
		}
		else {
			camera = Camera.open(cameraId);

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mIsFrontFacingCamera = true;
			}
		}

		return camera;
	}

	public int getDisplayOrientation() {
		return mDisplayOrientation;
	}

	public boolean isFrontFacingCamera() {
		return mIsFrontFacingCamera;
	}

	public static boolean haveFrontCameraFroyo() {
		boolean found = false;
		String model = Build.MODEL;
		for(String m : FRONT_CAMERA_FROYO_MODELS) {
			if (model.equals(m)) {
				found = true;
				break;
			}
		}

		return found;
	}

	public static int getNumberOfCameras() {
		// Before Gingerbread the count is 2 for listed models and 1 otherwise.
		return ((SDK < Build.VERSION_CODES.GINGERBREAD)
				? ((haveFrontCameraFroyo()) ? 2 : 1) : Camera.getNumberOfCameras());
	}
}
