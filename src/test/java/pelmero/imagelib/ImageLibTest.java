/*
 * Checks the image helpers under Robolectric on inputs small enough to work out by hand: NV21
 * decoding, centred crops, bounded decoding of a JPEG file, curve tables, pixel compositing and an
 * offset overlay. Each test builds its own bitmaps and files.
 */
package pelmero.imagelib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import pelmero.imagelib.transfer.Curve;

@RunWith(RobolectricTestRunner.class)
public class ImageLibTest {

	@Test
	public void nv21DecodesToRgbAndReusesALargeEnoughBuffer() {
		// 2x2 frame: one luma row black and white, then one V,U pair.
		byte[] grey = {16, (byte) 235, 16, (byte) 235, (byte) 128, (byte) 128};
		// Eight slots cover the four pixels, so the decoder writes into this array and returns it.
		int[] buffer = new int[8];
		int[] rgb = ImageUtil.decodeYUV420SP(grey, 2, 2, buffer);
		assertSame(buffer, rgb);
		assertEquals(0xff000000, rgb[0]);
		// Luma 235 gives y = 219, and 1192 * 219 = 261048 lands at 254 in the red byte, hence the
		// bound rather than 255.
		assertTrue(Color.red(rgb[1]) >= 254 && Color.green(rgb[1]) >= 254 && Color.blue(rgb[1]) >= 254);

		// V 112 and U -38 push red to 254 while green and blue fall below zero and clamp to 0; the
		// two-slot buffer is too small, so a new array comes back.
		byte[] red = {81, 81, 81, 81, (byte) 240, 90};
		int c = ImageUtil.decodeYUV420SP(red, 2, 2, new int[2])[3];
		assertTrue(Color.red(c) > 240 && Color.green(c) < 16 && Color.blue(c) < 16);
	}

	@Test
	public void cropsTakeTheLargestCentredAreaOfTheRatio() {
		assertArrayEquals(new int[] {640, 480}, ImageUtil.cropCenterSize(640, 480, -1, -1));
		assertArrayEquals(new int[] {480, 480}, ImageUtil.cropCenterSize(640, 480, 1200, 1200));
		// 640 * 160 / 480 is 213.33, truncated to 213.
		assertArrayEquals(new int[] {640, 213}, ImageUtil.cropCenterSize(640, 480, 480, 160));

		Bitmap bmp = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		for (int y = 0; y < 10; y++) {
			for (int x = 10; x < 20; x++) {
				bmp.setPixel(x, y, Color.BLUE);
			}
		}
		// The 10x10 crop starts at column (30 - 10) / 2 = 10, exactly the blue band.
		Bitmap square = ImageUtil.cropCenter(bmp, 1, 1);
		assertEquals(10, square.getWidth());
		assertEquals(Color.BLUE, square.getPixel(0, 0));
		assertEquals(Color.BLUE, square.getPixel(9, 9));
	}

	@Test
	public void smartDecodeGivesTheBoundItPromisesAndNullForNoImage() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		// Both sides scale by 1024 / 1280 = 0.8; since 1280 / 2 is below 1024 the file is read
		// unsampled, then scaled.
		assertArrayEquals(new int[] {1024, 768}, ImageUtil.getImageBound(file.getPath(), 1024));
		Bitmap bmp = ImageUtil.smartDecode(file.getPath(), 1024);
		assertEquals(1024, bmp.getWidth());
		assertEquals(768, bmp.getHeight());
		assertEquals(1280, ImageUtil.smartDecode(file.getPath(), 2000).getWidth());
		// A missing file has no bounds, so null comes back before any decoding.
		assertNull(ImageUtil.smartDecode(file.getPath() + ".missing", 1024));
	}

	@Test
	public void curvePassesThroughItsKnotsAndKeepsTheirOrder() {
		int[] identity = new Curve().makeTable();
		assertEquals(0, identity[0]);
		assertEquals(128, identity[128]);
		assertEquals(255, identity[255]);

		Curve c = new Curve();
		c.addIntKnot(161, 173);
		c.addIntKnot(66, 44);
		int[] table = c.makeTable();
		assertEquals(44, table[66]);
		assertEquals(173, table[161]);
		for (int i = 1; i < 256; i++) {
			assertTrue(table[i] >= table[i - 1]);
		}
		c.addIntKnot(66, 100); // a knot at the same place moves
		assertEquals(100, c.makeTable()[66]);
	}

	@Test
	public void overlayBlendsByItsAlphaFromItsOrigin() {
		// Alpha 128 leaves the opaque second pixel 255 * 127 / 255 = 127, giving red 128, blue 127
		// and alpha 255.
		int half = PixelUtils.combinePixels(0x80ff0000, 0xff0000ff, 1);
		assertEquals(0xff, half >>> 24);
		assertEquals(128, Color.red(half), 1);
		assertEquals(127, Color.blue(half), 1);
		assertEquals(0xff00ff00, PixelUtils.combinePixels(0x00ff0000, 0xff00ff00, 1));

		Bitmap overlay = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		overlay.setPixel(2, 2, Color.WHITE);
		ImageOverlayFilter filter = new ImageOverlayFilter(overlay, 10, 5);
		assertEquals(Color.WHITE, filter.filterRGB(12, 7, Color.BLACK));
		assertEquals(Color.BLACK, filter.filterRGB(11, 7, Color.BLACK));
		assertEquals(Color.BLACK, filter.filterRGB(2, 2, Color.BLACK));
	}
}
