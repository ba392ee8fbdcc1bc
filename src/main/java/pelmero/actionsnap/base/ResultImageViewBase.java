/*
 * Shows a captured photo with an effect applied and lets the user try other effects, save, share,
 * upload or delete it. onCreate reads the original, result and optional thumbnail URIs and an
 * orientation from the intent. initBitmap then decodes a screen-sized landscape source bitmap and
 * a square thumbnail, and an ApplyEffectTask renders the current effect onto the canvas. Effect
 * buttons start further ApplyEffectTasks and set currentEffectMode; saving runs a
 * ReprocessImageTask and commits lastEffectMode, which cancel restores. onDestroy recycles srcBmp
 * while holding its lock, and ApplyEffectTask takes the same lock while copying it.
 */
package pelmero.actionsnap.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;

import pelmero.imagelib.ImageUtil;

public class ResultImageViewBase extends Activity implements View.OnClickListener {

    /**
     * Dialog ids passed to showDialog and dismissDialog and matched in onCreateDialog; a task must
     * dismiss the same id it showed.
     */
    private static final int DELETE_DIALOG = 1;
    private static final int SAVING_DIALOG = 2;
    private static final int LOADING_DIALOG = 0;
    /**
     * Values of mMode; in EDIT_MODE the edit button container and the effect chooser are shown
     * instead of the result buttons.
     */
    private static final int EDIT_MODE = 1;
    private static final int NORMAL_MODE = 0;
    /**
     * Event names passed to MobclickAgent.onEvent when an image is saved or shared.
     */
    private static final String EVENT_EFFECT_WHEN_SAVE = "effect_when_save";
    private static final String EVENT_SHARE = "share";

    /**
     * Decoded, scaled, landscape source; ApplyEffectTask always works on a copy of it, so it stays
     * unaltered until onDestroy recycles it.
     */
    private Bitmap srcBmp;
    /**
     * Square thumbnail of effect_btn_side pixels, used only to render the effect button previews.
     */
    private Bitmap srcThumb;

    /**
     * oriUri's path is decoded for display and handed to the save task; thumbUri is null when no
     * "thumbUri" extra was given.
     */
    private Uri oriUri;
    private Uri thumbUri;
    /**
     * currentEffectMode is the effect on screen; lastEffectMode is the last saved one, starting
     * from preferences, and cancelEdit falls back to it.
     */
    private int currentEffectMode;
    private int lastEffectMode;
    /**
     * Image mode from preferences, passed unchanged to every effect application and to the save
     * config.
     */
    private int imageMode;
    /**
     * imageOrientation is the "orientation" extra as given; bmpOrientation is the same value
     * adjusted for the rotation initBitmap applies.
     */
    private int imageOrientation;

    /**
     * savedUri is replaced after each successful save and is what share, upload and delete act on.
     */
    private Uri savedUri;
    private String path;        // path of oriUri
    /**
     * Filesystem path resolved from savedUri once in onCreate; DeleteImageTask deletes this file.
     */
    private String savedPath;
    private String title;

    private BroadcastReceiver cameraKeyReceiver;
    private GestureCamApplication context;

    // 0 for portrait, 1 for landscape
    private int currOrientation;
    /**
     * displayOrientation is fixed in onCreate; currOrientation tracks the last orientation the
     * buttons were rotated to.
     */
    private int displayOrientation;
    private int mMode = NORMAL_MODE; // 1 for edit mode, 0 for normal mode
    /**
     * Guards hideEffectChoicer so the hide animation runs only when the chooser is actually shown.
     */
    private boolean mShowingEffectChoicer;
    /**
     * Orientation in quarter turns, one less than imageOrientation (mod 4) when initBitmap rotates
     * the bitmap by -90 degrees.
     */
    private int bmpOrientation;
    private MyOrientationEventListener mOrientationListener;

    /**
     * Scale factor initBitmap applied to the decoded bitmap, never above 1.
     */
    private float mScale;

