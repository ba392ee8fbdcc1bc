package pelmero.actionsnap.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.Log;

/**
 * Registers the written JPEGs in MediaStore's images and finds and removes them again.
 */
public class ImageManager {
	private static final String TAG = "ImageManager";

	/**
	 * Returns the new entry's Uri, or null when the media store refuses it.
	 */
	public static Uri addImageToContentResolver(ContentResolver cr, String title, long dateTaken,
			Location location, String directory, String filename, String fullPath) {
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.DISPLAY_NAME, filename);
		values.put(Images.Media.DATE_TAKEN, dateTaken);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.DATA, fullPath);
		if (location != null) {
			values.put(Images.Media.LATITUDE, location.getLatitude());
			values.put(Images.Media.LONGITUDE, location.getLongitude());
		}
		try {
			return cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (RuntimeException e) {
			Log.d(TAG, "insert failed for " + directory + "/" + filename, e);
			return null;
		}
	}

	/**
	 * The file path of a media-store entry, or null when there is none.
	 */
	public static String getRealPathFromURI(ContentResolver cr, Uri uri) {
		Cursor cursor = cr.query(uri, new String[] {Images.Media.DATA}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public static void removeImageFromContentResolver(ContentResolver cr, Uri uri) {
		cr.delete(uri, null, null);
	}
}
