/*
 * Turns touches and accessibility hover input on a shutter image into notices for the rest of the
 * app. Plain clicks go to an OnHoverEventViewListener unless touch exploration was on when the
 * view was built. dispatchHoverEvent posts enter, exit and horizontal-swipe messages to a Handler
 * set through setReportHandler, and reports a click when the hover leaves from inside an inner
 * area. A nested SwipeTracker keeps the last few move samples between a hover enter and exit, and
 * turns them into the X velocity that gates the swipe message.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * シャッターボタン用View.
 * <p>
 *     シャッターのON/OFFを通知する処理
 * </p>
 */
public final class ShutterView extends AppCompatImageView {
    /**
     * デバッグフラグ.
     */
    private static final boolean DBG = false;
    /**
     * デバッグ用詳細フラグ.
     */
    private static final boolean DBG1 = false;
    /**
     * ログのTAG.
     */
    private static final String TAG = "Shutter View";
    /**
     * スワイプ離脱判定用のスタートのX座標.
     */
    private float mStartX;
    /**
     * スワイプ離脱判定用のスタートのY座標.
     */
    private float mStartY;
    /**
     * スワイプ離脱判定用のストップのX座標.
     */
    private float mStopX;
    /**
     * スワイプ離脱判定用のストップのY座標.
     */
    private float mStopY;
    /**
     * シャッタのON/OFFを通知先.
     */
    private Handler mHandler = null;
    /**
     * シャッターのID.
     */
    private int mId = 0;
    /**
     * クリックを通知するリスナ.
     */
    private OnHoverEventViewListener mOnClickListener = null;
    /**
     * スワイプ速度の計測.
     */
    private SwipeTracker mSwipeTracker = new SwipeTracker();
    /**
     * トークバックの有無.
     */
    private boolean mTalkback;

