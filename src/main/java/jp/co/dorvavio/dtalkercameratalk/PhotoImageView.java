/*
 * Shows a bitmap fitted inside the view with its aspect ratio kept, and draws outlines and labels
 * for recognised words on top of it. On each onDraw it recomputes the fitted size, the centring
 * offset and the scale from the current bitmap, then maps each word rectangle from bitmap pixels
 * to view pixels. Nothing is drawn until setBitmap has been called, and setWordList requests a
 * redraw. Labels wrap inside tall boxes and shrink to fit wide ones.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.util.List;

import jp.co.dorvavio.dtalkercameratalk.nttdocomo.RecognizeWordData;

// 画像の上に重ねて描画するView
public class PhotoImageView extends AppCompatImageView {
    private static final String TAG = "ImageView";
    private static final boolean DBG = true; // for my debug

    private final Paint mPaint;
    private Rect mRectS = new Rect(0,0,0,0);
    private Rect mRectD = new Rect(0,0,0,0);

    /**
     * Kept alongside the ImageView's own drawable so onDraw can read the bitmap's pixel size.
     */
    private Bitmap mBitmap = null;

    private List<RecognizeWordData>mWordList;
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    private int mRotation = 90;

    private float mScale_x = 1.0f;
    private float mScale_y = 1.0f;
    private float mScale = 1.0f;
    private int mTextureSizeW;
    private int mTextureSizeH;

    private int mHighlightPos = -1;

    public PhotoImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setWordList(List<RecognizeWordData> list) {
        mWordList = list;
        PhotoImageView.this.postInvalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        PhotoImageView.this.setImageBitmap(bitmap);
        mBitmap = bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        final Bitmap bitmap = mBitmap;

        if(bitmap == null) {
            return;

        }
        final int Bitmapw = bitmap.getWidth();
        final int Bitmaph = bitmap.getHeight();


        // 画面いっぱいに収まるRect
        // アスペクト比を維持したまま画面いっぱいに表示するサイズに変換するということ
        mTextureSizeH = height;
        // For a 1080x1920 view and a 3000x4000 bitmap, the fitted width is 1440. That is wider
        // than the view, so the size becomes 1080x1440, with offsets (0, 240).
        mTextureSizeW = (int)((float)height * ((float)Bitmapw / (float)Bitmaph));
        // 画面より横長の画像は幅に合わせる
        if(mTextureSizeW > width) {
            mTextureSizeW = width;
            mTextureSizeH = (int)((float)width * ((float)Bitmaph / (float)Bitmapw));
        }
        mOffsetX = (width - mTextureSizeW) / 2;
        mOffsetY = (height - mTextureSizeH) / 2;

        // In portrait the scale is the width ratio, 1080/3000 = 0.36 in the example above.
        if(width < height) {
            mScale = (float)mTextureSizeW / (float)Bitmapw;
        } else {
            mScale = (float)mTextureSizeH / (float)Bitmaph;
        }

        if(mWordList == null) {
            return;
        }

        int draw_W = getWidth();
        int draw_H = getHeight();

        final int tw = mTextureSizeW;
        final int th = mTextureSizeH;
        int TFrectoffestX = 0;
        int TFrectoffestY = 0;
        int rectSize = 0;

        // An extra centring by half the side difference is added on top of the offsets; in the
        // example py becomes 240 + 180 = 420.
        if(tw < th) {
            rectSize = th - tw;
            TFrectoffestY = rectSize/2;
        } else {
            rectSize = tw - th;
            TFrectoffestX = rectSize/2;
        }

        mPaint.setAlpha(256);

        // 座標補正
        canvas.save();

        int px = mOffsetX + TFrectoffestX;
        int py = mOffsetY + TFrectoffestY;

        final int len = mWordList.size();

        // Iteration starts at index 1, so entry 0 is not drawn. Entries without an item name are
        // skipped, and a non-empty text is joined in front of the item name with "に".
        for (int ii = 1; ii < len; ii++) {
            final Rect r = new Rect(mWordList.get(ii).getRectangle());
            String itemname = mWordList.get(ii).getItemName();
            String text = mWordList.get(ii).getText();

            if (itemname == null) {
                continue;
            }
            if (text.length() > 0) {
                itemname = text + "に" + itemname;
            }

            {

                //描画位置調整
                r.left = (int) ((float)r.left * mScale);
                r.right = (int) ((float)r.right * mScale);
                r.top = (int) ((float)r.top * mScale);
                r.bottom = (int) ((float)r.bottom * mScale);

                //スケールがかかった状態で描画位置を調整
                r.left += px;
                r.right += px;
                r.top += py;
                r.bottom += py;

                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(10);
                mPaint.setColor(Color.GREEN);

                canvas.drawRect(r, mPaint);

                // テキスト描画
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.RED);
                mPaint.setTextSize(40);

                // A box counts as wide when its width is at least its height.
                final boolean horScale = (r.height() > r.width()) ? false : true;

                int ppx = r.left;
                int baseY = r.top + 40;

                int beginIndex = 0;

                final int npos = itemname.length();
                final int rightLimit = r.right - r.left;

                // breakText gives how many characters fit in the box width. For 12 characters of
                // which 6 fit, linesNeeded is 2.0 and a tall box wraps the text.
                float fitCount = mPaint.breakText(itemname, true, rightLimit, null);
                float linesNeeded = (float) npos / fitCount;

                // 縦長の枠に収まらない文字列は折り返して描画する
                if (linesNeeded > 1.5 && horScale == false) {
                        while (true) {
                            final String part = itemname.substring(beginIndex);
                            final int breaknum = (int)mPaint.breakText(part, true, rightLimit, null);
                            if(breaknum == 0) {
                                break;
                            }
                            canvas.drawText(itemname.substring(beginIndex, beginIndex + breaknum), ppx, baseY, mPaint);
                            baseY = baseY + 40;
                            beginIndex = beginIndex + breaknum;
                        }

                } else {
                    // Other labels start at size 39 and shrink by one until they fit the box
                    // width; below size 10 they stop shrinking and are drawn anyway.
                    int limit = 40;
                    while(true) {
                        mPaint.setTextSize(--limit);
                        if (mPaint.measureText(itemname) <= rightLimit || limit <= 10) {
                            break;
                        }
                    }
                    canvas.drawText(itemname, ppx, baseY, mPaint);
                }

            }
        }
        canvas.restore();
    }
}
