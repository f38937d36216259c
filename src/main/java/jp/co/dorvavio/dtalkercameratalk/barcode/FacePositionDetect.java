/*
 * Turns a face rectangle into a Japanese position label, a size figure and a centre flag. detect
 * rotates the rectangle's centre into an upright frame, mirroring it if asked, and derives both
 * size values from the rectangle's larger side. It then picks one label from a five-by-five grid.
 * The getters return what the last detect call stored; before any call they return an empty label,
 * 0, 1.0 and false.
 */
package jp.co.dorvavio.dtalkercameratalk.barcode;

import android.graphics.Rect;

/**
 * 顔の位置検出.
 * <p>
 *     大きさの算出
 * </p>
 * <p>
 *     位置の算出
 * </p>
 */
public class FacePositionDetect {
    /**
     * デバッグ用フラグ.
     */
    private static final boolean DBG = false;
    /**
     * ログ用のTAG.
     */
    private static final String TAG = "FacePositionDetect";
    /**
     * 顔の位置文字列.
     */
    private String mPosition = "";
    /**
     * 顔の大きさ.
     */
    private int mSize = 0;
    /**
     * 顔の枠の大きさ.
     */
    private float mFaceRate = 1.0f;
    /**
     * 中央にあるかどうか.
     */
    private boolean mCenter = false;

    /**
     * 顔の位置を返す.
     *
     * @return 顔の位置
     */
    public String getFacePosition() {
        return mPosition;
    }

    /**
     * 顔の大きさを返す.
     *
     * @return 顔の大きさ
     */
    public int getFaceSize() {
        return mSize;
    }

    /**
     * 顔の枠の大きさを返す.
     *
     * @return 顔の枠の大きさ
     */
    public float getFaceRate() {
        return mFaceRate;
    }

    /**
     * 中央にあるかどうかを返す.
     *
     * @return true：中央にある、false：中央にない
     */
    public boolean isCenter() {
        return mCenter;
    }

    /**
     * 顔の位置検出処理.
     *
     * @param rect 絶対座標における顔の矩形範囲
     * @param deg 曲がっている角度
     * @param mirror ミラーがかかっているかどうか
     */
    public void detect(Rect rect, int deg, boolean mirror) {
        int pw = rect.width();
        int pt = rect.height();
        int px = rect.centerX();
        int py = rect.centerY();
        // For 90 and 270 the width and height swap and the centre turns by a quarter turn; for 180
        // both axes are negated. Mirroring flips X for 0 and 180 and flips Y for 90 and 270. Any
        // other angle keeps the raw centre and ignores mirror.
        switch (deg) {
            case 0:
                // ミラーの時はX軸を反転
                if (mirror) {
                    px = -px;
                }
                break;
            case 90:
                int tmp;
                tmp = pw;
                pw = pt;
                pt = tmp;
                px = -rect.centerY();
                py = rect.centerX();
                // ミラーの時はY軸を反転
                if (mirror) {
                    py = -py;
                }
                break;
            case 180:
                px = -rect.centerX();
                py = -rect.centerY();
                // ミラーの時はX軸を反転
                if (mirror) {
                    px = -px;
                }
                break;
            case 270:
                pw = rect.height();
                pt = rect.width();
                px = rect.centerY();
                py = -rect.centerX();
                // ミラーの時はY軸を反転
                if (mirror) {
                    py = -py;
                }
                break;
        }
        // Both values use 2000, the span of the -1000 to +1000 frame. A face 500 tall and 400 wide
        // gives a rate of 0.25 and a size of 4, which is 2000/500 rounded. A zero-size rect gives
        // a rate of 0 and a size of Integer.MAX_VALUE, because the float division yields infinity.
        int max = pt > pw ? pt : pw;
        mFaceRate = (float) max / 2000.0f;
        mSize = (int) (2000.0f / (float) max + 0.5f);

        // -1000〜+1000の座標系で、中央±250をセンター、±500を境に位置を判定
        // X = 負が左、正が右、Y = 負が上、正が下
        mCenter = false;
        String str = "";
        // This quick test covers only the open centre square. A point on its edge, such as px -250
        // with py 0, fails here but still gets the centre label in the px < 250 branch, because
        // the later bands are half-open.
        if (px > 0 - 250 && px < 0 + 250 && py > 0 - 250 && py < 0 + 250) {
            str = "センターに";
            mCenter = true;
        } else if (px < 0 - 500) { // 左
            if (py < 0 - 500) {
                str = "左上に";
            } else if (py < 0 - 250) {
                str = "左側、やや上に";
            } else if (py < 0 + 250) {
                str = "左側に";
            } else if (py < 0 + 500) {
                str = "左側、やや下に";
            } else { // 左下
                str = "左下に";
            }
        } else if (px < 0 - 250) { // やや左
            if (py < 0 - 500) {
                str = "上、やや左側に";
            } else if (py < 0 - 250) {
                str = "やや左、やや上側に";
            } else if (py < 0 + 250) {
                str = "やや左側に";
            } else if (py < 0 + 500) {
                str = "やや左、やや下側に";
            } else {
                str = "下、やや左側に";
            }
        } else if (px < 0 + 250) {
            if (py < 0 - 500) { // 上
                str = "上側に";
            } else if (py < 0 - 250) {
                str = "やや上側に";
            } else if (py < 0 + 250) {
                str = "センターに";
                mCenter = true;
            } else if (py < 0 + 500) {
                str = "やや下側に";
            } else { // 下
                str = "下側に";
            }
        } else if (px < 0 + 500) { // やや右
            if (py < 0 - 500) {
                str = "上、やや右側に";
            } else if (py < 0 - 250) {
                str = "やや右、やや上側に";
            } else if (py < 0 + 250) {
                str = "やや右側に";
            } else if (py < 0 + 500) {
                str = "やや右、やや下側に";
            } else {
                str = "下、やや右側に";
            }
        } else {
            if (py < 0 - 500) {
                str = "右上に";
            } else if (py < 0 - 250) {
                str = "右、やや上側に";
            } else if (py < 0 + 250) {
                str = "右側に";
            } else if (py < 0 + 500) {
                str = "右、やや下側に";
            } else {
                str = "右下に";
            }
        }
        mPosition = str;
    }
}
