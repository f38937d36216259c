/*
 * Turns a detection rectangle in screen pixels into a coarse position label and a size percentage.
 * detectPos maps the rectangle onto a -1000..1000 square, takes its centre, and turns that centre
 * by the given orientation. It then picks one of nine grid cells split at ±350. The label and size
 * are kept in fields that the two getters read back.
 */
package jp.co.dorvavio.dtalkercameratalk.tensorflow;

import android.graphics.RectF;
import android.util.Log;

public class ObjectPositionDetect
{
    private static final String TAG = "ObjectPositionDetect";
    /**
     * Always false here, so every debug Log.d call below is skipped.
     */
    private static final boolean DBG = false;

    private String mPosition;
    private int mSize;

    public ObjectPositionDetect()
    {
        // The getters return an empty label and zero size until detectPos has run.
        mPosition = "";
        mSize = 0;
    }

    public String getObjectPosition()
    {
        return mPosition;
    }

    public int getObjectSize()
    {
        return mSize;
    }

    public String detectPos(final RectF r, final int screenWidth, final int screenHeight, final int orientation)
    {
        //TFLite 解析結果
        final int left = (int)r.left;
        // Coordinates are truncated to whole pixels before scaling.
        final int right = (int)r.right;
        final int top = (int)r.top;
        final int bottom = (int)r.bottom;

        // 画面座標を-1000~1000の範囲のX,Y座標に変換する
        final float xRatio = 2000.0f / (float) screenWidth;
        final float yRatio = 2000.0f / (float) screenHeight;
        RectF newFocusRect = new RectF(
                (int)((float)left * xRatio) - 1000,
                (int)((float)top * yRatio) - 1000,
                (int)((float)right * xRatio) - 1000,
                (int)((float)bottom * yRatio) - 1000);

        int focus_x = 0, focus_y = 0;
        int focus_width = (int)newFocusRect.width(), focus_height = (int)newFocusRect.height();

        // 枠座標の中心点
        int center_x = (int) newFocusRect.centerX();
        int center_y = (int) newFocusRect.centerY();

        // 90 and -270 map the centre to (-y, x), 270 and -90 to (y, -x), and 180 and -180 to (-x,
        // -y). Any other value, including 0, leaves it unchanged. Quarter turns also swap width
        // and height.
        switch (orientation) {
            case 0:
                focus_width = (int)newFocusRect.width();
                focus_height = (int)newFocusRect.height();
                focus_x = focus_x + center_x;
                focus_y = focus_y + center_y;
                if (DBG) {
                    Log.d(TAG, "0：無回転：" + " " + center_x + " " + center_y);
                }
                break;

            case 90:
                focus_width = (int)newFocusRect.height();
                focus_height = (int)newFocusRect.width();
                focus_x = focus_x - center_y;
                focus_y = focus_y + center_x;
                if (DBG) {
                    Log.d(TAG, "90：90度回転：" + " " + -center_y + " " + center_x);
                }
                break;

            case 270:
                focus_width = (int)newFocusRect.height();
                focus_height = (int)newFocusRect.width();
                focus_x = focus_x + center_y;
                focus_y = focus_y - center_x;
                if (DBG) {
                    Log.d(TAG, "270：270度回転：" + " " + center_y + " " + -center_x);
                }
                break;

            case 180:
                focus_width = (int)newFocusRect.width();
                focus_height = (int)newFocusRect.height();
                focus_x = focus_x - center_x;
                focus_y = focus_y - center_y;
                if (DBG) {
                    Log.d(TAG, "180：180度回転：" + " " + -center_x + " " + -center_y);
                }
                break;

            case -90:
                focus_width = (int)newFocusRect.height();
                focus_height = (int)newFocusRect.width();
                focus_x = focus_x + center_y;
                focus_y = focus_y - center_x;
                break;

            case -270:
                focus_width = (int)newFocusRect.height();
                focus_height = (int)newFocusRect.width();
                focus_x = focus_x - center_y;
                focus_y = focus_y + center_x;
                break;

            case -180:
                focus_width = (int)newFocusRect.width();
                focus_height = (int)newFocusRect.height();
                focus_x = focus_x - center_x;
                focus_y = focus_y - center_y;
                break;

            default:
                focus_width = (int)newFocusRect.width();
                focus_height = (int)newFocusRect.height();
                focus_x = focus_x + center_x;
                focus_y = focus_y + center_y;
                break;
        }

        // The centre cell applies when both coordinates lie strictly inside ±350; the example
        // centre (-600,-600) at orientation 0 gives 左上. A coordinate of exactly -350 falls in the
        // middle column or row, while exactly 350 falls in the right column or bottom row.
        if(focus_x > -350 && focus_x < 350 && focus_y > -350 && focus_y < 350)
            mPosition = "センター";
        else if(focus_x < -350)
        {
            if(focus_y < -350)
                mPosition = "左上";
            else if(focus_y < 350)
                mPosition = "左";
            else
                mPosition = "左下";
        }
        else if(focus_x < 350)
        {
            if(focus_y < -350)
                mPosition = "上";
            else if(focus_y < 350)
                mPosition = "センター";
            else
                mPosition = "下";
        }
        else
        {
            if(focus_y < -350)
                mPosition = "右上";
            else if(focus_y < 350)
                mPosition = "右";
            else
                mPosition = "右下";
        }
        // Area as a truncated percentage of the 2000x2000 square: the example's 400x400 gives
        // 160000/4000000*100 = 4. The width/height swap leaves the product unchanged.
        mSize = (int)(((float)(focus_width * focus_height) / (2000.0f * 2000.0f)) * 100.0f);
        if (DBG) {
            Log.d(TAG, "★" + mPosition + ":" + mSize);
        }
        return mPosition;
    }
}