    private static final String TAG = "ResultImageView";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, String.format("ResultImageView allocated memory %d", Debug.getNativeHeapAllocatedSize()));
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.combine);
        context = (GestureCamApplication) getApplicationContext();

        // Listeners are bound before the intent is checked, so the layout views are wired even if
        // the activity then finishes.
        bindEvents();

        title = getIntent().getStringExtra("title");
        if (title == null) {
            title = context.generateTitle();
        }
        String oriUriQuery = getIntent().getStringExtra("oriUri");
        String resultUriQuery = getIntent().getStringExtra("resultUri");
        String thumbUriQuery = getIntent().getStringExtra("thumbUri");
        int orientation = getIntent().getIntExtra("orientation", 0);

        // Both the original and the result URI are required while the thumbnail is optional;
        // returning right after finish keeps the rest of onCreate from running with null URIs.
        if (oriUriQuery == null || resultUriQuery == null) {
            Toast.makeText(this, R.string.error_processing_image, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        oriUri = Uri.parse(oriUriQuery);
        path = oriUri.getPath();

        if (thumbUriQuery != null) {
            thumbUri = Uri.parse(thumbUriQuery);
        } else {
            thumbUri = null;
        }
        savedUri = Uri.parse(resultUriQuery);
        // The real path is needed later for deleting the file, so an unresolvable result URI also
        // ends the activity.
        savedPath = ImageManager.getRealPathFromURI(getContentResolver(), savedUri);
        if (savedPath == null) {
            Toast.makeText(this, R.string.error_loading_image, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        PreferencesWrapper pref = new PreferencesWrapper(context);
        imageMode = pref.getImageMode();
        currentEffectMode = pref.getEffectMode();
        // Starting both modes equal lets cancelEdit skip re-rendering when the user changed
        // nothing.
        lastEffectMode = currentEffectMode;
        imageOrientation = orientation;

        Log.d(TAG, "savedUri " + savedUri.toString());
        Log.d(TAG, "savedPath " + savedPath);
        // Sets srcBmp, srcThumb, mScale and bmpOrientation; srcBmp stays null if decoding failed.
        initBitmap();

        // catch if initBitmap failed
        if (srcBmp == null) {
            backToCamera();
        } else {
            // The trailing true marks the initial render, so its toast is prefixed with the
            // image-saved message.
            new ApplyEffectTask().execute(srcBmp, currentEffectMode, imageMode, bmpOrientation, true);

            // determine and remember previous display (landscape or portrait)
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            // Any rotation other than ROTATION_0 counts as landscape, e.g. ROTATION_90 gives 1 and
            // ROTATION_0 gives 0.
            displayOrientation = (display.getOrientation() == Surface.ROTATION_0) ? 0 : 1;
            currOrientation = displayOrientation;

            mShowingEffectChoicer = false;
            mOrientationListener = new MyOrientationEventListener(this);

            // Must follow initBitmap because the button previews are drawn from srcThumb.
            initEffectButtons();
            Log.d(TAG, String.format("ResultImageView allocated memory %d", Debug.getNativeHeapAllocatedSize()));
        }
    }

    private void initBitmap() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        int dW = display.getWidth();
        int dH = display.getHeight();

        Log.d(TAG, path);
        // The longer display side is the size bound, e.g. 800 on an 800x480 screen.
        srcBmp = ImageUtil.smartDecode(path, dW > dH ? dW : dH);
        if (srcBmp == null) {
            return;
        }

        int bmpW = srcBmp.getWidth();
        int bmpH = srcBmp.getHeight();
        // After the swap bmpW is the longer side; the later comparison with the real width reveals
        // whether the bitmap was portrait.
        if (bmpW < bmpH) {
            int tmp = bmpW;
            bmpW = bmpH;
            bmpH = tmp;
        }

        // Each axis scale is capped at 1 so the bitmap is never enlarged, and the smaller one
        // wins: display 800x480 and bitmap 1600x1200 give 0.5 and 0.4, so 0.4 yields 640x480.
        float scaleW = dW * 1.0f / bmpW;
        float scaleH = dH * 1.0f / bmpH;

        if (scaleW > 1.0f) {
            scaleW = 1.0f;
        }
        if (scaleH > 1.0f) {
            scaleH = 1.0f;
        }
        if (scaleW < scaleH) {
            scaleH = scaleW;
        }

        Matrix m = new Matrix();
        m.postScale(scaleH, scaleH);
        mScale = scaleH;
        bmpOrientation = imageOrientation;

        boolean rotated = false;
        // rotate -90 if the bitmap is portrait
        if (bmpW != srcBmp.getWidth()) {
            m.postRotate(-90);
            rotated = true;
            bmpOrientation = (bmpOrientation + 3) % 4;
        }

        // Scaling and rotation are applied in one createBitmap call with filtering, replacing
        // srcBmp with the result.
        srcBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), m, true);

        int side = getResources().getDimensionPixelSize(R.dimen.effect_btn_side);
        // A given thumbnail file is center-cropped to 1:1 and rotated like the source, so its
        // previews match the canvas orientation.
        if (thumbUri != null) {
            Log.d(TAG, thumbUri.getPath());
            srcThumb = BitmapFactory.decodeFile(thumbUri.getPath());
            if (srcThumb != null) {
                srcThumb = ImageUtil.cropCenter(srcThumb, 1, 1);
            }
            if (srcThumb != null && rotated) {
                Matrix matrix = new Matrix();
                matrix.postRotate(-90);
                srcThumb = Bitmap.createBitmap(srcThumb, 0, 0, srcThumb.getWidth(), srcThumb.getHeight(), matrix, true);
            }
        }

        // crop the center of the full size bitmap if thumbnail not available
        if (srcThumb == null) {
            // Without a usable thumbnail file the preview comes from srcBmp, which is already
            // landscape and needs no rotation.
            srcThumb = ImageUtil.cropCenter(srcBmp, 1, 1);
        }
        // Every path ends with a side-by-side square, the size each effect button image uses.
        srcThumb = ImageUtil.resizeBitmap(srcThumb, side, side);
    }

    private void bindEvents() {
        findViewById(R.id.deleteButton).setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);
        findViewById(R.id.uploadButton).setOnClickListener(this);
        findViewById(R.id.editButton).setOnClickListener(this);
        findViewById(R.id.cameraButton).setOnClickListener(this);
        findViewById(R.id.saveButton).setOnClickListener(this);
        findViewById(R.id.cancelButton).setOnClickListener(this);
        findViewById(R.id.effectButton).setOnClickListener(this);
        findViewById(R.id.canvas).setOnClickListener(this);
    }

    private void initEffectButtons() {
        PreferencesWrapper pref = new PreferencesWrapper(context);
        LinearLayout container = (LinearLayout) findViewById(R.id.effect_choicer_container);

        int side = getResources().getDimensionPixelSize(R.dimen.effect_btn_side);
        int padding = getResources().getDimensionPixelSize(R.dimen.effect_btn_padding);
        int margin = getResources().getDimensionPixelSize(R.dimen.effect_btn_margin);
        // Each button is a square of the image side plus padding on both edges, with the same
        // margin on all four sides.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(side + padding * 2, side + padding * 2);
        lp.setMargins(margin, margin, margin, margin);

        // One Util renders all previews and is reset once after the loop.
        Util util = new Util(this);
        int count = pref.getEffectModesCount();
        // One button is created per effect mode listed in preferences, in preference order.
        for (int i = 0; i < count; i++) {
            final int effectMode = pref.getEffectModeNum(i);
            ImageButton effectButton = new ImageButton(this);
            Bitmap bitmap = null;
            // When a separate thumbnail file was given, the previews are rendered in
            // the single-image mode instead of the current image mode.
            int thumbMode = (thumbUri != null) ? Util.SINGLE_IMAGE_MODE : imageMode;

            // A custom thumbnail drawable, when present, is used instead of rendering a preview.
            BitmapDrawable thumb = (BitmapDrawable) pref.customEffectThumbnails().getDrawable(effectMode);
            if (thumb != null) {
                bitmap = thumb.getBitmap();
            }

            if (bitmap == null) {
                // Otherwise the preview is rendered from srcThumb with orientation 0 and no target
                // bitmap.
                bitmap = util.applyEffect(srcThumb, effectMode, thumbMode, 0, null);
            }

            effectButton.setBackgroundResource(R.drawable.result_btn);
            effectButton.setPadding(padding, padding, padding, padding);
            effectButton.setLayoutParams(lp);
            effectButton.setImageBitmap(bitmap);
            effectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // currentEffectMode changes as soon as the task starts, before its result
                    // arrives, so a save right away uses the new effect.
                    if (v.getVisibility() == View.VISIBLE) {
                        new ApplyEffectTask().execute(srcBmp, effectMode, imageMode, bmpOrientation);
                        currentEffectMode = effectMode;
                    }
                }
            });

            container.addView(effectButton);
        }

        util.reset();
        // The chooser container takes its content size inside its FrameLayout parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
    }

    private void updateImage(final Bitmap bmp) {
        ImageView iv = (ImageView) findViewById(R.id.canvas);
        iv.setImageBitmap(bmp);
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The orientation listener runs only between onResume and onPause.
        mOrientationListener.enable();

        Handler handler = new Handler();
        // Fullscreen is set again one second after resuming.
        handler.postDelayed(new Runnable() {
            public void run() {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }, 1000);

        // A new receiver is registered on every resume and unregistered in onPause, so the two
        // calls stay paired.
        cameraKeyReceiver = new CameraKeyReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
        registerReceiver(cameraKeyReceiver, filter);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Log.d(TAG, "onPause");
        mOrientationListener.disable();
        unregisterReceiver(cameraKeyReceiver);
    }

    public void onDestroy() {
        // srcBmp is recycled here, while no effect task copies it. The effect buttons and the
        // canvas drop their bitmaps and listeners so that nothing refers to the released images.
        if (srcBmp != null) {
            synchronized (srcBmp) {
                srcBmp.recycle();
            }
        }
        LinearLayout container = (LinearLayout) findViewById(R.id.effect_choicer_container);
        int n = container.getChildCount();
        // Each child is cast to ImageButton, so the container must hold only the effect buttons
        // added in initEffectButtons.
        for (int i = 0; i < n; i++) {
            ImageButton eb = (ImageButton) container.getChildAt(i);
            eb.setImageBitmap(null);
            eb.setOnClickListener(null);
        }
        ImageView iv = (ImageView) findViewById(R.id.canvas);
        iv.setImageBitmap(null);
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    public void onClick(View v) {
        Log.d(TAG, String.format("v.getId() : %d", v.getId()));
        Log.d(TAG, String.format("v visibility %s", v.getVisibility()));
        // Clicks on views that are not VISIBLE are ignored.
        if (v.getVisibility() == View.VISIBLE) {
            if (v.getId() == R.id.deleteButton) {
                deleteImage();
            } else if (v.getId() == R.id.shareButton) {
                shareImage();
            } else if (v.getId() == R.id.uploadButton) {
                uploadImage();
            } else if (v.getId() == R.id.editButton) {
                changeToEditMode();
            } else if (v.getId() == R.id.cameraButton) {
                backToCamera();
            } else if (v.getId() == R.id.saveButton) {
                // Saving runs asynchronously while the mode switch happens at once, without
                // waiting for the save result.
                saveImage();
                changeToNormalMode();
            } else if (v.getId() == R.id.cancelButton) {
                cancelEdit();
            } else if (v.getId() == R.id.effectButton) {
                toggleEffectChoicer();
            } else if (v.getId() == R.id.canvas) {
                canvasOnClick();
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back closes the chooser first, else cancels the edit, else finishes; only the last case
        // falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mShowingEffectChoicer) {
                hideEffectChoicer();
                return result;
            }
            if (mMode == EDIT_MODE) {
                cancelEdit();
                return result;
            }
            backToCamera();
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    private void saveImage() {
        ResultImageConfig config = new ResultImageConfig();
        config.effectMode = currentEffectMode;
        config.imageMode = imageMode;
        // The config carries the intent's original orientation, not bmpOrientation, since the save
        // task receives the original path rather than srcBmp.
        config.orientation = imageOrientation;

        PreferencesWrapper pref = new PreferencesWrapper(context);
        // The event value is the English name of the effect being saved.
        MobclickAgent.onEvent(this, EVENT_EFFECT_WHEN_SAVE, pref.getEngVerbalEffectMode(currentEffectMode));

        new ReprocessImageTask(context, config) {
            public void onPreExecute() {
                showDialog(SAVING_DIALOG);
            }

            public void onPostExecute(String path) {
                // dismissDialog throws IllegalArgumentException for an id that was never shown,
                // and that exception is swallowed here.
                try {
                    dismissDialog(SAVING_DIALOG);
                } catch (IllegalArgumentException e) {
                    // hack
                }
                if (path == null) {
                    Toast.makeText(ResultImageViewBase.this, R.string.error_saving_image, Toast.LENGTH_LONG).show();
                } else {
                    // On success the returned path becomes the new savedUri and the effect is
                    // committed and persisted, so cancelEdit and later launches use it.
                    savedUri = Uri.parse(path);
                    lastEffectMode = currentEffectMode;
                    PreferencesWrapper pref = new PreferencesWrapper(getApplicationContext());
                    pref.setEffectMode(lastEffectMode);
                    Toast.makeText(ResultImageViewBase.this, R.string.image_saved, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(path, title, savedUri);
    }

    private void cancelEdit() {
        // The canvas is re-rendered from srcBmp only if the effect differs from the last saved
        // one.
        if (currentEffectMode != lastEffectMode) {
            currentEffectMode = lastEffectMode;
            new ApplyEffectTask().execute(srcBmp, currentEffectMode, imageMode, bmpOrientation);
        }
        changeToNormalMode();
    }

    private void deleteImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The confirmation cannot be dismissed by outside touch or back; only the positive button
        // starts deletion.
        builder.setMessage(R.string.confirm_delete)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new DeleteImageTask() {
                            public void onPreExecute() {
                                showDialog(DELETE_DIALOG);
                            }

                            // Whatever the deletion did, the user is told the image was deleted
                            // and the activity finishes.
                            public void onPostExecute(String path) {
                                try {
                                    dismissDialog(DELETE_DIALOG);
                                } catch (IllegalArgumentException e) {
                                    // hack
                                }
                                Toast.makeText(context, R.string.image_deleted, Toast.LENGTH_SHORT).show();
                                backToCamera();
                            }
                        }.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void shareImage() {
        String defaultText = getResources().getString(R.string.default_share_content);
        // The current result image is sent as a JPEG stream together with default text through a
        // chooser.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/jpeg");
        i.putExtra(Intent.EXTRA_STREAM, savedUri);
        i.putExtra(Intent.EXTRA_TEXT, defaultText);
        MobclickAgent.onEvent(this, EVENT_SHARE);
        try {
            startActivity(Intent.createChooser(i, getResources().getString(R.string.share_title)));
        } catch (ActivityNotFoundException e) {
            // Shown if no activity can handle the chooser intent.
            Toast.makeText(context, "No way to share!", Toast.LENGTH_SHORT).show();
        }
    }

    private void uploadImage() {
        Intent uploadIntent = new Intent();
        // An explicit component in this app's package receives the resolved file path as
        // "fileUri".
        uploadIntent.setComponent(new ComponentName(this.getComponentName().getPackageName(), "pelmero.steply.Upload"));
        String path = ImageManager.getRealPathFromURI(this.getContentResolver(), this.savedUri);
        if (path != null) {
            uploadIntent.putExtra("fileUri", path);
            startActivity(uploadIntent);
        } else {
            // If savedUri no longer resolves to a path, the activity simply finishes.
            finish();
        }
    }

    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN){
                return;
            }
            int newOrientation = roundOrientation(orientation);
            ResultImageViewBase.this.onOrientationChanged(newOrientation);
        }

        /** Round to 0, 90, 180 or 270 degree to prevent noise. */
        private int roundOrientation(int orientation) {
            // Adding 45 before the integer division rounds to the nearest quarter turn, e.g. 44
            // gives 0, 46 gives 90 and 350 gives 360 % 360 = 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
    }

    /**
     * Since input is rounded, on a portrait display only 90 gives landscape (1), and on a
     * landscape display only 270 gives portrait (0).
     */
    private void onOrientationChanged(int orientation) {
        // 0 for portrait, 1 for landscape
        int newOrientation = (displayOrientation == 0) ?
                ((orientation >= 45 && orientation <= 135) ? 1 : 0)
                        : ((orientation >= 225 && orientation <= 315) ? 0 : 1);

        // Buttons are animated only when the logical orientation actually changes.
        if (newOrientation == currOrientation) {
            return;
        } else {
            currOrientation = newOrientation;
        }

        // Landscape turns the buttons from 0 to -90 degrees and portrait turns them back, each
        // about its own center.
        float fromDegrees = (newOrientation == 1) ? 0 : -90;
        float toDegrees = (newOrientation == 1) ? -90 : 0;

        View buttons[] = {
                findViewById(R.id.shareButton),
                findViewById(R.id.deleteButton),
                findViewById(R.id.uploadButton),
                findViewById(R.id.editButton),
                findViewById(R.id.cameraButton),
                findViewById(R.id.cancelButton),
                findViewById(R.id.effectButton),
                findViewById(R.id.saveButton)
        };

        for (View v : buttons) {
            Animation a = new RotateAnimation(fromDegrees, toDegrees,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            a.setDuration(300);
            // Keeps each button at its final angle after the 300 ms animation ends.
            a.setFillAfter(true);
            v.startAnimation(a);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The hardware camera button returns to the camera, as the camera button does.
     */
    private class CameraKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            backToCamera();
            // For an ordered broadcast the camera key is consumed so lower-priority receivers
            // don't also act on it.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.back) {
            backToCamera();
        } else if (item.getItemId() == R.id.steply) {
            Intent i = new Intent();
            // Opens an activity in this app's package in a new task, resetting that task if
            // needed.
            i.setComponent(new ComponentName(getComponentName().getPackageName(), "pelmero.steply.SteplyMain"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(i);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        ProgressDialog dialog = null;
        switch (id) {
        case DELETE_DIALOG:
            dialog = new ProgressDialog(this);
            dialog.setMessage(getResources().getString(R.string.deleting_image));
            break;
        case SAVING_DIALOG:
            dialog = new ProgressDialog(this);
            dialog.setMessage(getResources().getString(R.string.saving_image));
            break;
        case LOADING_DIALOG:
            dialog = new ProgressDialog(this);
            dialog.setMessage(getResources().getString(R.string.applying_effect));
            break;
        }
        return dialog;
    }

    private class ApplyEffectTask extends AsyncTask<Object, Void, Bitmap> {

        private static final String TAG = "ApplyEffectTask";

        /**
         * mIsInit is true only when a fifth Boolean argument of true is passed, as onCreate does.
         */
        private boolean mIsInit;
        private String message;

        public ApplyEffectTask() {
            super();
        }

        public void onPreExecute() {
            Log.d(TAG, "onPreExecute");
            ResultImageViewBase.this.showDialog(LOADING_DIALOG);
        }

        @Override
        protected Bitmap doInBackground(Object... args) {
            // Argument order is source bitmap, effect, image mode, orientation and an optional
            // init flag, with the numbers boxed as Integer.
            Bitmap srcBmp = (Bitmap) args[0];
            int effect = (Integer) args[1];
            int mode = (Integer) args[2];
            int orientation = (Integer) args[3];

            mIsInit = false;
            if (args.length >= 5) {
                mIsInit = (Boolean) args[4];
            }

            Util util = new Util(ResultImageViewBase.this);
            // Effects are drawn on a mutable ARGB_8888 copy, so every task starts from the
            // unaltered source bitmap rather than a previous result. A task still running when
            // onDestroy recycles the source is cancelled.
            Bitmap bmp;
            // The recycled check and the copy happen under srcBmp's lock, which onDestroy holds
            // while recycling, so a copy never reads a recycled bitmap.
            synchronized (srcBmp) {
                if (srcBmp.isRecycled()) {
                    cancel(false);
                    return null;
                }
                bmp = srcBmp.copy(Bitmap.Config.ARGB_8888, true);
            }
            // The copy is passed both as the source and as the last argument, and the returned
            // bitmap is what the canvas shows.
            bmp = util.applyEffect(bmp, effect, mode, orientation, bmp);
            util.reset();

            PreferencesWrapper pref = new PreferencesWrapper(ResultImageViewBase.this.getApplicationContext());
            // The effect's display name is resolved in the background and shown in onPostExecute.
            message = pref.getVerbalEffectMode(effect);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // AsyncTask calls onPostExecute only for tasks that were not cancelled.
            updateImage(result);
            try {
                ResultImageViewBase.this.dismissDialog(LOADING_DIALOG);
            } catch (IllegalArgumentException e) {
                // hack :)
            }
            Log.d(TAG, "onPostExecute");

            // nasty to show [save image success, Standard]
            if (mIsInit) {
                message = getResources().getString(R.string.image_saved) + ", " + message;
            }
            Toast.makeText(ResultImageViewBase.this, message, 300).show();
        }
    }

    private class DeleteImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Removes the content-resolver entry for savedUri, then deletes the file at savedPath;
            // the result is always null.
            ImageManager.removeImageFromContentResolver(getContentResolver(), savedUri);
            File file = new File(savedPath);
            file.delete();
            return null;
        }
    }

    ///////////////////////////////////////////////////////////
    ////////////// below are ui animation logic ///////////////
    ///////////////////////////////////////////////////////////

    private void toggleEffectChoicer() {
        Log.d(TAG, "toggle effect choicer");
        // The chooser toggles only in edit mode; in normal mode this does nothing.
        if (mMode == EDIT_MODE) {
            Log.d(TAG, "mShowingEffectChoicer " + mShowingEffectChoicer);
            if (mShowingEffectChoicer) {
                hideEffectChoicer();
            } else {
                showEffectChoicer();
            }
        }
    }

    private void changeToEditMode() {
        // Shows the edit buttons, hides the result buttons and opens the effect chooser.
        showView(findViewById(R.id.editModeButtonContainer), true);
        hideView(findViewById(R.id.resultButtonContainer), true);
        mMode = EDIT_MODE;

        showEffectChoicer();
    }

    private void changeToNormalMode() {
        // Hiding without animation uses a zero-length animation, so the chooser still becomes GONE
        // via the animation listener.
        hideEffectChoicer(false);

        showView(findViewById(R.id.resultButtonContainer), true);
        hideView(findViewById(R.id.editModeButtonContainer), true);

        mMode = NORMAL_MODE;
    }

    private void showView(View v, boolean doAnimation) {
        final View fv = v;
        // Made visible before animating so the grow animation can be seen, and set visible again
        // when it ends.
        fv.setVisibility(View.VISIBLE);

        Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.grow_from_right);
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "onAnimationEnd");
                fv.setVisibility(View.VISIBLE);
            }
        });
        fv.startAnimation(showAnim);
    }

    private void hideView(View v, boolean doAnimation) {
        final View fv = v;

        Animation hideAnim = AnimationUtils.loadAnimation(this, R.anim.shrink_from_left);
        // The view stays visible during the shrink animation and turns GONE only at its end; false
        // makes it end at once.
        if (!doAnimation) {
            hideAnim.setDuration(0);
        }
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "onAnimationEnd");
                fv.setVisibility(View.GONE);
            }
        });
        fv.startAnimation(hideAnim);
    }

    private void showEffectChoicer() {
        View v = findViewById(R.id.effect_choicer);
        showView(v, true);
        mShowingEffectChoicer = true;
    }

    private void hideEffectChoicer() {
        hideEffectChoicer(true);
    }

    private void hideEffectChoicer(boolean doAnimation) {
        Log.d(TAG,"hideEffectChoicer");
        // Both the hide and the flag reset run only while the chooser is shown, so repeated calls
        // are harmless.
        if (mShowingEffectChoicer) {
            View v = findViewById(R.id.effect_choicer);
            hideView(v, doAnimation);
            mShowingEffectChoicer = false;
        }
    }

    private void canvasOnClick() {
        Log.d(TAG, "canvasOnClick");
        // A tap on the image enters edit mode, and in edit mode toggles the effect chooser.
        if (this.mMode == NORMAL_MODE) {
            changeToEditMode();
        } else {
            toggleEffectChoicer();
        }
    }

    private void backToCamera() {
        // Every exit path in this activity ends here, and it only finishes the activity.
        finish();
    }
}
