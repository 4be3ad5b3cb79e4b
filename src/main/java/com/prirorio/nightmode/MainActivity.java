/*
 * Runs a full-screen camera preview through GPU image filters and lets the user take photos or
 * record video of the filtered picture. Every filter mode (color, green, two thermal variants)
 * builds a new filter group whose last stage is a movie writer, so recording always captures the
 * filtered frames; the seek bars then tune that group through filter adjusters. The inner
 * CameraLoader owns the open camera and is driven by onResume, onPause, refresh and switch.
 * Preview views, camera and filters are torn down in onPause and rebuilt in onResume, and button
 * selection states carry the chosen mode across that cycle. Captures pass through permission
 * checks, an optional countdown and, for video, a second timer that shows elapsed time.
 */
package com.prirorio.nightmode;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirorio.nightmode.utils.CameraHelper;
import com.prirorio.nightmode.utils.FileManager;
import com.prirorio.nightmode.utils.GPUImageFilterTools;
import com.prirorio.nightmode.utils.GPUImageMonochromeFilter;
import com.prirorio.nightmode.utils.GPUImageThermalFilter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * One instance serves as the click listener for most buttons and the change listener for all three
 * seek bars, and both callbacks tell the source apart by view id.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private ImageView icThermalState, btnThermalA, btnThermalB, btnThermalOff;
    private View layThermalButtons;
    private View layInfo;
    private TextView txtInfo, txtTimer, txtDuration;
    private View viewAnim;
    private RelativeLayout layRoot;
    private View layColor;
    private ImageView imgFocus;
    private GPUImageView mGPUImageView;
    private GPUImageFilter mFilter;
    private ImageView btnFlash, btnColorCamera, btnCapture, btnRecord, btnGreen, btnChangeCameraType;
    private ImageView imgGallery, btnRefresh, imgAnim, btnTimer;
    private LinearLayout layTimer;
    private View bottomBar;
    /**
     * Y of the bottom bar from the first layout pass, before any rescaling; 0 means it has not
     * been read yet, and configVertSliders computes offsets from this unscaled value.
     */
    private float bottomBarY = 0;
    private SeekBar seekBarZoom;
    private View layExp, layZoom;
    private TextView txtZoom;
    private SeekBar seekBarExposure, seekBarColor;
    private CameraHelper mCameraHelper;
    private ImageView btnSwitchCamera;
    private OrientationEventListener myOrientationEventListener;
    /**
     * Gates tap-to-focus in the preview touch listener; every ACTION_UP sets it back to true.
     */
    private boolean canFocus = true;
    /**
     * Seconds to wait before a capture, set from the timer option row; 0 means capture at once.
     */
    private int captureTimerValue = 0;
    /**
     * Seconds left in a running capture countdown. It is read and written only inside
     * runOnUiThread, so it is used on the UI thread only.
     */
    private int currSeconds = 0;
    /**
     * Elapsed recording seconds. It is incremented on the Timer thread and formatted on the UI
     * thread.
     */
    private long duration = 0;
    /**
     * Two separate Timer threads, one for the recording clock and one for the capture countdown,
     * so cancelling one task never affects the other; both are cancelled in onDestroy.
     */
    private Timer timer, timerCapture;
    private TimerTask tTask, tTaskCapture;
    /**
     * Posts focusRunnable to hide the focus indicator one second after a focus attempt ends;
     * autoFocus removes any pending post before it shows a new indicator.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };
    /**
     * True for the color filter and false for the green one; it decides which of the two to
     * restore when thermal mode is turned off.
     */
    private boolean isColorMode = true;
    private boolean hasFlash;
    private boolean isFlashOn;
    /**
     * True between the start and stop branches of record(); onPause checks it so that leaving the
     * screen finishes the file.
     */
    private boolean mIsRecording = false;
    /**
     * Reassigned each time a filter group is built, so it always refers to the writer in the group
     * currently set on the view.
     */
    private GPUImageMovieWriter mMovieWriter;
    /**
     * The color adjuster is set only by setFilter, while the exposure adjuster is replaced by
     * every filter builder; onProgressChanged skips either one while it is still null.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjusterColor, mFilterAdjuster;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;
    InterstitialAd mInterAds;
    private long lastAdShown;
    private static final long AdInterval = 1000L * 90;
    /**
     * Pixel size of the default display, read once in onCreate. It is used for layout math and as
     * the recording frame size.
     */
    private int screenHeight, screenWidth;
    private int screenDegree = 0;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Target of the recording in progress; it is set when recording starts and read again when it
     * stops.
     */
    File recordFile;

    /**
     * Must run after setContentView and before initTimerView and initListeners, which dereference
     * these fields.
     */
    private void connectViews() {

        // Thermal A, B Buttons Show or Hide
        icThermalState = findViewById(R.id.icThermalState);
        layThermalButtons = findViewById(R.id.layThermalButtons);
        btnThermalA = findViewById(R.id.btnThermalA);
        btnThermalB = findViewById(R.id.btnThermalB);
        btnThermalOff = findViewById(R.id.btnThermalOff);

        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtTimer = findViewById(R.id.txtTimer);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        layColor = findViewById(R.id.layColor);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnColorCamera = findViewById(R.id.btnColorCamera);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        btnGreen = findViewById(R.id.btnGreen);
        btnChangeCameraType = findViewById(R.id.btnChangeCameraType);
        imgGallery = findViewById(R.id.imgGallery);
        btnRefresh = findViewById(R.id.btnRefresh);
        imgAnim = findViewById(R.id.imgAnim);
        btnTimer = findViewById(R.id.btnTimer);
        layTimer = findViewById(R.id.layTimer);
        bottomBar = findViewById(R.id.bottomBar);
        seekBarZoom = findViewById(R.id.seekBarZoom);
        layExp = findViewById(R.id.layExp);
        layZoom = findViewById(R.id.layZoom);
        txtZoom = findViewById(R.id.txtZoom);
        seekBarExposure = findViewById(R.id.seekBarExposure);
        seekBarColor = findViewById(R.id.seekBarColor);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
    }
    /**
     * Uses the metrics of the default display, so for the values stored here width and height
     * follow the orientation at the time of the call.
     */
    public void initScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }
    /**
     * Scales by horizontal physical dpi over the 160 dpi baseline rather than by the logical
     * density; for example, at an xdpi of 480, 32 dp becomes round(32 × 3) = 96 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Wires every control, the orientation listener and a one-shot layout pass that positions the
     * sliders once view sizes are known.
     */
    private void initListeners() {
        seekBarZoom.setOnSeekBarChangeListener(this);
        btnRefresh.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnColorCamera.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnGreen.setOnClickListener(this);
        btnChangeCameraType.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        btnColorCamera.setSelected(true);
        btnTimer.setOnClickListener(this);

        seekBarExposure.setOnSeekBarChangeListener(this);
        seekBarColor.setOnSeekBarChangeListener(this);

        btnSwitchCamera.setOnClickListener(this);

        // Maps the sensor angle into screenDegree: 45–134 gives 90, 135–224 gives 0, 225–314 gives
        // 270, and 0–44 or 315–359 give 0. For example, 100° falls in the first band and gives 90.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int i) {
                // ORIENTATION_UNKNOWN (device lying flat) leaves the previous value in place.
                if (i == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                if (i < 315 && i >= 45) {
                    if (i>=45 && i<135) {
                        screenDegree = 90;
                    } else {
                        if (i>=135 && i<225) {
                            screenDegree = 0;
                        } else {
                            if (i>=225 && i<315) {
                                screenDegree = 270;
                            }
                        }
                    }
                } else {
                    screenDegree = 0;
                }
            }
        };

        // View widths and heights are 0 until the first layout, so the positioning in
        // configVertSliders waits for this callback. The listener removes itself so the
        // positioning runs once per layout of this activity.
        layColor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layColor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layColor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Captures the bar's original Y only once, so later layouts cannot feed an already
                // shifted Y back into the offset math.
                if (bottomBarY == 0) {
                    bottomBarY = bottomBar.getY();
                }
                // Runs after bottomBarY is set, because configVertSliders places the bar relative
                // to it.
                configVertSliders();
            }
        });


        // Thermal Buttons
        findViewById(R.id.btnThermal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thermal button only toggles the option row; the A, B and Off options do the
                // switching.
                if (layThermalButtons.getVisibility() == View.VISIBLE) {
                    layThermalButtons.setVisibility(View.INVISIBLE);
                } else {
                    layThermalButtons.setVisibility(View.VISIBLE);
                }
            }
        });
        // Thermal A clears the color and green selections so that onResume and refresh, which
        // decide by these selection states, rebuild the thermal filter.
        btnThermalA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnThermalA.setSelected(true);
                btnThermalB.setSelected(false);
                btnThermalOff.setSelected(false);

                btnColorCamera.setSelected(false);
                btnGreen.setSelected(false);

                layThermalButtons.setVisibility(View.INVISIBLE);
                icThermalState.setImageResource(R.drawable.ic_a);

                // false resets the exposure and color bars to their defaults for the new filter
                // instead of carrying the old values over.
                setThermalFilter(false);
            }
        });
        btnThermalB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnThermalA.setSelected(false);
                btnThermalB.setSelected(true);
                btnThermalOff.setSelected(false);

                btnColorCamera.setSelected(false);
                btnGreen.setSelected(false);

                layThermalButtons.setVisibility(View.INVISIBLE);
                icThermalState.setImageResource(R.drawable.ic_b);

                setThermalBWFilter(false);
            }
        });
        // Turning thermal off falls back to whichever of color or green was last chosen, keeping
        // the current slider values.
        btnThermalOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableThermalEffect();

                // isColorMode is set only by the color and green buttons, so it still reflects the
                // mode that was in use before thermal was chosen.
                if (isColorMode) {
                    setFilter(true);
                } else {
                    setGreenFilter(true);
                }
            }
        });
    }

    /**
     * Restores the selection states for non-thermal mode. Only the Off option is selected, so
     * onResume and refresh take their non-thermal branch.
     */
    private void disableThermalEffect() {
        btnThermalA.setSelected(false);
        btnThermalB.setSelected(false);
        btnThermalOff.setSelected(true);
        layThermalButtons.setVisibility(View.INVISIBLE);
        icThermalState.setImageResource(R.drawable.ic_off);

        // Exactly one of color and green ends up selected, mirroring isColorMode.
        btnColorCamera.setSelected(isColorMode);
        btnGreen.setSelected(!isColorMode);
    }

    /**
     * Sets up the window, ad, views, listeners and camera objects, but opens no camera; the camera
     * is opened in onResume after the permission check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes right
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// Removes the Title Bar.
        //get rid of status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Admob
        mInterAds = new InterstitialAd(this);

        // The interstitial's unit id comes from a string resource, so builds can change it without
        // code changes.
        mInterAds.setAdUnitId(getResources().getString(R.string.Intertitial));

        // The first ad starts loading right away, so one may be ready by the first capture.
        requestNewInterstitial();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Closing an ad loads the next one, so each show is followed by a fresh request.
        mInterAds.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });

        lastAdShown = System.currentTimeMillis();

        initScreenSize();

        connectViews();

        // initTimerView must follow connectViews because it walks the children of layTimer.
        initTimerView();

        initListeners();

        mCameraHelper = new CameraHelper();

        // Only builds the loader; its camera stays null until onResume calls mCamera.onResume.
        mCamera = new CameraLoader();

        // The switch button is hidden unless both a front and a back camera are reported.
        if (!(mCameraHelper.hasFrontCamera() && mCameraHelper.hasBackCamera())) {
            btnSwitchCamera.setVisibility(View.GONE);
        }

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Below API 18 the video toggle is dimmed and disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnChangeCameraType.setEnabled(false);
            btnChangeCameraType.setAlpha(0.4f);
        }

        // Starts the color bar in the middle and exposure at zero, the same defaults that refresh
        // and the filter builders restore.
        seekBarColor.setProgress(50);
        seekBarExposure.setProgress(0);
        btnThermalOff.setSelected(true);

        // The timers are created once here and cancelled in onDestroy; tasks are scheduled on them
        // and cancelled one by one.
        timer = new Timer();
        timerCapture = new Timer();
    }

    /**
     * The receiver unregistration is wrapped in try/catch, so an exception there cannot skip the
     * timer cancellation that follows.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showRewardedVideoReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        timer.cancel();
        timerCapture.cancel();
    }
    /**
     * Places the bottom bar, timer row, exposure layout and the side sliders after layout. On
     * tablets the bar is only centred; on phones it is scaled so its background image fills the
     * screen width.
     */
    private void configVertSliders() {
        View topBar = findViewById(R.id.topBar);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        // Integer division; with a 1600 px screen and an 800 px bar, X is 400.
        if (isTablet) {
            bottomBar.setX((screenWidth - bottomBar.getWidth()) / 2);
        } else {
            // The bar's background image is decoded only to read its pixel size for the scale
            // factor.
            Bitmap bottomBarBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.bg_bottom);
            if (screenWidth != bottomBarBitmap.getWidth()) {
                // Example: a 1080 px screen and a 720 px image give a ratio of 1.5.
                float ratio = (float) screenWidth / bottomBarBitmap.getWidth();
                bottomBar.setScaleX(ratio);
                bottomBar.setScaleY(ratio);
                // Scaling is applied about the view's centre by default, so placing the unscaled
                // bar at (1080 − 720) / 2 = 180 and scaling it by 1.5 makes it span 0 to 1080.
                bottomBar.setX((screenWidth - bottomBarBitmap.getWidth()) / 2);
                // Adds half the height gained by scaling; a 200 px image at ratio 1.5 grows by 100
                // px, so the bar moves down 50 px from its original Y.
                bottomBar.setY(bottomBarY + Math.abs((bottomBarBitmap.getHeight() * ratio - bottomBarBitmap.getHeight()) / 2));
                // The timer row sits directly above the bar, with the same half-growth offset
                // applied.
                layTimer.setY(bottomBar.getY() - layTimer.getHeight()
                        + Math.abs((bottomBarBitmap.getHeight() * ratio - bottomBarBitmap.getHeight()) / 2));
                // The exposure layout sits above the timer row with an 8 dp gap.
                layExp.setY(layTimer.getY() - layExp.getHeight() - dpToPx(8));
            } else {
                bottomBar.setX(0);
            }
        }
        // The zoom layout is pulled half its own width off the left edge and then pushed in by 32
        // dp. Its centre thus lands 32 dp from the left, which matters if the layout is rotated to
        // hold a vertical slider.
        layZoom.setX(-layZoom.getWidth()/2 + dpToPx(32));
        layZoom.setY((screenHeight - layZoom.getHeight() - bottomBar.getHeight())/2);
        // Mirrors the zoom layout on the right, centring the color layout 32 dp inside the top
        // bar's right end.
        layColor.setX(topBar.getWidth() - layColor.getWidth()/2 - dpToPx(32));
        layColor.setY((screenHeight - layColor.getHeight() - bottomBar.getHeight())/2);
        // The timer row can be left INVISIBLE so it keeps its height for the measurements above;
        // once positioned, it is taken out of layout with GONE.
        if (layTimer.getVisibility() == View.INVISIBLE && bottomBarY > 0) {
            layTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new preview view on each resume, because onPause removes the old one. Index 0
     * places it beneath every control in the root layout.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // A single-finger press and release counts as a tap, and each tap starts a focus pass at
        // that point.
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;
            // Pixels; a press and release counts as a tap if neither axis moved more than 200 px.
            private int CLICK_ACTION_THRESHHOLD = 200;

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // With no open camera the touch is not consumed.
                if (mCamera == null || mCamera.mCameraInstance == null) {
                    return false;
                }
                // Multi-finger touches never start focus.
                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            /* Touch event */
                            startX = event.getX();
                            startY = event.getY();
                            break;

                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Runs for every release, including multi-finger ones, and re-arms focus.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    canFocus = true;
                }
                return true;
            }

            // Example: a press at (100, 100) and release at (250, 180) differ by 150 and 80 px,
            // both within 200, so it counts as a tap; a release at (350, 100) would not.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD);
            }
        });
    }

    /**
     * Moves the focus indicator to the touch point, switches the camera to single-pass auto focus
     * and restores the mode's continuous focus when the pass ends. In every case the indicator
     * hides one second after the result.
     */
    void autoFocus(final MotionEvent event) {
        if (mCamera == null || mCamera.mCameraInstance == null) {
            return;
        }
        // Cancels the hide from an earlier tap, so the new indicator is not removed mid-focus.
        focusHandler.removeCallbacks(focusRunnable);
        // Centres the indicator on the touch point using its current measured size.
        imgFocus.setX(event.getX() - (imgFocus.getWidth() / 2));
        imgFocus.setY(event.getY() - (imgFocus.getHeight() / 2));
        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);

        // Any camera exception shows the failed icon and still schedules the hide, so the
        // indicator never stays on screen.
        try {
            Camera camera = mCamera.mCameraInstance;
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            // Camera.autoFocus runs a single focus pass only in auto-type modes, so continuous
            // modes are switched to auto first.
            if (!parameters.getFocusMode().contentEquals(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // Cancels again after the parameters are read, so no focus pass is running when the
            // mode changes.
            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            camera.startPreview();
            // The callback arrives on the thread that opened the camera, which is the UI thread
            // for this activity, so it may touch views.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Reapplying the current mode puts the camera back in continuous picture or
                    // continuous video focus after the single pass.
                    if (btnChangeCameraType.isSelected()) {
                        changeToVideo();
                    } else {
                        changeToPhoto();
                    }
                    imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }

    /**
     * Color mode: exposure, then saturation, then the movie writer, so recordings include both
     * adjustments. The color layout is shown only in this mode, because only here does an adjuster
     * target a saturation filter in the chain.
     */
    private void setFilter(boolean applyProgress) {
        layColor.setVisibility(View.VISIBLE);
        // A new list and new filter instances are built each time, and the fields are reassigned,
        // so adjusters and the writer always point into the group that is on the view.
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(saturationFilter = new GPUImageSaturationFilter(1));
        filters.add(mMovieWriter = new GPUImageMovieWriter());

        // Stores the adjusters for onProgressChanged to use later.
        mFilterAdjusterColor = new GPUImageFilterTools.FilterAdjuster(saturationFilter);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);
        // true re-applies the current bar values to the new filters. false resets the bars to 50
        // and 0, which reaches the filters through onProgressChanged only if a bar's value
        // actually changes; otherwise the new filters keep their constructor values.
        if (applyProgress) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Thermal A chain: thermal filter, exposure, a neutral gamma of 1.0, then the writer. Only
     * exposure is adjustable, so the color layout is hidden.
     */
    private void setThermalFilter(boolean applyProgress) {
        layColor.setVisibility(View.GONE);
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(new GPUImageThermalFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(new GPUImageGammaFilter(1.0f));
        filters.add(mMovieWriter = new GPUImageMovieWriter());

        // mFilterAdjusterColor is not reassigned here.
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);
        if (applyProgress) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Same as thermal A with a zero-saturation stage right after the thermal stage, so the rest of
     * the chain sees a colorless image.
     */
    private void setThermalBWFilter(boolean applyProgress) {
        layColor.setVisibility(View.GONE);
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(new GPUImageThermalFilter());
        // A saturation of 0 removes all color from the frames before exposure is applied.
        filters.add(new GPUImageSaturationFilter(0));
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(new GPUImageGammaFilter(1.0f));
        filters.add(mMovieWriter = new GPUImageMovieWriter());

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);
        if (applyProgress) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Green mode: a monochrome stage built with intensity 1 and the array {0, 1, 0, 1}, then
     * exposure, neutral gamma and the writer. As in the thermal modes, only exposure is
     * adjustable.
     */
    private void setGreenFilter(boolean applyProgress) {
        layColor.setVisibility(View.GONE);
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(new GPUImageMonochromeFilter(1, new float[]{0.0f, 1.0f, 0.0f, 1.0f}));
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(new GPUImageGammaFilter(1.0f));
        filters.add(mMovieWriter = new GPUImageMovieWriter());

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);
        if (applyProgress) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Order matters here: the torch and the recording are stopped while the camera and writer
     * still exist, and only then is the camera released and the preview view removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // turnOffFlash needs the camera instance, so it must run before mCamera.onPause releases
        // it.
        turnOffFlash();
        // record() stops and saves the file when a recording is active.
        if (mIsRecording) {
            record();
        }
        // Cancels both tasks so no tick touches views or captures while paused.
        stopTimer();
        stopCaptureTimer();
        mCamera.onPause();
        // onResume adds a new view, so removing this one keeps views from piling up across pauses.
        layRoot.removeView(mGPUImageView);
        myOrientationEventListener.disable();
    }

    /**
     * Without the camera permission, this activity hands off to the permission screen and finishes
     * without opening anything. Otherwise it rebuilds the preview view, camera and filter, then
     * applies zoom support.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a permission revoked while paused is caught here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            // Opening Permission Activity
            startActivity(new Intent(MainActivity.this, LavaPerAct.class));

            // return keeps the rest of onResume from running on a finishing activity.
            finish();
            return;
        }

        // Must come before mCamera.onResume, because setUpCamera attaches the camera to
        // mGPUImageView.
        initGpuImageView();

        mCamera.onResume();
        // Selection states survive the pause, so the same mode is rebuilt with the same slider
        // values.
        if (btnThermalOff.isSelected()) {
            if (btnGreen.isSelected()) {
                setGreenFilter(true);
            } else {
                setFilter(true);
            }
        } else if (btnThermalA.isSelected()) {
            setThermalFilter(true);
        } else {
            setThermalBWFilter(true);
        }
        // Sensor-driven angle updates run only while resumed and only if the device can report
        // them.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        // Refreshes the known photo paths before the thumbnail is loaded from them.
        FileManager.getInstance().initPhotosPaths(getApplicationContext());
        displayImage(false);

        //================== Zoom ====================
        try {
            // If no camera opened, this call throws and the catch leaves the zoom layout as it
            // was.
            Camera.Parameters params = mCamera.mCameraInstance.getParameters();
            layZoom.setVisibility(params.isZoomSupported() ? View.VISIBLE : View.GONE);
            if (params.isZoomSupported()) {
                seekBarZoom.setMax(params.getMaxZoom());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the newest saved item as the gallery thumbnail. With isPhoto true it also flashes the
     * overlay to signal a capture.
     */
    private void displayImage(boolean isPhoto) {
        String filePath = FileManager.getInstance().getNewPhotoUri();
        if (filePath != null) {
            ImageLoader.getInstance().displayImage(filePath, imgGallery);
        }
        if (isPhoto) {
            // Fades the overlay in over 200 ms and sets it back to transparent at the end, giving
            // one white-out flash.
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(
                    new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    /**
     * Tags each option 1 to n by position and preselects the first one, which matches the starting
     * captureTimerValue of 0.
     */
    private void initTimerView() {
        layTimer.getChildAt(0).setSelected(true);
        for (int i = 0; i < layTimer.getChildCount(); i++) {
            View v = layTimer.getChildAt(i);
            // The tag is later cast to int in the click handler, so it must stay an Integer.
            v.setTag(i + 1);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < layTimer.getChildCount(); i++) {
                        final View view = layTimer.getChildAt(i);
                        view.setSelected(false);
                    }
                    v.setSelected(true);

                    // Tag to seconds: 1 → 0, 2 → 3, 3 → 10, 4 → 15, 5 → 20, 6 → 25, 7 → 30. A tag
                    // above 7 would leave the previous value in place.
                    switch ((int) v.getTag()) {
                        case 1:
                            captureTimerValue = 0;
                            break;
                        case 2:
                            captureTimerValue = 3;
                            break;
                        case 3:
                            captureTimerValue = 10;
                            break;
                        case 4:
                            captureTimerValue = 15;
                            break;
                        case 5:
                            captureTimerValue = 20;
                            break;
                        case 6:
                            captureTimerValue = 25;
                            break;
                        case 7:
                            captureTimerValue = 30;
                            break;
                    }
                }
            });
        }
    }

    /**
     * Dispatches the shared click listener by view id; clicks from ids not listed fall through and
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCapture:
                // The interstitial is shown 500 ms after the capture call, so the capture starts
                // before any ad covers the screen.
                captureMedia();

                // Showing Admob Interstitial Ad
                final Handler handler = new Handler();
                Runnable showAdAfterDelay = new Runnable() {
                    public void run() {
                        displayInterstitial();
                    }
                };
                handler.postDelayed(showAdAfterDelay, 500);

                break;
            case R.id.btnChangeCameraType:
                // While a capture countdown is pending, mode switching is ignored, so the
                // countdown cannot end in the wrong mode.
                if (tTaskCapture == null) {
                    btnChangeCameraType.setSelected(!btnChangeCameraType.isSelected());
                    if (btnChangeCameraType.isSelected()) {
                        changeToVideo();
                    } else {
                        changeToPhoto();
                    }
                }
                break;
            case R.id.btnColorCamera:
                // Color mode is set and the filter rebuilt with the current bar values, then the
                // thermal buttons go back to their Off state.
                isColorMode = true;
                btnColorCamera.setSelected(true);
                btnGreen.setSelected(false);
                setFilter(true);
                disableThermalEffect();
                break;
            case R.id.btnFlash:
                // Without a camera flash feature, only a toast is shown; return skips the rest of
                // the switch.
                if (!hasFlash) {
                    Toast.makeText(LavaFormApplications.getContext(), "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;
            case R.id.btnGreen:
                isColorMode = false;
                btnColorCamera.setSelected(false);
                btnGreen.setSelected(true);
                setGreenFilter(true);
                disableThermalEffect();
                break;
            case R.id.btnRecord:
                captureMedia();
                break;
            // Reopens the same camera, which also resets zoom, then rebuilds the current mode's
            // filter with default slider values.
            case R.id.btnRefresh:
                mCamera.refreshCamera();
                seekBarColor.setProgress(50);
                seekBarExposure.setProgress(0);
                if (btnThermalOff.isSelected()) {
                    if (btnGreen.isSelected()) {
                        setGreenFilter(false);
                    } else {
                        setFilter(false);
                    }
                } else {
                    if (btnThermalA.isSelected()) {
                        setThermalFilter(false);
                    } else {
                        setThermalBWFilter(false);
                    }
                }
                break;
            case R.id.btnSwitchCamera:
                // Switching is blocked during a countdown, and the torch is turned off first
                // because it belongs to the camera being released.
                if (tTaskCapture == null) {
                    if (isFlashOn) {
                        turnOffFlash();
                    }
                    mCamera.switchCamera();
                }
                break;
            case R.id.btnTimer:
                // The timer button only shows or hides the option row; the chosen delay stays in
                // effect either way.
                btnTimer.setSelected(!btnTimer.isSelected());
                if (btnTimer.isSelected()) {
                    layTimer.setVisibility(View.VISIBLE);
                } else {
                    layTimer.setVisibility(View.GONE);
                }
                break;
            // Opens the gallery screen and then tries to show an interstitial over the transition.
            case R.id.imgGallery:
                startActivity(new Intent(MainActivity.this, Gal_fundayvity.class));
                displayInterstitial();
                break;
        }
    }

    /**
     * Uses torch mode, so the light stays on continuously. The isFlashOn guard makes a repeated
     * call do nothing, and if setParameters throws, isFlashOn stays false.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn && mCamera.mCameraInstance != null) {
                Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(params);
                isFlashOn = true;
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of turnOnFlash: it acts only when the torch is on and a camera is open, and leaves
     * the state unchanged if the camera throws.
     */
    private void turnOffFlash() {
        try {
            if (isFlashOn && mCamera.mCameraInstance != null) {
                Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.mCameraInstance.setParameters(params);
                isFlashOn = false;
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flash button's selected state mirrors isFlashOn, which the selector drawable can use to
     * show on or off.
     */
    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Starts the once-per-second recording clock and shows the duration label; any earlier task is
     * cancelled first so only one clock ticks.
     */
    void startTimer() {
        txtDuration.setVisibility(View.VISIBLE);
        if (tTask != null) {
            tTask.cancel();
        }
        tTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; only the view updates are posted to the UI thread.
                duration++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: duration 75 gives 0 hours, 1 minute and 15 seconds, shown as
                        // "01:15".
                        long hours = duration / 3600;
                        long minutes = (duration - hours * 3600) / 60;
                        long seconds = duration - (hours * 3600 + minutes * 60);
                        String minStr = minutes < 10 ?
                                String.format(Locale.US, "0%d", minutes) :
                                String.valueOf(minutes);
                        String secStr = seconds < 10 ?
                                String.format(Locale.US, "0%d", seconds) :
                                String.valueOf(seconds);
                        // Only durations under an hour are shown
                        if (hours == 0) {
                            txtDuration.setText(String.format("%s:%s", minStr, secStr));
                        }
                        // Toggling the indicator on each tick makes it blink on and off once per
                        // second.
                        if (imgAnim.getVisibility() != View.VISIBLE) {
                            imgAnim.setVisibility(View.VISIBLE);
                        } else {
                            imgAnim.setVisibility(View.GONE);

                        }
                    }
                });
            }
        };
        // Reset here too: a tick still running when the last recording stopped may have counted
        // after stopTimer's reset. The first tick comes after 1 s, so the display starts at 00:01.
        duration = 0;
        timer.schedule(tTask, 1000, 1000);
    }


    /**
     * Only acts if a clock is running. The label is reset to a three-field string, while the ticks
     * show minutes and seconds.
     */
    void stopTimer() {
        if (tTask != null) {
            duration = 0;
            txtDuration.setText("00:00:00");
            imgAnim.setVisibility(View.GONE);
            tTask.cancel();
            tTask = null;
        }
    }

    /**
     * Volume keys act as a shutter. Both the press and the release are consumed, so the system
     * volume never changes on this screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // takePhoto is called directly, so a volume key always takes a photo, even in video mode,
        // and skips the countdown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    takePhoto();

                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    takePhoto();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Decides between capturing now and counting down: while recording, a press stops at once;
     * during a countdown, a press cancels it and captures at once; otherwise a set delay starts a
     * countdown.
     */
    private void captureMedia() {
        if (mIsRecording) {
            capture();
        } else {
            if (tTaskCapture != null) {
                stopCaptureTimer();
                capture();
            } else {
                if (captureTimerValue > 0) {
                    startCaptureTimer();
                } else {
                    capture();
                }
            }
        }
    }

    private void capture() {
        // The record button is visible only in video mode (see changeToVideo), so its visibility
        // picks recording or a photo.
        if (btnRecord.getVisibility() == View.VISIBLE) {
            record();
        } else {
            takePhoto();
        }
    }

    /**
     * If the storage permission is missing, this only requests it; the permission result retries
     * the capture.
     */
    private void takePhoto() {
        if (checkPermissionsForCapture()) {
            takePicture();
        }
    }

    /**
     * Counts down from captureTimerValue and calls capture when it passes zero. Example with 3:
     * the label shows 00:03, then 00:02, 00:01 and 00:00 at 1, 2 and 3 s, and the capture happens
     * at 4 s.
     */
    void startCaptureTimer() {
        txtTimer.setVisibility(View.VISIBLE);
        currSeconds = captureTimerValue;
        txtTimer.setText(String.format(Locale.US, "00:%02d", captureTimerValue));
        if (tTaskCapture != null) {
            tTaskCapture.cancel();
        }
        // The task body is posted to the UI thread, so both currSeconds and capture() run there.
        tTaskCapture = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zero is shown for one tick before the capture fires on the next one.
                        if (currSeconds > 0) {
                            currSeconds--;
                            txtTimer.setText(String.format(Locale.US, "00:%02d", currSeconds));
                        } else {
                            stopCaptureTimer();
                            capture();
                        }
                    }
                });
            }
        };
        // The first tick comes 1 s after scheduling.
        timerCapture.schedule(tTaskCapture, 1000, 1000);
    }

    /**
     * Only acts if a countdown exists. Clearing tTaskCapture to null is what re-enables mode and
     * camera switching in onClick.
     */
    void stopCaptureTimer() {
        if (tTaskCapture != null) {
            txtTimer.setText("00:00");
            txtTimer.setVisibility(View.GONE);
            tTaskCapture.cancel();
            tTaskCapture = null;
        }
    }

    /**
     * Toggles recording: the first call starts writing filtered frames to a new file and locks the
     * mode controls, and the next call stops, saves, registers the file and unlocks them. If
     * permissions are missing, it does nothing and requests them.
     */
    private void record() {
        if (!checkPermissionsForRecord()) {
            return;
        }
        // The stop branch relies on mMovieWriter and recordFile still referring to the objects
        // from the start branch; the filter controls are disabled while recording so the group
        // cannot be rebuilt in between.
        if (mIsRecording) {
            mIsRecording = false;

            mMovieWriter.stopRecording();

            // The file is handed to the app's own media list before the thumbnail is refreshed
            // from it.
            FileManager.getInstance().addVideo(getApplicationContext(), recordFile);
            final Handler handler = new Handler();
            Runnable refreshThumbnail = new Runnable() {
                public void run() {
                    displayImage(false);
                }
            };

            // displayImage(true) shows the flash at once, and the thumbnail is loaded again 1 s
            // later.
            handler.postDelayed(refreshThumbnail, 1000);
            displayImage(true);
            stopTimer();

            // Re-enables exactly the controls that the start branch disables.
            btnRefresh.setVisibility(View.VISIBLE);
            imgGallery.setEnabled(true);
            btnColorCamera.setEnabled(true);
            btnGreen.setEnabled(true);
            btnThermalA.setEnabled(true);
            btnThermalB.setEnabled(true);
            btnThermalOff.setEnabled(true);
            btnChangeCameraType.setEnabled(true);
            btnSwitchCamera.setEnabled(true);

            // Also adds a MediaStore row so other apps can list the video; any failure is only
            // logged.
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
                values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                // Bucket id is the hash of the lower-cased parent path, the form MediaStore uses
                // to group items by folder.
                values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.getParent().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getParentFile().getName());
                values.put("_data", recordFile.getAbsolutePath());
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();

            }
        } else {
            // null means the folder could not be made, which is reported by the toast below.
            recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            if (recordFile != null) {
                mIsRecording = true;

                // Frames are written at the display size read in onCreate.
                mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight);

                // Refresh, gallery, filter modes, video toggle and camera switch are all disabled
                // so the camera and filter chain stay fixed during the recording.
                btnRefresh.setVisibility(View.GONE);
                imgGallery.setEnabled(false);
                btnColorCamera.setEnabled(false);
                btnGreen.setEnabled(false);
                btnThermalA.setEnabled(false);
                btnThermalB.setEnabled(false);
                btnThermalOff.setEnabled(false);
                btnChangeCameraType.setEnabled(false);
                btnSwitchCamera.setEnabled(false);

                // The recording clock runs alongside; stopTimer in the stop branch resets it.
                startTimer();
            } else {
                Toast.makeText(this, "Can't crate file for record.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Renders the current filtered frame at the view's size into a pictures folder named after the
     * app, with a millisecond file name. The callback then records the file and shows the capture
     * flash.
     */
    private void takePicture() {
        mGPUImageView.saveToPictures(getString(R.string.app_name),
                System.currentTimeMillis() + ".jpg", mGPUImageView.getWidth(),
                mGPUImageView.getHeight(), new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(Uri uri) {
                        // uri is the media store's row of the saved file, not a file uri
                        File file = new File(getRealPathFromURI(getApplication(), uri));
                        // The path comes from the MediaStore row via getRealPathFromURI.
                        FileManager.getInstance().addPhoto(getApplicationContext(), file.getAbsolutePath());

                        displayImage(true);

                        // A second MediaStore row is built with title, date and bucket fields;
                        // addToGallery falls back to a media scan if the insert fails.
                        ContentValues image = new ContentValues();
                        image.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                        image.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                        image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        image.put(MediaStore.Images.Media.BUCKET_ID, file.getParent().toLowerCase(Locale.US).hashCode());
                        image.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
                        image.put("_data", file.getAbsolutePath());

                        addToGallery(file, image);
                    }
                });
    }

    /**
     * Resolves a content uri to a file path by reading the DATA column of the first row. The
     * cursor is closed in every case, including when a step throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read; a media uri names a single item.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The direct insert is tried first, and a media scan of the file is run only if that insert
     * throws.
     */
    private void addToGallery(final File file, ContentValues image) {
        boolean savesSuccess = false;
        try {
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            savesSuccess = true;
        } catch (Exception e) {
            // ignore
        }
        // The scan callback is empty; the scan itself registers the file.
        if (!savesSuccess) {
            try {
                MediaScannerConnection.scanFile(this,
                        new String[]{file.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the screen to video: the record button replaces the capture button (which capture()
     * checks), the camera gets continuous video focus, and the duration label is shown.
     */
    private void changeToVideo() {
        btnCapture.setVisibility(View.INVISIBLE);
        btnRecord.setVisibility(View.VISIBLE);
        mCamera.changeToVideo();
        txtDuration.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of changeToVideo; the duration label is removed from layout.
     */
    private void changeToPhoto() {
        btnCapture.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.INVISIBLE);
        mCamera.changeToPhoto();
        txtDuration.setVisibility(View.GONE);
    }

    /**
     * Builds a time-stamped path in the app's folder under public Pictures, creating the folder if
     * needed; it returns null if the folder cannot be made or the type is unknown.
     */
    private File getOutputMediaFile(int type) {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES), getString(R.string.app_name));

        // exists() is checked first, so an existing folder is not treated as a failed mkdirs.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }

        // Names have one-second resolution, so two calls in the same second give the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(storageDir.getPath() + File.separator
                    + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(storageDir.getPath() + File.separator
                    + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Exposure and color bars go to their filter adjusters, and any other bar is treated as the
     * zoom bar. It is also called directly by the filter builders to re-apply the current values.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBarExposure) {
            if (mFilterAdjuster != null) {
                mFilterAdjuster.adjust(progress);
            }
        } else if (seekBar.getId() == R.id.seekBarColor) {
            if (mFilterAdjusterColor != null) {
                mFilterAdjusterColor.adjust(progress);
            }
        } else {
            // Without an open camera this throws and is only logged, so the bar moves without
            // effect.
            try {
                Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                params.setZoom(progress);

                mCamera.mCameraInstance.setParameters(params);
                // Zoom ratios are in hundredths; a ratio of 250 at this index is shown as "x 2.5".
                float zoom = params.getZoomRatios().get(progress) / 100f;
                txtZoom.setText(String.format(Locale.US, "x %.1f", zoom));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Returns true only if storage write is granted; otherwise it requests it with code 100 and
     * returns false.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Request code 100 is matched in onRequestPermissionsResult, which retries the
            // capture.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
            return false;
        }
    }

    /**
     * Recording needs both storage write and audio; if either is missing, both are requested with
     * code 200.
     */
    private boolean checkPermissionsForRecord() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    200);
            return false;
        }
    }

    /**
     * On a grant, the blocked action is retried after 1 s; on a denial, the info panel is shown
     * with a message and a button to settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any single denied permission makes the whole request count as denied.
        boolean permissionAccepted = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                permissionAccepted = false;
                break;
            }
        }
        switch (requestCode) {
            case 100:
                if (permissionAccepted) {
                    // The retry calls capture(), which follows the current photo or video mode,
                    // and skips if the preview view is gone.
                    final Handler handler = new Handler();
                    Runnable captureAfterDelay = new Runnable() {
                        public void run() {
                            if (mGPUImageView != null)
                                capture();
                        }
                    };

                    handler.postDelayed(captureAfterDelay, 1000);
                } else {
                    // The info panel stays open until its button or back is pressed.
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (permissionAccepted) {
                    final Handler handler = new Handler();
                    Runnable recordAfterDelay = new Runnable() {
                        public void run() {
                            if (mGPUImageView != null)
                                record();
                        }
                    };

                    handler.postDelayed(recordAfterDelay, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
    BroadcastReceiver showRewardedVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


        }
    };

    /**
     * Public with a View parameter so a layout can bind it as a click handler. It closes the panel
     * and opens this app's system settings page, where permissions can be granted.
     */
    public void btnTurnOn_Click(View v) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * When the info panel is open, back closes it instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A stored boolean, true by default, controls whether ads show. If no ad is ready, a load is
     * started and nothing is shown this time.
     */
    private void displayInterstitial() {
        // The preferences file and key names must match wherever else the flag is written.
        SharedPreferences pref = getApplication().getSharedPreferences("HayYaNaheb", Context.MODE_PRIVATE);
        if (pref.getBoolean("value", true)) {
            if (mInterAds.isLoaded()) {
                mInterAds.show();
            } else {
                requestNewInterstitial();
            }
        }
    }

    private void requestNewInterstitial() {
        mInterAds.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Holds the open camera and its id. The camera is opened on resume, refresh and switch, and
     * released on pause and before each reopen, so at most one instance is held.
     */
    private class CameraLoader {

        /**
         * Starts at 0 and keeps its value across pauses, so resume reopens the last chosen camera.
         */
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        /**
         * The camera is released before the preview view pauses.
         */
        void onPause() {
            releaseCamera();
            if (mGPUImageView != null) {
                mGPUImageView.onPause();
            }
        }

        /**
         * Cycles through cameras by index; with 2 cameras, id 1 becomes (1 + 1) % 2 = 0. With none
         * reported, it hides the switch button instead.
         */
        void switchCamera() {
            if (mCameraHelper.getNumberOfCameras() == 0) {
                btnSwitchCamera.setVisibility(View.GONE);
                return;
            }
            releaseCamera();
            try {
                // If reading the count throws, the id is left unchanged and the same camera is
                // reopened.
                mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Closes and reopens the same camera, which also resets its zoom.
         */
        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera, prefers continuous picture focus, and attaches it to the preview with
         * the helper's display orientation. Front cameras are mirrored horizontally.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            // A camera in use elsewhere does not open; the screen stays up without a preview.
            if (mCameraInstance == null) {
                return;
            }
            Camera.Parameters parameters;
            try {
                parameters = mCameraInstance.getParameters();
                parameters.get("iso-values");  //Get ISO Value of camera
                // Parameter failures are only logged, so the preview is still attached with
                // default settings.
                List<String> FocusModes = parameters.getSupportedFocusModes();

                if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                mCameraInstance.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Orientation and facing are read for mCurrentCameraId, the same id that was just
            // opened.
            int orientation = mCameraHelper.getCameraDisplayOrientation(MainActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            boolean isFlipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Requires mGPUImageView from initGpuImageView, which is why onResume creates the view
            // first.
            mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, orientation, isFlipHorizontal, false);
        }

        /**
         * Any exception while opening is logged and returns null, which setUpCamera treats as no
         * camera.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        /**
         * Safe to call with no camera open; only the zoom bar reset runs then.
         */
        void releaseCamera() {
            // Runs before the release, so the listener's zoom change still reaches the open
            // camera. It also leaves the bar at 0 for the next camera.
            seekBarZoom.setProgress(0);
            if (mCameraInstance != null) {
                // Clears the preview callback before release so no frame is delivered to a
                // released camera.
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Prefers continuous video focus and clears any focus areas left by a tap, letting the
         * camera choose its own. With no camera, the null access is caught and only logged.
         */
        void changeToVideo() {
            try {
                Camera.Parameters parameters = mCameraInstance.getParameters();
                List<String> FocusModes = parameters.getSupportedFocusModes();
                if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                // Focus areas are cleared only on cameras that support them.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusAreas(null);
                }
                mCameraInstance.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as changeToVideo but with continuous picture focus.
         */
        void changeToPhoto() {
            try {
                Camera.Parameters parameters = mCameraInstance.getParameters();
                List<String> FocusModes = parameters.getSupportedFocusModes();
                if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusAreas(null);
                }
                mCameraInstance.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Created once in onCreate; every method that uses it runs after that.
     */
    private CameraLoader mCamera;
}
