/*
 * Writes the first byte array passed to execute into a .jpg file in the application's cache
 * directory, on a background thread, and returns the file's full path. It returns null when no
 * array is given.
 */
package pelmero.actionsnap.base;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class SaveImageTask extends AsyncTask<byte[], Void, String> {
	GestureCamApplication mContext;
	public SaveImageTask(GestureCamApplication context) {
		mContext = context;
	}

	@Override
	protected String doInBackground(byte[]... params) {
		if (params.length < 1)
			return null;
		File cacheDir = mContext.getCacheDir();
		String title = mContext.generateTitle();
		// A cache directory D and title T give the path D/T.jpg.
		String filePath = String.format("%s/%s.jpg", cacheDir.toString(), title);
		// A file that can't be written gives null too.
		try (FileOutputStream outStream = new FileOutputStream(filePath)) {
			outStream.write(params[0]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return filePath;
	}
}
