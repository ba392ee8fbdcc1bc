package pelmero.actionsnap.base;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pelmero.actionsnap.free.CameraView;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		Device.setUp();
		CameraView a = Robolectric.buildActivity(CameraView.class).setup().get();
		assertNotNull(a.findViewById(R.id.preview));
	}
}