    /**
     * コンストラクタ.
     *
     * @param context 呼び出し元よりContextを受け取る
     * @param attrs 属性
     */
    public ShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mTalkback ends true only when both the accessibility and touch-exploration settings are
        // nonzero; both are read once, here.
        mTalkback = false;
        // ユーザ補助設定の有無
        int enable =
                Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        if (enable != 0) {
            mTalkback = true;
        }
        // タッチ探索設定の有無（無効ならトークバックなしとみなす）
        int explorationEnabled =
                Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0);
        if (explorationEnabled == 0) {
            mTalkback = false;
        }
        // トークバック有効時はクリックを通知しない
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // When mTalkback is true this path stays quiet, and the click notice comes only
                // from the hover-exit branch of dispatchHoverEvent.
                if (mOnClickListener != null) {
                    if (!mTalkback) {
                        mOnClickListener.onClick();
                    }
                }
            }
        });
    }

    /**
     * クリック通知先を設定する
     *
     * @param mOnClickListener クリック通知先(OnHoverEventViewListener)
     */
    public void setOnClickListener(OnHoverEventViewListener mOnClickListener) {
        // Overloads View.setOnClickListener with a different parameter type; both the
        // constructor's click handler and the hover-exit branch call the stored listener, and null
        // turns both notices off.
        this.mOnClickListener = mOnClickListener;
    }

    /**
     * ViewにポインタのイベントをDispatchするメソッド. <p>
     */
    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        int action = event.getAction();
        // 自分のサイズより少し小さい領域を算出
        int x = this.getWidth();
        int y = this.getHeight();
        // The click area is the view shrunk by a tenth of its size on each side: for a 200x100
        // view the insets are 20 and 10, giving the rectangle 20,10 to 180,90.
        Rect rect = new Rect(0, 0, x, y);
        int blurX = x / 10;
        int blurY = y / 10;
        rect.inset(blurX, blurY);
        switch (action) {
            case MotionEvent.ACTION_HOVER_ENTER:
                // Messages use mId as what and arg1 as the kind: 1 for enter, 0 for exit, and 2
                // for a swipe with arg2 as direction. Nothing is sent until setReportHandler
                // supplies a handler.
                if (mHandler != null) {
                    // 注意 obtainMessageの最後は Object型の何か
                    mHandler.sendMessage(mHandler.obtainMessage(mId, 1, 0, null));
                }
                // 入った時のXの場所
                mStartX = event.getX();
                // 入った時のYの場所
                mStartY = event.getY();
                // スワイプ履歴をクリア
                mSwipeTracker.clear();
                break;
            // Only move events feed the tracker and the enter point is never added, so an exit
            // with no moves in between finds an empty history and a velocity of zero.
            case MotionEvent.ACTION_HOVER_MOVE:
                // 移動を記録
                mSwipeTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                if (mHandler != null) {
                    // 注意 obtainMessageの最後は Object型の何か
                    mHandler.sendMessage(mHandler.obtainMessage(mId, 0, 0, null));
                }
                // Rect.contains excludes the right and bottom edges, so in the 20,10 to 180,90
                // area an exit at x 179 counts as a click but one at x 180 does not.
                boolean isClick = rect.contains((int) event.getX(), (int) event.getY());
                // クリック判定処理
                if (mOnClickListener != null) {
                    if (isClick) {
                        mOnClickListener.onClick();
                    }
                }
                // Exitの時のXY位置
                mStopX = event.getX();
                mStopY = event.getY();

                // 入った時のポイントから出るまでのポイントをXのみで計算
                float countX = mStopX - mStartX;
                int countTh = this.getWidth() / 10;
                mSwipeTracker.computeCurrentVelocity(1000);
                float swipeVelocity = mSwipeTracker.getXVelocity();
                // 速度のしきい値は画面幅の半分
                int minVelocity = getResources().getDisplayMetrics().widthPixels / 2;
                // Speed and distance must both pass in the same direction. On a 1080-pixel-wide
                // display the speed must exceed 540 px/s, and on a 200-pixel-wide view the exit
                // must be more than 20 pixels right or left of the enter point.
                if (swipeVelocity > minVelocity && countX > countTh) {
                    if (mHandler != null) {
                        // 注意 第3引数は方向(0:右、1:左)
                        mHandler.sendMessage(mHandler.obtainMessage(mId, 2, 0,
                                null));
                    }
                } else if (swipeVelocity < -minVelocity && countX < -countTh) {
                    if (mHandler != null) {
                        // 注意 第3引数は方向(0:右、1:左)
                        mHandler.sendMessage(mHandler.obtainMessage(mId, 2, 1,
                                null));
                    }
                }
                break;
            default:
                break;
        }
        onHoverEvent(event);
        return true;
    }

    /**
     * 通知してくれるハンドラを設定.
     *
     * @param h 通知用ハンドル
     * @param id ID
     */
    public void setReportHandler(Handler h, int id) {
        mHandler = h;
        mId = id;
    }

    /**
     * スワイプ用ユーティリティクラス
     */
    private static class SwipeTracker {
        /**
         * 保持する過去ポイント数.
         */
        static final int NUM_PAST = 4;
        /**
         * 過去として保持する最長時間(ms).
         */
        static final int LONGEST_PAST_TIME = 200;
        /**
         * 過去のX軸ポイント.
         */
        final float mPastX[] = new float[NUM_PAST];
        /**
         * 過去のY軸ポイント.
         */
        final float mPastY[] = new float[NUM_PAST];
        /**
         * 過去の時間を保存.
         */
        final long mPastTime[] = new long[NUM_PAST];

        /**
         * X軸速度.
         */
        float mXVelocity;

        /**
         * 過去消去用.
         */
        public void clear() {
            // A zero time marks the end of the valid samples, so zeroing the first slot empties
            // the history without clearing the arrays.
            mPastTime[0] = 0;
        }

        /**
         * 移動イベントの座標と時間を記録.
         *
         * @param ev イベント発生通知
         */
        public void addMovement(MotionEvent ev) {
            long time = ev.getEventTime();
            final int N = ev.getHistorySize();
            for (int i = 0; i < N; i++) {
                addPoint(ev.getHistoricalX(i), ev.getHistoricalY(i),
                        ev.getHistoricalEventTime(i));
            }
            addPoint(ev.getX(), ev.getY(), time);
        }

        /**
         * 通知されたX,Y,timeを保存する(座標と時間、座標にポイント).
         *
         * @param x X軸
         * @param y Y軸
         * @param time 座標の発生した時間
         */
        private void addPoint(float x, float y, long time) {
            // drop becomes the index of the newest sample that is more than 200 ms older than
            // time, and every sample up to it is shifted out. For example, a full buffer with
            // times 100, 150, 300 and 350 plus a new time of 400 gives drop 1: 300 and 350 move to
            // the front and 400 is written at index 2.
            int drop = -1;
            int i;
            final long pastTime[] = mPastTime;
            for (i = 0; i < NUM_PAST; i++) {
                if (pastTime[i] == 0) {
                    break;
                } else if (pastTime[i] < time - LONGEST_PAST_TIME) {
                    drop = i;
                }
            }
            if (i == NUM_PAST && drop < 0) {
                drop = 0;
            }
            if (drop == i) {
                drop--;
            }
            final float pastX[] = mPastX;
            final float pastY[] = mPastY;
            if (drop >= 0) {
                // 古いポイントを捨てて前に詰める
                final int start = drop + 1;
                final int count = NUM_PAST - drop - 1;
                System.arraycopy(pastX, start, pastX, 0, count);
                System.arraycopy(pastY, start, pastY, 0, count);
                System.arraycopy(pastTime, start, pastTime, 0, count);
                i -= (drop + 1);
            }
            pastX[i] = x;
            pastY[i] = y;
            pastTime[i] = time;
            i++;
            // Zeroing the slot after the new sample marks the new end and hides older values left
            // behind by the shift.
            if (i < NUM_PAST) {
                pastTime[i] = 0;
            }
        }

        /**
         * 現在の速度を計算.
         *
         * @param units 単位
         */
        public void computeCurrentVelocity(int units) {
            computeCurrentVelocity(units, Float.MAX_VALUE);
        }

        /**
         * X軸の速度を計測.
         *
         * @param units 単位
         * @param maxVelocity 最大速度
         */
        public void computeCurrentVelocity(int units, float maxVelocity) {
            final float pastX[] = mPastX;
            final float pastY[] = mPastY;
            final long pastTime[] = mPastTime;
            float oldestX = pastX[0];
            float oldestY = pastY[0];
            long oldestTime = pastTime[0];
            float accumX = 0;
            float accumY = 0;
            int N = 0;
            for (int i = 0; i < NUM_PAST;) {
                if (pastTime[i] != 0) {
                    N++;
                } else {
                    break;
                }
                i++;
            }
            for (int i = 1; i < N; i++) {
                // Each later sample is measured against the oldest one, not against its neighbour.
                // Samples with the same time as the oldest are skipped, which avoids dividing by
                // zero.
                int dur = (int) (pastTime[i] - oldestTime);
                if (dur == 0) {
                    continue;
                }
                float dist = pastX[i] - oldestX;
                float vel = (dist / dur) * units;
                // The running mean halves its weight at each step, which favours later samples.
                // With the oldest sample at x 0, t 1000 and later ones at x 50, t 1010 and x 120,
                // t 1020, the velocities 5000 and 6000 px/s average to 5500. A partial result of
                // exactly zero restarts the mean.
                if (accumX == 0) {
                    accumX = vel;
                } else {
                    accumX = (accumX + vel) * 0.5f;
                }

                dist = pastY[i] - oldestY;
                vel = (dist / dur) * units;
                if (accumY == 0) {
                    accumY = vel;
                } else {
                    accumY = (accumY + vel) * 0.5f;
                }
            }
            // With fewer than two samples the loop never runs, so the X velocity is zero and no
            // swipe message can be sent.
            mXVelocity = accumX < 0.0f ?
                    Math.max(accumX, -maxVelocity) : Math.min(accumX, maxVelocity);
        }

        /**
         * X軸の速度を返す.
         *
         * @return X軸の速度
         */
        public float getXVelocity() {
            return mXVelocity;
        }
    }

    /**
     * クリックを通知するリスナ.
     */
    public interface OnHoverEventViewListener {
        /**
         * クリック通知.
         */
        void onClick();
    }
}
