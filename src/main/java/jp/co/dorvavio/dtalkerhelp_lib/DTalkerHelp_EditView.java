/*
 * An EditText that turns touches into single-tap, double-tap and horizontal flick callbacks on a
 * listener shared by all instances. onTouchEvent records a start point and classifies the gesture
 * on release by its distance and duration. Taps go through mHandler, which holds a single tap back
 * for DOUBLETAP_TIME so that a second tap can cancel it and become a double tap. With touch
 * exploration on, the first finger's down and up events are used; with it off, a second finger's
 * down and up events are used instead. The super implementation still sees every event.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * クリエイトシステム EditView
 */
public class DTalkerHelp_EditView extends android.support.v7.widget.AppCompatEditText {
    // ログフラグ
    private static final boolean DBG = false;
    private static final boolean DBG1 = false;

    // コンテキスト
    private Context mContext = null;

    private float mX = 0.0f;
    private float mY = 0.0f;

    /**
     * Set once in the constructor, so turning touch exploration on or off later has no effect on
     * an existing view.
     */
    private boolean mTalkback;

    /**
     * Counts quick taps within the current double-tap window; the handler resets it to 0 when it
     * delivers either tap message.
     */
    private int mTapCount = 0;

    /**
     * In milliseconds: a press must last under 100 ms to count as a tap, and a first tap waits 500
     * ms for a second one.
     */
    private static final long SINGLETAP_TIME = 100;
    private static final long DOUBLETAP_TIME = 500;

    /**
     * These values serve both as tap counts compared with mTapCount and as the Message.what codes
     * for mHandler.
     */
    private static final int SINGLE_TAP = 1;
    private static final int DOUBLE_TAP = 2;

    /**
     * In pixels: a tap moves less than 50 on both axes, and a flick moves more than 100
     * horizontally and more horizontally than vertically.
     */
    private static final int DELTA_Y = 50; // この範囲はタップ
    private static final int DELTA_X = 50; // この範囲はタップ
    private static final int FLICK_DELTA_X = 100; // この範囲はフリック

    private static final String TAG = "DTHELP_EDT";

    /**
     * The listener is static, so the last value set applies to every instance of this view.
     */
    private static OnDtalkerHelp_EditViewListener mEditViewListener = null;

    public DTalkerHelp_EditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mTalkback = false;
        AccessibilityManager accessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = accessibilityManager.isEnabled();
        boolean isExploreByTouchEnabled = accessibilityManager.isTouchExplorationEnabled();
        // Gestures are taken from the first finger only when accessibility and touch exploration
        // are both enabled.
        if ((isAccessibilityEnabled) && (isExploreByTouchEnabled)) {
            mTalkback = true;
        }
    }

    public static void setOnDtalkerHelp_EditViewListener(OnDtalkerHelp_EditViewListener listener) {
        mEditViewListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        float newX, newY;
        long duration;

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mTalkback == true) {
                    mX = event.getX();
                    mY = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mTalkback == true) {
                    Log.e(TAG, "ACTION_UP:count=" + event.getPointerCount());
                    newX = event.getX();
                    newY = event.getY();
                    // Example: down at (10,10) and up at (130,40) gives xDis 120 and yDis 30,
                    // which is not a tap; since 30 < 120 and 120 > 100, it is a flick with dir 0
                    // because the finger moved right.
                    float yDis = Math.abs(newY - mY);
                    float xDis = Math.abs(newX - mX);

                    long endTime = event.getEventTime();
                    duration = endTime - event.getDownTime();

                    // duration runs from the gesture's first down event, so the whole touch must
                    // be briefer than SINGLETAP_TIME.
                    if ((yDis < DELTA_Y) && (xDis < DELTA_X) && (duration < SINGLETAP_TIME)) {

                        mTapCount++;
                        // The first tap schedules SINGLE_TAP for 500 ms later; a second tap before
                        // it fires removes that message and sends DOUBLE_TAP at once.
                        if (mTapCount == SINGLE_TAP) {
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(SINGLE_TAP), DOUBLETAP_TIME);
                        }
                        if (mTapCount == DOUBLE_TAP) {
                            mHandler.removeMessages(SINGLE_TAP);
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(DOUBLE_TAP));
                        }

                        return super.onTouchEvent(event);
                    } else if (yDis < xDis) {
                        if (xDis > FLICK_DELTA_X) {
                            int dir = 0;
                            if ((newX - mX) > 0) {
                                dir = 0;
                            } else {
                                dir = 1;
                            }
                            if (mEditViewListener != null) {
                                // フリック
                                mEditViewListener.onFlick(dir);
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (mTalkback == false) {
                    // getX and getY without an index give the first pointer's position, so this
                    // path measures the first finger's movement between a second finger touching
                    // and lifting.
                    mX = event.getX();
                    mY = event.getY();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (mTalkback == false) {
                    newX = event.getX();
                    newY = event.getY();
                    float yDis = Math.abs(newY - mY);
                    float xDis = Math.abs(newX - mX);
                    long endTime = event.getEventTime();
                    duration = endTime - event.getDownTime();

                    // The duration is still measured from the first finger's down time, not from
                    // when the second pointer went down.
                    if ((yDis < DELTA_Y) && (xDis < DELTA_X) && (duration < SINGLETAP_TIME)) {

                        mTapCount++;
                        if (mTapCount == SINGLE_TAP) {
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(SINGLE_TAP), DOUBLETAP_TIME);
                        }
                        if (mTapCount == DOUBLE_TAP) {
                            mHandler.removeMessages(SINGLE_TAP);
                            mHandler.sendMessage(mHandler.obtainMessage(DOUBLE_TAP));
                        }

                        return super.onTouchEvent(event);
                    } else if (yDis < xDis) {
                        if (xDis > FLICK_DELTA_X) {
                            int dir = 0;
                            if ((newX - mX) > 0) {
                                dir = 0;
                            } else {
                                dir = 1;
                            }
                            if (mEditViewListener != null) {
                                // フリック
                                mEditViewListener.onFlick(dir);
                            }
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

            /*
     * シングルタップ、ダブルタップのコールバック
     */

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SINGLE_TAP:
                    // The count is reset before the callback runs, so a tap made inside the
                    // callback starts a new sequence.
                    mTapCount = 0;

                    // コールバックリスナーの呼び出し
                    if (mEditViewListener != null) {
                        //シングルタップ
                        mEditViewListener.onSingleTap();
                    }
                    break;

                case DOUBLE_TAP:
                    mTapCount = 0;
                    // コールバックリスナーの呼び出し
                    if (mEditViewListener != null) {
                        // ダブルタップ
                        mEditViewListener.onDoubleTap();
                    }
                    break;

            }
            // Returning false lets the Handler's own handleMessage also run after this callback.
            return false;
        }
    });

    /*
     * リスナー
     */
    public interface OnDtalkerHelp_EditViewListener {
        public abstract void onSingleTap(); // シングルタップ・コールバック
        public abstract void onDoubleTap(); // ダブルタップ・コールバック
        /**
         * direction is 0 for a left-to-right flick and 1 for right-to-left.
         */
        public abstract void onFlick(int direction); // フリック・コールバック
        // direction 0:左から右 / 1:右から左
    }

    }
