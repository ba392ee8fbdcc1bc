/*
 * Builds collage bitmaps from lists of ImageProxy images and applies numbered colour effects to a
 * finished bitmap. The static combine methods work the same way for each image: decode it through
 * one int buffer sized from the first image, rotate and scale it with a shared Matrix, crop it to
 * the configured ratio, and copy its pixels into an RGB_565 canvas with 3-pixel borders. The
 * instance side stores the image mode, size and orientation from the first applyEffect call. It
 * builds three vignetting filters lazily from those values. reset clears them, and the context, so
 * the next call takes fresh values.
 */
package pelmero.actionsnap.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import pelmero.actionsnap.imagelib.SunriseFilter;
import pelmero.imagelib.FastSpeiaFilter;
import pelmero.imagelib.GridVignettingFilter;
import pelmero.imagelib.HsvFilter;
import pelmero.imagelib.ImageOverlayFilter;
import pelmero.imagelib.ImageUtil;
import pelmero.imagelib.caman.GammaFilter;
import pelmero.imagelib.caman.SepiaFilter;
import pelmero.imagelib.transfer.ColorBurnFilter;
import pelmero.imagelib.transfer.ColorDodgeFilter;
import pelmero.imagelib.transfer.ContrastFilter;
import pelmero.imagelib.transfer.Curve;
import pelmero.imagelib.transfer.CurvesFilter;
import pelmero.imagelib.transfer.FastLomoFilter;

public class Util {
	/**
	 * This mode index has both a row entry and a column entry of 1, so it is a single-cell layout.
	 */
	final public static int SINGLE_IMAGE_MODE = 4;
		
	private static final String TAG = "Gesture Util";
	/**
	 * Row and column counts of the grid for each image mode, indexed by mode; for example, mode 2
	 * is 3x3 and mode 6 is 4 rows by 2 columns.
	 */
	private static int IMAGE_MODE_ROW_LIST[] = {4,2,3,1,1,4,4,3};
	private static int IMAGE_MODE_COL_LIST[] = {1,2,3,1,1,1,2,1};
	/**
	 * Once set, later applyEffect calls keep the first mode, size and orientation until reset,
	 * even if their bitmaps differ.
	 */
	private boolean mInitialized = false;
	private int mImageMode, mW, mH, mOrientation;
	private GridVignettingFilter mVF1, mVF2, mVF3;
	private Context mContext;
	
	public Util(Context context) {
		mContext = context;
	}
	
	/**
	 * Only the first call after construction or reset takes effect, and the cached vignettes are
	 * laid out from these values.
	 */
	private void initialize(int imageMode, int w, int h, int orientation) {
		if(!mInitialized) {
			mImageMode = imageMode;
			mW = w;
			mH = h;
			mOrientation = orientation;
			mInitialized = true;
		}
	}
	
	/**
	 * Built once and then cached, with its grid taken from the stored mode and size, so it must
	 * not run before initialize; getVF2 and getVF3 differ only in their setParam values.
	 */
	private GridVignettingFilter getVF1() {
		if(mVF1 == null) {
			mVF1 = new GridVignettingFilter();
			mVF1.setParam(0.6f, 0.8f);
			initVignettingFilterByImageMode(mVF1);
		}
		return mVF1;
	}

	private GridVignettingFilter getVF2() {
		if(mVF2 == null) {
			mVF2 = new GridVignettingFilter();
			mVF2.setParam(0.5f, 0.95f);
			initVignettingFilterByImageMode(mVF2);
		}
		return mVF2;
	}

	private GridVignettingFilter getVF3() {
		if(mVF3 == null) {
			mVF3 = new GridVignettingFilter();
			mVF3.setParam(0.4f, 1.0f);
			initVignettingFilterByImageMode(mVF3);			
		}
		return mVF3;
	}
	
	/**
	 * Clearing the context as well means the overlay effects, which load resources through it,
	 * need a new Util after this.
	 */
	public void reset() {
		mVF1 = null;
		mVF2 = null;
		mVF3 = null;
		mInitialized = false;
		mContext = null;		
	}
	
	/**
	 * Gives one proxy per URI, in order; an empty array gives an empty list.
	 */
	public static List<ImageProxy> imageProxysFromUris(String[] uris) {
		ArrayList<ImageProxy> l = new ArrayList<ImageProxy>();
		for(String uri : uris) {
			l.add(new ImageProxy(uri, 1024));
		}		
		return l;
	}
	
