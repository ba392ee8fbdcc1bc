package pelmero.actionsnap.base;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import pelmero.stubs.MediaStoreProvider;

/** What a device gives the app: a back camera, a DCIM folder and a media store. */
public final class Device {
	public static void setUp() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** Runs what the main thread has queued, waiting for background tasks to post back. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
