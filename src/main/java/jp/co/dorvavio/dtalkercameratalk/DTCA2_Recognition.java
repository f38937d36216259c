/*
 * Wraps an Android SpeechRecognizer in a View that draws a 10-pixel bar across its top, colored by
 * the recognizer state held in mOnStart. A caller first runs recognizerOpen to create the
 * recognizer and install its callbacks, then startRecognizing, and gets start, result,
 * network-error and end events through the registered DTCA2_RecognitionListener. Timeout and
 * no-match errors restart listening by themselves, up to ONSEI_NINSIKI_KAISU times in a row,
 * before the session ends. The recognizer callbacks, the public start and stop methods and onDraw
 * all read and write mOnStart, and every change to it is followed by invalidate so the bar is
 * redrawn.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Speech recognition view that shows the recognizer state as a colored bar.
 */
public class DTCA2_Recognition extends View {

    private final static String TAG = "RECOG";
    private final static boolean DBG = false;
    private Context mContext;
    private SpeechRecognizer mSpeechRecognizer;

    /**
     * Callbacks to the host: onRecogStart when speech begins, onRecogResult with the candidate
     * list, onRecogErrorNetwork for audio, permission, network and server errors, and onRecogEnd
     * whenever stopRecognizing runs while a recognizer exists.
     */
    public interface DTCA2_RecognitionListener {
        void onRecogStart();
        void onRecogResult(ArrayList<String> result);
        void onRecogErrorNetwork();
        void onRecogEnd();
    }
    private DTCA2_RecognitionListener mOnDTCA2_RecognitionListener = null;
    /**
     * Counts consecutive timeout or no-match errors; it is reset to 0 on a result, on close and
     * when the limit is reached.
     */
    private int mRecogCounter = 0;
    /**
     * Retry limit: the counter is bumped before the check, so with 9999 the first 9998 failures in
     * a row restart listening and the 9999th ends the session.
     */
    private static int ONSEI_NINSIKI_KAISU = 9999;    //音声を認識する回数

    /**
     * Bar state: -1 idle (black), 0 listening or waiting for a result (green), 1 speech being
     * heard (red).
     */
    private int mOnStart = -1;
    /**
     * Allocated once in the constructors and reused on every draw.
     */
    private Rect mRect;
    private Paint mPaint;

    public DTCA2_Recognition(Context context) {
        super(context);
        mContext = context;
        mRecogCounter = 0;
        mPaint = new Paint();
        mRect = new Rect();
    }

    public DTCA2_Recognition(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mRecogCounter = 0;
        mPaint = new Paint();
        mRect = new Rect();
    }

    public void setOnDTCA2_RecognitionListener(DTCA2_RecognitionListener listener) {
        mOnDTCA2_RecognitionListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bar spans the full view width and the top 10 pixels.
        mRect.left = 0;
        mRect.top = 0;
        mRect.right = getWidth();
        mRect.bottom = 10;
        // The three checks cover every int: 1 is red, 0 is green, any negative is black, and
        // values above 1 keep the last color set.
        if (mOnStart==1) mPaint.setColor(Color.RED);
        if (mOnStart==0) mPaint.setColor(Color.GREEN);
        if (mOnStart<0) mPaint.setColor(Color.BLACK);
        canvas.drawRect(mRect, mPaint);//長方形を描く
    }

    /**
     * Resets the counter and bar, drops the host listener and destroys the recognizer; afterwards
     * startRecognizing does nothing until recognizerOpen runs again.
     */
    public void recognizerClose() {
        mOnStart = -1;
        mRecogCounter = 0;
        invalidate();
        mOnDTCA2_RecognitionListener = null;
        if (mSpeechRecognizer!=null) {
            if (mOnStart>0) mSpeechRecognizer.stopListening();
            mSpeechRecognizer.destroy();
        }
        mSpeechRecognizer = null;
    }