	/**
	 * Lays four images in a single strip and returns null when there are fewer than four; any
	 * further images are ignored.
	 */
	public static Bitmap combineBitmaps4x1(List<ImageProxy> images, ResultImageConfig config) {
		if(images.size() < 4) {
			return null;
		}
		
		Bitmap result;

		ImageProxy ip0 = images.get(0);
		int[] buffer = null;
		// Every proxy in the loop gets this same buffer, so its size comes from the first image
		// alone.
		if(ip0.needDecode()) {
			int srcSize = ip0.getWidth()*ip0.getHeight();
			buffer = new int[srcSize];
			ip0.setBuffer(buffer);
		}		
		
		// estimate bigger frame
		int r1 = config.ratio1;
		int r2 = config.ratio2;
		// The first size query uses the configured ratio; the ratio is then rebuilt as height to a
		// quarter of width, so a 1000x750 first result gives the ratio 750:250 for the second
		// query.
		int[] img0Size = ip0.getBitmapSizeByRatio(r1, r2);
		r1 = img0Size[1];
		r2 = img0Size[0] / 4;
		img0Size = ip0.getBitmapSizeByRatio(r1, r2);
		int ow = img0Size[0];
		int oh = img0Size[1];
		
		int orientation = config.orientation;
		int side = config.side;
		
		Matrix matrix = new Matrix();
		// Odd orientations are quarter turns, so frame sides and ratio terms swap and the matrix
		// rotates by 90 times the orientation.
		if(orientation%2 == 1) {
			int tmp = ow;
			ow = oh;
			oh = tmp;
			tmp = r1;
			r1 = r2;
			r2 = tmp;
			matrix.postRotate(90*orientation);
		}
		
		int w, h;
		if(orientation%2 == 1) {
			w = ow;
			if(w > side/4) {
				w = side/4;
			}
			// (a+b-1)/b rounds up; with side 2000, w is capped at 500, and with ratio 3:4 that
			// gives h = 2002/3 = 667.
			h = (w*r2 +r1-1)/ r1;
			
			// If the height from the ratio exceeds the frame, the height is fixed instead and the
			// width is recomputed from it.
			if(h > oh) { //crop
				h = oh;
				w = (h*r1+r2-1)/r2;
			}
		} else {
			h = oh;
			if(h > side/4) {
				h = side/4;
			}
			w = (h*r1+r2-1)/ r2;
			
			if(w > ow) { //crop
				w = ow;
				h = (w*r2+r1-1)/r1;
			}			
		}
		
		// One scale factor, measured against the frame width, shrinks every image through the same
		// matrix.
		float scaleDown = w * 1.0f / ow;
		matrix.postScale(scaleDown, scaleDown);
		int bw = 3;
		if(orientation%2 == 1) {	//horizontal
			// There are five 3-pixel borders along the strip and two across it, so 500x667 cells
			// make a 2015x673 canvas.
			result = Bitmap.createBitmap(w*4+5*bw, h+2*bw, Bitmap.Config.RGB_565);
		} else {
			result = Bitmap.createBitmap(w+2*bw, h*4+5*bw, Bitmap.Config.RGB_565);
		}
		Log.d(TAG, String.format("result size %d %d", result.getWidth(), result.getHeight()));

		int xOffset = bw;
		int yOffset = bw;
		int[] pixels = null;
		
		for(int i = 0; i < 4; i++) {
			ImageProxy ip = images.get(i);
			// Offsets below advance by the computed cell size w or h, not by the size of this
			// cropped bitmap.
			Bitmap bmp =ip.setBuffer(buffer).getBitmap(matrix);
			bmp = ImageUtil.cropCenter(bmp, r1, r2);
			
			int tmpW = bmp.getWidth();
			int tmpH = bmp.getHeight();
			Log.d(TAG, String.format("tmpWH %d %d, offset %d %d", tmpW, tmpH, xOffset, yOffset));
			// The pixel array grows only when a larger bitmap appears and is reused otherwise.
			if(pixels == null || pixels.length < tmpW*tmpH)
				pixels = new int[tmpW*tmpH];
			bmp.getPixels(pixels, 0, tmpW, 0, 0, tmpW, tmpH);
			result.setPixels(pixels, 0, tmpW, xOffset, yOffset, tmpW, tmpH);
			
			if(orientation%2 == 1) {	//horizontal
				xOffset += w+bw;
			} else {
				yOffset += h+bw;
			}
			// Clearing each proxy after its copy keeps only one decoded image alive at a time.
			ip.clear();
		}	
		return result;
	}
	
