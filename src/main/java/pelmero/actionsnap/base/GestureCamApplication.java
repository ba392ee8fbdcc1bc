/*
 * Keeps the app-wide list of captured images and writes bitmaps as JPEG files into a
 * DCIM/ACTION_SNAP folder on external storage or its hidden ".ori" subfolder. Each write builds
 * the file path from title and suffix, compresses the bitmap, then sets the EXIF make to the app
 * name and the model to the caller's tag. The content-resolver variant also registers the written
 * file with the media store and returns that content URI instead of the file URI.
 */
package pelmero.actionsnap.base;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import pelmero.steply.SteplyApplication;

public class GestureCamApplication extends SteplyApplication {
	public static final String APP_TITLE = "ACTION_SNAP";
	private static final String TAG = "AppContext";
	/**
	 * Vector makes each single call synchronized; reset clears every proxy's bitmap and buffers
	 * before emptying the list.
	 */
	private List<ImageProxy> images;

	public GestureCamApplication() {
		super();
		images = new Vector<ImageProxy>();
	}

	public void reset() {
		for (ImageProxy ip : images) {
			ip.clear();
		}

		images.clear();
	}

	public List<ImageProxy> getImages() {
		return images;
	}

	public void addImage(byte[] img, int w, int h, int orientation) {
	 	images.add(new ImageProxy(img, w, h, orientation));
	}

	public void addExternalImage(String path, int w, int h, int orientation) {
		// Only the longer side is passed on as the decode bound; 1200x1600 gives 1600.
		images.add(new ImageProxy(path, (w > h) ? w : h, orientation));
	}

	public File getDir() {
		File dir = Environment.getExternalStorageDirectory();
		// With storage root /sdcard this is /sdcard/DCIM/ACTION_SNAP; mkdir creates only the last
		// folder level.
		File imageDir = new File(String.format("%s/DCIM/%s", dir, APP_TITLE));
		if (!imageDir.exists()) {
			Log.d(TAG, "not exist");
			imageDir.mkdir();
		}

		return imageDir;
	}

	@Override
	public File getCacheDir() {
		// Overrides the platform cache directory so cache files live in the hidden .ori folder
		// inside the image folder.
		File cacheDir = new File(String.format("%s/.ori", getDir()));
		if (!cacheDir.exists()) {
			Log.d(TAG, "create cache on sd");
			cacheDir.mkdir();
		}

		return cacheDir;
	}

	public int getVersionCode() {
		PackageInfo packageInfo = null;

		try {
			packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Zero stands for an unknown version when the package lookup fails.
			return 0;
		}

		return packageInfo.versionCode;
	}

	/**
	 *
	 * @param img
	 * @param quality [0-100]
	 * @param title
	 * @param suffix
	 * @param tag_model
	 * @return uri string
	 */
	public String writeToSdCard(Bitmap img, int quality, String title, String suffix, String tag_model) {
		// Title "shot" and suffix "_1" give <image dir>/shot_1.jpg.
		String fullPath = String.format("%s/%s%s.jpg", getDir().getPath(), title, suffix);
		return writeImage(img, quality, fullPath, tag_model);
	}

	public String writeToSdCache(Bitmap img, int quality, String title, String suffix, String tag_model) {
		String fullPath = String.format("%s/%s%s.jpg", getCacheDir().getPath(), title, suffix);
		return writeImage(img, quality, fullPath, tag_model);
	}

	public String writeToSdWithContentResolver(Bitmap img, int quality, String title, String suffix, String tag_model) {
		ContentResolver cr = getContentResolver();
		final long dateTaken = System.currentTimeMillis();
		String dir = getDir().getPath();
		String filename = String.format("%s%s.jpg", title, suffix);
		String fullPath = String.format("%s/%s", dir, filename);

		String fileUri = writeImage(img, quality, fullPath, tag_model);

		// A failed file write stops here, so nothing is registered with the content resolver.
		if (fileUri == null) return null;

		Uri result = ImageManager.addImageToContentResolver(cr, title, dateTaken, null, dir, filename, fullPath);

		if (result == null) return null;

		Log.d(TAG, "result = " + result.toString());
		Log.d(TAG, "fileUri = " + fileUri);

		return result.toString();
	}

	/**
	 *
	 * @param img
	 * @param quality [0-100]
	 * @param fullPath
	 * @param tag_model
	 * @return uri string
	 */
	private String writeImage(Bitmap img, int quality, String fullPath, String tag_model) {
		File imageFile = new File(fullPath);
		try {
			FileOutputStream outStream = new FileOutputStream(imageFile);
			boolean saveResult = img.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
			// The stream is closed before ExifInterface reopens the file by path, so the JPEG is
			// complete when its tags are rewritten.
			outStream.close();

			Log.d(TAG, String.format("onPictureTaken : %d", (saveResult) ? 1 : 0));

			ExifInterface exif = new ExifInterface(imageFile.getPath());
			Log.d(TAG, String.format("File path : %s", imageFile.getPath()));
			exif.setAttribute(ExifInterface.TAG_MAKE, getResources().getString(R.string.app_name));
			exif.setAttribute(ExifInterface.TAG_MODEL, tag_model);

			exif.saveAttributes();

			return Uri.fromFile(imageFile).toString();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// Null reports any open, write or EXIF failure to the callers.
		return null;
	}

	public String generateTitle() {
		// Fixed-width year-month-day_hour-minute-second in local time sorts chronologically and
		// keeps colons out of file names.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return dateFormat.format(new Date());
	}
}