    /**
     * Returns -1 when the device has no recognition service or creation yields null, 0 once the
     * callbacks are installed.
     */
    public int recognizerOpen() {
        //音声認識準備
        mSpeechRecognizer = null;
        if (SpeechRecognizer.isRecognitionAvailable(mContext)){
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        }
        if (mSpeechRecognizer == null) {
            return -1;
        }
        mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {

            @Override
            public void onReadyForSpeech(Bundle params) {
            }
            @Override
            public void onBeginningOfSpeech() {
                // The host is told first, then the bar turns red.
                if (mOnDTCA2_RecognitionListener!=null)
                    mOnDTCA2_RecognitionListener.onRecogStart();
                mOnStart = 1;
                invalidate();
            }
            @Override
            public void onRmsChanged(float rmsdB) {
            }
            @Override
            public void onBufferReceived(byte[] buffer) {
            }
            @Override
            public void onEndOfSpeech() {
                // Green while the recognizer works on what it heard and no result has arrived yet.
                mOnStart = 0;
                invalidate();
            }
            @Override
            public void onError(int error) {
                // Codes not listed in any case fall through the switch with no action.
                switch(error) {
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    case SpeechRecognizer.ERROR_NO_MATCH:
                        try {
                            // Waits 100 ms on the callback's thread before counting the failure
                            // and retrying.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        mRecogCounter++;
                        if (mRecogCounter < ONSEI_NINSIKI_KAISU) {
                            // The current session is cancelled before startRecognizing starts a
                            // new one with a fresh intent.
                            if (mSpeechRecognizer != null)
                                mSpeechRecognizer.cancel();
                            startRecognizing();
                        }
                        else {
                            // stopRecognizing then sets the state to -1 and calls onRecogEnd, so
                            // the bar ends black.
                            mRecogCounter = 0;
                            mOnStart = 0;
                            invalidate();
                            stopRecognizing(); // 終了を通知する
                        }
                        break;
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        // The host gets onRecogEnd, then the recognizer is destroyed and nulled,
                        // so later start calls do nothing until recognizerOpen is called again.
                        stopRecognizing(); // 終了を通知する
                        if (mSpeechRecognizer != null) {
                            mSpeechRecognizer.destroy();
                            mSpeechRecognizer = null;
                        }
                        break;
                    case SpeechRecognizer.ERROR_AUDIO:
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    case SpeechRecognizer.ERROR_NETWORK:
                    case SpeechRecognizer.ERROR_SERVER:
                        // The host receives onRecogEnd from stopRecognizing first and then
                        // onRecogErrorNetwork.
                        stopRecognizing();
                        mOnStart = -1;
                        invalidate();
                        if (mOnDTCA2_RecognitionListener!=null)
                            mOnDTCA2_RecognitionListener.onRecogErrorNetwork();
                        break;
                }
            }
            @Override
            public void onResults(Bundle results) {
                // A result ends the session: bar black, retry count cleared.
                mOnStart = -1;
                invalidate();
                mRecogCounter = 0;
                // Bundle.getStringArrayList returns null when the key is absent, and that null is
                // passed to the host as is.
                ArrayList<String> recognitions
                        = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (mOnDTCA2_RecognitionListener!=null)
                    mOnDTCA2_RecognitionListener.onRecogResult(recognitions);
            }
            @Override
            public void onPartialResults(Bundle partialResults) {
            }
            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });

        return 0;
    }

    public void startRecognizing() {
        if (mSpeechRecognizer != null) {
            // Free-form model; input counts as complete after 2000 ms of silence, possibly
            // complete after 1000 ms, and must last at least 1000 ms.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1000);
            intent.putExtra(RecognizerIntent
                    .EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
            // Tells the recognizer which package made the request.
            intent.putExtra("calling_package", mContext.getPackageName());
            mSpeechRecognizer.startListening(intent);
            // The bar goes green as soon as listening is requested, before any speech.
            mOnStart = 0;
            invalidate();
        }
    }

    public void stopRecognizing() {
        // Without a recognizer nothing happens, and the host gets no onRecogEnd.
        if (mSpeechRecognizer != null) {
            mOnStart = -1;
            invalidate();
            mSpeechRecognizer.stopListening();
            if (mOnDTCA2_RecognitionListener != null)
                mOnDTCA2_RecognitionListener.onRecogEnd();
        }
    }

}