	/**
	 * Needs at least r*c images, taken row by row; otherwise it returns null.
	 */
	public static Bitmap combineBitmapsRxC(List<ImageProxy> images, int r, int c, ResultImageConfig config) {
		if(images.size() >= r*c) {
			long start = System.currentTimeMillis();
			Log.d(TAG, String.format("allocated memory %d", Debug.getNativeHeapAllocatedSize()));
			ImageProxy ip0 = images.get(0);
			int[] buffer = null;
			if(ip0.needDecode()) {
				int srcSize = ip0.getWidth()*ip0.getHeight();
				buffer = new int[srcSize];
				ip0.setBuffer(buffer);
			}
			int r1 = config.ratio1;
			int r2 = config.ratio2;
			int side = config.side;
			float area = config.area;
			int orientation = config.orientation;
			
			// estimate bigger frame
			Log.d(TAG, String.format("getBitmapSizeByRatio(%d, %d)", r1, r2));
			int[] img0Size = ip0.getBitmapSizeByRatio(r1, r2);
			int ow = img0Size[0];
			int oh = img0Size[1];
			
			// A negative ratio1 means the first image's own frame shape is used as the ratio.
			if(r1 < 0) {
				r1 = ow;
				r2 = oh;
			}
			// Odd orientations swap the grid's rows and columns along with the frame sides.
			if(orientation%2 == 1) {
				int tmp = r;
				r = c;
				c = tmp;
			}
			
			Matrix matrix = new Matrix();
			if(orientation%2 == 1) {
				int tmp = ow;
				ow = oh;
				oh = tmp;
				matrix.postRotate(90*orientation);
				
				tmp = r1;
				r1 = r2;
				r2 = tmp;
			}
			
			int w = ow;
			int h = w * r2 / r1;
			// With a 1000x750 frame and a 1:1 ratio, h = 1000 exceeds 750, so the cell becomes
			// 750x750.
			if(h > oh) { //crop
				h = oh;
				w = h * r1/ r2;
			}
		
			// The cells together fill area pixels, so each side scales by the square root of area's
			// share, e.g. area 1,000,000 with a 1000x750 cell in a 2x2 grid gives 0.577. Clamped to
			// 1, so cells are never enlarged.
			float scaleDown = (float) Math.sqrt(area / w / h / r / c);
			if(scaleDown > 1.0f) {
				scaleDown = 1.0f;
			}
			
			// Compound assignment truncates to int: 1000x750 scaled by 0.57735 becomes 577x433.
			w *= scaleDown;
			h *= scaleDown;
			int bw = 3;

			matrix.postScale(scaleDown, scaleDown);
			// c cells plus c+1 borders in each direction, so two 577x433 cells per row and column
			// give 1163x875.
			Bitmap result = Bitmap.createBitmap(w*c+(c+1)*bw, h*r+(r+1)*bw, Bitmap.Config.RGB_565);
			Log.d(TAG, String.format("prepare result: %d", System.currentTimeMillis()-start));
			int xOffset = bw;
			int yOffset = bw;
			int[] pixels = null;
			Log.d(TAG, String.format("start loop: %d", System.currentTimeMillis()-start));
			for(int y = 0; y < r; y++) {
				// Each row starts again at the left border.
				xOffset = bw;
				for(int x = 0; x < c; x++) {
					int p = y*c+x;
					ImageProxy ip = images.get(p);
					Bitmap bmp =ip.setBuffer(buffer).getBitmap(matrix);
					bmp = ImageUtil.cropCenter(bmp, r1, r2);
					
					int tmpW = bmp.getWidth();
					int tmpH = bmp.getHeight();
					if(pixels == null || pixels.length < tmpW*tmpH)
						pixels = new int[tmpW*tmpH];
					bmp.getPixels(pixels, 0, tmpW, 0, 0, tmpW, tmpH);
					result.setPixels(pixels, 0, tmpW, xOffset, yOffset, tmpW, tmpH);
					
					xOffset += w+bw;
					ip.clear();
					Log.d(TAG, String.format("time used for %d: %d", y*c+x, System.currentTimeMillis()-start));
				}
				yOffset += h+bw;
			}	
			Log.d(TAG, String.format("total time used: %d", System.currentTimeMillis()-start));
			return result;
		}
		return null;
	}
	
