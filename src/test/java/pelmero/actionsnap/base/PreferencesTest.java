/*
 * Presses the menu key on the camera screen to get the intent that opens the Preferences screen,
 * then checks what each of that screen's four list entries starts. setUp captures the intent once
 * per test. tap builds a new Preferences activity from it for every tap, so each entry is clicked
 * on a fresh screen, and that screen must be finishing after the click. The About test follows
 * entry 1 into the About screen and checks its change log, its home page link and that a tap
 * closes it.
 */
package pelmero.actionsnap.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pelmero.actionsnap.free.CameraView;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private Intent preferencesIntent;

	@Before
	public void setUp() {
		Device.setUp();
		CameraView camera = Device.launchCamera().get();
		// A full press, down then up, is sent through the decor view as the window would deliver
		// it. The activity it starts is then read back from the shadow.
		camera.getWindow().getDecorView().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		camera.getWindow().getDecorView().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		preferencesIntent = shadowOf(camera).getNextStartedActivity();
	}

	/** Taps the entry at position on a fresh Preferences screen and returns what it started. */
	private Intent tap(int position) {
		// Each call builds a new screen, because the previous one finished after its own tap.
		Preferences preferences = Robolectric.buildActivity(Preferences.class, preferencesIntent).setup().get();
		ListView list = preferences.getListView();
		assertEquals(4, list.getAdapter().getCount());
		// The position is passed as both the position and the row id, with no view.
		list.performItemClick(null, position, position);
		assertTrue(preferences.isFinishing());
		return shadowOf(preferences).getNextStartedActivity();
	}

	@Test
	public void eachEntryDoesItsAction() {
		// Entry 0 starts an external component by class name, entry 1 starts About, and entries 2
		// and 3 are market links to the free and pro packages.
		assertEquals("pelmero.steply.SteplyMain", tap(0).getComponent().getClassName());
		assertEquals(About.class.getName(), tap(1).getComponent().getClassName());
		Intent market = tap(2);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=pelmero.gesturecam", market.getDataString());
		assertEquals("market://details?id=pelmero.gesturecam.pro", tap(3).getDataString());
	}

	@Test
	public void aboutShowsTheChangeLogOpensTheHomePageAndClosesOnATap() {
		Intent aboutIntent = tap(1);
		About about = Robolectric.buildActivity(About.class, aboutIntent).setup().get();
		// Reads the HTML last passed to the WebView through loadData. The change set text must
		// appear directly followed by the archive text.
		String shown = shadowOf((WebView) about.findViewById(R.id.changset)).getLastLoadData().data;
		assertTrue(shown.contains(about.getString(R.string.changeset) + about.getString(R.string.changeset_archive)));

		about.findViewById(R.id.homepage).performClick();
		assertEquals(about.getString(R.string.about_page_url),
				shadowOf(about).getNextStartedActivity().getDataString());
		// The home page link leaves the screen open; only the tap on the layout finishes it.
		assertFalse(about.isFinishing());
		about.findViewById(R.id.layout).performClick();
		assertTrue(about.isFinishing());
	}
}
