/*
 * Button that turns hover events into a spoken-text request, single taps and horizontal flicks,
 * all sent to one static listener. Because the listener is static, the last one registered
 * receives events from every instance. Hover enter records the start time and position. A hover
 * move more than 300 ms after entry reports the read-out text once. Hover exit then decides
 * between tap and flick from the elapsed time and movement.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DTalkerHelp_Button extends AppCompatButton {

    private final static String TAG = "DTHELP_BTN" ;
    /**
     * Millisecond limit, compared against MotionEvent event times, for dwell, tap and flick.
     */
    private final static long SINGLETAP_TIME = 300 ;
    /**
     * Zero means no pending hover; it is cleared after the dwell text is reported or a tap fires.
     */
    private long mEnterTime = 0 ;
    private long mExitTime = 0 ;
    private float mX = 0 ;
    private float mY = 0 ;
    /**
     * Movement limits in pixels: taps must stay under 50 on both axes, and flicks need an X travel
     * clamped to between 50 and 100.
     */
    private final static int DELTA_X = 50 ;
    private final static int DELTA_XMAX = 100 ;
    private final static int DELTA_Y = 50 ;

    //----------------------------------------------------------
    // タップ、フリックのリスナ
    //----------------------------------------------------------
    public interface OnDtalkerHelp_ButtonListener {

        //
        // タップ処理
        //
        void onSingleTap(View v );

        //
        // フリック処理
        //
        void onFlick(View v, int direction);

        // 音声合成用のマウスオーバーイベントリスナ
        //  引数: Viewデータ、読み上げテキスト
        void onHoverEnter(View v , String moji);

        // 音声合成用のマウスオーバーイベントリスナ
        void onHoverExit(View v);
    }

    private static DTalkerHelp_Button.OnDtalkerHelp_ButtonListener mButtonListener = null ;

    public DTalkerHelp_Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 音声合成用のマウスオーバリスナの登録
     */
    public static void setOnDtalkerHelp_ButtonListener(OnDtalkerHelp_ButtonListener listener) {
        mButtonListener = listener;
    }

    //--------------------------------------------------------------
    // マウスオーバ処理
    //--------------------------------------------------------------
    @Override
    public boolean dispatchHoverEvent( MotionEvent event ){
        boolean result = true ;

        switch(event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                // マウスカーソルが要素に入った時
                mEnterTime = event.getEventTime() ;
                mX = event.getX() ;
                mY = event.getY() ;
                break;

            case MotionEvent.ACTION_HOVER_MOVE:
                if( mButtonListener != null && mEnterTime > 0 ) {
                    // マウスカーソルが要素内を移動中
                    long eventtime = event.getEventTime();
                    // Reports the text only once per entry, because mEnterTime is zeroed straight
                    // after.
                    if ((eventtime - mEnterTime) > SINGLETAP_TIME) {
                        if (mEnterTime > 0) {

                            String moji = "";
                            // The content description is preferred, with the button text as a
                            // fallback; newlines are stripped before the text is passed on.
                            if( getContentDescription() != null ) moji = getContentDescription().toString();
                            if( moji.length() == 0 )moji = getText().toString() ;
                            moji = moji.replaceAll( "\n" , "" ) ;
                            mButtonListener.onHoverEnter( this , moji ) ; ;
                            mEnterTime = 0 ;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_HOVER_EXIT:
                if( mButtonListener != null ){
                    // マウスカーソルが要素から出た時
                    mButtonListener.onHoverExit( this) ;
                    // タップ／フリック処理
                    mExitTime = event.getEventTime();
                    // After a dwell report has zeroed mEnterTime, this equals the raw event time,
                    // which is normally far above 300, so neither a tap nor a flick fires.
                    long time = mExitTime - mEnterTime;
                    float x = event.getX() ;
                    float y = event.getY() ;
                    float deltaY = Math.abs(y - mY);
                    float deltaX = Math.abs(x - mX);
                    if( deltaY < DELTA_Y && deltaX < DELTA_X && time < SINGLETAP_TIME ){
                        // シングルタップ期間内でX,Y両方とも移動量が閾値以内
                        mButtonListener.onSingleTap( this ) ;
                        mEnterTime = 0 ;
                    }else {
                        int width = getWidth();
                        // Flick distance is a third of the width, clamped to 50..100: width 240
                        // gives 80, width 90 gives 50 and width 600 gives 100.
                        int flickdist = width / 3 ;
                        if( flickdist < DELTA_X )flickdist = DELTA_X ;
                        if( flickdist > DELTA_XMAX )flickdist = DELTA_XMAX ;
                        // Direction 0 means a left-to-right flick and 1 means right-to-left.
                        if (deltaY < DELTA_Y && deltaX > flickdist && time < SINGLETAP_TIME ) {
                            // フリック期間内でY移動量が閾値以内でX移動量が幅の1/3（50～100の範囲）以上
                            if (x - mX > 0) {
                                // Left->Right Flick
                                mButtonListener.onFlick( this, 0);
                            } else {
                                // Right->Left Flick
                                mButtonListener.onFlick(this,1 );
                            }
                        }
                    }
                }
                break;

            default:
                result = true ;
                break;
        }
        // Returns true for every action and never calls the superclass, so the hover handling here
        // replaces the default.
        return result ;
    }
}