	public Bitmap applyEffect(Bitmap bmp, ResultImageConfig config, Bitmap target) {
		int effectMode = config.effectMode;
		int imageMode = config.imageMode;
		int orientation = config.orientation;
		return applyEffect(bmp, effectMode, imageMode, orientation, target);
	}
	
	/**
	 * effectMode selects a filter chain. Modes outside 0 to 19 return target untouched, and mode 0
	 * returns a fresh ARGB copy of bmp in place of target.
	 */
	public Bitmap applyEffect(Bitmap bmp, int effectMode, int imageMode, 
			int orientation, Bitmap target) {
		// A missing target is made at bmp's size; most chains then write filter(target, target)
		// into it in place.
		if(target == null)
			target = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// Runs before any vignette is built, so on the first call the grids follow this bitmap's
		// size.
		initialize(imageMode, w, h, orientation);	
		if(effectMode == 0 ) {
			target = bmp.copy(Bitmap.Config.ARGB_8888, false);
		} else if(effectMode == 1 ) {
			FastLomoFilter lf = new FastLomoFilter();
			target = lf.filter(bmp, target);
			// The vignette is laid out on the same grid as the collage mode, one fade per cell.
			target = getVF1().filter(target, target);
			
		} else if(effectMode == 2 ) {
			FastLomoFilter lf = new FastLomoFilter();
			lf.setColor1(0x3366dd);
			lf.setColor2(0x88ffee);
			target = lf.filter(bmp, target);
			target = getVF1().filter(target, target);			
		} else if(effectMode == 3 ) {
			FastSpeiaFilter sf = new FastSpeiaFilter();
			target = sf.filter(bmp, target);
			target = getVF1().filter(target, target);	
			
		} else if(effectMode == 4 ) {
			FastSpeiaFilter sf = new FastSpeiaFilter(0x764a4a);
			sf.setContrast(1.6f);			
			target = sf.filter(bmp, target);
			target = getVF2().filter(target, target);	
			
		} else if(effectMode == 5 ) {
			CurvesFilter cf = getCurvesFilter4();
			target = cf.filter(bmp, target);
			target = getVF3().filter(target, target);	
			
		} else if(effectMode == 6 ) {
			CurvesFilter cf = getCurvesFilter1();
			target = cf.filter(bmp, target);
			target = getVF3().filter(target, target);			
		} else if(effectMode == 7 ) {
			CurvesFilter cf = getCurvesFilter5();
			target = cf.filter(bmp, target);
			target = getVF2().filter(target, target);	
			
		} else if(effectMode == 8 ) {
			SunriseFilter sf = new SunriseFilter();
			target = sf.filter(bmp, target);
			target = getVF2().filter(target, target);	
			
		} else if(effectMode == 9 ) { 
			SepiaFilter sf = new SepiaFilter(0.5f);
			GammaFilter gf = new GammaFilter(0.5f);
			target = sf.filter(bmp, target);
			target = gf.filter(target, target);
			
		} else if(effectMode ==10) {
			SepiaFilter sf = new SepiaFilter(1.0f);
			GammaFilter gf = new GammaFilter(0.85f);
			gf.initialize();
			ColorDodgeFilter cbf = new ColorDodgeFilter(0x3d6899,1.0f);
			target = sf.filter(bmp, target);
			target = gf.filter(target, target);
			target = cbf.filter(target, target);
			
		} else if(effectMode == 11 ) {
			SepiaFilter sf = new SepiaFilter(0.9f);
			GammaFilter gf = new GammaFilter(0.2f);	
			target = sf.filter(bmp, target);
			target = gf.filter(target, target);
			
		} else if(effectMode == 12 ) {
			ColorBurnFilter cbf = new ColorBurnFilter(0xffddb6,0.5f);			
			// Here the vignette is applied to the source first and the colour filter comes after,
			// the reverse of the earlier modes.
			target = getVF3().filter(bmp, target);	
			target = cbf.filter(target, target);			
		} else if(effectMode == 13 ) {
			CurvesFilter cf = getCurvesFilter7();
			ContrastFilter crf = new ContrastFilter();
			SepiaFilter sf = new SepiaFilter(0.7f);
			target = getVF2().filter(bmp, target);	
			target = sf.filter(target, target);
			target = cf.filter(target, target);
			target = crf.filter(target, target);
			
		} else if(effectMode == 14 ) {
			HsvFilter hf = new HsvFilter(0.0f, 1.0f, 1.5f);
			target = hf.filter(bmp, target);
			target = getVF1().filter(target, target);	
			
		} else if(effectMode == 15 ) {
			HsvFilter hf = new HsvFilter(0.0f, 0.4f, 1.0f);
			target = hf.filter(bmp, target);
			target = getVF1().filter(target, target);
			
		} else if(effectMode == 16 ) {
			FastLomoFilter lf = new FastLomoFilter();
			target = lf.filter(bmp, target);
			// Overlays come from two raw resources, placed at opposite ends of the image.
			imageOverlayEffect(target, target, R.raw.bokeh_left, R.raw.bokeh_right);
		} else if(effectMode == 17 ) {
			FastLomoFilter lf = new FastLomoFilter();
			lf.setAlpha1(0.3f);
			lf.setColor1(0x666622);
			lf.setColor2(0x88ffee);
			target = lf.filter(bmp, target);
			imageOverlayEffect(target, target, R.raw.glitter_left, R.raw.glitter_right);
		} else if(effectMode == 18 ) {
			// The overlay is done first, and colour burn then runs from the overlaid bitmap into
			// target.
			Bitmap overlaid = imageOverlayEffect(bmp, target, R.raw.flakes_left, R.raw.flakes_right);
			ColorBurnFilter cbf = new ColorBurnFilter(0xffddb6,0.6f);
			cbf.filter(overlaid, target);
		} else if(effectMode == 19 ) {
			CurvesFilter cf = getCurvesFilter4();
			Bitmap tmp = cf.filter(bmp, target);
			imageOverlayEffect(tmp, target, R.raw.light_left, R.raw.light_right);
		}
		Log.d(TAG, String.format("done apply effect: allocated memory %d",  Debug.getNativeHeapAllocatedSize()));
		return target;
	}
	
