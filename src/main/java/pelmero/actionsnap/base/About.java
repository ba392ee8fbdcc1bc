/*
 * Shows an information screen that renders two changeset strings as HTML in a web view and handles
 * taps. A tap on the homepage control opens a URL in another app, and a tap on the layout closes
 * the screen.
 */
package pelmero.actionsnap.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class About extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		findViewById(R.id.homepage).setOnClickListener(this);
		findViewById(R.id.layout).setOnClickListener(this);

		WebView wv = (WebView) findViewById(R.id.changset);
		// The current changeset comes first and the archive follows, forming one HTML page.
		String data = new StringBuilder(getResources().getString(R.string.changeset)).append(getResources().getString(R.string.changeset_archive)).toString();
		// Prepended so body text and links render light gray over the transparent background.
		String style = "<style type=\"text/css\">body, a{color:#dddddd}</style>";

		wv.loadData(new StringBuilder(style).append(data).toString(), "text/html", "utf-8");

		// transparent background
		wv.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.homepage) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.about_page_url)));
			startActivity(i);
		}
		else if (v.getId() == R.id.layout) {
			finish();
		}
	}
}
