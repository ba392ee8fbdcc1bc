/*
 * Shows the settings screen backed by a shared-preferences file named after the app and wires four
 * entries to one click handler. A click opens About, one of two store pages, or the steply main
 * activity in this package, then finishes this screen.
 */
package pelmero.actionsnap.base;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Preferences extends PreferenceActivity {
	private static final String TAG = "PreferenceActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource so the entries use the same file that
		// PreferencesWrapper reads.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.app_name));
		addPreferencesFromResource(R.xml.preferences);
		
		Preference p = findPreference("steply");
		p.setOnPreferenceClickListener(mOPCL);
		
		p = findPreference("about");
		p.setOnPreferenceClickListener(mOPCL);
		
		p = findPreference("market");
		p.setOnPreferenceClickListener(mOPCL);
		
		p = findPreference("actionsnap_pro");
		p.setOnPreferenceClickListener(mOPCL);
	}
	
	/**
	 * One listener instance serves all four entries and dispatches on the preference key.
	 */
	Preference.OnPreferenceClickListener mOPCL = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			if (key.equals("about")) {
				Intent i = new Intent(getApplicationContext(), About.class);
				startActivity(i);
				finish();
			}
			else if (key.equals("market")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.market_uri)));
				startActivity(i);
				finish();
			}
			else if (key.equals("actionsnap_pro")) {
			    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.pro_market_uri)));
		        startActivity(i);
		        finish();
			}
			else if (key.equals("steply")) {
				Intent i = new Intent();
		        // The target is named by class string and resolved inside this app's own package.
		        i.setComponent(new ComponentName(getComponentName().getPackageName(), "pelmero.steply.SteplyMain"));
		        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        startActivity(i);
		        finish();
			}
			// Returns true for every key, so each click counts as handled.
			return true;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
}
