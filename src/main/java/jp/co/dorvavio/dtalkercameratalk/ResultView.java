/*
 * Holds one result string and reports hover-enter and hover-exit events to a listener, handing the
 * string over on enter. The view is not focusable and has an empty content description, so the
 * text is passed on through the listener rather than through the view itself.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

final public class ResultView extends View {
    private static final String TAG = "Result View";
    private static final boolean DBG = false; // for my debug

    private boolean mTalkback = false;
    private OnResultViewListener mOnResultViewListener = null;
    private String mResult = "";

    public interface OnResultViewListener {
        void onHoverEnter(String str);
        void onHoverExit();
    }
    public ResultView(Context context, String str) {
        super(context);
        mResult = str;

        // mTalkback ends up true only when both accessibility and touch exploration are on, and it
        // is read once at construction.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 0) {
            mTalkback = true;
        }
        // タッチ探索が無効なら TalkBack は無効とみなす
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0) == 0) {
            mTalkback = false;
        }
        setContentDescription("");

        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    public void setOnResultViewListener(OnResultViewListener listener) {
        mOnResultViewListener = listener;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                if (mOnResultViewListener != null) {
                    mOnResultViewListener.onHoverEnter(mResult);
                }
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                if (mOnResultViewListener != null) {
                    mOnResultViewListener.onHoverExit();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
