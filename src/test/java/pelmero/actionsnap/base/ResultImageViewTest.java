/*
 * Tests the result screen using a real capture. setUp shoots image mode 3 through the camera
 * screen and builds the result screen from the intent the camera started. It then idles so the
 * loaded and processed image is already on screen. The helpers do four jobs: read the bitmap shown
 * on the canvas, enter edit mode and pick effects by their index in the chooser, resolve the saved
 * file through the media store, and count media rows. The tests cover these flows: first display,
 * edit mode and effects, save, cancel, closing while an effect is still drawing, delete, share and
 * upload, the back key, camera return, the menu and bad input.
 */
package pelmero.actionsnap.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pelmero.actionsnap.free.ResultImageView;

@RunWith(RobolectricTestRunner.class)
public class ResultImageViewTest {
	/**
	 * The intent from the camera. Its "resultUri" extra names the media store entry that the save,
	 * delete, share and upload checks follow.
	 */
	private Intent capture;
	private ActivityController<ResultImageView> controller;
	private ResultImageView activity;

	@Before
	public void setUp() {
		Device.setUp();
		capture = Device.capture(3);
		controller = Robolectric.buildActivity(ResultImageView.class, capture).setup();
		activity = controller.get();
		// Results of background work still post to the main looper, so this runs them before any
		// test reads the screen.
		Device.idle();
	}

	private Bitmap shown() {
		// Fetched again on every call, because effects swap the canvas drawable for a new bitmap.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.canvas)).getDrawable()).getBitmap();
	}

	/** Enters edit mode with the Edit button and picks an effect in the chooser. */
	private void edit(int effect) {
		Device.click(activity, R.id.editButton);
		// Lets 500 ms of main-looper time pass so work delayed by the click has run before the
		// chooser is used.
		Device.idleFor(500);
		chooseEffect(effect);
	}

	private void chooseEffect(int effect) {
		LinearLayout chooser = (LinearLayout) activity.findViewById(R.id.effect_choicer_container);
		// The child index is the effect number; the chooser holds one button per effect.
		chooser.getChildAt(effect).performClick();
		Device.idle();
	}

	private String savedPath() {
		// Resolves resultUri to a file path. After the entry is removed this gives null, which the
		// save test checks.
		return ImageManager.getRealPathFromURI(activity.getContentResolver(),
				Uri.parse(capture.getStringExtra("resultUri")));
	}

