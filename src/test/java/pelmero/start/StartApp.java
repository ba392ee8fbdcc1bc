package pelmero.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import pelmero.actionsnap.base.Device;

/**
 * Starts the app as Android would: the manifest's Application, then the activity of its launcher
 * intent created, started and resumed, on a device with a camera, a DCIM folder and a media
 * store. Writes a screenshot of the window to target/screenshot.png. Not part of the test suite:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Device.setUp();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Device.idleFor(1000); // a moment after start: a server note has come in by then
        File png = screenshot(activity.getWindow().getDecorView(), new File("target/screenshot.png"));
        System.out.println("Started " + launcher.getName() + " in " + app.getClass().getName()
                + "; screenshot: " + png.getAbsolutePath());
    }

    public static File screenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
