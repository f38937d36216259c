/*
 * Runs a camera screen that passes preview frames and shutter captures from a camera fragment to a
 * detection worker, whose behaviour is chosen by an integer method code in the launching intent.
 * onCreate loads saved preferences and intent extras, connects the fragment's callbacks to the
 * detector and sizes the result text area; onPause writes the preferences back. A light-sensor
 * level from 0 to 7 and an orientation angle snapped to 0/90/180/270 are kept in fields, and the
 * camera callbacks hand them to the detector. A Handler state machine turns detection back on once
 * the camera reports it is open. The same machine runs the voice shutter: it matches a registered
 * word, counts down, then takes a picture.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_Lib;

/**
 * Implements SensorEventListener for the light sensor only, which is registered in onResume and
 * unregistered in onPause.
 */
public class DTCA2_CameraActivity extends AppCompatActivity implements SensorEventListener{

    protected static final String TAG = "DTCA_Activity";

    /**
     * Guards the error-level lifecycle and activity-result log lines.
     */
    protected static final Boolean DBG = true;
    /**
     * Guards the recognition and camera-switch log lines, which stay silent while this is false.
     */
    protected static final Boolean DBGRCG = false;
/*-----------------------------------------------------------------------------*/
    private AccessibilityManager mAccessibilityManager;		// AccessibilityManagerインスタンスの参照
    /**
     * True only when both the accessibility and the touch-exploration secure settings are nonzero.
     * It decides whether the shutter view fills the frame.
     */
    private boolean mTalkback = false;
/*-----------------------------------------------------------------------------*/

/*‐-----------------------------------------------------------------------------*-*/
    private static final int MSG_DETECTOR_BUSY_ON   = 900;
    private static final int MSG_DETECTOR_BUSY_OFF  = 901;
    private static final int MSG_DETECTOR_BUSY_OFF1 = 902;

    /**
     * Voice-shutter codes. PREPARE opens the recognizer and sends START after 200 ms. RESULT
     * matches the shutter word. HIT takes the picture. HIT_DELAY and HIT_DELAY1 run the spoken
     * countdown. DONE closes the recognizer.
     */
    private static final int MSG_ONSEI_RECOG_PREPARE = 910;
    private static final int MSG_ONSEI_RECOG_START  = 911;  // 音声認識
    private static final int MSG_ONSEI_RECOG_STOP   = 912;  // 音声認識解除
    private static final int MSG_ONSEI_RECOG_RESULT = 913;  // 音声認識結果
    private static final int MSG_ONSEI_RECOG_ERROR  = 914;
    private static final int MSG_ONSEI_RECOG_HIT        = 915;
    private static final int MSG_ONSEI_RECOG_DONE       = 916;
    private static final int MSG_ONSEI_RECOG_HIT_DELAY  = 917;
    private static final int MSG_ONSEI_RECOG_HIT_DELAY1 = 918;

    /**
     * Intent extra keys read in onCreate. A missing int extra reads as 0 and a missing string
     * extra as null.
     */
    protected static final String PARAM_METHOD      = "DTCA2_Activity_method";
    protected static final String PARAM_METHOD_DTCA = "DTCA2_Activity_dtca";

    /**
     * Value 0 sizes the text area from the detector's line count; values 1 to 3 pick fixed weights
     * of 20, 50 and 80.
     */
    protected static final String PARAM_PREVIEWSIZERATE = "DTCA2_Activity_PreviewSizeRate";

    protected static final String PARAM_MENU_ID     = "DTCA2_Activity_menu_id";
    protected static final String PARAM_TITLE       = "DTCA2_Activity_Title";
    protected static final String PARAM_HELP        = "DTCA2_Activity_Help";

    private Context mContext;
    private Activity mActivity;

    private FrameLayout mCameraFrame;
    private DTCA2_CameraBasicFragment mCamera2fgmt;

    private DTCA2_WebViewFragment mWebView;

    private Sensor mLightSensor;
    private SensorManager mSensorManager;
    private String mPath;
    private DTCA2_Recognition mRecg;
    private DTCA2_DetectWorkClassifier mDetector;

    private int mMethod;
    private int mMenuId;
    /**
     * Layout weight given to the result text layout. It starts at 1, and preview-size rates
     * outside 0..3 leave it there.
     */
    private int mWeight;

    private int mPrevieSizeRate;
    /**
     * Set on START and cleared on a hit, on DONE or on STOP. onSpeakDone forwards spoken text as a
     * recognition result only while this is set.
     */
    private boolean mNowRecognizing = false;
    /**
     * Persisted in preferences. Toggling it from the menu relaunches the activity.
     */
    private boolean mBarcodeOneshot;

    /**
     * May join several words with および or 及び, meaning all must be heard, or with または or 又は, meaning
     * any one is enough. See detectHitWord.
     */
    private String mPhotoShutterWord = "シャッター";
    private boolean mPhotoSoundShutter = false;
    /**
     * When true, the voice shutter stays on after a hit and listening starts again. When false,
     * one hit turns the voice shutter off.
     */
    private boolean mPhotoSoundShutterContinuously = false;
    /**
     * Index from 0 to 4 into the countdowns 0, 1000, 3000, 5000 and 10000 ms chosen in the RESULT
     * step.
     */
    private int mPhotoShutterDelay = 0;

