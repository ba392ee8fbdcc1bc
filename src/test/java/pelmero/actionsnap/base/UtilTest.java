/*
 * Calls the image helpers directly, with no screen. These cover the strip and grid collage
 * builders, rescaling of an ImageProxy loaded from a file, and the effects with their vignettes
 * and overlays. frames(n) wraps n copies of the synthetic NV21 preview frame. grey gives a flat
 * test bitmap, and luma gives a brightness used to compare two pixels.
 */
package pelmero.actionsnap.base;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pelmero.imagelib.transfer.FastLomoFilter;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/**
	 * Each proxy gets a newly built frame array, so no two proxies share a buffer.
	 */
	private static List<ImageProxy> frames(int n) {
		List<ImageProxy> images = new ArrayList<ImageProxy>();
		for (int i = 0; i < n; i++) {
			images.add(new ImageProxy(Device.frame(), Device.FRAME_W, Device.FRAME_H, 0));
		}
		return images;
	}

	private static Bitmap grey(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(140, 130, 120));
		return bmp;
	}

	/**
	 * An unweighted channel sum, used only to tell which of two pixels is darker.
	 */
	private static int luma(int c) {
		return Color.red(c) + Color.green(c) + Color.blue(c);
	}

	@Test
	public void stripCollageOfFourFramesLaysThemSideBySideWhenTurned() {
		ResultImageConfig config = new ResultImageConfig();
		// Three frames are too few for the four-cell strip, so the builder returns null.
		assertNull(Util.combineBitmaps4x1(frames(3), config));
		Bitmap upright = Util.combineBitmaps4x1(frames(4), config);
		// Cells 3:1 of the 640 frame width: 639x213, four down with five 3px borders.
		assertEquals(639 + 6, upright.getWidth());
		assertEquals(4 * 213 + 15, upright.getHeight());

		// Orientation 1 swaps the strip's width and height. Pixel (1,1) falls in the black border,
		// and (103,303) falls inside a cell.
		config.orientation = 1;
		Bitmap turned = Util.combineBitmaps4x1(frames(4), config);
		assertEquals(4 * 213 + 15, turned.getWidth());
		assertEquals(639 + 6, turned.getHeight());
		assertEquals(Color.BLACK, turned.getPixel(1, 1));
		assertNotEquals(Color.BLACK, turned.getPixel(3 + 100, 3 + 300));
	}

	@Test
	public void gridCollageScalesCellsToTheAreaAndCropsToTheRatio() {
		ResultImageConfig config = new ResultImageConfig();
		// As with the strip, one frame short of the 3x3 grid gives null.
		assertNull(Util.combineBitmapsRxC(frames(8), 3, 3, config));
		Bitmap grid = Util.combineBitmapsRxC(frames(9), 3, 3, config);
		// The nine cells fill 1,600,000 pixels: each side scales by the square root of
		// 1,600,000 / (640 * 480 * 9), to 486x365.
		assertEquals(3 * 486 + 12, grid.getWidth());
		assertEquals(3 * 365 + 12, grid.getHeight());
		// x = 3+486+1 lands in the border between the first and second columns.
		assertEquals(Color.BLACK, grid.getPixel(3 + 486 + 1, 100));
		assertNotEquals(Color.BLACK, grid.getPixel(3 + 486 + 3 + 200, 3 + 365 + 3 + 100));

		// Equal ratios make each cell square. Four cells come out 480 on each side, with three 3
		// px borders each way: 2*480+9.
		config.ratio1 = 1200;
		config.ratio2 = 1200;
		Bitmap square = Util.combineBitmapsRxC(frames(4), 2, 2, config);
		assertEquals(2 * 480 + 9, square.getWidth());
		assertEquals(2 * 480 + 9, square.getHeight());
	}

	@Test
	public void aPhotoFromAFileScalesAgainOnASecondCall() throws Exception {
		File file = File.createTempFile("shot", ".jpg");
		Files.write(file.toPath(), Device.jpeg(1280, 960));
		// 512 is half of the 1024 passed here, not of the file's 1280 width. The second identical
		// call must rescale to the same 512.
		ImageProxy photo = new ImageProxy(file.getPath(), 1024);
		Matrix half = new Matrix();
		half.postScale(0.5f, 0.5f);
		assertEquals(512, photo.getBitmap(half).getWidth());
		assertEquals(512, photo.getBitmap(half).getWidth());
	}

	@Test
	public void everyEffectChangesThePhotoAndVignettesDarkenEachCell() {
		Bitmap src = grey(160, 120);
		for (int effect = 0; effect < 20; effect++) {
			// A new Util per effect, so no state carries from one effect into the next.
			Util util = new Util(RuntimeEnvironment.getApplication());
			Bitmap out = util.applyEffect(src, effect, 1, 0, null);
			assertEquals(160, out.getWidth());
			assertEquals(120, out.getHeight());
			if (effect == 0) {
				// Effect 0 leaves the sampled pixel as it was, and every other effect changes it.
				assertEquals(src.getPixel(40, 30), out.getPixel(40, 30));
			} else {
				assertNotEquals("effect " + effect, src.getPixel(40, 30), out.getPixel(40, 30));
			}
			// These eleven effects vignette. On 160x120 in mode 1, the top-left cell spans 80x60:
			// (79,59) is its inner corner and (40,30) its centre.
			if (effect >= 1 && effect <= 7 || effect >= 12 && effect <= 15) {
				// Mode 1 is 2x2: the cell's inner corner is darker than its centre.
				assertTrue("effect " + effect, luma(out.getPixel(79, 59)) < luma(out.getPixel(40, 30)));
			}
		}
		// Upside down (2), a 4x2 grid keeps its rows and columns, as the collage does.
		Bitmap upright = new Util(RuntimeEnvironment.getApplication()).applyEffect(src, 1, 6, 0, null);
		// Mode 6 at orientation 0 and at orientation 2 must give identical bitmaps.
		assertTrue(upright.sameAs(new Util(RuntimeEnvironment.getApplication()).applyEffect(src, 1, 6, 2, null)));
		int sepia = new Util(RuntimeEnvironment.getApplication()).applyEffect(src, 3, 1, 0, null).getPixel(40, 30);
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
	}

	@Test
	public void overlayEffectsLayTheLeftOverlayAtTheOriginAndTheRightOneAtTheFarEdge() {
		Bitmap src = grey(300, 120);
		// The plain lomo filter is the baseline. Bokeh, effect 16 in mode 3, must differ from it
		// only where the overlays lie.
		Bitmap lomo = new FastLomoFilter().filter(src, null);
		Bitmap bokeh = new Util(RuntimeEnvironment.getApplication()).applyEffect(src, 16, 3, 0, null);
		// The 48x96 overlays are scaled to the 120 height: 60x120, the right one from x = 240.
		assertNotEquals(lomo.getPixel(24, 36), bokeh.getPixel(24, 36));
		assertNotEquals(lomo.getPixel(240 + 36, 84), bokeh.getPixel(240 + 36, 84));
		// x = 150 lies between the left overlay, which ends at 60, and the right one, which starts
		// at 240, so it matches the baseline.
		assertEquals(lomo.getPixel(150, 60), bokeh.getPixel(150, 60));
	}
}
