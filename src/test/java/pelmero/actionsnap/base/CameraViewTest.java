/*
 * Runs the camera activity under Robolectric. Each test launches it through the Device helpers,
 * drives the shadow camera's preview, autofocus and JPEG callbacks, and checks view visibility,
 * stored preferences, started intents and the files written. Preferences set before a launch
 * choose the mode, the interval and the frame ratio that the activity shows.
 */
package pelmero.actionsnap.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import pelmero.actionsnap.free.CameraView;
import pelmero.actionsnap.free.ResultImageView;
import pelmero.stubs.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

	@Before
	public void setUp() {
		Device.setUp();
	}

	/**
	 * Reads the frame ratio of the preview container's second child through reflection on its
	 * private fields, returned as {width, height}.
	 */
	private static int[] overlayRatio(CameraViewBase activity) {
		PreviewContainer container = (PreviewContainer) activity.findViewById(R.id.preview);
		View overlay = container.getChildAt(1);
		return new int[] {ReflectionHelpers.<Integer>getField(overlay, "mRatioW"),
				ReflectionHelpers.<Integer>getField(overlay, "mRatioH")};
	}

	@Test
	public void opensWithPreviewOverlayAndChangesetOnNewVersion() {
		// The camera opens without previewing. Only creating the surface starts the preview, with
		// a display attached.
		CameraView activity = Device.launchCamera().get();
		Camera camera = Device.camera(activity);
		assertFalse(shadowOf(camera).isPreviewing());
		Device.createSurface(((PreviewContainer) activity.findViewById(R.id.preview)).getPreview());
		assertTrue(shadowOf(camera).isPreviewing());
		assertNotNull(shadowOf(camera).getPreviewDisplay());

		// Mode 0 is the 4x1 strip, framed 12:4.
		assertArrayEquals(new int[] {12, 4}, overlayRatio(activity));
		// The first launch on a new version shows the changeset dialog and records the version.
		// After the dialog state is reset, a second launch shows none.
		AlertDialog changeset = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New features", shadowOf(changeset).getTitle().toString());
		assertEquals("1.1", Device.pref().getLastLaunchVersion());

		ShadowAlertDialog.reset();
		Device.launchCamera();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void timerModeTakesAFramePerIntervalAndOpensTheResult() {
		Device.pref().setImageMode(1); // 2x2
		CameraView activity = Device.launchCamera().get();
		Camera camera = Device.camera(activity);
		Device.click(activity, R.id.takePhotoButton);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.timerModeButtons));
		assertEquals(View.GONE, Device.visibility(activity, R.id.basicButtons));

		// Mode 1 has four cells. Each of the first three frames is followed by the interval
		// passing, with no result opened yet.
		for (int i = 0; i < 3; i++) {
			shadowOf(camera).invokePreviewCallback(Device.frame());
			assertNull(shadowOf(activity).getNextStartedActivity());
			Device.idleFor(600); // the first interval, 500 ms
			assertEquals("0.0", ((TextView) activity.findViewById(R.id.countDownText)).getText().toString());
		}
		// The fourth frame fills the last cell. Idling lets the collage be saved and the result
		// screen be started.
		shadowOf(camera).invokePreviewCallback(Device.frame());
		Device.idle();

		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultImageView.class.getName(), result.getComponent().getClassName());
		// oriUri is a plain file in the cache directory holding the bordered collage. resultUri is
		// a media-store entry whose path is the titled JPEG in the app's directory.
		String plain = Uri.parse(result.getStringExtra("oriUri")).getPath();
		assertEquals(Device.app().getCacheDir(), new File(plain).getParentFile());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(plain, bounds);
		// Two 640x480 cells a side with three 3px borders.
		assertEquals(2 * 640 + 9, bounds.outWidth);
		assertEquals(2 * 480 + 9, bounds.outHeight);

		String effect = ImageManager.getRealPathFromURI(activity.getContentResolver(),
				Uri.parse(result.getStringExtra("resultUri")));
		assertEquals(new File(Device.app().getDir(), result.getStringExtra("title") + ".jpg").getPath(), effect);
		assertTrue(new File(effect).isFile());
		assertTrue(new File(Uri.parse(result.getStringExtra("thumbUri")).getPath()).isFile());
		assertEquals(0, result.getIntExtra("orientation", -1));
	}

	@Test
	public void manualModeTakesAFramePerTapAndCancelReturnsToIdle() {
		Device.pref().setImageMode(1);
		// Interval 4 selects manual mode, where each tap on the mode's shot button takes one
		// frame.
		Device.pref().setTimeInterval(4); // Manual
		CameraView activity = Device.launchCamera().get();
		Camera camera = Device.camera(activity);
		TextView count = (TextView) activity.findViewById(R.id.customModeCountDownText);

		Device.click(activity, R.id.takePhotoButton);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.customModeButtons));
		shadowOf(camera).invokePreviewCallback(Device.frame());
		// The counter shows the frames left out of the four cells.
		assertEquals("3/4", count.getText().toString());
		Device.click(activity, R.id.customModeTakePhotoButton);
		shadowOf(camera).invokePreviewCallback(Device.frame());
		assertEquals("2/4", count.getText().toString());
		assertEquals(2, Device.app().getImages().size());

		Device.click(activity, R.id.customModeCancelButton);
		assertEquals(View.GONE, Device.visibility(activity, R.id.customModeButtons));
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.basicButtons));
		// Cancelling drops the frames kept so far and opens no result.
		assertEquals(0, Device.app().getImages().size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void singleHdModeFocusesTakesAPictureAndSavesIt() {
		Device.pref().setImageMode(Util.SINGLE_IMAGE_MODE);
		CameraView activity = Device.launchCamera().get();
		Camera camera = Device.camera(activity);
		Device.click(activity, R.id.takePhotoButton);
		// Single mode first asks for autofocus and takes no picture until focus answers.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// The JPEG callback is read from the camera by reflection so that the test can hand it a
		// 1280x960 picture directly. Scaled by 1024/1280, that picture becomes 1024x768.
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
		jpeg.onPictureTaken(Device.jpeg(1280, 960), camera);
		Device.idle();

		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultImageView.class.getName(), result.getComponent().getClassName());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(Uri.parse(result.getStringExtra("oriUri")).getPath(), bounds);
		// The picture is read back at 1024 on its longer side, in a 3px border.
		assertEquals(1024 + 6, bounds.outWidth);
		assertEquals(768 + 6, bounds.outHeight);
	}

	@Test
	public void singleHdModeShootsAgainAfterAPauseMidShot() {
		Device.pref().setImageMode(Util.SINGLE_IMAGE_MODE);
		ActivityController<CameraView> controller = Device.launchCamera();
		CameraView activity = controller.get();
		// Paused while focusing: the released camera never answers.
		Device.click(activity, R.id.takePhotoButton);
		controller.pause().resume();
		// The camera is fetched again after each resume, because pausing releases the old one.
		Camera camera = Device.camera(activity);
		Device.click(activity, R.id.takePhotoButton);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// Paused with the picture asked for: it never comes.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		controller.pause().resume();
		camera = Device.camera(activity);
		Device.click(activity, R.id.takePhotoButton);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
		// The picture request reached the new camera once focus answered.
		assertNotNull(jpeg);

		// Paused while the picture is saved: the released camera is not started again.
		jpeg.onPictureTaken(Device.jpeg(1280, 960), camera);
		controller.pause();
		Device.idle();
		// When the save finishes after the pause, the camera stays released and its preview is not
		// restarted.
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void longPressAndCameraKeyShootWhileATapFocuses() {
		CameraView activity = Device.launchCamera().get();
		Camera camera = Device.camera(activity);
		View preview = ((PreviewContainer) activity.findViewById(R.id.preview)).getPreview();

		// A plain tap only focuses and leaves the basic buttons showing. A long press starts timer
		// mode the way the shot button does, and cancel returns to idle.
		preview.performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.basicButtons));

		preview.performLongClick();
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.timerModeButtons));
		Device.click(activity, R.id.cancelButton);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.basicButtons));

		final boolean[] passedOn = {false};
		// A receiver at priority -1 gets the ordered camera-button broadcast only if a higher
		// receiver lets it through. Timer mode starting while passedOn stays false shows the
		// activity took the key and kept it from that receiver.
		IntentFilter filter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
		filter.setPriority(-1);
		activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn[0] = true;
			}
		}, filter);
		activity.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		Device.idle();
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.timerModeButtons));
		assertFalse(passedOn[0]);
	}

	@Test
	public void modePickerAndRatioButtonChangeTheFrame() {
		CameraView activity = Device.launchCamera().get();
		Device.click(activity, R.id.modeButton);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.mode_setting_overlay));
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.mode_setting_container);
		assertEquals(4, rows.getChildCount()); // eight modes, two a row
		((LinearLayout) rows.getChildAt(0)).getChildAt(1).performClick(); // mode 1, 2x2
		assertEquals(1, Device.pref().getImageMode());
		assertEquals(View.GONE, Device.visibility(activity, R.id.mode_setting_overlay));
		assertEquals("2x2", ShadowToast.getTextOfLatestToast());
		// Mode 1 frames 4:3, against the 12:4 of mode 0.
		assertArrayEquals(new int[] {4, 3}, overlayRatio(activity));

		Button ratio = (Button) activity.findViewById(R.id.imageRatioText);
		assertEquals("4:3", ratio.getText().toString());
		// The ratio button toggles to 1:1, stores the square preference and reframes the overlay
		// to 4:4.
		ratio.performClick();
		assertEquals("1:1", ratio.getText().toString());
		assertTrue(Device.pref().getSquarePreference());
		assertArrayEquals(new int[] {4, 4}, overlayRatio(activity));
	}

	@Test
	public void settingsPanelSetsSoundAndIntervalAndOpensTheLinks() {
		CameraView activity = Device.launchCamera().get();
		Device.click(activity, R.id.advancedSettingsButton);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.setting));

		ImageButton sound = (ImageButton) activity.findViewById(R.id.soundButton);
		// The sound button flips the shutter preference and swaps its drawable to match.
		assertEquals(R.drawable.sound_toggle_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
		sound.performClick();
		assertFalse(Device.pref().getShutterPreference());
		assertEquals(R.drawable.sound_toggle_off, shadowOf(sound.getDrawable()).getCreatedFromResId());

		((SeekBar) activity.findViewById(R.id.timeIntervalSeekBar)).setProgress(2);
		// Seek bar step 2 maps to 2000 ms, shown as "2 s".
		assertEquals(2000, Device.pref().getTimeInterval());
		assertEquals("2 s", ((TextView) activity.findViewById(R.id.timeInterval)).getText().toString());

		// One link starts another app's activity by class name. The other opens the market URI
		// taken from the resources.
		Device.click(activity, R.id.launch_steply);
		assertEquals("pelmero.steply.SteplyMain",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Device.click(activity, R.id.actionsnap_pro);
		assertEquals(activity.getString(R.string.pro_market_uri),
				shadowOf(activity).getNextStartedActivity().getDataString());

		// Tapping the settings panel itself closes it.
		Device.click(activity, R.id.setting);
		assertEquals(View.GONE, Device.visibility(activity, R.id.setting));
	}

	@Test
	public void zoomBarIsHiddenForACameraWithoutZoom() {
		// The camera under test offers no zoom, so the zoom bar is gone.
		CameraView activity = Device.launchCamera().get();
		assertEquals(View.GONE, Device.visibility(activity, R.id.zoomSeekBar));
	}

	@Test
	public void backClosesOneOverlayAtATimeAndMenuOpensPreferences() {
		CameraView activity = Device.launchCamera().get();
		Device.click(activity, R.id.helpButton);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.helpOverlay));
		Device.click(activity, R.id.helpCloseButton);
		assertEquals(View.GONE, Device.visibility(activity, R.id.helpOverlay));

		Device.click(activity, R.id.helpButton);
		Device.click(activity, R.id.advancedSettingsButton);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back closes only the topmost overlay: settings first, then help, and the activity keeps
		// running. A full menu key press, down then up, opens Preferences.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.GONE, Device.visibility(activity, R.id.setting));
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.helpOverlay));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.GONE, Device.visibility(activity, R.id.helpOverlay));
		assertFalse(activity.isFinishing());

		activity.getWindow().getDecorView().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.getWindow().getDecorView().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(Preferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverNoteShowsAtStartAndHidesOnATapOrAfterTwelveSeconds() throws Exception {
		Path messages = Files.createTempFile("messages", ".txt");
		// Each message line holds a tab-separated package name, message ID and HTML text, served
		// by a stub server on port 80.
		Files.write(messages, "pelmero.gesturecam\t3\t<b>News</b>\n".getBytes("UTF-8"));
		HttpServer server = MessageServer.start(messages, 80);
		try {
			// The start does not wait for the network: the note is asked for in the background.
			List<Runnable> background = new ArrayList<Runnable>();
			// Background tasks are collected instead of run, so the launch can be checked before
			// any reply arrives: the ID is still 0. They then run on the spot.
			ShadowPausedAsyncTask.overrideExecutor(background::add);
			CameraView activity = Device.launchCamera().get();
			assertEquals(0, Device.pref().getNetworkMsgID());
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			background.forEach(Runnable::run);
			Device.idleFor(600);
			// After 600 ms the note and the empty layer covering the screen both show, and ID 3 is
			// stored. A tap on the layer hides both after 1000 ms, as INVISIBLE rather than GONE.
			assertEquals(View.VISIBLE, Device.visibility(activity, R.id.news));
			assertEquals(View.VISIBLE, Device.visibility(activity, R.id.emptyLayer));
			assertEquals(3, Device.pref().getNetworkMsgID());
			Device.click(activity, R.id.emptyLayer);
			Device.idleFor(1000);
			assertEquals(View.INVISIBLE, Device.visibility(activity, R.id.news));
			assertEquals(View.INVISIBLE, Device.visibility(activity, R.id.emptyLayer));

			Files.write(messages, "pelmero.gesturecam\t4\t<b>More</b>\n".getBytes("UTF-8"),
					StandardOpenOption.APPEND);
			// Clearing the last sync lets the next launch ask again. The new note with ID 4 shows,
			// then hides by itself after 12000 ms.
			Device.pref().setLastServerSync("");
			activity = Device.launchCamera().get();
			Device.idleFor(600);
			assertEquals(View.VISIBLE, Device.visibility(activity, R.id.news));
			Device.idleFor(12000);
			assertEquals(View.INVISIBLE, Device.visibility(activity, R.id.news));

			// Once a day only: the same day asks no more.
			Device.pref().setNetworkMsgID(0);
			// Only the ID is reset, so the sync recorded by the previous launch is still there,
			// and the ID staying 0 shows no new request was made.
			Device.launchCamera();
			assertEquals(0, Device.pref().getNetworkMsgID());
		} finally {
			// Stopping the server in finally frees port 80 even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void freeBuildLoadsItsAd() {
		CameraView activity = Device.launchCamera().get();
		// In this build the ad view is a TextView showing "Ad".
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
	}
}
