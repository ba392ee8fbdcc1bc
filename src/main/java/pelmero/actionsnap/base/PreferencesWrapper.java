/*
 * Reads and writes the app's settings in a private shared-preferences file named after the app,
 * mapping stored positions onto resource arrays of names, values, counts and icons. Interval,
 * image mode, effect mode and message id are stored as strings and parsed on each read, so a
 * non-numeric value throws NumberFormatException. Every setter commits at once through the editor
 * made in the constructor. Image and effect modes index parallel arrays of translated and
 * untranslated labels.
 */
package pelmero.actionsnap.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class PreferencesWrapper {
	private static final String TAG = "PreferencesWrapper";
	
	private Context mContext;
	private SharedPreferences settings;
	/**
	 * One editor is shared by every setter, and each commit writes synchronously.
	 */
	private SharedPreferences.Editor prefEditor;
	
	public PreferencesWrapper(Context c) {
		mContext = c;
		settings = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
		prefEditor = settings.edit();
	}
	
	private Resources getResources() {
		return mContext.getResources();
	}
	
	public int getTimeIntervalPos() {
		return Integer.parseInt(settings.getString("intervalId", "0"));
	}
	
	public int getTimeInterval() {
		String[] modes = getTimeIntervalValues();
		int pos = getTimeIntervalPos();
		// The stored position indexes the values array; position 2 returns the number at index 2
		// of intervalValues.
		return Integer.parseInt(modes[pos]);
	}
	
	public String getTimeIntervalName() {
		// Uses the same stored position as getTimeIntervalPos to index the display names, so names
		// and values must keep the same order.
		int pos = Integer.parseInt(settings.getString("intervalId", "0"));
		return getTimeIntervalOptions()[pos];
	}
	
	public String[] getTimeIntervalOptions() {
		return getResources().getStringArray(R.array.intervalNames);
	}
	
	public String[] getTimeIntervalValues() {
		return getResources().getStringArray(R.array.intervalValues);
	}
	
	public void setTimeInterval(int newMode){
		setTimeInterval(Integer.toString(newMode));
	}
	
	public void setTimeInterval(String newMode){
		prefEditor.putString("intervalId", newMode);
		prefEditor.commit();
	}

	public int getPictureNum() {
		int[] map = getResources().getIntArray(R.array.modeImageNum);
		// The current image mode is used as the index into modeImageNum.
		return map[getImageMode()];
	}
	
	public void toggleSoundMode() {
		prefEditor.putBoolean("shutter_sound", !getShutterPreference());
		prefEditor.commit();
	}
	
	/**
	 * Toggles read the current value, including its default, and store the inverse; with nothing
	 * stored, the first call saves true.
	 */
	public void toggleSquareMode() {
		prefEditor.putBoolean("crop_square", !getSquarePreference());
		prefEditor.commit();
	}
	
	public int getSinglePhotoMode(){
		return Util.SINGLE_IMAGE_MODE;
	}

	public String getVerbalImageMode() {
		return getVerbalImageMode(getImageMode());
	}
	
	public String getVerbalImageMode(int imageMode) {
		return getResources().getStringArray(R.array.modeStrings)[imageMode];
	}
	
	public String getEngVerbalImageMode(int imageMode) {
		return getResources().getStringArray(R.array.modeStringsNotTranslated)[imageMode];
	}
	
	public String getVerbalImageEffectMode() {
		return getVerbalImageEffectMode(getImageMode(), getEffectMode());
	}
	
	public String getVerbalImageEffectMode(int imageMode, int effectMode) {
		// Joins the two labels with one space.
		return getVerbalImageMode(imageMode) + " " + getVerbalEffectMode(effectMode);
	}
	
	public String getVerbalEffectMode(int effectMode) {
		return getResources().getStringArray(R.array.effectModeStrings)[effectMode];
	}
	
	public String getEngVerbalEffectMode(int effectMode) {
		return getResources().getStringArray(R.array.effectModeStringsNotTranslated)[effectMode];
	}
	
	public int nextImageMode(int curr) {
		String[] modes = getResources().getStringArray(R.array.availableModeNum);
		int i;
		int n = modes.length;

		for(i=0; i<n; i++) {
			if (curr == Integer.parseInt(modes[i])) {
				// After the last entry it wraps to the first; modes {1,3,4} with curr 4 give 1.
				return Integer.parseInt(modes[(i+1)%n]);
			}
		}
		
		// A mode that is not in the list restarts at the first entry.
		return Integer.parseInt(modes[0]);
	}
	
	public int getImageModesCount() {
		return getResources().getStringArray(R.array.availableModeNum).length;
	}
	
	public void setImageMode(int newMode){
		prefEditor.putString("imageMode", Integer.toString(newMode));
		prefEditor.commit();
	}
	
	public int getImageMode() {
		return Integer.parseInt(settings.getString("imageMode", "0"));
	}

	public String[] getImageModeStrings() {
		return getResources().getStringArray(R.array.availableModeNum);
	}
	
	public Drawable getImageModeIconDrawable(int mode) {
		// The mode is used directly as the index into modeIcons.
		return getResources().obtainTypedArray(R.array.modeIcons).getDrawable(mode);
	}
	
	public int getImageModeNum(int pos) {
		String[] modes = getImageModeStrings();
		return Integer.parseInt(modes[pos]);
	}
	
	public int getEffectModesCount() {
		return getEffectModeStrings().length;
	}
	
	public int getEffectMode() {
		String[] modes = getEffectModeStrings();
		// With nothing stored, defaults to the first available effect rather than to zero.
		return Integer.parseInt(settings.getString("effectMode", modes[0]));
	}
	
	public void setEffectMode(int newMode){
		prefEditor.putString("effectMode", Integer.toString(newMode));
		prefEditor.commit();
	}
	
	public String[] getEffectModeStrings() {
		return getResources().getStringArray(R.array.availableEffectNum);
	}
	
	public int getEffectModeNum(int pos) {
		String[] modes = getEffectModeStrings();
		return Integer.parseInt(modes[pos]);
	}
	
	public int[] newEffectList() {
		return getResources().getIntArray(R.array.newEffectNum);
	}
	
	public boolean isNewEffect(int effectMode) {
		// The resource array is read again on every call, and each comparison is logged.
		for (int e: newEffectList()) {
			Log.d(TAG, String.format("isNewEffect %d %d", effectMode, e));
			if (e == effectMode) return true;
		}
		
		return false;
	}
	
	public TypedArray customEffectThumbnails() {
		return getResources().obtainTypedArray(R.array.customEffectThumbnail);
	}
	
	public boolean getShutterPreference() {
		// Shutter sound defaults to on, while square crop and HD default to off.
		return settings.getBoolean("shutter_sound", true);
	}
	
	public boolean getSquarePreference() {
		return settings.getBoolean("crop_square", false);
	}


    public boolean getHdPreference() {
        return settings.getBoolean("hd_enabled", false);
    }
	    
    public void setHdPreference(boolean v) {
        prefEditor.putBoolean("hd_enabled", v);
        prefEditor.commit();
    }
	    
    public void toggleHdPreference() {
        prefEditor.putBoolean("hd_enabled", !getHdPreference());
        prefEditor.commit();
    }

	public int getNetworkMsgID() {
		// Zero is the id sent to the server until a message id has been stored.
		return Integer.parseInt(settings.getString("network_msg_id", "0"));
	}
	
	public void setNetworkMsgID(int msg_id) {
		prefEditor.putString("network_msg_id", Integer.toString(msg_id));
		prefEditor.commit();
	}

	public String getLastServerSync() {
		return settings.getString("last_server_sync", "");
	}
	
	public void setLastServerSync(String val) {
		prefEditor.putString("last_server_sync", val);
		prefEditor.commit();
	}
	
	public String getLastLaunchVersion() {
		// Reads back "1.0" when no launch version has been saved.
		return settings.getString("last_launch_version", "1.0");
	}
	
	public void setLastLaunchVersion(String newVersion) {
		prefEditor.putString("last_launch_version", newVersion);
		prefEditor.commit();
	}
}
