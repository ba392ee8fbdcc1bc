/*
 * Stand-in for the Steply photo-sharing client's main screen (a sign-in service, not rebuilt):
 * a plain screen that says what it is.
 */
package pelmero.steply;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SteplyMain extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Steply");
        setContentView(text);
    }
}
