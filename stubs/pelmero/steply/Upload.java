/*
 * Stand-in for the Steply photo-sharing client's upload screen (a sign-in service, not rebuilt):
 * it shows the path of the file handed to it in the "fileUri" extra and sends nothing.
 */
package pelmero.steply;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Upload extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("fileUri"));
        setContentView(text);
    }
}
