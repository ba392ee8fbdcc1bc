package pelmero.actionsnap.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import pelmero.actionsnap.free.CameraView;
import pelmero.stubs.MediaStoreProvider;

/** What a device gives the app: a back camera, a DCIM folder and a media store. */
public final class Device {
	public static final int FRAME_W = 640;
	public static final int FRAME_H = 480;

	public static void setUp() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Background work of the tasks runs where it is started; results still post to the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static PreferencesWrapper pref() {
		return new PreferencesWrapper(RuntimeEnvironment.getApplication());
	}

	public static GestureCamApplication app() {
		return (GestureCamApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs what the main thread has queued. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static ActivityController<CameraView> launchCamera() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), CameraView.class.getName());
		return Robolectric.buildActivity(CameraView.class, launch).setup();
	}

	public static Camera camera(CameraViewBase activity) {
		return ReflectionHelpers.getField(activity, "mCamera");
	}

	/** The surface of the camera screen's preview comes up, as the window system would do it. */
	public static void createSurface(Preview preview) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** An NV21 preview frame: a luma ramp with a constant bluish chroma. */
	public static byte[] frame() {
		byte[] nv21 = new byte[FRAME_W * FRAME_H * 3 / 2];
		for (int y = 0; y < FRAME_H; y++) {
			for (int x = 0; x < FRAME_W; x++) {
				nv21[y * FRAME_W + x] = (byte) (16 + x * 219 / FRAME_W);
			}
		}
		for (int i = FRAME_W * FRAME_H; i < nv21.length; i += 2) {
			nv21[i] = (byte) 110;
			nv21[i + 1] = (byte) 160;
		}
		return nv21;
	}

	public static byte[] jpeg(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(200, 120, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	public static int visibility(android.app.Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * Shoots the pictures of an image mode on the camera screen in timer mode and returns the
	 * intent that opens the result screen.
	 */
	public static Intent capture(int mode) {
		pref().setImageMode(mode);
		ActivityController<CameraView> controller = launchCamera();
		CameraViewBase camera = controller.get();
		click(camera, R.id.takePhotoButton);
		for (int i = pref().getPictureNum(); i > 0; i--) {
			shadowOf(camera(camera)).invokePreviewCallback(frame());
			idleFor(600);
		}
		// The result screen comes to the front.
		controller.pause().stop();
		return shadowOf(camera).getNextStartedActivity();
	}
}
