/*
 * Routes camera input to one recognizer chosen by setup's method id, then speaks, shows and
 * reports what it finds. Live frames go through doDirectDetect, and the shutter methods run
 * doShutterStart and then doShutterDetect with the saved capture file. Results reach the user
 * through the shared DTalkerHelp_DTalker_Tts instance, through Handler messages that update the
 * TextView, FinderView and ShutterView, and through DetectListener callbacks. mBusy, the one-shot
 * flag and mPrevSpeakStr are shared state: mBusy is set on a URL barcode, a one-shot result or a
 * shutter start, and mPrevSpeakStr holds back repeats until speech finishes. setup must run before
 * textureSize or any detection call, since it assigns the views and builds the detector those
 * paths use, and close frees everything at the end.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.dorvavio.dtalkercameratalk.barcode.Google_BarcodeDetector;
import jp.co.dorvavio.dtalkercameratalk.barcode.Google_FaceDetector;
import jp.co.dorvavio.dtalkercameratalk.detectthread.ColorDetect;
import jp.co.dorvavio.dtalkercameratalk.detectthread.LightDetect;
import jp.co.dorvavio.dtalkercameratalk.googlecloudvisionapi.GoogleCloudVisionApi;
import jp.co.dorvavio.dtalkercameratalk.googlecloudvisionapi.Nifty_Mobile_Backend;
import jp.co.dorvavio.dtalkercameratalk.nttdocomo.RecognizeWordData;
import jp.co.dorvavio.dtalkercameratalk.tensorflow.TensorFlow_DetectThread;
import jp.co.dorvavio.dtalkercameratalk.tensorflowlite.TensorFlowLite_DetectThread;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_DTalker_Tts;

/**
 * CameraTalk2 Detection Work Classifier
 * 画像認識処理の仕分け処理
 */

public class DTCA2_DetectWorkClassifier {
    private static final String TAG = "DTCA_DWC";
    private static final boolean DBG = false;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray(4);

    /**
     * Method ids passed to setup and stored in mMethod; every switch in the class branches on
     * these values, and an id none of them lists, such as HELP, falls to each switch's default
     * branch.
     */
    public class DetectMethod {
        public static final int TFL = 1;
        public static final int QRCODE = 2;
        public static final int FACE = 3;
        public static final int COLOR = 4;
        public static final int LIGHT = 5;
        public static final int PHOTO = 6;
        public static final int PHOTO_VIEW = 7;
        public static final int TF = 8;
        public static final int TFL_TEST = 9;
        public static final int OCR = 10;
        public static final int LAND = 11;
        public static final int LOGO = 12;
        public static final int LABEL = 13;
        public static final int HELP = 90;

    }

    /**
     * What codes for mHandler; each is handled on the handler's looper, so the view changes the
     * detection paths request happen there in send order.
     */
    private static final int MSG_TXT_DISPLAY = 800;
    private static final int MSG_FINDER_ON = 801;
    private static final int MSG_FINDER_OFF = 802;
    private static final int MSG_SHUTTER_ON = 803;
    private static final int MSG_SHUTTER_OFF = 804;

    private TextView mTextView;

    /**
     * Current method id from setup; it decides which detector, sound and speech path each later
     * call takes.
     */
    private int mMethod;
    private Context mContext;
    private DetectListener mDetectListener = null;
    /**
     * Starts true and is set true on a URL barcode, a one-shot result and a shutter start, and
     * false after a shutter result is spoken; callers read it through isBusy and can clear it with
     * setBusy.
     */
    private boolean mBusy = true;

    private FinderView mFinderView;
    private ShutterView mShutterView;

    /**
     * Reset to false by each setup; QRCODE (when mBarcodeOneShot is set) and the cloud methods
     * turn it on, so one result ends the session through onOneShotResult.
     */
    private boolean mOneShotMode = false;

    private TensorFlow_DetectThread mTF = null;
    private TensorFlowLite_DetectThread mTFL = null;
    private TensorFlowLite_DetectThread mTFL_Test = null;

    private GoogleCloudVisionApi mGoogle = null;

    private Google_BarcodeDetector mBarcodeDetector = null;
    /**
     * Defaults to true, so QRCODE runs in one-shot mode unless setBarcodeOneShot(false) is called
     * before setup.
     */
    private boolean mBarcodeOneShot = true;

    private Google_FaceDetector mFaceDetector = null;

    private ColorDetect mColorDetect = null;
    /**
     * Area setting passed as-is to both ColorDetect and FinderView on every COLOR frame.
     */
    private int mColorArea = 13;
    private int mColorSelectOrder = 0;
    private boolean mColorDetailMode = true;
    private LightDetect mLightDetect;
    private boolean mLightSensor_sensor = true;
    private boolean mLightSensor_camera = true;

    private int mTextureSizeW;
    private int mTextureSizeH;

