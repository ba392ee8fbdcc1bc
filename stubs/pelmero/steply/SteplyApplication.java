/*
 * Stand-in for the Steply photo-sharing client's Application, which the app's Application
 * extends. The sign-in service behind it is not rebuilt; this is a plain Application.
 */
package pelmero.steply;

import android.app.Application;

public class SteplyApplication extends Application {
}
