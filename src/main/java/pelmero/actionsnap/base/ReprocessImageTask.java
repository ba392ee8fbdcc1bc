/*
 * Runs in the background to apply the configured effect again to a plain result that is already
 * saved. It decodes the image from the given path, applies the effect, removes the old MediaStore
 * entry and writes the new image under the same title. It returns the new path, or null when
 * arguments are missing, decoding fails or the effect yields nothing.
 */
package pelmero.actionsnap.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

public class ReprocessImageTask extends AsyncTask<Object, Void, String> {
	
	private static final String TAG = "CombinePreview";

	private GestureCamApplication context;
	private PreferencesWrapper pref;
	private ResultImageConfig mConfig;
	
	public ReprocessImageTask(GestureCamApplication appContext, ResultImageConfig config) {
		context = appContext;
		pref = new PreferencesWrapper(context);
		mConfig = config;
	}

	@Override
	protected String doInBackground(Object... arg) {

		// arg[0] is the path of the result.
		// arg[1] is the title of the result.
		// arg[2] is the URI of the result in MediaStore
		if (arg.length < 3) {
			Log.d(TAG, "not enough arguments");
			return null;
		}

		Log.d(TAG, String.format("start allocated memory %d", Debug.getNativeHeapAllocatedSize()));
		
		// The arguments must be a String, a String and a Uri in that order, or these casts throw.
		String oriPath = (String) arg[0];
		String title = (String) arg[1];
		Uri uri = (Uri) arg[2];
		
		int imageMode = mConfig.imageMode;
		int effectMode = mConfig.effectMode;
		

		Bitmap bmp = BitmapFactory.decodeFile(oriPath);
		// When decoding fails, null is returned before anything in MediaStore is changed.
		if (bmp == null) {
			return null;
		}
		
		String dest_path = null;
		
		Util util = new Util(context);
		Bitmap processed = util.applyEffect(bmp, mConfig, null);
		util.reset();
		if (processed != null) {
			// The old entry is removed only after the effect succeeded, so a failed effect leaves
			// it in place.
			ImageManager.removeImageFromContentResolver(context.getContentResolver(), uri);
			// The effect label comes from the config's image and effect modes rather than from the
			// current preferences.
			dest_path = context.writeToSdWithContentResolver(processed, 100, title,
					"", pref.getVerbalImageEffectMode(imageMode, effectMode));
		}

		return dest_path;
	}
}