	/**
	 * Deletes files recursively but keeps the subdirectories themselves, and returns true whether
	 * or not the path exists.
	 */
	public static boolean emptyDir(File path) {
		if(path.exists()) {
			File[] files = path.listFiles();
			for(int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()) {
					emptyDir(files[i]);
				} else {
					files[i].delete();
				}
			}
			return true;
		}
		return true;
	}
		
	/**
	 * Each call returns a new filter with three per-channel curves set from integer knots.
	 */
	public static CurvesFilter getCurvesFilter1() {
		CurvesFilter cf = new CurvesFilter();
		Curve c[] = new Curve[3];

		c[0] = new Curve();
		c[0].addIntKnot(66, 44);
		c[0].addIntKnot(161, 173);

		c[1] = new Curve();
		c[1].addIntKnot(46, 72);
		c[1].addIntKnot(134, 143);

		c[2] = new Curve();
		c[2].addIntKnot(32, 92);
		c[2].addIntKnot(103, 121);	
		cf.setCurves(c);
		return cf;
	}

	/**
	 * Only the first curve gets knots, given as fractions; the other two are left with none.
	 */
	public static CurvesFilter getCurvesFilter2() {
		CurvesFilter cf = new CurvesFilter();
		Curve c[] = new Curve[3];

		c[0] = new Curve();
		c[0].addKnot(0.189024f, 0.078125f);		
		c[0].addKnot(0.850610f, 0.937500f);		
		c[1] = new Curve();
		c[2] = new Curve();
		cf.setCurves(c);
		return cf;
	}
	
	public static CurvesFilter getCurvesFilter3() {
		CurvesFilter cf = new CurvesFilter();
		Curve c[] = new Curve[3];

		c[0] = new Curve();
		c[0].addIntKnot(49, 10);
		c[0].addIntKnot(87, 77);
		c[0].addIntKnot(205, 195);
		
		c[1] = new Curve();
		c[1].addIntKnot(56, 28);
		c[1].addIntKnot(168, 207);

		c[2] = new Curve();
		c[2].addIntKnot(24, 32);
		c[2].addIntKnot(148, 150);
		c[2].addIntKnot(207, 254);
		cf.setCurves(c);
		return cf;
	}
	
	public static CurvesFilter getCurvesFilter4() {
		CurvesFilter cf = new CurvesFilter();
		Curve c[] = {
				new Curve(),
				new Curve(),
				new Curve(),		
		};
		c[2].addKnot(0.413415f, 0.359375f);
		c[2].addKnot(0.817073f, 0.648438f);		
		cf.setCurves(c);
		return cf;
	}
	
	/**
	 * A single curve is passed through setCurve in place of a three-curve array.
	 */
	public static CurvesFilter getCurvesFilter5() {
		CurvesFilter cf = new CurvesFilter();
		Curve c = new Curve();
		c.addKnot(0.3353658f, 0.1953125f);		
		c.addKnot(0.7042683f, 0.8242187f);		
		cf.setCurve(c);
		return cf;
	}
	
	public static CurvesFilter getCurvesFilter6() {
		CurvesFilter cf = new CurvesFilter();
		Curve c[] = {
				new Curve(),
				new Curve(),
				new Curve(),		
		};
		c[0].addIntKnot(71, 53);
		c[0].addIntKnot(128, 128);
		c[1].addIntKnot(64, 96);
		c[1].addIntKnot(128, 128);		
		c[2].addIntKnot(58, 96);
		c[2].addIntKnot(188, 226);
		cf.setCurves(c);
		return cf;
	}
	
	public static CurvesFilter getCurvesFilter7() {
		CurvesFilter cf = new CurvesFilter();
		Curve c[] = {
				new Curve(),
				new Curve(),
				new Curve(),		
		};
		c[2].addIntKnot(58, 96);
		c[2].addIntKnot(188, 226);
		cf.setCurves(c);
		return cf;
	}

	/**
	 * Returns the shared array itself, so a caller's write changes the layout for every later
	 * lookup.
	 */
	public static int[] getImageModeRowList() {
		return IMAGE_MODE_ROW_LIST;
	}

	public static int[] getImageModeColList() {
		return IMAGE_MODE_COL_LIST;
	}

	/**
	 * Valid modes are 0 to 7; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static int getImageModeRow(int mode) {
		int l[] = getImageModeRowList();
		return l[mode];
	}

	public static int getImageModeCol(int mode) {
		int l[] = getImageModeColList();
		return l[mode];
	}

	/**
	 * Uses the values stored by initialize, which are all zero before the first call.
	 */
	private void initVignettingFilterByImageMode(GridVignettingFilter vf) {
		initVignettingFilterByImageMode(vf, mImageMode, mW, mH, mOrientation);
	}
	
	private void initVignettingFilterByImageMode(GridVignettingFilter vf, int imageMode, int w, int h, int orientation) {
		int r = getImageModeRow(imageMode);
		int c = getImageModeCol(imageMode);
		// Odd orientations are quarter turns and swap rows and cols, as in the collage.
		if(orientation%2 == 0) {
			vf.initialize(w, h, r, c);
		} else {
			vf.initialize(w, h, c, r);
		}
	}
	
	/**
	 * The left overlay sits at the origin. The right overlay goes to the bottom edge when the
	 * image is portrait or square, and to the right edge otherwise.
	 */
	private Bitmap imageOverlayEffect(Bitmap src, Bitmap target, int leftId, int rightId) {
		int offsetX = 0;
		int offsetY = 0;
		Bitmap bmp = prepareOverlayBitmap(leftId);
		if(bmp != null) {
			ImageOverlayFilter iof = new ImageOverlayFilter(bmp, offsetX, offsetY);
			// src now holds the first result, so the right overlay stacks on top of it.
			src = iof.filter(src, target);
		}
		bmp = prepareOverlayBitmap(rightId);
		if(bmp != null) {
			if(mW <= mH) {
				offsetX = 0;
				// A 1000x1500 image with a 600-pixel-tall overlay puts it at y 900.
				offsetY = mH-bmp.getHeight();
			} else {
				offsetX = mW-bmp.getWidth();
				offsetY = 0;
			}
			ImageOverlayFilter iof = new ImageOverlayFilter(bmp, offsetX, offsetY);
			target = iof.filter(src, target);
		}
		return target;
	}
	
	/**
	 * Fits a raw-resource bitmap to the stored size: landscape images scale it to their height,
	 * and portrait images rotate it 90 degrees and scale it to their width.
	 */
	private Bitmap prepareOverlayBitmap(int resId) {
		InputStream in = mContext.getResources().openRawResource(resId);
		Bitmap bmp = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {}
		Matrix m = new Matrix();
		float scale = mH*1.0f/bmp.getHeight();
		if(mW <= mH) {
			m.postRotate(90);
			// After rotation the bitmap's height becomes its width, so a 600x400 resource on a
			// 1000x1500 image scales by 2.5 to 1000x1500.
			scale = mW*1.0f/bmp.getHeight();			
		}
		m.postScale(scale, scale);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}
}