    /**
     * Last text handed to speech; TFL, TF and QRCODE frames whose result equals it are dropped. It
     * is cleared when any utterance finishes, on setup and after one-shot or media results, so the
     * same result can be announced again.
     */
    private String mPrevSpeakStr = "";
    private long mSpeakTimeStamp = 0;
    /**
     * Counts consecutive frames with no result; see the else branch of doDirectDetect.
     */
    private int mNoResultCounter = 0;

    private boolean mTalkback;
    private AccessibilityManager mAccessibilityManager;

    private SoundPool mSoundPool = null;
    private int mTicSoundId;
    private int mShutterSoundId;
    private int mRecgHitSoundId;
    /**
     * Single MediaPlayer shared by the looping wait sound and barcode-linked audio files;
     * soundStopLoop releases it and sets it to null, and the next user creates a new one.
     */
    private MediaPlayer mMp = null;

    /**
     * Toggle between the shutter calls: a doShutterDetect that runs leaves it at 1, the next one
     * only resets it to 0 and returns, and doShutterStart does nothing while it is above zero.
     */
    private int mCount = 0;

    private DTalkerHelp_DTalker_Tts mTts;

    /**
     * Reads accessibility settings, sets up speech and loads the three short effects; the object
     * starts busy with the no-result counter at zero.
     */
    public DTCA2_DetectWorkClassifier(Context context) {
        mContext = context;

        mAccessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // mTalkback ends true only when both the accessibility and the touch exploration secure
        // settings are nonzero.
        mTalkback = (Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 0);
        boolean explorationEnabled = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0) != 0;
        if (!explorationEnabled) mTalkback = false;

        mTts = new DTalkerHelp_DTalker_Tts(mContext);
        mTts.setOnDT_DTalker_Tts_Listener(new DTalkerHelp_DTalker_Tts.DTalkerHelp_DTalker_Tts_Listener() {
            @Override
            public void onTtsDone(String utteranceId) {
                // Only named utterances are forwarded, so speech started with an empty id, as from
                // speak and continuous detection, produces no onSpeakDone.
                if (utteranceId.length() > 0) {
                    if (mDetectListener != null) {
                        mDetectListener.onSpeakDone(utteranceId);
                    }
                }
                // Cleared on every finished utterance, so the next frame with the same text is
                // spoken again instead of being dropped as a repeat.
                mPrevSpeakStr = "";
            }

            @Override
            public void onInitDone(int status) {
            }

        });

        AudioAttributes audioAttributes = new AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // At most two effect streams play at the same time.
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(2)
                .build();

        // All three assets load in one try block, so an IOException on one leaves its id and the
        // ids after it at their default 0.
        try {
            AssetFileDescriptor assetFD;
            assetFD = mContext.getAssets().openFd("Effect_Tick.ogg");
            mTicSoundId = mSoundPool.load(assetFD, 1);
            assetFD.close();
            assetFD = mContext.getAssets().openFd("shutter.ogg");
            mShutterSoundId = mSoundPool.load(assetFD, 1);
            assetFD.close();
            assetFD = mContext.getAssets().openFd("fallbackring.ogg");
            mRecgHitSoundId = mSoundPool.load(assetFD, 1);
            assetFD.close();
        } catch (IOException ignored) {
        }