    private FinderView mFinderView;
    private ShutterView mShutterView;
    private TextView mTextView;

    /**
     * Stored as one of 7, 11, 15, 31 or 51 by the area dialog. It defaults to 15 when no
     * preference is saved.
     */
    private int mColorArea;
    /**
     * Index into the color-count array shown in selectColorNumbers.
     */
    private int mColorSelectOrder;
    private boolean mColorDetailMode;

    private String mTitle = null;
    private String mHelpPath = null;
    /**
     * Latest one-shot text from the detector. Method 2 shows it after speech ends, and a text tap
     * in methods 10 to 13 shows it and then clears it.
     */
    private String mResultForOneShotString = null;

    /**
     * Set by the fragment's setCameraOpened callback. BUSY_OFF1 keeps polling until it is true.
     * changeShutterWordFragment clears it, so detection stays off until the camera opens again.
     */
    private boolean mCameraOpend = false;
    /**
     * Whether the camera that last opened faces back. It is refreshed on every open.
     */
    private boolean mNowCamera = false;
    /**
     * Facing the user selected. BUSY_OFF1 switches the camera when the opened camera differs,
     * which restores this choice after the fragment reopens.
     */
    private boolean mBackCameraMode = true;

    /**
     * -1 until the first light reading arrives; 0 to 7 after that.
     */
    private int mNowLightSensorValue = -1;
    /**
     * -1 until the first known orientation. After that it is always 0, 90, 180 or 270.
     */
    private int mSnappedDegree = -1;
    private int mRawDegree = -1;
    private OrientationEventListener mOrientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Keeps the display awake while this activity is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dtca2_main_camera);
        mContext = this;
        mActivity = this;

        // File.mkdir makes only one level, so the app folder is created before its /work
        // subfolder. The same path is passed to the camera fragment as key_path.
        mPath = Environment.getExternalStorageDirectory().getPath() + "/DtalkerCameraApp";
        File dl = new File(mPath);
        if (!dl.exists()) {
            dl.mkdir();

        }
        checkFolder(mPath, "/work");

        /*-----------------------------------------------------------------------------*/
        mAccessibilityManager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
        // TalkBack is taken to be on only when accessibility is enabled and touch exploration is
        // also enabled.
        int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        mTalkback = mode != 0;
        mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0);
        boolean flg = (mode == 0) ? false : true;
        if (!flg) mTalkback = false;
        /*-----------------------------------------------------------------------------*/

        getParameter();

        // Method codes used in this class: 2 pairs with the one-shot flag and text taps, 6 enables
        // the voice shutter, and 10 to 13 use one-shot text taps.
        mMethod =  getIntent().getIntExtra(PARAM_METHOD, 0);
        mMenuId =  getIntent().getIntExtra(PARAM_MENU_ID, 0);

        mPrevieSizeRate = getIntent().getIntExtra(PARAM_PREVIEWSIZERATE, 0);

        mTitle = getIntent().getStringExtra(PARAM_TITLE);
        mHelpPath = getIntent().getStringExtra(PARAM_HELP);

        setTitle(mTitle);


        // The camera fragment is created only on a fresh start; on state restore the fragment
        // manager brings it back. Its listener is set either way.
        if (null == savedInstanceState) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            mCamera2fgmt = new DTCA2_CameraBasicFragment();
            Bundle args = new Bundle();
            args.putString("key_path", mPath);
            mCamera2fgmt.setArguments(args);

            fragmentTransaction.replace(R.id.container, mCamera2fgmt, TAG);
            fragmentTransaction.commit();
        } else {
            mCamera2fgmt = (DTCA2_CameraBasicFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        }

        // These callbacks call into mDetector, which is assigned further down in onCreate.
        mCamera2fgmt.setOnDTCA_Camera2Listener(new DTCA2_CameraBasicFragment.DTCA_Camera2Listener() {
            @Override
            public boolean isBusy() {
                return mDetector.isBusy();
            }

            @Override
            public boolean isPreDetect() {
                return mDetector.isPreDetect();
            }

            @Override
            public void setCameraOpened(boolean active) {
                mCameraOpend = active;
                mNowCamera = mCamera2fgmt.isCameraBack();

                if (DBGRCG) Log.e(TAG,"CameraOpened BACKCAMERA=" + mNowCamera);

            }

            @Override
            public int getAccDegree() {
                return  mRawDegree;
            }

            @Override
            public void doDirectDetect(Bitmap bmp) {

               // Passes the latest light level (-1 if none yet) and the snapped angle along with
               // the frame.
               mDetector.doDirectDetect(bmp,mNowLightSensorValue,mSnappedDegree);
            }

            @Override
            public void doShutterStart() {
                mDetector.doShutterStart();
            }

            @Override
            public void doShutterDetect(File f,int c) {
                // Reads the camera facing at each capture, so results after a camera switch use
                // the current side.
                mDetector.doShutterDetect(f,c,mCamera2fgmt.isCameraBack());
            }

            @Override
            public void textureSize(int w, int h) {
                mDetector.textureSize(w,h);
            }

        });

        // Sensorライブラリの準備
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Null on devices without a light sensor. onResume and onPause check for this, and the
        // level then stays at -1.
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);


        mNowLightSensorValue = -1;


        class MyOrientationEventListener extends OrientationEventListener {

            public MyOrientationEventListener(Context context) {
                super(context);
            }

            @Override
            public void onOrientationChanged(int orientation) {

                int degree = -1;

                // ORIENTATION_UNKNOWN, as when the device lies flat, leaves both stored angles
                // unchanged.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                degree = 0;
                // Maps the 0–359 device angle into 90° sectors offset by 45°. For example, 100
                // falls in 45–134 and gives 180, and 350 falls in 315–359 and gives 90, the same
                // as 0–44.
                if (orientation>=  0 && orientation< 45) degree = 90;
                if (orientation>= 45 && orientation<135) degree =180;
                if (orientation>=135 && orientation<225) degree =270;
                if (orientation>=225 && orientation<315) degree =  0;
                if (orientation>=315 && orientation<360) degree = 90;

                if (degree != mSnappedDegree) {
                    mSnappedDegree = degree;

                }
                    // mRawDegree keeps the raw angle for getAccDegree, and mSnappedDegree
                    // the snapped one passed with direct detection.
                    mRawDegree = orientation;

            }
        }
        // Enabled here and disabled only in onDestroy, so the angles keep updating while the
        // activity is paused.
        mOrientationListener = new MyOrientationEventListener(this);
        mOrientationListener.enable();

        mCameraFrame = findViewById(R.id.camera_frame);
        mBackCameraMode = true;


        mShutterView = findViewById(R.id.shutterimage);
        mFinderView = findViewById(R.id.finderView);
        mTextView = findViewById(R.id.resulttext);
        mTextView.setMovementMethod(new ScrollingMovementMethod());

        mRecg = findViewById(R.id.recog_view);

        // The setters below must run before setup, which also receives the finder, text and
        // shutter views.
        mDetector = new DTCA2_DetectWorkClassifier(this);
        mDetector.setOnDetectListener(new DTCA2_DetectWorkClassifier.DetectListener() {
            @Override
            public void onBarcodeUrl(String url) {
                changeDTHelpUrl(url);
            }

            @Override
            public void onOneShotResult(String result) {
                mResultForOneShotString = result ;
            }

            @Override
            public void onSpeakDone(String r) {
                // In method 6 with the voice shutter on, text the detector finishes speaking goes
                // to RESULT with arg1 = 1. A miss from this source does not restart listening.
                if (mMethod == 6 && mPhotoSoundShutter) {
                    if (mNowRecognizing) {
                        ArrayList<String> result = new ArrayList<String>();
                        result.add(r);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_RESULT, 1, 0, result));
                    }
                }

                // In one-shot mode for method 2, the last one-shot result opens in the help text
                // screen once speech ends.
                if (mMethod == 2 && mBarcodeOneshot) {
                    changeDTHelpText(new String(mResultForOneShotString));
                }
            }

            @Override
            public void onDirectResult(String ret) {

            }
        });

        mDetector.setColorArea(mColorArea);
        mDetector.setColorOrder(mColorSelectOrder);
        mDetector.setColorDetailMode(mColorDetailMode);
        mDetector.setLightSensor_sensor(true);
        mDetector.setLightSensor_camera(false);
        mDetector.setBarcodeOneShot(mBarcodeOneshot);

        // The voice shutter always starts off for each activity instance. Only its continuous
        // flag, word and delay are persisted.
        mPhotoSoundShutter = false;

        mDetector.setup(mMethod, mFinderView, mTextView,mShutterView);


        // PreviewSize
        mWeight = 1;


        // Example: rate 0 with a 1-line text area gives weight 20, and with 0 lines gives 0; rate
        // 2 gives 50.
        switch (mPrevieSizeRate) {
            case 0:
                int textLine = mDetector.textAreaLines();
                if (textLine == 2) mWeight = 40;
                if (textLine == 1) mWeight = 20;
                if (textLine == 0) mWeight = 0;
                break;
            case 1:
                mWeight = 20;
                break;
            case 2:
                mWeight = 50;
                break;
            case 3:
                mWeight = 80;
                break;
        }

        LinearLayout layout = findViewById(R.id.linearLayout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.weight = mWeight;


        // Without TalkBack the shutter is a centered wrap-content button. With TalkBack it fills
        // the frame and gets a spoken description, so a tap anywhere fires it.
        if (!mTalkback) {
            FrameLayout.LayoutParams shutlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            shutlp.gravity = Gravity.CENTER;
            mShutterView.setLayoutParams(shutlp);
        } else {
            mShutterView.setContentDescription(getString(R.string.button_shutter_face));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mShutterView.setLayoutParams(lp);
        }


        // The shutter shows only for methods whose detector needs a manual capture.
        if (mDetector.isRequireShutter()) {
            mShutterView.setVisibility(View.VISIBLE);
        } else {
            mShutterView.setVisibility(View.INVISIBLE);
        }

        mShutterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks the detector busy before capturing so frame detection pauses during the
                // shot.
                mDetector.setBusy(true);
                mCamera2fgmt.takePicture_shutter();
            }
        });

    /*------------------------------------------------------------------------------*/
        // ShutterView のタッチ イベントリスナ登録　
        mShutterView.setOnClickListener(new ShutterView.OnHoverEventViewListener() {

            // Overrideにより 処理をキック
            public void onClick() {
                        // Same busy-then-capture sequence, registered through ShutterView's own
                        // listener type.
                        mDetector.setBusy(true);
                        mCamera2fgmt.takePicture_shutter();
            }
        });
    /*------------------------------------------------------------------------------*/

        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For method 2, tapping shows the current text in the help screen if it is
                // non-empty. For methods 10 to 13 it shows the stored one-shot result.
                switch (mMethod) {
                    case 2:
                        String text_str = mTextView.getText().toString();
                        if (text_str.length()>0) {
                            mDetector.stopSpeak();
                            changeDTHelpText(new String(text_str));
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        // The result is cleared after it is shown, so a second tap does nothing
                        // until the detector delivers new text.
                        if (mResultForOneShotString != null && mResultForOneShotString.length() > 0) {
                            mDetector.stopSpeak();
                            changeDTHelpText(new String(mResultForOneShotString));
                            mResultForOneShotString = null;
                        }
                        break;
                }
            }
        });

        mTextView.requestFocus();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (DBG) Log.e(TAG, "onResume()+++++++++");

        // Reapplies the title taken from the intent extra each time the activity returns.
        setTitle(mTitle);

        if (mLightSensor != null) {
            // Light readings arrive only between resume and pause.
            mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Starts the re-enable chain: 10 ms here, then 500 ms in BUSY_OFF, then 200 ms polls until
        // the camera is open. Detection resumes at least about 510 ms after resume.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DETECTOR_BUSY_OFF),10) ;
    }

    @Override
    protected void onPause() {

        if (DBG) Log.e(TAG, "onPause()+++++++++");

        // Drops every pending message, including polls and a running countdown, so a timed
        // voice-shutter shot pending at pause never fires.
        mHandler.removeCallbacksAndMessages(null);
        mRecg.recognizerClose();

        if (mLightSensor != null) {
            mSensorManager.unregisterListener(this);
        }
        // Detection stays off while paused until the resume chain clears it.
        mDetector.setBusy(true);

        // Preferences are saved on every pause, including the pause caused by finish during a
        // relaunch.
        putParameter();

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Stops orientation updates and closes the detector when the activity is destroyed.
        mOrientationListener.disable();
        mDetector.close();

        super.onDestroy();
    }

    /**
     * センサーの値が変化した時に呼び出される
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Buckets lux into levels using strict greater-than tests. For example, 300 lux gives 3,
        // exactly 400 also gives 3, and 401 gives 4.
        if(event.sensor.getType() == Sensor.TYPE_LIGHT){
            float[] values = event.values;
            if (values[0] > 110000.0f) {
                mNowLightSensorValue = 7; // 直射日光
            } else if(values[0] > 20000.0f) {
                mNowLightSensorValue = 6; // 日陰、厚い雲の日
            } else if (values[0] > 10000.0f) {
                mNowLightSensorValue = 5; // 晴天、薄い雲の日
            } else if (values[0] > 400.0f) {
                mNowLightSensorValue = 4; // 室内（天窓の無い部屋）
            } else if (values[0] > 100.0f) {
                mNowLightSensorValue = 3; // オフィス、台所、店舗
            } else if (values[0] > 0.25f) {
                mNowLightSensorValue = 2; // 街灯、暗いオフィス
            } else if (values[0] > 0.001f) {
                mNowLightSensorValue = 1; // 夜の道
            } else {
                mNowLightSensorValue = 0; // 夜、屋外
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 999 matches the req set in changeDTHelpText. On return the result text is cleared
        // whatever the result code.
        if (requestCode == 999) {
            if(DBG) Log.e(TAG,"onActivityResult:999" );
            mTextView.setText("");
        }
    }

    /** MENU指定 **/
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // A menu id of 0 means no menu resource is inflated.
        if (mMenuId != 0) {
            inflater.inflate(mMenuId, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Each item exists only in some method menus, so each lookup is null-checked before its
        // check state or title is set.
        MenuItem more = menu.findItem(R.id.menu_color_detect_detail);
        if (more != null) {

            more.setChecked(false);
            if (mColorDetailMode) {
                more.setChecked(true);
            }
        }

        more = menu.findItem(R.id.menu_camera_photo_voice_shutter);
        if (more != null) {
            if (mPhotoSoundShutter) {
                // The title names the action the next tap will take: end when on, start when off.
                more.setTitle(R.string.menu_photo_sound_shutter_end);
            } else {
                more.setTitle(R.string.menu_photo_sound_shutter_start);
            }
        }

        more = menu.findItem(R.id.menu_barcode_oneshot);
        if (more != null) {

            more.setChecked(false);
            if (mBarcodeOneshot) {
                more.setChecked(true);
            }
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_return:
                finish();
                return true;

            case R.id.menu_camera_change:
                // Records the side that is now active so BUSY_OFF1 can restore it. Shutter
                // detection is then restarted.
                mCamera2fgmt.switchCamera();
                mBackCameraMode = mCamera2fgmt.isCameraBack();
                if (DBGRCG) Log.e(TAG,"BACKCAMERA_MODE=" + mBackCameraMode);

                mDetector.restartShutterDetect();
                break;
            case R.id.menu_barcode_oneshot:

                // isChecked reflects the state set in onPrepareOptionsMenu. The new value reaches
                // the relaunched instance only through the preferences that onPause saves and
                // onCreate reads.
                if (item.isChecked()) {
                    mBarcodeOneshot = false;
                } else {
                    mBarcodeOneshot = true;
                }
                Intent i = getIntent();
                overridePendingTransition(0, 0);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(i);

                break;
            case R.id.menu_color_detect_numbers:
                selectColorNumbers();
                break;
            case R.id.menu_color_detect_area:
                selectColorArea();
                break;
            case R.id.menu_color_detect_detail:
                if (item.isChecked()) {
                    mColorDetailMode = false;
                } else {
                    mColorDetailMode = true;
                }
                mDetector.setColorDetailMode(mColorDetailMode);
                break;
            case R.id.menu_camera_photo_shutter_regist:
                changeShutterWordFragment();
                break;

            case R.id.menu_camera_photo_voice_shutter:

                // Turning the voice shutter off sends DONE, which closes the recognizer. Turning
                // it on sends PREPARE, which opens the recognizer and starts listening.
                if (mPhotoSoundShutter) {
                    mPhotoSoundShutter = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_DONE));
                } else {
                    mPhotoSoundShutter = true;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_PREPARE));
                }

                break;

            case R.id.menu_method_help:

                // Help opens only when the intent gave a non-empty help path, which is treated as
                // a file.
                if (mHelpPath != null && mHelpPath.length()>0) {
                    new DTalkerHelp_Lib.Builder()
                            .activity(this)
                            .title(mTitle)
                            .content(mHelpPath)
                            .isFile(true)
                            .isWeb(true)
                            .build()
                            .startHelp_Activity();
                }

                return true;

            default:
                    return true;
        }

        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    /**
     * Opens a URL from the detector as web content in the help library screen.
     */
    public void changeDTHelpUrl(String url) {

        new DTalkerHelp_Lib.Builder()
                .activity(this)
                .title(mTitle)
                .content(url)
                .isFile(false)
                .isWeb(true)
                .build()
                .startHelp_Activity();

    }

    /**
     * Opens text as plain, saveable content and expects a result under request 999, which
     * onActivityResult handles.
     */
    public void changeDTHelpText(String text) {
        new DTalkerHelp_Lib.Builder()
                .activity(this)
                .title(mTitle)
                .content(text)
                .isFile(false)
                .isWeb(false)
                .req(999)
                .isFileSave(true)
                .build()
                .startHelp_ActivityForResult();
    }


    /**
     * Puts a web view in place of the camera container and adds it to the back stack. Return pops
     * it only when there is an entry, then re-enables and restarts detection.
     */
    public void changeWebViewFragment(String url) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        DTCA2_WebViewFragment fg = DTCA2_WebViewFragment.newInstance(url, "");

        fragmentTransaction.replace(R.id.container, fg);
        fragmentTransaction.commit();

        fg.setOnListener(new DTCA2_WebViewFragment.OnDTCA2_WebViewFragmentListener() {
            @Override
            public void onReturnButton() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    mDetector.setBusy(false);
                    mDetector.restartShutterDetect();
                }
            }
        });

    }

    /**
     * Same flow as changeWebViewFragment, but for plain text.
     */
    public void changeTextViewFragment(String text) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);

        DTCA2_TextViewFragment fg = DTCA2_TextViewFragment.newInstance(text, "");

        fragmentTransaction.replace(R.id.container, fg);
        fragmentTransaction.commit();

        fg.setOnListener(new DTCA2_TextViewFragment.OnDTCA2_TextViewFragmentListener() {
            @Override
            public void onReturnButton() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    mDetector.setBusy(false);
                    mDetector.restartShutterDetect();
                }
            }
        });

    }

    /**
     * Closes the recognizer and hides the finder and shutter before replacing the camera. Clearing
     * mCameraOpend makes BUSY_OFF1 wait for the camera to reopen after the pop.
     */
    public void changeShutterWordFragment() {

        mRecg.recognizerClose();
        mCameraOpend = false;
        mShutterView.setVisibility(View.INVISIBLE);
        mFinderView.setVisibility(View.INVISIBLE);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);


        DTCA2_ShutterWordFragment fg = DTCA2_ShutterWordFragment.newInstance(mPhotoShutterWord,mPhotoShutterDelay,mPhotoSoundShutterContinuously);

        fragmentTransaction.replace(R.id.container, fg);
        fragmentTransaction.commit();

        fg.setOnListener(new DTCA2_ShutterWordFragment.OnDTCA2_ShutterWordFragment() {

            @Override
            public void onReturnButton(boolean continuously,String word,int delay) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    mPhotoSoundShutterContinuously = continuously;
                    mPhotoShutterWord = word;
                    mPhotoShutterDelay = delay;
                    getSupportFragmentManager().popBackStack();
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DETECTOR_BUSY_OFF1));

                }
            }

            @Override
            public void onCanselButton() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DETECTOR_BUSY_OFF1));
                }
            }



        });

    }

    /**
     * Callback を介してState Machine が遷移する
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        // Created during construction, so it runs on the main thread's looper. All state changes
        // here happen on the UI thread.
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_DETECTOR_BUSY_ON:
                    mDetector.setBusy(true);
                    break;
                case MSG_DETECTOR_BUSY_OFF:
                    // Waits 500 ms before the first camera-open check.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DETECTOR_BUSY_OFF1), 500);
                    break;
                case MSG_DETECTOR_BUSY_OFF1:

                    if (mCameraOpend) {
                        // If the opened camera faces the wrong way, it is switched back to the
                        // side the user chose.
                        if (mNowCamera != mBackCameraMode) {
                            if (DBGRCG) Log.e(TAG,"SwitchCamera");
                            mCamera2fgmt.switchCamera();
                        }

                        mCameraFrame.requestFocus();
                        mFinderView.setVisibility(View.VISIBLE);

                        if (mDetector.isRequireShutter()) {
                            mShutterView.setVisibility(View.VISIBLE);
                            mShutterView.requestFocus();
                        } else {
                            mTextView.requestFocus();
                        }

                        mDetector.setBusy(false);

                        // In method 6 the voice shutter starts listening again each time detection
                        // is re-enabled.
                        if (mMethod == 6 && mPhotoSoundShutter) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_PREPARE));
                        }

                        mDetector.stopSpeak();

                    } else {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DETECTOR_BUSY_OFF1), 200);
                    }
                    break;

                case MSG_ONSEI_RECOG_PREPARE: // 音声認識準備

                    // The listener is reinstalled on every PREPARE. Recognizer results carry arg1
                    // = 0. Both end of recognition and network error lead to DONE.
                    mRecg.setOnDTCA2_RecognitionListener(new DTCA2_Recognition.DTCA2_RecognitionListener() {
                        @Override
                        public void onRecogStart() {
                            if (DBGRCG) Log.e(TAG,"認識開始");
                        }

                        @Override
                        public void onRecogResult(ArrayList<String> result) {
                            if (DBGRCG) Log.e(TAG,"認識結果:" + result.get(0));

                            mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_RESULT, 0, 0, result));
                        }

                        @Override
                        public void onRecogEnd() {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_DONE, null));
                        }

                        @Override
                        public void onRecogErrorNetwork() {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_DONE, null));
                        }
                    });
                    // Opens the recognizer, then starts listening 200 ms later in START.
                    mRecg.recognizerOpen();
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONSEI_RECOG_START, null),200);

                    break;

                case MSG_ONSEI_RECOG_START: // 音声認識

                    mNowRecognizing = true;
                    mRecg.startRecognizing();

                    break;

                case MSG_ONSEI_RECOG_STOP: // 音声認識 中止

                    // A STOP with nothing running is ignored. The handler returns true in both
                    // cases.
                    if (mNowRecognizing) {
                        mRecg.stopRecognizing();
                        mNowRecognizing = false;
                    } else {
                       return true;
                    }
                    break;

                case MSG_ONSEI_RECOG_RESULT: // 認識結果 抽出解析

                    // result info extract

                    ArrayList<String> result = getMsgObj(msg);
                    int source = msg.arg1;

                    if (DBGRCG) {
                        Log.e(TAG,"認識結果=" + source + "," + result);
                    }

                    // Only the first recognition candidate is matched against the shutter word.
                    if (detectHitWord(result, mPhotoShutterWord)) {

                        mNowRecognizing = false;

                        // One-shot mode turns the voice shutter off at the first hit.
                        if (!mPhotoSoundShutterContinuously) {
                            mPhotoSoundShutter = false;
                        }

                        mDetector.stopSpeak();
                        mDetector.setBusy(true);
                        mDetector.recg_hit_sound();


                        // Turns the stored index into milliseconds. An index outside 0 to 4 leaves
                        // 0 and takes the picture at once.
                        int delay = 0;
                        switch (mPhotoShutterDelay) {
                            case 0: delay =     0; break;
                            case 1: delay =  1000; break;
                            case 2: delay =  3000; break;
                            case 3: delay =  5000; break;
                            case 4: delay = 10000; break;
                        }

                        if (DBGRCG) Log.e(TAG,"HIT＝" + mPhotoShutterWord + ",delay=" + delay);

                        if (delay == 0) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_HIT));
                        } else {
                            // The delay travels as a boxed Integer in obj, which HIT_DELAY
                            // unboxes.
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_HIT_DELAY, delay));
                            } // ここでウエイトする

                        // The recognizer is closed after every hit. In continuous mode PREPARE
                        // reopens it after 500 ms, while any countdown keeps running.
                        mRecg.recognizerClose();
                        mNowRecognizing = false;

                        if (!mPhotoSoundShutter) break;

                        // 音声認識は１回使い切り
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONSEI_RECOG_PREPARE),500);

                        break;

                    }  else {

                        // A miss from the recognizer restarts listening after 50 ms. A miss from
                        // spoken text does nothing.
                        if (source == 0) {
                            // retry
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONSEI_RECOG_START) ,50);
                        }
                    }
                    break;

                // Marks the detector busy before capture. Listening goes on only in continuous mode,
                // where the hit has already opened the recognizer again.
                case MSG_ONSEI_RECOG_HIT:
                    mNowRecognizing = false;
                    mDetector.setBusy(true);
                    mCamera2fgmt.takePicture_shutter();

                    break;


                case MSG_ONSEI_RECOG_HIT_DELAY:

                    // Example with 3000 ms: s is 3, so "3秒前" is spoken and DELAY1 gets 1000 after
                    // 2 s. It speaks " 1", and after 1 more second it gets 0 and sends HIT, 3 s in
                    // total. With 1000 ms, HIT fires after 1 s with no speech.
                    int ms = (int)msg.obj;
                    int s = ms / 1000;
                    if (s == 1) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONSEI_RECOG_HIT),1000);
                        break;
                    }

                    mDetector.speak(s + "秒前");
                    int ms1 = ms - 2000;
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONSEI_RECOG_HIT_DELAY1, ms1),2000);
                    break;

                case MSG_ONSEI_RECOG_HIT_DELAY1:
                    // Speaks each remaining whole second, then subtracts 1000 and re-posts after 1
                    // s. With 5000 ms this speaks 3, 2 and 1 at seconds 2, 3 and 4, and sends HIT
                    // at second 5.
                    int mms = (int)msg.obj;
                    s = mms / 1000;
                    if (s > 0) {
                        mDetector.speak(" " + s);
                        mms = mms - 1000;
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONSEI_RECOG_HIT_DELAY1, mms),1000);
                    } else {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSEI_RECOG_HIT));
                    }
                    break;

                case MSG_ONSEI_RECOG_DONE: // 音声認識終了

                    // Ends a listening session opened by PREPARE.
                    mRecg.recognizerClose();

                    mNowRecognizing = false;

                    break;
            }

            return true;
        }
    });

    @Override
    public void onBackPressed() {
        // Back ends the activity even while a web, text or shutter-word fragment is on the back
        // stack.
        finish();
    }

/*-----------------------------------------------------------------------------**/
    private void checkFolder(String tops, String bottoms) {
        String path = tops + bottoms;
        File dl = new File(path);
        if (!dl.exists()) {
            dl.mkdir();
        }
    }

    /**
     * The RESULT senders always put an ArrayList of String into obj, and this cast relies on that.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<String> getMsgObj(Message msg) {
        // スレッドから指定されたObjectを取り出して返す
        return (ArrayList<String>) msg.obj;
    }

    /**
     * Example: with "赤および青" the first candidate must contain both "赤" and "青", and with "赤または青"
     * one of them is enough. A 及び split replaces a および split, and 又は replaces または. The all-of list
     * is checked before the any-of list.
     */
    private boolean detectHitWord(ArrayList<String> text, String word) {
        // 認識結果に登録ワードが含まれるか判定する
        if (text == null) return false;
        if (text.size() == 0) return false;

        String[] and = null;
        String[] or = null;

        if (word.contains("および")) {
            and = word.split("および");
        }
        if (word.contains("及び")) {
            and = word.split("及び");
        }
        if (word.contains("または")) {
            or = word.split("または");
        }
        if (word.contains("又は")) {
            or = word.split("又は");
        }

        // If a split leaves fewer than two pieces, as with "シャッターおよび" which gives one piece, the
        // whole word is matched as written.
        String result = text.get(0);

        if (and != null && and.length>=2) {
            int l = and.length;
            for (int i=0;i<l;i++) {
                if (!result.contains(and[i].trim())) {
                    return false;
                }
            }
        } else if (or != null && or.length>=2) {
            int l = or.length;
            for (int i=0;i<l;i++) {
                if (result.contains(or[i].trim())) {
                    return true;
                }
            }
            return false;

        } else {
            if (result.contains(word.trim())) {
                return true;
            } else {
                return false;
            }
        }

        // Reached only when every all-of piece was found.
        return true;
    }

    /**
     * Choice preselected in the area dialog. It keeps its previous value when mColorArea is not
     * one of the five listed sizes.
     */
    private int mWhich;

    private void selectColorArea() {
        // 色検出範囲の選択ダイアログ
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(mContext);
        alertDlg.setTitle(getString(R.string.menu_color_detect_area));

        // Maps the stored area to its list index. For example, the default 15 preselects index 2.
        switch (mColorArea) {
            case 7:  mWhich = 0; break;
            case 11: mWhich = 1; break;
            case 15: mWhich = 2; break;
            case 31: mWhich = 3; break;
            case 51: mWhich = 4; break;
        }

        alertDlg.setSingleChoiceItems(R.array.menu_item_color_detect_area, mWhich, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    // Picking an entry applies the area to the detector at once and closes the
                    // dialog.
                    case 0: mColorArea = 7; break;
                    case 1: mColorArea = 11; break;
                    case 2: mColorArea = 15; break;
                    case 3: mColorArea = 31; break;
                    case 4: mColorArea = 51; break;
                }
                mDetector.setColorArea(mColorArea);
                dialog.dismiss();
            }
        });

        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mHandler != null) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(R.id.setup, null), 100);
                }
            }
        });
        alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener () {
            public void onCancel(DialogInterface dialog) {
                if (mHandler != null) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(R.id.setup, null), 100);
                }
            }
        });

        alertDlg.show();
    }

    private void selectColorNumbers() {
        // 色数の選択ダイアログ
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(mContext);
        alertDlg.setTitle(getString(R.string.menu_color_detect_numbers));

        // The chosen index is stored and applied directly as the color order.
        alertDlg.setSingleChoiceItems(R.array.menu_item_color_detect_irokazu, mColorSelectOrder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mColorSelectOrder = which;
                mDetector.setColorOrder(mColorSelectOrder);
                dialog.dismiss();
            }
        });

        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener () {
            public void onCancel(DialogInterface dialog) {
                if (mHandler != null) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(R.id.setup, null), 100);
                }
            }
        });

        alertDlg.show();
    }

    // SharedPreferences

    protected static final String PREF_PHOTO_SHUTTER_WORD = "dtca_photo_shutter_word";
    /**
     * Keys in the "DTCA_Camera2_Activity_param" preferences file, used by getParameter and
     * putParameter.
     */
    protected static final String PREF_PHOTO_SHUTTER_DELAY = "dtca_photo_shutter_delay";

    protected static final String PREF_PHOTO_SOUND_SHUTTER_CONT = "dtca_photo_sound_shutter_cont";
    protected static final String PREF_LIGHT_DETECT_SENS_SENSOR = "dtca_light_detect_sens_sensor";
    protected static final String PREF_LIGHT_DETECT_SENS_CAMERA = "dtca_light_detect_sens_camera";

    protected static final String PREF_COLOR_DETECT_AREA = "dtca_color_detect_area";
    protected static final String PREF_COLOR_DETECT_NUMBERS = "dtca_color_detect_numbers";
    protected static final String PREF_COLOR_DETECT_DETAIL_MODE = "dtca_color_detect_detail_mode";

    protected static final String PREF_BARCODE_ONESHOT = "dtca_barcode_oneshot";
    protected static final String PREF_BARCODE_ONESHOT_LOOP = "dtca_barcode_oneshot_loop";


    private void getParameter() {

        // Defaults when nothing is saved: area 15, order 0, detail off, one-shot on, continuous
        // off, word シャッター, delay index 0.
        SharedPreferences pref = getSharedPreferences("DTCA_Camera2_Activity_param", MODE_PRIVATE);
        if (pref != null) {

            mColorArea = pref.getInt(PREF_COLOR_DETECT_AREA, 15);
            mColorSelectOrder = pref.getInt(PREF_COLOR_DETECT_NUMBERS, 0);
            mColorDetailMode = pref.getBoolean(PREF_COLOR_DETECT_DETAIL_MODE, false);

            mBarcodeOneshot = pref.getBoolean(PREF_BARCODE_ONESHOT, true);

            mPhotoSoundShutterContinuously = pref.getBoolean(PREF_PHOTO_SOUND_SHUTTER_CONT,false);

            mPhotoShutterWord  = pref.getString(PREF_PHOTO_SHUTTER_WORD,"シャッター");
            mPhotoShutterDelay  = pref.getInt(PREF_PHOTO_SHUTTER_DELAY, 0);


        }

    }

    private void putParameter() {

        // Writes every persisted field in one synchronous commit during onPause.
        SharedPreferences.Editor pref = getSharedPreferences("DTCA_Camera2_Activity_param", MODE_PRIVATE).edit();
        pref.putInt(PREF_COLOR_DETECT_AREA, mColorArea);
        pref.putInt(PREF_COLOR_DETECT_NUMBERS, mColorSelectOrder);
        pref.putBoolean(PREF_COLOR_DETECT_DETAIL_MODE, mColorDetailMode);
        pref.putBoolean(PREF_BARCODE_ONESHOT, mBarcodeOneshot);

        pref.putBoolean(PREF_PHOTO_SOUND_SHUTTER_CONT,mPhotoSoundShutterContinuously);
        pref.putString(PREF_PHOTO_SHUTTER_WORD,mPhotoShutterWord);
        pref.putInt(PREF_PHOTO_SHUTTER_DELAY, mPhotoShutterDelay);

        pref.commit();
    }

}
