/*
 * Drives a camera screen that captures a burst of shots and hands them to a result screen built by
 * a subclass. Preview frames are captured either on a countdown or on each press, while
 * single-photo mode takes one full-resolution picture after autofocus. Each shot is stored in the
 * application object. When the shot counter reaches zero, a background task processes the shots
 * and starts the result activity. currStatus chooses what takePhoto does, capture counts the shots
 * still to take, and mFocusState and mCameraStatus keep focus and picture requests from
 * overlapping. onResume opens the camera and resets the layout, and onPause releases the camera.
 */
package pelmero.actionsnap.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Subclasses supply the result-screen Intent and may switch on flash, front camera and pro-version
 * promotion through the protected setters.
 */
public abstract class CameraViewBase extends Activity implements View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = "GestureCam";
	
	/**
	 * Focus states. The two FOCUSING values mean an autoFocus call is in flight and make
	 * isCameraIdle false. SUCCESS and FAIL record the last result and count as idle.
	 */
	private static final int FOCUSING = 1;
    private static final int FOCUSING_SNAP_ON_FINISH = 2;
    private static final int FOCUS_SUCCESS = 3;
    private static final int FOCUS_FAIL = 4;
    private static final int FOCUS_NOT_STARTED = 0;
    
    /**
     * Index passed to CameraManager.open; switchCamera cycles it.
     */
    private int mCameraId;
    private String mFlashMode;
    private Camera mCamera;
    private int mZoom;
    /**
     * These flags default to false and are read at different times. FRONT_CAMERA_SUPPORT is only
     * read while onCreate loads views, so a subclass must set it before super.onCreate reaches
     * loadViews. FLASH_SUPPORT is read on every camera connect. SHOW_PRO_ADS is read whenever the
     * settings panel is filled.
     */
    protected boolean FRONT_CAMERA_SUPPORT = false;
    protected boolean FLASH_SUPPORT = false;
    protected boolean SHOW_PRO_ADS = true;
    
    /**
     * ToneGenerator volume on its 0–100 scale, so this is full volume for the focus beep.
     */
    private static final int FOCUS_BEEP_VOLUME = 100;
    private ToneGenerator mFocusToneGenerator;
    private int mFocusState = FOCUS_NOT_STARTED;
    /**
     * Picture lock for the full-resolution path: LOCK from takePicture until the saved-image
     * callback restarts the preview.
     */
    private int mCameraStatus = STATUS_CAMERA_FREE;
    private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private static final int STATUS_CAMERA_FREE = 0;
    private static final int STATUS_CAMERA_LOCK = 1;
    
    private static final int SDK = Build.VERSION.SDK_INT;
    
    /**
     * Both hold 0 or 1, not degrees. displayOrientation is 0 when the screen is at its natural
     * rotation and 1 otherwise; currOrientation is the current rotated-or-not state of the icons.
     */
    private int currOrientation;
    private int displayOrientation;
    private MyOrientationEventListener mOrientationListener;
    private PreviewContainer mPreviewContainer;
    private CameraManager mCameraManager;
    
    /**
     * Capture states held in currStatus. PENDING is idle. TIMER grabs preview frames on a
     * countdown and CUSTOM grabs one frame per press. CUSTOM_HD takes a full picture after
     * focusing. PROCESSING lasts while the result task runs.
     */
    private static final int STATUS_PENDING = 0;
    private static final int STATUS_TIMER = 1;
    private static final int STATUS_CUSTOM = 2;
    private static final int STATUS_TIMER_HD = 3;
    private static final int STATUS_CUSTOM_HD = 4;
    private static final int STATUS_PROCESSING = 5;
    
    private int currStatus;
    /**
     * Shots still to take in the current burst. Entering a mode sets it to the picture count, and
     * each stored shot lowers it by one. Reaching 0 calls finishTakePhotos.
     */
    private int capture;
    private MediaPlayer shootMP;
    private PreferencesWrapper pref;
    
    /**
     * Latest countdown between timer-mode frames; kept so a pause or cancel can stop it before it
     * asks for another frame.
     */
    private CountDownTimer timer;
    
    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    private static final int CAMERA_ERROR_DIALOG = 0;
    private static final int CHANGESET_DIALOG = 1;
    private static final int CARD_ERROR_DIALOG = 2;
    private static final int LOADING_DIALOG = 3;
	private static final int SAVING_DIALOG = 4;
    
    /**
     * Application object holding the captured images between capture and processing.
     */
    private GestureCamApplication context;
    
    private AudioManager audioManager;
    private BroadcastReceiver cameraKeyReceiver;

    private static final String EVENT_MODE_WHEN_SAVE = "mode_when_save";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Initialize shared variables
    	context = (GestureCamApplication) getApplicationContext();
    	pref = new PreferencesWrapper(getApplicationContext());
    	
    	// Test file permissions
    	try {
    		// A save directory that cannot be written stops the app through the card error dialog,
    		// whose button finishes the activity.
    		File f = new File(context.getDir().getPath());
    		if (! f.canWrite())
    			showDialog(CARD_ERROR_DIALOG);
    	} catch (SecurityException e) {
    		e.printStackTrace();
    		showDialog(CARD_ERROR_DIALOG);
    	}
    	
    	// Initialize state
    	mCameraId = 0;
    	mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    	mCameraManager = new CameraManager();
    	
    	capture = 0;
    	// Must run in onCreate because resetState, called from onResume, uses audioManager, which
    	// this sets.
    	initShootSound();
    	
    	Display display = getWindowManager().getDefaultDisplay(); 
    	// Any non-natural rotation (90, 180 or 270) maps to 1.
    	displayOrientation = (display.getOrientation() == Surface.ROTATION_0) ? 0 : 1;
    	currOrientation = displayOrientation;
    	
    	currStatus = STATUS_PENDING;
    	
    	// Window features must be requested before setContentView, which is why this comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.main);
        
    	// Initialize
    	initSettingsEvent();
    	initModeSetting();
        loadViews();
        bindEvents();
        // Shows the new-features dialog once per app version, then checks for the daily server
        // note.
        checkVersion();
        checkServerNews();
    }
    
    public void loadViews() {
    	Log.d(TAG, "loadViews");
        
        mPreviewContainer = (PreviewContainer) findViewById(R.id.preview);
        // Needs mPreviewContainer from the line above, since the overlay ratio is set on it.
        setPreviewOverlay();
        checkFrontCameraSupport();

        // Help Webview settings
        String helpText = getResources().getString(R.string.help_text);
        // The html_fs resource is a format string that wraps the help text in an HTML page.
        helpText = String.format(getResources().getString(R.string.html_fs), helpText);
        try {
			// WebView.loadData expects percent-encoded data. URLEncoder writes spaces as '+',
			// which would show literally, so they are turned back to spaces; a real '+' is already
			// encoded as %2B and is not touched.
			helpText = URLEncoder.encode(helpText, "utf-8").replaceAll("\\+", " ");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        WebView helpView = (WebView) findViewById(R.id.helpWebview);
        helpView.loadData(helpText, "text/html", "utf-8");
        // ARGB value with alpha 0xAA (170 of 255), a translucent dark grey over the preview.
        helpView.setBackgroundColor(0xAA222222);
    }
    
    public void bindEvents() {
    	// A long press on the preview shoots, and a short tap only focuses.
    	mPreviewContainer.getPreview().setOnLongClickListener(this);
        mPreviewContainer.getPreview().setOnClickListener(new PreviewOnClickListener());
        
        findViewById(R.id.setting).setOnClickListener(this);
        
        findViewById(R.id.takePhotoButton).setOnClickListener(this);
        findViewById(R.id.modeButton).setOnClickListener(this);
        findViewById(R.id.effectButton).setOnClickListener(this);
        findViewById(R.id.imageRatioText).setOnClickListener(this);
        
        findViewById(R.id.customModeTakePhotoButton).setOnClickListener(this);
        findViewById(R.id.customModeCancelButton).setOnClickListener(this);
        
        findViewById(R.id.cancelButton).setOnClickListener(this);
        findViewById(R.id.advancedSettingsButton).setOnClickListener(this);
        findViewById(R.id.emptyLayer).setOnClickListener(this);
        
        findViewById(R.id.flashButton).setOnClickListener(this);
        findViewById(R.id.helpButton).setOnClickListener(this);
        findViewById(R.id.helpCloseButton).setOnClickListener(this);

        // Created here but only enabled in resetState and disabled in onPause.
        mOrientationListener = new MyOrientationEventListener(this);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    	
    	// Receiver for hardware camera button click event
    	cameraKeyReceiver = new CameraKeyReceiver();
    	registerReceiver(cameraKeyReceiver, new IntentFilter(Intent.ACTION_CAMERA_BUTTON));
    	Log.d(TAG, "onResume");
    	// Resets the layout and status before the camera opens, so a failed open still leaves the
    	// idle layout behind the error dialog.
    	resetState();
    	// Opening a camera another app holds throws RuntimeException; the error dialog then
    	// finishes the activity.
    	try {
    		connectCamera();
    		initFlashMode();
    	} catch (RuntimeException e) {
    		showDialog(CAMERA_ERROR_DIALOG);
    	}
    }
    
    /**
     * Reopens the camera for mCameraId. Any open camera is released first, and the preview is
     * detached before the new one is attached. Flash state and zoom are then set up again from the
     * new camera's parameters.
     */
    private void connectCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
		}
		
		// Detach the old camera from the preview
		mPreviewContainer.setCamera(null);
		
		// Reopen camera
		mCamera = mCameraManager.open(mCameraId);
		
		mPreviewContainer.setCamera(mCamera, mCameraManager.getDisplayOrientation());
		checkFlashSupport();
		initZoomSeekbar();
    }
    
    /**
     * Steps to the next camera id and reopens. With 2 cameras the id goes 0 → 1 → 0; with a single
     * camera nothing happens.
     */
    private void switchCamera() {
    	int cameraCnt = CameraManager.getNumberOfCameras();
    	
		if (cameraCnt > 1) {
			mCameraId = (mCameraId + 1) % cameraCnt;
			connectCamera();
		}
    }
    
    /**
     * Returns the screen to idle: resets the application state, restores the basic buttons, and
     * applies the shutter-sound mute. It also clears the cache directory and sets the status back
     * to PENDING. It runs on resume, on cancel and after a failed processing.
     */
    private void resetState() {
    	Log.d(TAG, String.format("onresume allocated memory %d", Debug.getNativeHeapAllocatedSize()));
    	context.reset();
        // Initialize view & event
    	initCameraLayout();
    	// Muting the system stream when shutter sound is off also silences the focus beep, which
    	// plays on the same stream.
    	audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, ! pref.getShutterPreference());
    	emptyCacheDir();
    	currStatus = STATUS_PENDING;
    	mOrientationListener.enable();
    	Log.d(TAG, "done resetState");
    }
    
    @Override
    public void onPause() {
    	Log.d(TAG, "onPause");
    	super.onPause();
    	MobclickAgent.onPause(this);
    	
    	// Stops a pending countdown so its onFinish does not ask a released camera for another
    	// frame.
    	if (timer != null) timer.cancel();
    	
    	if (mCamera != null) {
            // Stop the ImageSurface panel.
            mPreviewContainer.setCamera(null);
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            // Important: Call release() to release the camera for use by other
            // applications. Applications should release the camera immediately
            // during onPause() and re-open() it during onResume()).
            mCamera.release();
            mCamera = null;
            // A pending focus or picture goes with the released camera: its callback never comes.
            mFocusState = FOCUS_NOT_STARTED;
            mCameraStatus = STATUS_CAMERA_FREE;
        }
    	
    	// Matches the registration in onResume.
    	unregisterReceiver(cameraKeyReceiver);
    	mOrientationListener.disable();
    	// Undoes the shutter-sound mute so it does not stay on while another app is in front.
    	audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.d(TAG, "onDestroy");
    	// The media player and tone generator are created once in onCreate and live until the
    	// activity is destroyed.
    	if (shootMP != null) shootMP.release();
    	if (mFocusToneGenerator != null) mFocusToneGenerator.release();
    }
    
    private void initCameraLayout() {
    	// Mode button. The mode is the photo taking mode, stored in preferences.
    	setModeButtonImage(pref.getImageMode());
    	
    	// Ratio button. Set the photo ratio to be 1:1 or 4:3.
    	setImageRatioButton(pref.getSquarePreference());
    	
    	// Shows the basic and left buttons and hides the timer and manual-mode controls.
    	setButtonsVisibility(true, false,	false);
    }
    
    /**
     * Intent for the result screen; finishTakePhotos adds the image paths, title and orientation
     * as extras and starts it.
     */
    protected abstract Intent resultImageViewIntent();
    
    /**
     * Builds a processing config from the preferences and runs ProcessImageTask over the stored
     * shots. It shows a progress dialog meanwhile, then starts the result activity, or resets with
     * a toast if processing returned null.
     */
    private void finishTakePhotos() {
    	boolean square = pref.getSquarePreference();
		
		ResultImageConfig config = new ResultImageConfig();
		config.effectMode = pref.getEffectMode();
		config.imageMode = pref.getImageMode();
		// Square mode sets both ratio fields to 1200. Otherwise the ResultImageConfig defaults
		// stay.
		if (square) {
			config.ratio1 = 1200;
			config.ratio2 = 1200;
		}
		// The result takes the orientation of the first stored shot.
		if (context.getImages().size() > 0) {
			config.orientation = context.getImages().get(0).getOrientation();
		}
		// UMeng
		MobclickAgent.onEvent(this, EVENT_MODE_WHEN_SAVE, pref.getEngVerbalImageMode(config.imageMode));
		
		ProcessImageTask task = new ProcessImageTask(context, config) {
			public void onPreExecute() {
				// While PROCESSING, cancelTakePhoto does nothing. On success the status stays
				// PROCESSING until the next onResume resets it.
				currStatus = STATUS_PROCESSING;
				showDialog(LOADING_DIALOG);
			}
			
			public void onPostExecute(String[] images) {
				// The array holds [0] the original, [1] the effect image, [2] a title, and
				// optionally [3] a thumbnail, which is only passed when present.
				if (images == null) {
					resetState();
					Toast.makeText(CameraViewBase.this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
				}
				else {
					String oriImage = images[0];
					String effectImage = images[1];
					String title = images[2];
					Log.d(TAG, String.format("finishTakePhotos onPostExecute allocated memory %d", Debug.getNativeHeapAllocatedSize()));
					
					Intent i = resultImageViewIntent();
	        		i.putExtra("oriUri", oriImage);
	        		i.putExtra("resultUri", effectImage);
	        		i.putExtra("title", title);
	        		i.putExtra("orientation", config.orientation);
	        		if (images.length > 3)
	        			i.putExtra("thumbUri", images[3]);
	        		
	        		startActivity(i);
				}
        		
        		// dismissDialog throws IllegalArgumentException when the dialog was never shown
        		// for this activity; that case is ignored.
        		try {
					dismissDialog(LOADING_DIALOG);
				} catch (IllegalArgumentException e) {}
			}
		};
		
		task.execute();
    }
    
    @Override
    public void onClick(View v) {
    	Log.d(TAG, String.format("onClick allocated memory %d", Debug.getNativeHeapAllocatedSize()));
    	// Dispatches by view id. soundButton, launch_steply and actionsnap_pro are wired in
    	// initSettingsEvent, and switchCameraButton only in checkFrontCameraSupport.
    	if (v.getId() == R.id.takePhotoButton) {
    		onTakePhotoClicked();
    	}
    	else if (v.getId() == R.id.imageRatioText) {
			changeImageRatio();
		}
    	else if (v.getId() == R.id.flashButton) {
    		changeFlashMode();
    	}
    	else if (v.getId() == R.id.setting) {
    		hideSettings();
    	}
    	else if (v.getId() == R.id.soundButton) {
    		changeSound((ImageButton)v);
    	}
    	else if (v.getId() == R.id.customModeTakePhotoButton) {
    		onTakePhotoClicked();
    	}
    	else if (v.getId() == R.id.customModeCancelButton) {
    		cancelTakePhoto();
    	} else if (v.getId() == R.id.cancelButton) {
    		cancelTakePhoto();
    	} else if (v.getId() == R.id.switchCameraButton) {
    		switchCamera();
    	} else if (v.getId() == R.id.emptyLayer) {
    		hideServerNews();
    	} else if (v.getId() == R.id.advancedSettingsButton) {
    		showSettings();
    	} else if (v.getId() == R.id.launch_steply) {
    		launchSteply();
    	} else if (v.getId() == R.id.actionsnap_pro) {
    		goActionsnapProMarket();
    	} else if (v.getId() == R.id.helpButton) {
    		showHelp();
    	} else if (v.getId() == R.id.helpCloseButton) {
    		hideHelp();
    	} else if (v.getId() == R.id.modeButton) {
    		showImageModeSetting();
    	} else if (v.getId() == R.id.mode_setting_overlay) {
    		hideImageModeSetting();
    	}
    }
    
    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the preview's short-click focus does not fire
        // as well.
        onTakePhotoClicked();
        return true;
    }
    
    /**
     * The hardware camera button shoots as the shutter button does; the broadcast goes no further.
     */
    private class CameraKeyReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		onTakePhotoClicked();
    		// abortBroadcast is only valid on an ordered broadcast, hence the check.
    		if (isOrderedBroadcast()) abortBroadcast();
    	}
    }
    
    private class PreviewOnClickListener implements View.OnClickListener {

    	public void onClick(View v) {
    		// A tap focuses without shooting; the callback plays the beep.
    		autoFocus(false);
    	}
    }

    public void onTakePhotoClicked() {
        // Ignored while an autofocus is in flight.
        if (! isCameraIdle()) return;
        
    	// From idle, the mode is chosen. Single-photo mode focuses and then takes a full picture.
    	// An interval of -1 means manual, where each press takes one frame, the first one now. Any
    	// other interval means timer mode: the first frame is taken now and the rest follow the
    	// countdown. In CUSTOM_HD no branch applies, so a press does nothing.
    	if (currStatus == STATUS_PENDING) {
    		if (isRealTakePhoto()) {
    			currStatus = STATUS_CUSTOM_HD;
    			initManualMode();
    			
    			autoFocus(true);
    		}
        	else if (pref.getTimeInterval() == -1) {
    			currStatus = STATUS_CUSTOM;
    			initManualMode();
    			takePhoto();
    		}
    		else {
    			currStatus = STATUS_TIMER;
    			initTimerMode();
    			takePhoto();
    		}
    	}
    	else if (currStatus == STATUS_TIMER) {
    		Log.d(TAG, "currStatus == STATUS_TIMER, takePhoto");
    	}
    	else if (currStatus == STATUS_CUSTOM) {
    		Log.d(TAG, "currStatus == STATUS_CUSTOM, takePhoto");
    		takePhoto();
    	}
    }
    
    /**
     * Runs when a requested autofocus ends. A snap request takes the picture whatever the result.
     * A focus-only request beeps. Both record success or failure, which makes the camera idle
     * again.
     */
    private class AutoFocusCallback implements Camera.AutoFocusCallback {
    	@Override
        public void onAutoFocus(boolean focused, Camera camera) {
    		if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
                // Take the picture no matter focus succeeds or fails. No need
                // to play the AF sound if we're about to play the shutter
                // sound.
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                }
                else {
                    mFocusState = FOCUS_FAIL;
                }
                takePhoto();
            } else if (mFocusState == FOCUSING) {
                // Focus only: play the focus tone without taking a picture.
            	ToneGenerator tg = mFocusToneGenerator;
            	if (tg != null) tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                }
                else {
                    mFocusState = FOCUS_FAIL;
                }
            }
    	}
    }
    
    /**
     * Receives the JPEG from takePicture and writes it with SaveImageTask, showing a saving dialog
     * meanwhile.
     */
    Camera.PictureCallback hdManualModePictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			new SaveImageTask(context) {
				@Override
				public void onPreExecute() {
					showDialog(SAVING_DIALOG);
				}
				
				@Override
				public void onPostExecute(String imagePath) {
					// A picture that could not be written is left out, and processing reports it.
					if (imagePath != null) context.addExternalImage(imagePath, 1024, 1024, getImageOrientation());
					try {
						dismissDialog(SAVING_DIALOG);
					}
					catch (IllegalArgumentException e) {}
					
					// The label reads remaining/total, so with 3 pictures it shows "2/3" after the
					// first save.
					capture--;
					TextView timer = (TextView) findViewById(R.id.customModeCountDownText);
					timer.setText(String.format("%d/%d", capture, pref.getPictureNum()));

					if (capture == 0) {
						finishTakePhotos();
					}
					// Restart preview, unless a pause has released this camera
					if (camera == mCamera) camera.startPreview();
					// The lock is freed last, after the preview restart, so the next takePicture
					// finds a running preview.
					mCameraStatus = STATUS_CAMERA_FREE;
				}
			}.execute(data);
		}
    };
    
    /**
     * Handles one preview frame in timer mode. It stores the frame with the current preview size.
     * If shots remain, it starts a countdown whose finish asks for the next frame.
     */
    Camera.PreviewCallback timerModePreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
        	// Shutter animation
        	shutterFeedback();
        	
        	Camera.Size size = camera.getParameters().getPreviewSize();
        	Log.d(TAG, size.toString());
        	
        	context.addImage(data, size.width, size.height, getImageOrientation());
        	
        	capture--;   
          	
        	if (capture == 0) {
        		finishTakePhotos();
        	}
        	else {
				int delay = pref.getTimeInterval();
				// The interval is in milliseconds and ticks come every 100 ms. For an interval of
				// 1000 the countdown runs 1040 ms, shows about 1.0 down toward 0.1, then shows
				// "0.0" and calls takePhoto. The field is reassigned so pause and cancel stop the
				// latest countdown.
				timer = new CountDownTimer(delay + 40, 100) {
					public void onTick(long millisUntilFinished) {
						TextView timer = (TextView) findViewById(R.id.countDownText);
						timer.setText(String.format("%.1f", millisUntilFinished/1000.f));
					}
					public void onFinish() {
						TextView timer = (TextView) findViewById(R.id.countDownText);
						timer.setText("0.0");
						takePhoto();
					}
				}.start();
        	}
        }
    };
    
    /**
     * Manual mode: stores one preview frame per press, updates the remaining/total label (4
     * pictures gives "3/4" after the first), and finishes at zero.
     */
    Camera.PreviewCallback manualModePreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
        	// Shutter animation
        	shutterFeedback();
        	
        	Camera.Size size = camera.getParameters().getPreviewSize();
        	context.addImage(data, size.width, size.height, getImageOrientation());

        	capture--;

			TextView timer = (TextView) findViewById(R.id.customModeCountDownText);
			timer.setText(String.format("%d/%d", capture, pref.getPictureNum()));

			if (capture == 0) {
				finishTakePhotos();
			}
        }
    };
    
    /**
     * Asks the camera for the next shot in the way the current status needs. A one-shot preview
     * callback handles the next frame and then removes itself.
     */
    private void takePhoto() {
    	// Also stops late calls, such as a snap focus that ends after a cancel has set the status
    	// back to PENDING.
    	if (currStatus == STATUS_PENDING) return;
    	
    	if (currStatus == STATUS_TIMER) {
    		Log.d(TAG, "currStatus == STATUS_TIMER, takePhoto");
    		mCamera.setOneShotPreviewCallback(timerModePreviewCallback);
    	}
    	else if (currStatus == STATUS_CUSTOM) {
    		Log.d(TAG, "currStatus == STATUS_CUSTOM, takePhoto");
    		mCamera.setOneShotPreviewCallback(manualModePreviewCallback);
    	}
    	else if (currStatus == STATUS_CUSTOM_HD) {
    		// The lock stops a second takePicture while one is in flight. The picture callback
    		// frees it only after the image is saved and the preview is restarted; a pause, which
    		// releases the camera, frees it too.
    		if (mCameraStatus != STATUS_CAMERA_LOCK) {
    			mCameraStatus = STATUS_CAMERA_LOCK;
    			// Targets 1024×768 = 786432 pixels; choosePictureSize picks the supported size
    			// nearest that area.
    			choosePictureSize(1024*768);
    			setCameraFlashMode();
    			// Only the JPEG callback is given. The preview stops after takePicture, which is
    			// why the callback restarts it.
    			mCamera.takePicture(null, null, null, hdManualModePictureCallback);
    		}
    	}
    	else if (currStatus == STATUS_TIMER_HD) {
    		
    	}
    }
    
    public void cancelTakePhoto() {
    	if (currStatus == STATUS_PROCESSING) {
    		return;
    	}
    	
    	Log.d(TAG, String.format("focus state : %d", mFocusState));
    	
    	// Clears a queued one-shot callback so the next frame is not stored after cancelling.
    	if (mCamera != null) mCamera.setOneShotPreviewCallback(null);
		if (timer != null) timer.cancel();

		// Restore layout
		resetState();
    }
    
    public void initTimerMode() {
    	// Starts the burst counter and shows only the timer-mode controls.
    	capture = pref.getPictureNum();
    	setButtonsVisibility(false, true, false);
    }
    public void initManualMode() {
    	// Starts the burst counter and shows only the manual-mode controls.
    	capture = pref.getPictureNum();
    	setButtonsVisibility(false, false,	true);
    }
    
    private boolean isShowingSettings() {
    	return findViewById(R.id.setting).getVisibility() == View.VISIBLE;
    }
    
    private void showSettings() {
    	initSettings();
		findViewById(R.id.setting).setVisibility(View.VISIBLE);
    }
    
    private void hideSettings() {
    	findViewById(R.id.setting).setVisibility(View.GONE);
    }
    
    /**
     * Wires the settings panel controls once, then fills them from preferences.
     */
    private void initSettingsEvent() {
    	findViewById(R.id.setting).setOnClickListener(this);
    	
		ImageButton sound = (ImageButton) findViewById(R.id.soundButton);
		
		ImageButton steply = (ImageButton) findViewById(R.id.launch_steply);
		ImageButton pro = (ImageButton) findViewById(R.id.actionsnap_pro);
		
		SeekBar sb = (SeekBar) findViewById(R.id.timeIntervalSeekBar);
		final TextView timeText = (TextView) findViewById(R.id.timeInterval);
		sound.setOnClickListener(this);
		steply.setOnClickListener(this);
		pro.setOnClickListener(this);
		// Positions index the interval options, so 5 options give positions 0–4.
		sb.setMax(pref.getTimeIntervalOptions().length - 1);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
				// Also fires when initSettings sets the progress in code, which stores the
				// position it was given.
				pref.setTimeInterval(pos);
				timeText.setText(pref.getTimeIntervalName());
			}
			public void onStartTrackingTouch(SeekBar arg0) {}
			public void onStopTrackingTouch(SeekBar arg0) {}
		});
		
		initSettings();
    }
    
    /**
     * Reloads the panel from preferences each time it is shown. The promotion button follows
     * SHOW_PRO_ADS.
     */
    protected void initSettings() {
		ImageButton pro = (ImageButton) findViewById(R.id.actionsnap_pro);
		ImageButton sound = (ImageButton) findViewById(R.id.soundButton);
		
		SeekBar sb = (SeekBar) findViewById(R.id.timeIntervalSeekBar);

		sb.setProgress(pref.getTimeIntervalPos());
		TextView timeText = (TextView) findViewById(R.id.timeInterval);
		timeText.setText(pref.getTimeIntervalName());
		
		setSoundButtonImage(sound, pref.getShutterPreference());
		
		if (SHOW_PRO_ADS) {
			pro.setVisibility(View.VISIBLE);
		}
		else {
			pro.setVisibility(View.GONE);
		}
    }
    
    private boolean isShowingImageModeSetting() {
    	return findViewById(R.id.mode_setting_overlay).getVisibility() == View.VISIBLE;
    }
    
    private void showImageModeSetting() {
    	findViewById(R.id.mode_setting_overlay).setVisibility(View.VISIBLE);
    }
    
    private void hideImageModeSetting() {
    	findViewById(R.id.mode_setting_overlay).setVisibility(View.GONE);
    }
    
    /**
     * Builds the mode picker as rows of two buttons, one per image mode.
     */
    private void initModeSetting() {
    	findViewById(R.id.mode_setting_overlay).setOnClickListener(this);
    	
    	int n = pref.getImageModesCount();
    	
    	Log.d(TAG, String.format("image mode count %d", n));
    	
    	LinearLayout container = (LinearLayout) findViewById(R.id.mode_setting_container);
    	LinearLayout ll = null;
    	
    	int wrap_content = LinearLayout.LayoutParams.WRAP_CONTENT;
    	LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(wrap_content, wrap_content);
    	LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(wrap_content, wrap_content);
    	
    	int margin = getResources().getDimensionPixelSize(R.dimen.mode_btn_margin);
    	childLayoutParams.setMargins(margin, margin, margin, margin);
    	
    	// An even index starts a row and an odd index adds it to the container. With 5 modes the
    	// rows are [0,1], [2,3], [4], and the last, unfinished row is added after the loop.
    	for (int i = 0; i < n; ++i) {
    		if (i % 2 == 0) {
        		ll = new LinearLayout(this);
        		ll.setLayoutParams(llParams);
        	}
    		
    		final int mode = pref.getImageModeNum(i);
    		LayoutInflater inflater = getLayoutInflater();
    		// Inflated with no parent, so the XML root's layout params are not applied; they are
    		// set on the next line.
    		ImageButton ib = (ImageButton) inflater.inflate(R.layout.onscreen_mode_settings_button, null);
    		ib.setLayoutParams(childLayoutParams);
    		ib.setImageDrawable(pref.getImageModeIconDrawable(mode));
    		ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeImageMode(mode);
					hideImageModeSetting();
				}
			});
    		
    		ll.addView(ib);
        	if (i % 2 == 1) {
        		if (ll != null) {
        			container.addView(ll);
        			ll = null;
        		}
        	}
    	}
    	if (ll != null) container.addView(ll);
    }
    
    /**
     * Stores the new mode and updates the flash button, mode icon and overlay. Flash is rechecked
     * because canFlash depends on single-photo mode.
     */
    private void changeImageMode(int mode) {
		pref.setImageMode(mode);
		checkFlashSupport();
		setModeButtonImage(mode);
		setPreviewOverlay();
		Toast.makeText(this, pref.getVerbalImageMode(), Toast.LENGTH_SHORT).show();
    }
    
    private boolean isShowingHelp() {
    	return findViewById(R.id.helpOverlay).getVisibility() == View.VISIBLE;
    }
    
    private void showHelp() {
    	findViewById(R.id.helpOverlay).setVisibility(View.VISIBLE);
    }
    
    private void hideHelp() {
    	findViewById(R.id.helpOverlay).setVisibility(View.GONE);
    }
    
    private class MyOrientationEventListener extends OrientationEventListener {
    	public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int input) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (input == ORIENTATION_UNKNOWN) return;
            // Rounds to the nearest multiple of 90: 44 → 0, 46 → 90, and 330 → 360, which wraps to
            // 0.
            int curr = roundOrientation(input);
            CameraViewBase.this.onOrientationChanged(curr);
        }
        
        private int roundOrientation(int degree) {
        	return ((degree + 45) / 90 * 90) % 360;
        }
    }
    
    /**
     * Turns the rounded device angle into the 0/1 icon state. At natural display rotation only 90
     * gives 1; otherwise only 270 gives 0. On a change, the listed controls animate between 0° and
     * −90° and the overlay is refreshed.
     */
    private void onOrientationChanged(int orientation) {
		// If orientation changed to 90 or 270 degree, then rotate those icons
    	
    	int newOrientation = 0;
    	
    	if (displayOrientation == Surface.ROTATION_0) {
    		if (orientation >= 45 && orientation <= 135) {
    			newOrientation = 1;
    		}
    		else {
    			newOrientation = 0;
    		}
    	}
    	else {
    		if (orientation >= 225 && orientation <= 315) {
    			newOrientation = 0;
    		}
    		else {
    			newOrientation = 1;
    		}
    	}
    	
    	if (newOrientation != currOrientation) {
    		currOrientation = newOrientation;
    		
    		float fromDegree = 0;
    		float toDegree = 0;
    		
    		if (newOrientation == 1) {
    			fromDegree = 0;
    			toDegree = -90;
    		}
    		else {
    			fromDegree = -90;
    			toDegree = 0;
    		}
    		int[] rotatingViews = {
    			R.id.effectButton,
    			R.id.imageRatioText,
    			R.id.cancelButton,
    			R.id.countDownText,
    			R.id.customModeCancelButton,
    			R.id.customModeCountDownText,
    		};
    		for (int id : rotatingViews) {
    			Animation rotate = new RotateAnimation(fromDegree, toDegree, 
    					Animation.RELATIVE_TO_SELF, 0.5f,
    					Animation.RELATIVE_TO_SELF, 0.5f);
    			rotate.setDuration(300);
    			// Keeps each view at its end rotation after the animation.
    			rotate.setFillAfter(true);
    			findViewById(id).startAnimation(rotate);
    		}
    		setPreviewOverlay();
    	}
    }
    
    /**
     * Zoom needs API 8. Each new camera resets zoom to 0 and sizes the bar to that camera's
     * maximum.
     */
    private void initZoomSeekbar() {
    	if (SDK >= Build.VERSION_CODES.FROYO && mCamera != null) {
    		Camera.Parameters params = mCamera.getParameters();
			int maxZoom = params.getMaxZoom();
			SeekBar zoom = (SeekBar) findViewById(R.id.zoomSeekBar);
			zoom.setMax(maxZoom);
			zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
					mZoom = pos;
					syncZoom(false);
				}
				public void onStartTrackingTouch(SeekBar arg0) {}
				public void onStopTrackingTouch(SeekBar arg0) {}
			});
			mZoom = 0;
			syncZoom(true);
	    }
    }
    
    /**
     * Applies mZoom to the camera and, when asked, moves the bar to match. The bar is hidden when
     * the camera has no zoom, and a failing setParameters is ignored.
     */
    private void syncZoom(boolean syncSeekBar) {
    	if (SDK >= Build.VERSION_CODES.FROYO) {
    		SeekBar sb = (SeekBar) findViewById(R.id.zoomSeekBar);
    		if (syncSeekBar) {
    			sb.setProgress(mZoom);
    		}
    		if (mCamera != null) {
    			try {
    				Camera.Parameters params = mCamera.getParameters();
    				if (params.isZoomSupported()) {
    					params.setZoom(mZoom);
    					mCamera.setParameters(params);
    					sb.setVisibility(View.VISIBLE);
    				}
    				else {
    					sb.setVisibility(View.GONE);
    				}
    			}
    			catch (RuntimeException e) {}
    		}
    	}
    }
    
    private boolean isCameraIdle() {
    	return (mFocusState != FOCUSING) && (mFocusState != FOCUSING_SNAP_ON_FINISH);
    }
    
	private void autoFocus(boolean takePicture) {
    	if (isCameraIdle()) {
    		// The state is set before the call so the callback finds it.
    		mFocusState = takePicture
    				? FOCUSING_SNAP_ON_FINISH
			        : FOCUSING;
			mCamera.autoFocus(mAutoFocusCallback);
    	}
    }

    private void cancelAutoFocus() {
		if (mFocusState == FOCUSING) mCamera.cancelAutoFocus();
    }
    
    /**
     * The basic flag drives both the left container and the basic buttons.
     */
    private void setButtonsVisibility(boolean basic, boolean timer, boolean custom) {
    	findViewById(R.id.leftButtonsContainer).setVisibility(booleanToVisibility(basic));
    	findViewById(R.id.basicButtons).setVisibility(booleanToVisibility(basic));
		findViewById(R.id.customModeButtons).setVisibility(booleanToVisibility(custom));
		findViewById(R.id.timerModeButtons).setVisibility(booleanToVisibility(timer));
    }
    private int booleanToVisibility(boolean flag) {
    	return flag ? View.VISIBLE : View.GONE;
    }
    
    /**
     * Single-photo mode is the only one that uses full-resolution takePicture and flash.
     */
    private boolean isRealTakePhoto() {
    	Log.d(TAG, "isRealTakePhoto " + pref.getImageMode());
    	return pref.getImageMode() == pref.getSinglePhotoMode();
    }
    
    private void shutterFeedback() {
        Log.d(TAG, "shutter feedback");
    	shootSound();
    	Log.d(TAG, "start animation");
    	
		// Show shutter animation
        View shutterFeedbackLayer = findViewById(R.id.shutterFeedbackLayer);
        // Restarting needs a fresh drawable, so the old background is cleared and the animation
        // resource is set again.
        if (shutterFeedbackLayer != null) {
        	// Clear the old background before reloading the animation
        	shutterFeedbackLayer.setBackgroundDrawable(null);
            shutterFeedbackLayer.setBackgroundResource(R.drawable.shutter_anim);
            AnimationDrawable shutterAnim = (AnimationDrawable) shutterFeedbackLayer.getBackground();
            shutterAnim.start();
        }
    }
    
    private void changeMode() {
    	int currMode = pref.getImageMode();
    	int nextMode = pref.nextImageMode(currMode);
    	pref.setImageMode(nextMode);
    	
    	setModeButtonImage(nextMode);
    	setPreviewOverlay();
    }
    
    /**
     * Toggles the shutter-sound preference, updates the icon, and mutes or unmutes the system
     * stream to match.
     */
    private void changeSound(ImageButton ib) {
    	pref.toggleSoundMode();
    	boolean soundOn = pref.getShutterPreference();
    	setSoundButtonImage(ib, soundOn);
    	audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, ! soundOn);
    }
    
    private void changeImageRatio() {
    	pref.toggleSquareMode();
    	setImageRatioButton();
    	setPreviewOverlay();
    }
    
    protected void setSoundButtonImage(ImageButton ib, boolean status) {
    	int drawable = status ? R.drawable.sound_toggle_on : R.drawable.sound_toggle_off;
    	ib.setImageResource(drawable);
    }
    
    protected void setModeButtonImage(int mode) {
    	ImageButton modeButton = (ImageButton) findViewById(R.id.modeButton);
    	TypedArray typedArray = getResources().obtainTypedArray(R.array.modeIcons);
    	// The mode number indexes the modeIcons array directly. recycle returns the TypedArray
    	// once the drawable is taken.
    	Drawable icon = typedArray.getDrawable(mode);
    	typedArray.recycle();
    	modeButton.setImageDrawable(icon);
    }
    
    private void setImageRatioButton() {
    	setImageRatioButton(pref.getSquarePreference());
    }
    private void setImageRatioButton(boolean square) {
    	if (square) {
    		setImageRatioButton(1, 1);
    	}
    	else {
    		setImageRatioButton(4, 3);
    	}
    }
    private void setImageRatioButton(int w, int h) {
    	// Shows the ratio, for example "4:3" or "1:1".
    	String text = String.format("%d:%d", w, h);
    	Button btn = (Button) findViewById(R.id.imageRatioText);
    	btn.setText(text);
    }
    
    protected void setPreviewOverlay() {
    	setPreviewOverlay(pref.getSquarePreference(), pref.getImageMode() == 0);
    }
    
    /**
     * h is 4 when exactly one of square and strip is set, otherwise 3, and strip widens w to 12.
     * That gives 4:3 for neither, 4:4 for square, 12:4 for strip, and 12:3 for both. Strip means
     * image mode 0.
     */
    protected void setPreviewOverlay(boolean square, boolean strip) {
    	int h = 3;
    	if (square ^ strip) h = 4;
    	int w = 4;
    	if (strip) w = 12;
    	Log.d(TAG, String.format("overlay %d %d, %d %d", strip?1:0, currOrientation, w, h));
    	mPreviewContainer.setOverlayRatio(w, h);
    }
    
    private void initFlashMode() {
    	if (FLASH_SUPPORT) {
	    	// Each resume starts with flash off.
	    	mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
	    	syncFlashButton();
    	}
    }
    private boolean setCameraFlashMode() {
    	return setCameraFlashMode(mFlashMode);
    }
    /**
     * Returns true only when flash is enabled, a camera is open and setParameters succeeds. A mode
     * the camera rejects throws and yields false, which canFlash uses as a probe.
     */
    private boolean setCameraFlashMode(String flashMode) {
    	boolean result = false;
    	if (FLASH_SUPPORT && mCamera != null) {
    		try {
    			Camera.Parameters params = mCamera.getParameters();
    			params.setFlashMode(flashMode);
    			mCamera.setParameters(params);
    			result = true;
    		}
    		catch (RuntimeException e) {
    		}
    	}
    	return result;
    }
    private void changeFlashMode() {
    	if (FLASH_SUPPORT && mCamera != null) {
    		// Flash can only be cycled in single-photo mode. In other modes the button switches to
    		// single-photo mode instead.
    		if (canFlash()) {
        		mFlashMode = nextFlashMode(mFlashMode);
    		}
    		else {
    			changeImageMode(pref.getSinglePhotoMode());
    		}
    		syncFlashButton();
    	}
    }
    /**
     * Cycles auto → on → off → auto; any other value restarts at auto.
     */
    private String nextFlashMode(String currFlashMode) {
    	String[] modes = {
        		Camera.Parameters.FLASH_MODE_AUTO, 
        		Camera.Parameters.FLASH_MODE_ON, 
        		Camera.Parameters.FLASH_MODE_OFF};
    	for (int i = 0; i < 3; ++i) {
    		if (modes[i].compareTo(currFlashMode) == 0) {
    			return modes[(i+1)%3];
    		}
    	}
    	return modes[0];
    }
    /**
     * A null mode shows the disabled icon. A string outside the three modes leaves the icon
     * unchanged.
     */
    private void setFlashButton(String mode) {
    	ImageButton ib = (ImageButton) findViewById(R.id.flashButton);
    	if (mode != null) {
    		String[] modes = {
            		Camera.Parameters.FLASH_MODE_AUTO, 
            		Camera.Parameters.FLASH_MODE_ON, 
            		Camera.Parameters.FLASH_MODE_OFF};
            int[] icons = {
        		    R.drawable.flash_auto, 
            		R.drawable.flash_on, 
            		R.drawable.flash_off};
        	for (int i = 0; i < 3; ++i) {
        		if (mode.compareTo(modes[i]) == 0) {
        			ib.setImageResource(icons[i]);
        			return;
        		}
        	}
    	}
    	else {
    		ib.setImageResource(R.drawable.flash_disabled);
    	}
    }
    private boolean canFlash() {
    	// Side effect: this sets the camera flash to ON as a test, so callers must apply
    	// mFlashMode afterward.
    	return isRealTakePhoto() && setCameraFlashMode(Camera.Parameters.FLASH_MODE_ON);
    }
    private void syncFlashButton() {
    	findViewById(R.id.flashButton).setVisibility(View.VISIBLE);
    	if (canFlash()) {
			setFlashButton(mFlashMode);
		}
		else {
			setFlashButton(null);
		}
    	// Puts back the chosen mode after canFlash forced ON.
    	setCameraFlashMode();
    }
    
    private void initializeFocusTone() {
        // Initialize the beep (focusToneGenerator).
        try {
            mFocusToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, FOCUS_BEEP_VOLUME);
        } catch (Throwable ex) {
            Log.w(TAG, "Exception caught while creating tone generator: ", ex);
            mFocusToneGenerator = null;
        }
    }
    
    public void initShootSound() {
		audioManager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);

		// create returns null on failure, which shootSound checks.
		shootMP = MediaPlayer.create(getBaseContext(), R.raw.camera_click);
		
		initializeFocusTone();
    }
    
    public void shootSound() {
    	// The sound plays only when the preference is on and the system stream volume is above 0.
    	int volume = 0;
		boolean soundEnabled = pref.getShutterPreference();
		if (soundEnabled) {
			volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		}
		if (volume != 0 && shootMP != null) {
	        shootMP.setVolume(volume, volume);
	        shootMP.start();
		}
	}
    
    private void checkVersion() {
    	String lastLaunchVersion = pref.getLastLaunchVersion();
    	
    	// Get app version
    	PackageInfo info = null;
    	try {
    	    String name = getPackageName();
    	    info = getPackageManager().getPackageInfo(name, 0);
    	} catch (PackageManager.NameNotFoundException e) {}
    	
    	String version = "";
    	// Without package info the version stays empty and is still compared with the stored
    	// value.
    	if (info != null) version = info.versionName;
		
		Log.d(TAG, String.format("%s %s", version, lastLaunchVersion));
		
    	// Any difference from the stored version, including on first launch, shows the dialog once
    	// and stores the new version.
    	if (version.compareTo(lastLaunchVersion) != 0) {
    		showDialog(CHANGESET_DIALOG);
    		pref.setLastLaunchVersion(version);
    	}
    }
    
    private void checkServerNews() {
    	String lastSync = pref.getLastServerSync();
    	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-DD");
    	final String today = dateFormat.format(new Date());
    	final Animation showAnim = 
    		AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
    	final View emptyLayer = findViewById(R.id.emptyLayer);
    	Log.d(TAG, lastSync);
    	// update news, asked for off the main thread and shown back on it
    	if (lastSync.compareTo(today) != 0) {
	    	new AsyncTask<Void, Void, String>() {
				protected String doInBackground(Void... params) {
					// The date is stored before fetching, so a failed fetch is not retried until
					// the date string changes.
					pref.setLastServerSync(today);
					return NetworkNote.getNote(context);
				}
				protected void onPostExecute(String html) {
					if (html != null) {
						final WebView newsView = (WebView) findViewById(R.id.news);
						newsView.setBackgroundColor(Color.TRANSPARENT);
						newsView.loadData(html, "text/html", "utf-8");
						Runnable animRunnable = new Runnable() {
							public void run() {
								emptyLayer.setVisibility(View.VISIBLE);
								newsView.setVisibility(View.VISIBLE);
								newsView.startAnimation(showAnim);
								emptyLayer.postDelayed(new Runnable() {
									@Override
									public void run() {
										hideServerNews();
									}
								}, 12000);
							}
						};
						// The note appears 500 ms later, and hideServerNews runs 12000 ms after
						// that.
						newsView.postDelayed(animRunnable, 500);
					}
				}
	    	}.execute();
    	}
    }
    
    private void hideServerNews() {
    	final View emptyLayer = findViewById(R.id.emptyLayer);
    	final WebView newsView = (WebView) findViewById(R.id.news);
    	// Only animates out when the note is showing. The views end INVISIBLE, keeping their
    	// space.
    	if (emptyLayer.getVisibility() == View.VISIBLE) {
	    	Animation hideAnim = 
	    		AnimationUtils.loadAnimation(this, R.anim.shrink_from_top);
	    	hideAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					newsView.setVisibility(View.INVISIBLE);
					emptyLayer.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
	    	});
	    	newsView.startAnimation(hideAnim);
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back closes the first open overlay in the order settings, mode picker, help. With none
    	// open, the default back handling runs.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (isShowingSettings()) {
    			hideSettings();
    			return true;
    		}
    		else if (isShowingImageModeSetting()) {
    			hideImageModeSetting();
    			return true;
    		}
    		else if (isShowingHelp()) {
    			hideHelp();
    			return true;
    		}
    	}
    	else if (keyCode == KeyEvent.KEYCODE_CAMERA){
    		// The camera key shoots and still falls through to the default handling.
    		onTakePhotoClicked();
    	} 
    	return super.onKeyDown(keyCode, event);
    }
    
    // Open preferences instead of showing a menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Stops any capture and opens the preferences screen. Returning false means no menu is
    	// shown.
    	cancelTakePhoto();
        if (isShowingSettings()) hideSettings();
    	Intent i = new Intent(this, Preferences.class);
        startActivity(i);
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Each dialog is created once per id; Activity reuses it on later showDialog calls. Both
        // error dialogs cannot be cancelled and finish the activity from their button.
        switch(id) {
        case CAMERA_ERROR_DIALOG:
                builder.setTitle(R.string.error)
                .setMessage(R.string.camera_error)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CameraViewBase.this.finish();
                    }
                });
                dialog = builder.create();
                break;
        case CHANGESET_DIALOG: 
        	WebView mWebView = new WebView(this);
        	String data = getResources().getString(R.string.changeset);
        	mWebView.loadData(data, "text/html", "utf-8");
        	builder
        	.setView(mWebView)
        	.setTitle(getString(R.string.new_features))
        	.setCancelable(false)
        	// FIXME: Translate pls
        	.setPositiveButton("OK", null);
        	dialog = builder.create();
        	break;
        case CARD_ERROR_DIALOG:
        	builder.setTitle(R.string.error)
        	.setMessage(R.string.card_error)
        	.setCancelable(false)
        	.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    CameraViewBase.this.finish();
                }
            });
        	dialog = builder.create();
            break;
        case LOADING_DIALOG:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getResources().getString(R.string.processing_image));
        	break;
        case SAVING_DIALOG:
        	progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getResources().getString(R.string.saving_image));
        	break;
        default:
        	dialog = null;
        	break;
        } 
        return dialog;
    }
    
    private int getImageOrientation() {
    	// The back camera uses the 0/1 icon state as is. The front camera adds 2 and the mirror
    	// bit, modulo 4. For example, state 1 with mirror 0 gives 3, and state 0 with mirror 0
    	// gives 2.
    	int deg = currOrientation;
    	if (mCameraManager.isFrontFacingCamera()) {
    		int mirror = mCameraManager.getDisplayOrientation() == Surface.ROTATION_0 ? 0 : 1;
    		Log.d(TAG, String.format("getImageOrientation %d %d", mirror, currOrientation));
    		deg = (currOrientation + mirror + 2) % 4;
    	}
    	return deg;
    }
    private void launchSteply() {
    	Intent i = new Intent();
 	    // Starts the named activity class inside this app's package, in a new task.
 	    i.setComponent(new ComponentName(getComponentName().getPackageName(), "pelmero.steply.SteplyMain"));
 	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 	    i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
 	    startActivity(i);
    }
    
    private void emptyCacheDir() {
    	File cacheDir = context.getCacheDir();
    	Util.emptyDir(cacheDir);
    }
    
    /**
     * Picks the supported size whose area is closest to targetSize, keeping the first on ties. For
     * a target of 786432, 800×600 (diff 306432) beats 1280×960 (diff 442368). If nothing is
     * selected, the parameters are left unchanged.
     */
    private void choosePictureSize(int targetSize) {
    	Camera.Parameters parameters = mCamera.getParameters();
    	List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
    	Camera.Size selected = null;
    	int minDiff = -1;
    	for (Camera.Size size : sizes) {
    		int diff = Math.abs(size.width * size.height - targetSize);
    		if (minDiff < 0 || diff < minDiff) {
    			selected = size;
    			minDiff = diff;
    		}
    	}
    	if (selected == null) {
    		Log.d(TAG, "no picture size?");
    	}
    	else {
    		parameters.setPictureSize(selected.width, selected.height);
    		mCamera.setParameters(parameters);
    	}
    }
    
    private void goActionsnapProMarket() {
    	// Opens the store page whose URI is kept in a string resource.
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.pro_market_uri)));
    	startActivity(i);
    }
    
    protected void setShowProVersionAds(boolean v) {
    	SHOW_PRO_ADS = v;
    }
    
    protected void setFlashSupport(boolean flag) {
    	FLASH_SUPPORT = flag;
    }
    protected void setFrontCameraSupport(boolean flag) {
    	FRONT_CAMERA_SUPPORT = flag;
    }
    
    private void checkFrontCameraSupport() {
    	Log.d(TAG, String.format("SDK %d, FRONT_CAMERA_SUPPORT %d", SDK, FRONT_CAMERA_SUPPORT?1:0));
    	boolean support = false;
    	// The switch button is only shown and wired when the flag is set and more than one camera
    	// exists; otherwise it keeps its layout visibility.
    	if (FRONT_CAMERA_SUPPORT) {
    		int cameraCnt = CameraManager.getNumberOfCameras();
        	if (cameraCnt > 1) {
        		support = true;
        	}
    	}
    	if (support) {
    		View switchCameraButton = findViewById(R.id.switchCameraButton);
    		switchCameraButton.setVisibility(View.VISIBLE);
    		switchCameraButton.setOnClickListener(this);
    	}
    }
    
    private void checkFlashSupport() {
    	View v = findViewById(R.id.flashButton);
    	// Without flash support the button is hidden but keeps its space.
    	if (FLASH_SUPPORT) {
    		syncFlashButton();
    	} else {
    		v.setVisibility(View.INVISIBLE);
    	}
    	// Apply the current flash mode to the camera
    	setCameraFlashMode();
    }

}