	private int mediaRows() {
		// Counts every row of the external images table in the stub provider that Device.setUp
		// installs.
		Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void opensOnTheEffectImageWithAThumbnailPerEffect() {
		// Opening the screen applies and saves the stored effect and names it in a toast.
		assertEquals("Image saved, Normal", ShadowToast.getTextOfLatestToast());
		assertNotNull(shown());
		LinearLayout chooser = (LinearLayout) activity.findViewById(R.id.effect_choicer_container);
		assertEquals(20, chooser.getChildCount());
		for (int i = 0; i < 20; i++) {
			assertNotNull(((ImageButton) chooser.getChildAt(i)).getDrawable());
		}
		// The chooser row stays hidden until edit mode is entered.
		assertEquals(View.GONE, Device.visibility(activity, R.id.effect_choicer));

		// The free build's ad shrinks away after 20 s.
		View ad = activity.findViewById(R.id.adView);
		assertNull(ad.getAnimation());
		// Only after 20000 ms of looper time does the ad get its animation.
		Device.idleFor(20000);
		assertNotNull(ad.getAnimation());
	}

	@Test
	public void aTapEntersEditModeAndAnEffectRedrawsThePhoto() {
		// The centre pixel is taken before the effect so the redraw can be compared with it.
		int before = shown().getPixel(shown().getWidth() / 2, shown().getHeight() / 2);
		activity.findViewById(R.id.canvas).performClick();
		Device.idleFor(500);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.editModeButtonContainer));
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.effect_choicer));
		assertEquals(View.GONE, Device.visibility(activity, R.id.resultButtonContainer));

		chooseEffect(3); // sepia
		assertEquals("Sepia", ShadowToast.getTextOfLatestToast());
		int after = shown().getPixel(shown().getWidth() / 2, shown().getHeight() / 2);
		assertNotEquals(before, after);
		// Sepia ordering at the centre: red above green above blue.
		assertTrue(Color.red(after) > Color.green(after) && Color.green(after) > Color.blue(after));

		activity.findViewById(R.id.canvas).performClick(); // in edit mode a tap toggles the chooser
		Device.idleFor(500);
		assertEquals(View.GONE, Device.visibility(activity, R.id.effect_choicer));
	}

	@Test
	public void saveReprocessesReplacesTheEntryAndRemembersTheEffect() {
		// The path is read before saving, because the save removes the old media entry.
		String oldPath = savedPath();
		edit(3);
		Device.click(activity, R.id.saveButton);
		Device.idle();
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
		assertEquals(3, Device.pref().getEffectMode());
		assertNull(savedPath()); // the old entry is gone
		// Exactly one row is left: the new entry replaced the old one instead of being added
		// beside it.
		assertEquals(1, mediaRows());
		assertTrue(new File(oldPath).isFile()); // written again under the same title
		// After 500 ms, edit mode has closed and the result buttons show again.
		Device.idleFor(500);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.resultButtonContainer));
	}

	@Test
	public void cancelRedrawsTheSavedEffectAsFirstShown() {
		// A strip is shown turned on its side; its vignettes must stay on the turned cells.
		Device.pref().setEffectMode(1);
		// Effect 1 is stored before an image mode 0 capture, and a new screen replaces the one
		// from setUp. Every pixel of its first display is kept for comparison after the cancel.
		activity = Robolectric.buildActivity(ResultImageView.class, Device.capture(0)).setup().get();
		Device.idle();
		Bitmap first = shown();
		int[] before = new int[first.getWidth() * first.getHeight()];
		first.getPixels(before, 0, first.getWidth(), 0, 0, first.getWidth(), first.getHeight());

		edit(5);
		// Cancel drops effect 5 and redraws the stored effect. The toast names it, and the stored
		// preference stays 1.
		Device.click(activity, R.id.cancelButton);
		Device.idle();
		assertEquals("Lomo", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Device.pref().getEffectMode());
		Bitmap again = shown();
		int[] after = new int[before.length];
		again.getPixels(after, 0, again.getWidth(), 0, 0, again.getWidth(), again.getHeight());
		// Pixel-for-pixel equality proves that the redraw matches the first display, vignettes
		// included.
		assertArrayEquals(before, after);
	}

	@Test
	public void anEffectStillDrawingWhenTheScreenCloses() {
		List<Runnable> background = new ArrayList<Runnable>();
		// Background work is collected here instead of run at once, so the effect task is still
		// pending when the screen is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		edit(3);
		controller.pause().stop().destroy();
		// The task finds its source recycled and is dropped, with no crash and no toast.
		background.forEach(Runnable::run);
		Device.idle();
		// The latest toast is still the one from opening, which proves the dropped task showed
		// none.
		assertEquals("Image saved, Normal", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndItsEntry() {
		String path = savedPath();
		Device.click(activity, R.id.deleteButton);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is removed until the positive button of this dialog is clicked.
		assertEquals("Delete this image?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertFalse(new File(path).exists());
		// The file and its media row are both gone, then the screen finishes.
		assertEquals(0, mediaRows());
		assertEquals("Image deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareSendsTheImageAndUploadHandsOnItsPath() {
		Device.click(activity, R.id.shareButton);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT. Its stream must be the saved
		// entry's uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.parse(capture.getStringExtra("resultUri")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		Device.click(activity, R.id.uploadButton);
		Intent upload = shadowOf(activity).getNextStartedActivity();
		assertEquals("pelmero.steply.Upload", upload.getComponent().getClassName());
		// Upload receives the file path, not the content uri.
		assertEquals(savedPath(), upload.getStringExtra("fileUri"));
	}

	@Test
	public void backKeyLeavesTheChooserThenEditModeThenTheScreen() {
		Device.click(activity, R.id.editButton);
		Device.idleFor(500);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Each back press unwinds one level: first the chooser, then edit mode. Only the third
		// press finishes the screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Device.idleFor(500);
		assertEquals(View.GONE, Device.visibility(activity, R.id.effect_choicer));
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.editModeButtonContainer));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Device.idleFor(500);
		assertEquals(View.VISIBLE, Device.visibility(activity, R.id.resultButtonContainer));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraButtonAndCameraKeyReturnToTheCamera() {
		// The screen finishes once the looper delivers the camera button broadcast.
		activity.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		Device.idle();
		assertTrue(activity.isFinishing());
		// The first screen is torn down before a second one is built from the same capture to try
		// the on-screen camera button.
		controller.pause().stop().destroy();

		ResultImageView other = Robolectric.buildActivity(ResultImageView.class, capture).setup().get();
		Device.click(other, R.id.cameraButton);
		assertTrue(other.isFinishing());
	}

	@Test
	public void menuHoldsBackAndSteply() {
		// RoboMenu takes the place of the system menu. The screen must fill it with exactly two
		// items.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(2, menu.size());
		assertEquals("Back to camera", menu.findItem(R.id.back).getTitle().toString());

		activity.onOptionsItemSelected(menu.findItem(R.id.steply));
		assertEquals("pelmero.steply.SteplyMain",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(menu.findItem(R.id.back));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingExtrasOrAMissingEntryCloseTheScreen() {
		// A bare intent with no extras: after create alone, the screen is already finishing and
		// shows the processing error.
		ResultImageView empty = Robolectric.buildActivity(ResultImageView.class, new Intent()).create().get();
		assertTrue(empty.isFinishing());
		assertEquals("The image could not be processed.", ShadowToast.getTextOfLatestToast());

		// Removing the media entry keeps the extras valid but leaves them pointing at nothing,
		// which gives the loading error instead.
		ImageManager.removeImageFromContentResolver(activity.getContentResolver(),
				Uri.parse(capture.getStringExtra("resultUri")));
		ResultImageView gone = Robolectric.buildActivity(ResultImageView.class, capture).create().get();
		assertTrue(gone.isFinishing());
		assertEquals("The image could not be loaded.", ShadowToast.getTextOfLatestToast());
	}
}
