/*
 * Draws overlays on top of a camera preview. One overlay is a colour-detection square split into
 * four quadrants filled with sampled colours and labelled with a colour name. The others are
 * outlined rectangle lists for three kinds of detection results, drawn in blue, green and yellow.
 * Each setter stores its value and calls postInvalidate, so onDraw repaints from the stored
 * fields. The three size setters derive a centring offset from the current view size, so they need
 * the view to be laid out first, and they all write the same texture-size fields. mRotation
 * selects how labels and rectangles are rotated onto the canvas.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

// カメラのプレビュー表示に重ねて描画するView
final public class FinderView extends View {
    private static final String TAG = "FinderView";
    private static final boolean DBG = false; // for my debug
    private static final boolean DBG1 = false; // for my debug1

    /**
     * One paint is shared by every section of onDraw, and its state carries over, so each section
     * sets its own style, colour and stroke before drawing.
     */
    private final Paint mPaint;
    /**
     * Scratch rectangle that is reset before each drawRect, so onDraw allocates nothing for the
     * colour square.
     */
    private Rect mRect;

    private Matrix mMatrix = new Matrix();
    /**
     * Only 0, 180 and 270 change the drawing; any other value, including the default 90, draws
     * without rotation.
     */
    private int mRotation = 90;

    /**
     * Camera data size from the last call to any of the three size setters; it stays 0 until one
     * of them is called.
     */
    private int mTextureSizeW = 0;
    private int mTextureSizeH = 0;

    // 色判別エリア
    private int mArea = 7;
    /**
     * Fill colours for the top-left, top-right, bottom-left and bottom-right quadrants, in that
     * order; onDraw reads indexes 0 to 3.
     */
    private int[] mColorDetectedColors = {0,0,0,0};
    private String mColorDetectedColorName = "";
    private boolean mColorDetectEnabled = false;

    // Barcode
    private boolean mBarcodeRectDetectEnabled = false;
    /**
     * Rectangles in camera-data coordinates; while this is null the layer is skipped even if it is
     * enabled.
     */
    private List<Rect> mBarcodeRectDrawRect = null;
    /**
     * Shift from camera-data coordinates to view coordinates, set by setBarcodeRectDrawRectSize.
     */
    private int mBarcodeDrawOffsetX = 0;
    private int mBarcodeDrawOffsetY = 0;

    // 文字領域
    private boolean mTFRectDrawEnabled = false;
    private List<Rect> mTFRectDrawRect = null;
    private int mTFRectDrawOffsetX = 0;
    private int mTFRectDrawOffsetY = 0;

    // Face detect
    private boolean mFaceRectDrawEnabled = false;
    private List<Rect> mFaceRectDrawRect = null;
    private int mFaceRectDrawOffsetX = 0;
    private int mFaceRectDrawOffsetY = 0;

    private static final int MAX_RESULT_POINTS = 20;

    public FinderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // ビューファインダ用のペイント
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(20);

        mRect = new Rect(0,0,0,0);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if(mColorDetectEnabled == true) {
            // ガイド線の位置はここでいじれる
            if (mArea % 2 == 1) {
                int y0, y1, x0, x1;

                // 短辺を mArea 分割した中央のマスを判別エリアとする
                int n = height / mArea;
                // Views shorter than mArea pixels would give n = 0, so the square is kept at least
                // 1 px.
                if(n == 0) {
                    n = 1;
                }
                y0 = mArea / 2 * n;
                y1 = y0 + n;
                x0 = (width - n) / 2;
                x1 = x0 + n;
                // A portrait view sizes the square from its width instead. For 1080x1400 and mArea
                // 7, m is 154, so x runs 462..616 and y runs 623..777.
                if (width < height) {
                    int m = width / mArea;
                    if (m == 0) {
                        m = 1;
                    }
                    x0 = mArea / 2 * m;
                    y0 = (height - m) / 2;
                    y1 = y0 + m;
                    x1 = x0 + m;
                }

                mRect.set(x0, y0, x1, y1);

                mPaint.setColor(Color.WHITE);
                mPaint.setStyle(Style.STROKE);
                mPaint.setAlpha(128);
                mPaint.setStrokeWidth(5);

                canvas.drawRect(mRect, mPaint);

                mPaint.setColor(Color.WHITE);
                // Larger label text is used on views wider than 800 px.
                if (width > 800) {
                    mPaint.setTextSize(50);
                } else {
                    mPaint.setTextSize(30);
                }
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                mPaint.setAlpha(0xFF);

                // By default the label is centred horizontally, 10 px above the square.
                float textwidth = mPaint.measureText(mColorDetectedColorName);
                int th_x = (int) (((float) width - textwidth) / 2);
                int th_y = y0 - 10;

                // Save and restore keep the label's rotation from affecting the quadrant fills
                // drawn after it.
                canvas.save();

                // At rotation 0 the label starts 10 px right of the square and is centred along
                // the height, then turned 90° about that start point so it reads downward.
                if (mRotation == 0) {
                    th_x = x1 + 10;
                    th_y = (int) (((float) height - textwidth) / 2);
                    canvas.rotate(90, th_x, th_y);
                }
                // At rotation 180 the start point is moved down by the text width and the canvas
                // is turned -90°, so the text reads upward and stays centred along the height.
                if (mRotation == 180) {
                    th_x = x0;
                    th_y = (int) (textwidth + ((float) height - textwidth) / 2);
                    canvas.rotate(-90, th_x, th_y);
                }

                canvas.drawText(mColorDetectedColorName, th_x, th_y, mPaint);
                canvas.restore();

                mPaint.setStyle(android.graphics.Paint.Style.FILL);

                // Integer halving splits the square; for a 154 px side each quadrant edge falls at
                // 77 px.
                mPaint.setColor(mColorDetectedColors[0]);
                mRect.set(x0, y0, x0 + (x1 - x0) / 2, y0 + (y1 - y0) / 2);
                canvas.drawRect(mRect, mPaint);
                mPaint.setColor(mColorDetectedColors[1]);
                mRect.set(x0 + (x1 - x0) / 2, y0, x1, y0 + (y1 - y0) / 2);
                canvas.drawRect(mRect, mPaint);
                mPaint.setColor(mColorDetectedColors[2]);
                mRect.set(x0, y0 + (y1 - y0) / 2, x0 + (x1 - x0) / 2, y1);
                canvas.drawRect(mRect, mPaint);
                mPaint.setColor(mColorDetectedColors[3]);
                mRect.set(x0 + (x1 - x0) / 2, y0 + (y1 - y0) / 2, x1, y1);
                canvas.drawRect(mRect, mPaint);
            }
        }

        // Barcode
        if(mBarcodeRectDetectEnabled == true && mBarcodeRectDrawRect != null) {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();

            List<Rect> listRect = mBarcodeRectDrawRect;
            final int rectoSize = listRect.size();
            mPaint.setAlpha(256);
            mPaint.setStyle(Style.STROKE);
            mPaint.setStrokeWidth(10);
            mPaint.setColor(Color.BLUE);

            final int bcOffsetX = mBarcodeDrawOffsetX;
            final int bcOffsetY = mBarcodeDrawOffsetY;
            int pivot_x = viewWidth / 2;
            int pivot_y = viewHeight / 2;

            // 座標補正
            for(int ii= 0;ii < rectoSize;ii++) {
                // Each rectangle is copied so the stored list keeps camera coordinates and the
                // offset is not added twice on the next frame.
                Rect r = new Rect(listRect.get(ii));
                r.left += bcOffsetX;
                r.right += bcOffsetX;
                r.top += bcOffsetY;
                r.bottom += bcOffsetY;
                canvas.drawRect(r, mPaint);
            }
        }

        // 文字領域
        if(mTFRectDrawEnabled == true && mTFRectDrawRect != null) {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();

            // tw は短辺の長さになる
            int tw = mTextureSizeW;
            final int th = mTextureSizeH;
            int TFrectoffestX = 0;
            int TFrectoffestY = 0;
            int rectSize = 0;

            // For a 1080x1440 texture the Y offset is 180. For 1440x1080 the X offset is 180 and
            // tw becomes 1080, the short side.
            if(tw < th) {
                rectSize = th - tw;
                TFrectoffestY = rectSize/2;
            } else {
                rectSize = tw - th;
                TFrectoffestX = rectSize/2;
                tw = th;
            }

            List<Rect> listRect = mTFRectDrawRect;
            final int rectoSize = listRect.size();
            mPaint.setAlpha(256);
            mPaint.setStyle(Style.STROKE);
            mPaint.setStrokeWidth(10);
            mPaint.setColor(Color.GREEN);

            final int bcOffsetX = mTFRectDrawOffsetX;
            final int bcOffsetY = mTFRectDrawOffsetY;
            int pivot_x = viewWidth / 2;
            int pivot_y = viewHeight / 2;
            int dx =  TFrectoffestX + bcOffsetX;
            int dy =  TFrectoffestY + bcOffsetY;

            // 座標補正
            canvas.save();

            // At rotation 0 the pivot is at the right edge minus the offsets, and a 90° turn makes
            // the rectangles' x axis run down the screen from there.
            if(mRotation == 0) {
                dx = viewWidth - bcOffsetX - TFrectoffestX;
                dy =  TFrectoffestY + bcOffsetY;
                canvas.rotate(90, dx, dy);
            }
            // At rotation 180 the pivot sits at the bottom of the short-side square, and the -90°
            // turn makes the x axis run up the screen.
            if(mRotation == 180) {
                dx =  TFrectoffestX + bcOffsetX;
                dy =  tw + bcOffsetY + TFrectoffestY;

                canvas.rotate(-90, dx, dy);
            }
            // At rotation 270 the layer is turned 180° about the view centre, and dx and dy keep
            // their unrotated values.
            if(mRotation == 270) {
                canvas.rotate(180, pivot_x, pivot_y);
            }


            // The offsets are added in the rotated coordinate space, so they land on the pivot
            // chosen above.
            for(int ii= 0;ii < rectoSize;ii++) {
                Rect r = new Rect(listRect.get(ii));
                r.left += dx;
                r.right += dx;

                //左右逆はなし、上下はあり
                r.top += dy;
                r.bottom += dy;

                canvas.drawRect(r, mPaint);
            }
            canvas.restore();
        }

        // Face detect
        if(mFaceRectDrawEnabled == true && mFaceRectDrawRect != null) {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();

            List<Rect> listRect = mFaceRectDrawRect;
            final int rectoSize = listRect.size();
            mPaint.setAlpha(256);
            mPaint.setStyle(Style.STROKE);
            mPaint.setStrokeWidth(10);
            mPaint.setColor(Color.YELLOW);

            final int bcOffsetX = mFaceRectDrawOffsetX;
            final int bcOffestY = mFaceRectDrawOffsetY;
            int pivot_x = viewWidth / 2;
            int pivot_y = viewHeight / 2;
            int px =  bcOffsetX;
            int py =  bcOffestY;

            // 座標補正
            if(mRotation == 0) {
                px =  viewWidth - bcOffsetX;
                py =  bcOffestY;
                canvas.rotate(90, px, py);
            }
            if(mRotation == 180) {
                px =  bcOffsetX;
                py =  mTextureSizeH + bcOffestY;
                canvas.rotate(-90, px, py);
            }
            if(mRotation == 270) {
                canvas.rotate(180, pivot_x, pivot_y);
            }
            for(int ii= 0;ii < rectoSize;ii++) {
                Rect r = new Rect(listRect.get(ii));
                r.left += px;
                r.right += px;

                //左右逆はなし、上下はあり
                r.top += py;
                r.bottom += py;
                canvas.drawRect(r, mPaint);
            }
        }

    }

    /**
     * Only stores the value and requests a redraw; the overlay sections read it in onDraw.
     */
    public void setRotation(int value) {
        mRotation = value;
        postInvalidate();
    }
    // 色判別エリア
    public void setColorDetectArea(int value) {
        if(value % 2 == 0) {
            mArea = value + 1;
        } else {
            mArea = value;
        }
        postInvalidate();
    }
    // 色判別確認用の RGB の表示
    public void setColorDetectedColor(final int[] data) {
        // Keeps the caller's array rather than a copy, so later changes to it show on the next
        // redraw.
        mColorDetectedColors = data;
        postInvalidate();
    }
    // 色判別した結果の色名
    public void setColorDetectedColorName(final String data) {
        mColorDetectedColorName = data;
        postInvalidate();
    }
    // 色判別エリア表示の有効/無効
    public void setColorDetectEnable(final boolean value) {
        mColorDetectEnabled = value;
        postInvalidate();
    }

    // Barcode
    // 有効無効
    public void setBarcodeRectDrawEnabled(final boolean value) {
        mBarcodeRectDetectEnabled = value;
        postInvalidate();
    }
    // 取得した 位置情報
    public void setBarcodeRectDrawRect(List<Rect> value) {
        mBarcodeRectDrawRect = value;
        postInvalidate();
    }
    // 位置情報のオフセット用 カメラ側のデータサイズ
    public void setBarcodeRectDrawRectSize(int wscale,int hscale) {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        final int dispW = (wscale == 0) ? viewWidth :  wscale;
        final int dispH = (hscale == 0) ? viewHeight :  hscale;

        mTextureSizeW = wscale;
        mTextureSizeH = hscale;

        //取得する情報はカメラの描画位置からだというためオフセットなおし
        mBarcodeDrawOffsetX = (viewWidth - dispW) / 2;
        mBarcodeDrawOffsetY = (viewHeight - dispH) / 2;
    }

    // 文字領域
    // 有効無効
    public void setTFRectDrawEnabled(final boolean value) {
        mTFRectDrawEnabled = value;
        postInvalidate();
    }
    // 取得した 位置情報
    public void setTFRectDrawRect(List<Rect> value) {
        mTFRectDrawRect = value;
        postInvalidate();
    }
    // 位置情報のオフセット用 カメラ側のデータサイズ
    public void setTFRectDrawRectSize(int wscale,int hscale) {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        final int dispW = (wscale == 0) ? viewWidth :  wscale;
        final int dispH = (hscale == 0) ? viewHeight :  hscale;

        mTextureSizeW = wscale;
        mTextureSizeH = hscale;

        //取得する情報はカメラの描画位置からだというためオフセットなおし
        mTFRectDrawOffsetX = (viewWidth - dispW) / 2;
        mTFRectDrawOffsetY = (viewHeight - dispH) / 2;
    }

    // Face detect
    // 有効無効
    public void setFaceRectDrawEnabled(final boolean value) {
        mFaceRectDrawEnabled = value;
        postInvalidate();
    }
    // 取得した 位置情報
    public void setFaceRectDrawRect(List<Rect> value) {
        mFaceRectDrawRect = value;
        postInvalidate();
    }
    // 位置情報のオフセット用 カメラ側のデータサイズ
    public void setFaceRectDrawRectSize(int wscale,int hscale) {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        final int dispW = (wscale == 0) ? viewWidth :  wscale;
        final int dispH = (hscale == 0) ? viewHeight :  hscale;

        mTextureSizeW = wscale;
        mTextureSizeH = hscale;

        //取得する情報はカメラの描画位置からだというためオフセットなおし
        mFaceRectDrawOffsetX = (viewWidth - dispW) / 2;
        mFaceRectDrawOffsetY = (viewHeight - dispH) / 2;
    }
}
