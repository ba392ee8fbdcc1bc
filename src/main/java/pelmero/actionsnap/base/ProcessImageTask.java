/*
 * Runs in the background to turn the application's captured images into saved results. It saves a
 * thumbnail of the first image, then combines all the images into one bitmap using the grid that
 * the config's image mode picks. It writes the plain combined image to the cache, then writes a
 * copy with an effect applied through the content resolver. It returns the two paths, the title
 * and the thumbnail path.
 */
package pelmero.actionsnap.base;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.util.List;

public class ProcessImageTask extends AsyncTask<String, Void, String[]> {

	private static final String TAG = "ProcessImageTask";

	private GestureCamApplication context;
	private PreferencesWrapper pref;
	private ResultImageConfig mConfig;

	public ProcessImageTask(GestureCamApplication appContext, ResultImageConfig config) {
		context = appContext;
		pref = new PreferencesWrapper(context);
		mConfig = config;
	}

	@Override
	protected String[] doInBackground(String... arg) {
		String[] results = null;
		// Called with any argument, the task does nothing and returns null.
		if (arg.length == 0) {

			List<ImageProxy> images = context.getImages();
			String title = context.generateTitle();
			String dest_th_path = saveFirstThumbnail(images, title);
			
			int mode = mConfig.imageMode;
			int modeRow = Util.getImageModeRow(mode);
			int modeCol = Util.getImageModeCol(mode);
			
			Bitmap result = null;
			// Mode 0 uses the fixed 4x1 layout; any other mode uses the row and column counts that
			// Util derives from it.
			if (mode == 0) {
		        result = Util.combineBitmaps4x1(images, mConfig);
			} else {
		        result = Util.combineBitmapsRxC(images, modeRow, modeCol, mConfig);
			}
	        // take away control of the images.
	        context.reset();
	        
			// The images are reset above even when combining yields null, and in that case the
			// result is null.
			if (result != null) {
				String dest_path = context.writeToSdCache(result, 100, title, "", "Normal");
				Util util = new Util(context);
				
				Bitmap processed = util.applyEffect(result, mConfig, null);
				String effect_path = context.writeToSdWithContentResolver(processed, 100, title, "",
                        pref.getVerbalImageEffectMode());
				
				// Both bitmaps are recycled only after both writes, because each write reads them.
				result.recycle();
				processed.recycle();
				util.reset();
				
				// Callers read this array by position: plain path, effect path, title, thumbnail
				// path.
				results = new String[] {dest_path, effect_path, title, dest_th_path};
			}
		}
		return results;
	}
	
	private String saveFirstThumbnail(List<ImageProxy> images, String title) {
		String dest_th_path = null;
		if (images.size() > 0) {
			ImageProxy ip = images.get(0);
			Bitmap bmp_th = ip.getBitmap();
			// An odd orientation (one or three quarter turns) is rotated by orientation * 90
			// degrees, so 3 rotates by 270; even orientations are saved as they are.
			if (ip.getOrientation() % 2 == 1) {
				Matrix matrix = new Matrix();
				matrix.postRotate(ip.getOrientation() * 90);
				bmp_th = Bitmap.createBitmap(bmp_th, 0, 0, bmp_th.getWidth(), bmp_th.getHeight(), matrix, true);
			}
			dest_th_path = context.writeToSdCache(bmp_th, 100, title, "_thumb", "Normal");
			// The first image is reset once its thumbnail is written.
			ip.reset();
		}
		return dest_th_path;
	}

}