        mBusy = true;
        mNoResultCounter = 0;
    }

    /**
     * onDirectResult gets each non-empty live result that is not dropped, onOneShotResult the
     * result that ends a one-shot session, onBarcodeUrl the address of a URL barcode, and
     * onSpeakDone the non-empty utterance id of finished speech.
     */
    public interface DetectListener {
        void onOneShotResult(String result);
        void onDirectResult(String string);
        void onBarcodeUrl(String urlAddress);
        void onSpeakDone(String utteranceId);
    }

    public void setOnDetectListener(DetectListener detectListener) {
        mDetectListener = detectListener;
    }

    //-------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------
    /**
     * 画像認識 : カラー検出用エリア設定 setColorArea/getColorArea
     */
    public void setColorArea(int area) {
        // Stored only; doDirectDetect copies it into ColorDetect and FinderView on each COLOR
        // frame and setup passes it to FinderView, so a change shows on the next frame.
        mColorArea = area;
    }
    public int getColorArea() {
        return mColorArea;
    }
    /**
     * 画像認識 : カラー検出用色検出順設定 setColorOrder/getColorOrder
     */
    public void setColorOrder(int order) {
        // Stored only and passed to ColorDetect on each COLOR frame.
        mColorSelectOrder = order;
    }
    public int getColorOrder() {
        return mColorSelectOrder;
    }
    /**
     * 画像認識 : カラー検出用カラーネーム名称詳細表示 */
    public void setColorDetailMode(boolean mode) {
        // Passed to ColorDetect as its detail mode on each COLOR frame.
        mColorDetailMode = mode;
    }
    public boolean getColorDetailMode() {
        return mColorDetailMode;
    }
    /**
     * 画像認識 : 光センサー処理 */
    public void setLightSensor_sensor(boolean mode) {
        // Both light flags are passed together to LightDetect.setDataSources on each LIGHT frame,
        // so a change applies on the next one.
        mLightSensor_sensor = mode;
    }
    public boolean getLightSensor_sensor() {
        return mLightSensor_sensor;
    }
    public void setLightSensor_camera(boolean mode) {
        mLightSensor_camera = mode;
    }
    public boolean getLightSensor_camera() {
        return mLightSensor_camera;
    }

    /**
     * Marks the object busy, stops and frees speech and audio first, then waits one second on the
     * calling thread before releasing each detector that was created.
     */
    public void close() {
        mBusy = true;
        mTts.stop();
        mTts.release();

        if (mSoundPool != null) {
            mSoundPool.release();
        }
        if (mMp != null) {
            mMp.stop();
            mMp.release();
        }

        try{
            Thread.sleep(1000);
        }catch ( InterruptedException e ){
        }
        
        if (mTF != null) {
            mTF.release();
        }

        if (mTFL != null) {
            mTFL.release();
        }

        if (mTFL_Test != null) {
            mTFL_Test.release();
        }

        if (mColorDetect != null) {
            mColorDetect.release();
        }

        if (mBarcodeDetector != null) {
            mBarcodeDetector.release();
        }

        if (mFaceDetector != null) {
            mFaceDetector.release();
        }

        if (mGoogle != null) {
            mGoogle.release();
        }
        if (mLightDetect != null) {
            mLightDetect.release();
        }
    }

    /**
     * Needs setup to have run, since it writes straight to mFinderView; the size is also kept for
     * the face detector calls in FACE and PHOTO.
     */
    public void textureSize(int width, int height) {
        mTextureSizeW = width;
        mTextureSizeH = height;
        mFinderView.setTFRectDrawRectSize(mTextureSizeW, mTextureSizeH);
        mFinderView.setFaceRectDrawRectSize(mTextureSizeW, mTextureSizeH);
        mFinderView.setBarcodeRectDrawRectSize(mTextureSizeW, mTextureSizeH);
    }

    public void setOneShot(boolean mode) {
        mOneShotMode = mode;
    }

    public boolean isOneShot() {
        return mOneShotMode;
    }

    public void setBarcodeOneShot(boolean mode) {
        mBarcodeOneShot = mode;
    }

    public boolean isBusy() {
        return mBusy;
    }

    public void setBusy(boolean busy) {
        mBusy = busy;
    }

    /**
     * Shows the finder and then shows or hides the shutter according to the current method; both
     * changes go through mHandler and apply in send order on its looper.
     */
    public void restartShutterDetect() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FINDER_ON));
        if (isRequireShutter()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHUTTER_ON));
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHUTTER_OFF));
        }
    }

    public void stopSpeak() {
        if (mTts != null) mTts.stop();
    }

    /**
     * Cuts off any current speech and speaks the text with an empty utterance id, so no
     * onSpeakDone follows.
     */
    public void speak(final String svString) {
        if (mTts != null) {
            mTts.stop();
            mTts.speak(svString, "");
        }
    }

    /**
     * True for methods that analyse live frames through doDirectDetect; PHOTO is both live and
     * shutter-based, while PHOTO_VIEW, the cloud methods, HELP and unknown ids return false.
     */
    public boolean isPreDetect() {
        boolean ret = false;
        switch (mMethod) {
            default:
                ret = false;
                break;

            case DetectMethod.TFL:
            case DetectMethod.QRCODE:
            case DetectMethod.FACE:
            case DetectMethod.COLOR:
            case DetectMethod.LIGHT:
            case DetectMethod.PHOTO:
            case DetectMethod.TF:
            case DetectMethod.TFL_TEST:
                ret = true;
                break;

            case DetectMethod.PHOTO_VIEW:
            case DetectMethod.OCR:
            case DetectMethod.LAND:
            case DetectMethod.LOGO:
            case DetectMethod.LABEL:
                break;
        }
        return ret;
    }

    /**
     * True for the methods whose result comes from a shutter capture through doShutterDetect:
     * PHOTO and the four cloud methods.
     */
    public boolean isRequireShutter() {
        boolean ret = false;
        switch (mMethod) {
            default:
                ret = false;
                break;

            case DetectMethod.PHOTO:
            case DetectMethod.OCR:
            case DetectMethod.LAND:
            case DetectMethod.LOGO:
            case DetectMethod.LABEL:
                ret = true;
                break;
                
        }
        return ret;
    }

    /**
     * Text area height in lines for the current method: 2 for QRCODE and OCR, 0 for PHOTO_VIEW,
     * LIGHT, HELP and unknown ids, and 1 for the rest.
     */
    public int textAreaLines() {
        int lines = 0;
        switch (mMethod ) {
            default:
                break;

            case DetectMethod.TFL:
                lines = 1;
                break;

            case DetectMethod.QRCODE:
                lines = 2;
                break;

            case DetectMethod.FACE:
                lines = 1;
                break;

            case DetectMethod.COLOR:
                lines = 1;
                break;

            case DetectMethod.PHOTO:
                lines = 1;
                break;

            case DetectMethod.PHOTO_VIEW:
                lines = 0;
                break;

            case DetectMethod.TF:
                lines = 1;
                break;

            case DetectMethod.TFL_TEST:
                lines = 1;
                break;

            case DetectMethod.OCR:
                lines = 2;
                break;

            case DetectMethod.LAND:
                lines = 1;
                break;

            case DetectMethod.LOGO:
                lines = 1;
                break;

            case DetectMethod.LABEL:
                lines = 1;
                break;
        }

        return lines;
    }

    /**
     * Binds the views, resets one-shot mode, the repeat guard and speech, then prepares the
     * detector for the method. TFL, FACE, TF and TFL_TEST build their detector only the first time
     * and keep it, with its listener, across later setup calls.
     */
    public void setup(int method, FinderView finderView, TextView textView, ShutterView shutterView) {
        mMethod = method;
        mFinderView = finderView;
        mTextView = textView;
        mShutterView = shutterView;
        setOneShot(false);
        mPrevSpeakStr = "";
        mTts.stop();

        switch (method) {
            default:
                break;

            case DetectMethod.TFL:
                // PHOTO builds this same instance the same way, so whichever of TFL or PHOTO is
                // set up first creates it.
                if (mTFL == null) {
                    mTFL = new TensorFlowLite_DetectThread(mContext, 1);
                    mTFL.setDetectOrder(1);
                    mTFL.setPositionReport(true);
                    // The listener draws found object boxes on the finder; onFound is empty
                    // because the text result comes back from detectTFL itself.
                    mTFL.setOnTflListener(new TensorFlowLite_DetectThread.TflListener() {
                        @Override
                        public void onRectDraw(List<Rect> rectList) {
                            mFinderView.setTFRectDrawRect(rectList);
                        }

                        @Override
                        public void onFound(List<RecognizeWordData> resultList) {
                        }
                    });
                    mFinderView.setTFRectDrawEnabled(true);
                }
                break;

            case DetectMethod.QRCODE:
                // QRCODE, COLOR, LIGHT and the cloud methods build a new detector on every setup
                // call, releasing the one before.
                if (mBarcodeDetector != null) mBarcodeDetector.release();
                mBarcodeDetector = new Google_BarcodeDetector(mContext);
                mFinderView.setBarcodeRectDrawEnabled(true);
                mBarcodeDetector.setOnBarcodeListener(new Google_BarcodeDetector.BarcodeListener() {

                    @Override
                    public void onRectDraw(List<Rect> rectList) {
                        mFinderView.setBarcodeRectDrawRect(rectList);

                    }
                });
                // One-shot mode follows mBarcodeOneShot, overriding the reset at the top of setup.
                if (mBarcodeOneShot) {
                    setOneShot(true);
                } else {
                    setOneShot(false);
                }
                break;

            case DetectMethod.FACE:
                if (mFaceDetector == null) {
                    mFaceDetector = new Google_FaceDetector(mContext);
                    mFaceDetector.setOnFaceListener(new Google_FaceDetector.FaceDetectListener() {

                        @Override
                        public void onRectDraw(List<Rect> rectList) {
                            mFinderView.setFaceRectDrawRect(rectList);
                        }
                    });
                    mFinderView.setFaceRectDrawEnabled(true);
                }
                break;

            case DetectMethod.COLOR:
                if (mColorDetect != null) mColorDetect.release();
                mColorDetect = new ColorDetect(mContext);
                mFinderView.setColorDetectArea(mColorArea);
                mFinderView.setColorDetectEnable(true);
                // Changed directly rather than through mHandler, so this touches the view on the
                // thread running setup.
                mShutterView.setVisibility(View.INVISIBLE);
                break;

            case DetectMethod.LIGHT:
                if (mLightDetect != null) mLightDetect.release();
                mLightDetect = new LightDetect(mContext);
                break;

            // PHOTO needs both the object and the face detector and shares them with the TFL and
            // FACE methods, building each only if it does not exist yet.
            case DetectMethod.PHOTO:
                if (mTFL == null) {
                    mTFL = new TensorFlowLite_DetectThread(mContext, 1);
                    mTFL.setDetectOrder(1);
                    mTFL.setPositionReport(true);
                    mTFL.setOnTflListener(new TensorFlowLite_DetectThread.TflListener() {
                        @Override
                        public void onRectDraw(List<Rect> rectList) {
                            mFinderView.setTFRectDrawRect(rectList);
                        }

                        @Override
                        public void onFound(List<RecognizeWordData> resultList) {
                        }
                    });
                    mFinderView.setTFRectDrawEnabled(true);
                }
                if (mFaceDetector == null) {
                    mFaceDetector = new Google_FaceDetector(mContext);
                    mFaceDetector.setOnFaceListener(new Google_FaceDetector.FaceDetectListener() {

                        @Override
                        public void onRectDraw(List<Rect> rectList) {
                            mFinderView.setFaceRectDrawRect(rectList);
                        }
                    });
                    mFinderView.setFaceRectDrawEnabled(true);
                }
                break;

            case DetectMethod.TFL_TEST:
                // The test detector gets no order, position report or listener, so it draws no
                // boxes.
                if (mTFL_Test == null) {
                    mTFL_Test = new TensorFlowLite_DetectThread(mContext, 1);
                }
                break;

            case DetectMethod.TF:
                if (mTF == null) {
                    mTF = new TensorFlow_DetectThread(mContext, 1);
                    mTF.setDetectOrder(1);
                    mTF.setPositionReport(true);
                    mTF.setOnTfListener(new TensorFlow_DetectThread.TfListener() {
                        @Override
                        public void onRectDraw(List<Rect> rectList) {
                            mFinderView.setTFRectDrawRect(rectList);
                        }
                    });
                    mFinderView.setTFRectDrawEnabled(true);
                }
                break;

            case DetectMethod.OCR:
            case DetectMethod.LAND:
            case DetectMethod.LOGO:
            case DetectMethod.LABEL:
                // setup puts the four cloud methods in one-shot mode and replaces any earlier
                // GoogleCloudVisionApi with a new one.
                setOneShot(true);
                if (mGoogle != null) mGoogle.release();
                mGoogle = new GoogleCloudVisionApi(mContext);
                break;
        }
    }

    /**
     * Runs the current method's detector on one frame, then speaks, shows and reports the text.
     * value feeds only LIGHT, and rotation goes to the finder and to the TFL, TF, TFL_TEST, FACE
     * and PHOTO detectors.
     */
    public void doDirectDetect(Bitmap inBitmap, int value, int rotation) {
        String result = "";
        String speak = "";
        mFinderView.setRotation(rotation);

        // Looked up again for each frame rather than taken from the field set in the constructor.
        final AccessibilityManager accessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        switch (mMethod) {
            default:
                break;

            case DetectMethod.TFL:
                result = mTFL.detectTFL(inBitmap, rotation);
                // A repeat returns before the tick sound and the rest of the method, so nothing is
                // shown, spoken or counted.
                if (mPrevSpeakStr.equals(result)) return; // 前と同じ結果なら無視
                // Interrupting cuts off screen-reader feedback so it does not talk over the new
                // result.
                if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
                    accessibilityManager.interrupt();
                }
                tic_sound();
                break;

            case DetectMethod.QRCODE: {
                tic_sound();
                if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
                    accessibilityManager.interrupt();
                }
                // The speak text and the format name are read right after barCodeDetect, and the
                // later media check reads getFormatName again.
                result = mBarcodeDetector.barCodeDetect(inBitmap);
                speak = mBarcodeDetector.getSpeakString();
                if (result.length() == 0) return;
                if (mPrevSpeakStr.equals(speak)) return; // 前と同じ結果なら無視

                if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
                    accessibilityManager.interrupt();
                }

                String format = mBarcodeDetector.getFormatName();
                // URL codes stop here: the address goes to onBarcodeUrl, the text is shown, the
                // object turns busy and nothing is spoken.
                if (result != null && format.equals("URL")) {
                    vibrate();
                    mFinderView.setBarcodeRectDrawRect(null);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TXT_DISPLAY, result));
                    String addr = mBarcodeDetector.getUrlAddress();
                    if (mDetectListener != null) {
                        mDetectListener.onBarcodeUrl(addr);
                    }
                    mBusy = true;

                    mNoResultCounter = 0;
                    return;
                }

                break;
            }

            case DetectMethod.FACE:
                tic_sound();
                // Uses the texture size stored by textureSize, which stays 0 until that method is
                // called.
                result = mFaceDetector.faceDetect(inBitmap, mTextureSizeW, mTextureSizeH, rotation);
                speak = mFaceDetector.getSpeakString();
                break;

            case DetectMethod.COLOR:
                // Four-slot array that colorDetect fills and that the finder then displays; order,
                // area and detail settings are pushed in before each call, so setter changes apply
                // on the next frame.
                int[] colorFromRect = new int[4];
                mColorDetect.setColorDetectColorOrder(mColorSelectOrder);
                mColorDetect.setColorDetectArea(mColorArea);
                mFinderView.setColorDetectArea(mColorArea);
                mColorDetect.setDetailMode(mColorDetailMode);
                result = mColorDetect.colorDetect(inBitmap, colorFromRect);
                mFinderView.setColorDetectedColor(colorFromRect);
                mFinderView.setColorDetectedColorName(result);
                break;

            case DetectMethod.LIGHT:
                // value is handed to bmpToLight together with the frame, after the two sensor
                // flags are set.
                mLightDetect.setDataSources(mLightSensor_sensor, mLightSensor_camera);
                result = mLightDetect.bmpToLight(inBitmap, value);
                break;

            case DetectMethod.PHOTO:
                tic_sound();
                String tfl_result = mTFL.detectTFL(inBitmap, rotation);
                String ret_face = mFaceDetector.faceDetect(inBitmap, mTextureSizeW, mTextureSizeH, rotation);
                mFaceDetector.getSpeakString();

                // The object label is kept only if it lacks the 人物 text, and a non-null face
                // result follows it after a newline: object text A and face text B give A\nB,
                // while an object text containing 人物 leaves just B.
                if (tfl_result != null) {
                    if (!tfl_result.contains("人物"))
                        result = tfl_result;
                }

                if (ret_face != null) {
                    if (result.length() > 0) result += "\n";
                    result += ret_face;
                }

                break;

            case DetectMethod.TF:
                result = mTF.detectTF(inBitmap, rotation);
                if (mPrevSpeakStr.equals(result)) return; // 前と同じ結果なら無視
                if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
                    accessibilityManager.interrupt();
                }
                tic_sound();
                break;

            case DetectMethod.TFL_TEST:
                tic_sound();
                result = mTFL_Test.detectTFL(inBitmap, rotation);
                break;

        }
        // The bitmap is recycled once detection has run, so the caller cannot draw it after a call
        // that reaches this point.
        inBitmap.recycle();
        if (result != null && result.length() != 0) {       // 検出された場合
            mNoResultCounter = 0;
            // While speech is still running a new result is dropped entirely: no listener call, no
            // display and no change to mPrevSpeakStr, though the no-result counter has already
            // been reset.
            if (mTts.isBusy()) return;     // 読み上げ中ならキャンセル

            if (mDetectListener != null) {
                mDetectListener.onDirectResult(result);
            }

            boolean isMedia = false;
            if (mMethod == DetectMethod.QRCODE) {
                String format = mBarcodeDetector.getFormatName();
                String qrm_str = speak.trim();
                if (format.equals("TEXT") && qrm_str.startsWith("file:///sdcard")) {
                    if (qrm_str.endsWith(".wav") || qrm_str.endsWith(".mp3")) {
                        isMedia = true;
                    }
                }
            }

            if (isMedia) {
                mPrevSpeakStr = "";
                // If a file is already playing, it is left to finish and the new one is ignored.
                if (mMp == null) mMp = new MediaPlayer();
                if (!mMp.isPlaying()) {
                    vibrate();
                    mMp.reset();
                    soundPlayMedia(speak.trim());
                }
            } else {
                // Prefers the detector's speak text over the raw result; the utterance id is the
                // text itself for PHOTO, oneShotDone in one-shot mode and empty otherwise, and
                // only non-empty ids reach onSpeakDone.
                String displayStr = speak.length() == 0 ? result : speak;
                mPrevSpeakStr = displayStr;
                mTts.stop();
                if (mMethod == DetectMethod.PHOTO) {
                    mTts.speak(displayStr, displayStr);
                } else if (isOneShot()) {
                    mTts.speak(displayStr, "oneShotDone");
                } else {
                    mTts.speak(displayStr, "");
                }
            }

            // In one-shot mode a result clears the boxes, notifies onOneShotResult and marks the
            // object busy; media results skip this step.
            if (isOneShot() && !isMedia) {
                vibrate();
                mPrevSpeakStr = "";
                mFinderView.setTFRectDrawRect(null);
                mFinderView.setBarcodeRectDrawRect(null);
                if (mDetectListener != null) {
                    mDetectListener.onOneShotResult(result);
                }
                mBusy = true;
            }
            // Pending display messages are removed so only the newest text lands in the view.
            mHandler.removeMessages(MSG_TXT_DISPLAY);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_TXT_DISPLAY, result));

        } else {       // 検出されなかった場合
            // On the eleventh empty frame in a row the counter goes back to 0, speech stops and
            // the text is cleared with the empty result; a null result leaves the text as it was
            // because the handler ignores null.
            mNoResultCounter++;
            if (mNoResultCounter > 10) {
                if (mTts.isBusy()) mTts.stop();
                mNoResultCounter = 0;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TXT_DISPLAY, result));
            }
        }
    }

    /**
     * Begins a capture: hides the shutter, plays the shutter effect, stops speech, starts the
     * looping wait sound for every method but PHOTO, sets busy and clears the text. Does nothing
     * while mCount is above zero.
     */
    public void doShutterStart() {
        if (mCount > 0) return;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SHUTTER_OFF));
        shutter_sound();
        mTts.stop();

        if (mMethod != DetectMethod.PHOTO) {
            soundPlayLoop();
        }
        mBusy = true; // 読み上げ処理が終わるまでは基本的にShutterボタンはタッチできなくする
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TXT_DISPLAY, ""));
    }

    /**
     * Turns the captured file into spoken text for the cloud methods, or stores it as a photo for
     * PHOTO. Calls alternate through mCount: one that runs leaves it at 1, and the next only
     * resets it to 0 and returns.
     */
    public void doShutterDetect(File outFile, int value, boolean ocrVertical) {
        String result = null;

        if (mCount > 0) {
            mCount = 0;
            return;
        }
        mCount++;

        switch (mMethod) {
            default:
                break;

            case DetectMethod.LAND:
            case DetectMethod.LOGO:
            case DetectMethod.LABEL:
            case DetectMethod.OCR:
                // For the cloud methods the Nifty_Mobile_Backend counter is checked first, and the
                // listener adds 1 to it when the check reports enabled.
                Nifty_Mobile_Backend nifty = new Nifty_Mobile_Backend(mContext);
                nifty.setOnEnableListener(new Nifty_Mobile_Backend.OnNiftyEnableListener() {
                    @Override
                    public void onEnable(boolean b) {
                        if (b) {
                            nifty.addCounter(1);
                        }
                    }
                });
                nifty.checkCounter();
                break;

        }

        switch (mMethod) {
            default:
                break;

            case DetectMethod.OCR:  {
                // Each cloud method calls jpegFileOcr with its own mode value: OCR 1, LOGO 2, LAND
                // 3, LABEL 0. OCR and LAND take only the first entry's text, and a null list
                // leaves result null for the fallback below.
                ArrayList<RecognizeWordData> resultData = mGoogle.jpegFileOcr(outFile, 1);
                if (resultData != null) vibrate();
                result = resultData != null ? resultData.get(0).getText() : null;
            }
            break;

            case DetectMethod.LAND: {
                // LAND gives no vibration on success, unlike the other three methods.
                ArrayList<RecognizeWordData> resultData = mGoogle.jpegFileOcr(outFile, 3);
                result = resultData != null ? resultData.get(0).getText() : null;
            }
            break;

            case DetectMethod.LOGO: {
                ArrayList<RecognizeWordData> resultData = mGoogle.jpegFileOcr(outFile, 2);
                if (resultData != null) vibrate();
                // LOGO joins every entry with a trailing newline each: entries a and b give
                // a\nb\n.
                StringBuilder buffer = new StringBuilder();
                if (resultData != null) {
                    for (int x = 0; x < resultData.size(); x++) {
                        String str = resultData.get(x).getText() + "\n";
                        buffer.append(str);
                    }
                    result = buffer.toString();
                }
            }
            break;

            case DetectMethod.LABEL: {
                ArrayList<RecognizeWordData> resultData = mGoogle.jpegFileOcr(outFile, 0);
                if (resultData != null) vibrate();
                // Same joining as LOGO, one newline after each entry.
                StringBuilder buffer = new StringBuilder();
                if (resultData != null) {
                    for (int x = 0; x < resultData.size(); ++x) {
                        String str = resultData.get(x).getText() + "\n";
                        buffer.append(str);
                    }
                    result = buffer.toString();
                }
            }
            break;

            case DetectMethod.PHOTO: {
                // 撮影画像をピクチャフォルダへ移動しメディアに登録
                mBusy = true;
                // The capture is moved, not copied, into the public Pictures folder and registered
                // with MediaStore by its path. This branch returns before any speech, with mBusy
                // false and the shutter shown again, unless the move fails.
                File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                pictureDir.mkdirs();
                // The name carries the local time to the second, so two captures in the same
                // second map to the same file name.
                String fileName = "DT_Photo_" + new SimpleDateFormat("yyyy年MM月dd日_HH時mm分ss秒",
                        Locale.getDefault()).format(new Date()) + ".jpeg";
                File photoFile = new File(pictureDir, fileName);
                if (!outFile.renameTo(photoFile)) {
                    // Not saved: nothing is registered, and the failure is spoken as the result.
                    result = "写真を保存できませんでした。";
                    break;
                }
                ContentValues values = new ContentValues();
                ContentResolver contentResolver = mContext.getContentResolver();
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.DATA, photoFile.getAbsolutePath());
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                soundStopLoop();
                mTts.stop();
                mBusy = false;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SHUTTER_ON));
                return;
            }
        }

        // PHOTO以外はここですべて完了()
        result = (result !=null ? result : "認識できませんでした。");
        soundStopLoop();
        mTts.stop();
        // Speech starts with the id onsShot, which reaches onSpeakDone when it finishes; busy is
        // cleared so the shutter path can run again.
        mTts.speak(result, "onsShot");
        mBusy = false;

        // One-shot mode hides shutter and finder, reports the result through onOneShotResult and
        // turns busy again.
        if (isOneShot()) {
            vibrate();
            mFinderView.setTFRectDrawRect(null);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHUTTER_OFF)); // shutterView消去
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FINDER_OFF)); // findView消去
            if (mDetectListener != null) {
                mDetectListener.onOneShotResult(result);
            }
            mBusy = true;
        }

        // The messages run in send order, so the shutter shown by the last one ends visible even
        // after the one-shot branch hid it.
        mHandler.removeMessages(MSG_TXT_DISPLAY);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TXT_DISPLAY, result));
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SHUTTER_ON));
    }

    /**
     * Each effect plays at full volume on both channels, priority 0, with no loop and normal rate.
     */
    public void shutter_sound() {
        if (mSoundPool != null) mSoundPool.play(mShutterSoundId, 1f, 1f, 0, 0, 1.0f);
    }

    public void tic_sound() {
        if (mSoundPool != null) mSoundPool.play(mTicSoundId, 1f, 1f, 0, 0, 1.0f);
    }
    
    public void recg_hit_sound() {
        if (mSoundPool != null) mSoundPool.play(mRecgHitSoundId, 1f, 1f, 0, 0, 1.0f);
    }

    /**
     * Plays the Connecting asset on repeat through mMp until soundStopLoop; any setup error is
     * swallowed and no loop plays.
     */
    private void soundPlayLoop() {
        if (mMp == null) mMp = new MediaPlayer();
        try {
            mMp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            AssetFileDescriptor assetFD  = mContext.getAssets().openFd("Connecting.ogg");
            mMp.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
            mMp.setLooping(true);
            assetFD.close();
            mMp.prepare();
            mMp.start();
        } catch (IllegalArgumentException | IllegalStateException | IOException ignored) {
        }
    }

    /**
     * Stops and frees the shared player and nulls it, so the next loop or media playback builds a
     * new one.
     */
    private void soundStopLoop() {
        if (mMp != null) {
            mMp.stop();
            mMp.release();
        }
        mMp = null;
    }

    /**
     * Plays an audio file named by a URI string once; reset returns the reused player to its idle
     * state so it accepts the new source, and errors are swallowed.
     */
    private void soundPlayMedia(String path) {
        if (mMp == null) mMp = new MediaPlayer();
        Uri uri = Uri.parse(path);
        try {
            mMp.reset();
            mMp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mMp.setDataSource(mContext, uri);
            mMp.setLooping(false);
            mMp.prepare();
            mMp.start();
        } catch (IllegalArgumentException | IllegalStateException | IOException ignored) {
        }
    }

    /**
     * Buzzes for 300 ms, using VibrationEffect on API 26 and later and the older millisecond call
     * before that; returns at once on devices without a vibrator.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (!(vibrator.hasVibrator())) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(300);
        }
    }

    /**
     * Writes a bitmap as PNG to DtalkerCameraApp/work under the external storage root, trying to
     * create the work folder first; PNG ignores the quality value 0, and errors are printed, not
     * thrown.
     */
    private void writeForDebug(String filename, Bitmap image) {

        String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
        String EXTERNAL_DIR = SDCARD_PATH + "/DtalkerCameraApp";
        File dir = new File(EXTERNAL_DIR + "/work");
        if (!dir.exists()) {
            dir.mkdir();
        }

        File file = new File(EXTERNAL_DIR + "/work/" + filename);
        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 0, stream);
        byte[] bytearray = stream.toByteArray();

        try {
            FileOutputStream ostream = new FileOutputStream(file);
            ostream.write(bytearray);
            ostream.flush();
            ostream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built with the callback-only constructor, so it binds to the looper of the thread that
     * constructs this object and every message below runs there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;

                case MSG_TXT_DISPLAY:
                    String result = (String) msg.obj;
                    // A null text leaves the view unchanged, while an empty string clears it.
                    if (result == null) return true;
                    mTextView.requestFocus();
                    mTextView.setText(result);
                    break;

                case MSG_FINDER_ON:
                    mFinderView.setVisibility(View.VISIBLE);
                    break;

                case MSG_FINDER_OFF:
                    mFinderView.setVisibility(View.INVISIBLE);
                    break;


                case MSG_SHUTTER_ON:
                    mShutterView.setVisibility(View.VISIBLE);
                    mShutterView.bringToFront(); // textview背面対策
                    break;

                case MSG_SHUTTER_OFF:
                    mShutterView.setVisibility(View.INVISIBLE);
                    break;
            }
            return true;
        }
    });
}
