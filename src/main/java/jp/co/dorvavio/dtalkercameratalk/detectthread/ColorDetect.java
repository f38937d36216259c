/*
 * Loads a colour-name table from the "jiscolorname.csv" asset into four lists, and names the
 * colour at the centre of camera bitmaps by nearest match in HSV space. The constructor fills the
 * lists once. The setters choose the frame size, which of the four lists to use and whether the
 * detail mode is on. colorDetect then cuts a central square out of the bitmap and averages it and
 * its four quadrants with getColorValues. Each average is matched to a list index by
 * executeColorNo, and getColorName turns indices into text. Both of those read mColorTableSelect,
 * so changing it between them mixes two lists.
 */
package jp.co.dorvavio.dtalkercameratalk.detectthread;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ColorDetect {
    private static final boolean DBG = false;
    private static final boolean DBG1 = false;
    private static final String TAG = "ColorDetect";
    private Context mContext;
    private static Object m_Sync = new Object();
    /**
     * The four lists are filled from CSV rows whose first column is 0, 1, 2 or 3 respectively.
     * Indices returned by executeColorNo point into whichever list mColorTableSelect picks.
     */
    private List<ColorList> m_ColorTbl1 = null;
    private List<ColorList> m_ColorTbl2 = null;
    private List<ColorList> m_ColorTbl3 = null;
    private List<ColorList> m_ColorTbl4 = null;

    private boolean mRunning = false;
    /**
     * The shorter bitmap side is cut into mArea equal bands and the middle one gives the sampled
     * square's size and position. setColorDetectArea keeps this odd so a single middle band
     * exists.
     */
    private int mArea = 3;
    private int mColorTableSelect = 0;
    private boolean mDetailMode = false;
    private String mColorName = "";

    /*
    * 色名テーブル(jiscolorname.csv)を読み込む
    * */
    public ColorDetect(Context context) {
        mContext = context;
        // mRunning is true only while this constructor loads the table, which is what isBusy
        // reports.
        mRunning = true;
        m_ColorTbl1 = new ArrayList<>();
        m_ColorTbl2 = new ArrayList<>();
        m_ColorTbl3 = new ArrayList<>();
        m_ColorTbl4 = new ArrayList<>();

        AssetManager assetManager = mContext.getResources().getAssets();
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        // An IOException while opening or reading is swallowed. Any lines already appended are
        // still parsed, so the lists may be partial or empty.
        try {
            InputStream is = assetManager.open("jiscolorname.csv");
            // The asset is decoded as Shift-JIS, and lines starting with ';' are skipped as
            // comments.
            br = new BufferedReader(new InputStreamReader(is, "Shift-Jis"));
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith(";")) {
                    sb.append(line + "\n");
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
            }
        }

        String[] str = sb.toString().split("\n");
        for (String li : str) {
            // Each row is "index,name,red,green,blue". Rows with fewer than five fields are
            // dropped, and extra fields are ignored.
            String[] elemnet = li.split(",");
            if (elemnet.length >= 5) {
                // A non-numeric index or colour field makes parseInt throw NumberFormatException
                // out of the constructor. An index other than 0-3 falls to default and the row is
                // discarded.
                int index = Integer.parseInt(elemnet[0]);
                String name = elemnet[1];
                int red = Integer.parseInt(elemnet[2]);
                int green = Integer.parseInt(elemnet[3]);
                int blue = Integer.parseInt(elemnet[4]);
                switch (index) {
                    case 0:
                        m_ColorTbl1.add(new ColorList(name, red, green, blue));
                        break;
                    case 1:
                        m_ColorTbl2.add(new ColorList(name, red, green, blue));
                        break;
                    case 2:
                        m_ColorTbl3.add(new ColorList(name, red, green, blue));
                        break;
                    case 3:
                        m_ColorTbl4.add(new ColorList(name, red, green, blue));
                        break;
                    default:
                        break;
                }
            }
        }
        mRunning = false;
    }


    /*
    * 初期化の完了を待つ
    * */
    public void release() {
        // Polls mRunning every 100 ms. On an object whose constructor has returned, the flag is
        // already false, so this returns at once.
        while (mRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void setColorDetectArea(int area) {
        // An even value is raised to the next odd one, e.g. 4 becomes 5, so mArea / 2 = 2 names
        // the middle of bands 0-4. Likewise 0 becomes 1.
        if (area % 2 == 0) {
            area++;
        }
        mArea = area;
    }

    public void setColorDetectColorOrder(int order) {
        // Values outside 0-3 are ignored and the previous list selection stays.
        if (order >= 0 && order <= 3) {
            mColorTableSelect = order;
        }
    }

    /*
    初期化中状態を返す
     */
    public boolean isBusy() {
        return mRunning;
    }

    public void setDetailMode(boolean detailMode) {
        mDetailMode = detailMode;
    }

    public boolean getDetailMode() {
        return mDetailMode;
    }
    /*
    	Bitmapの色名と表示色を取り出す
    	@param Bitmap bmp				処理するBitmap
    	@param out int[4] color		左上、右上、左下、右下の各8ビットの色(RGB)を順に指す配列のアドレス
    	@return 文字列 ：色名
     */

    public String colorDetect(Bitmap bmp, int[] color) {
        // color must have at least four slots. They receive, in order, the top-left, top-right,
        // bottom-left and bottom-right display colours as opaque Color.rgb ints.
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // 中央フレームの設定処理 ---------------------------------------------------------------------------
        int partH = height / mArea;
        if (partH == 0) partH = 1;
        int nNumH = mArea;
        // Landscape example, 640x480 with mArea 3: partH = 160, top = 1 * 160 = 160, bottom = 320,
        // left = (640 - 160) / 2 = 240, right = 400. That gives a centred 160x160 square.
        int top = mArea / 2 * partH;

        // 中央フレームの位置
        int bottom = top + partH;

        int left = (width - partH) / 2;
        int right = left + partH;

        // 縦型デバイス状態の場合
        if (width < height) {
            // Portrait example, 480x640 with mArea 3: partW = 160, left = 160, right = 320, top =
            // (640 - 160) / 2 = 240, bottom = 400. Again a centred square.
            int partW = width / mArea;
            if (partW == 0) partW = 1;
            left = mArea / 2 * partW;
            right = left + partW;

            top = (height - partW) / 2;
            bottom = top + partW;
        }
        Rect rect = new Rect(left, top, right, bottom);

        // 中央の色調検出処理 ---------------------------------------------------------------------------
        int[] centerRgb = getColorValues(bmp, rect);
        int centerColor16 = Color.rgb(centerRgb[0], centerRgb[1], centerRgb[2]);
        // The centre match is only used when detail mode is off, where it replaces the quadrant
        // result.
        int centerNo = executeColorNo(centerRgb[0], centerRgb[1], centerRgb[2]);

        // 左上の色調検出処理 ---------------------------------------------------------------------------
        rect = new Rect(left, top, (right - left) / 2 + left, (bottom - top) / 2 + top);
        // Quadrants split the square at its integer midpoints. For the 240-400 by 160-320 square
        // that is x = 320 and y = 240, giving four 80x80 areas.
        int[] leftTopRgb = getColorValues(bmp, rect);
        int leftTopNo = executeColorNo(leftTopRgb[0], leftTopRgb[1], leftTopRgb[2]);

        // 右上の色調検出処理 ---------------------------------------------------------------------------
        rect = new Rect((right - left) / 2 + left, top, right, (bottom - top) / 2 + top);
        int[] rightTopRgb = getColorValues(bmp, rect);
        int rightTopNo = executeColorNo(rightTopRgb[0], rightTopRgb[1], rightTopRgb[2]);

        // 左下の色調検出処理 ---------------------------------------------------------------------------
        rect = new Rect(left, (bottom - top) / 2 + top, (right - left) / 2 + left, bottom);
        int[] leftBottomRgb = getColorValues(bmp, rect);
        int leftBottomNo = executeColorNo(leftBottomRgb[0], leftBottomRgb[1], leftBottomRgb[2]);

        // 右下の色調検出処理 ---------------------------------------------------------------------------
        rect = new Rect((right - left) / 2 + left, (bottom - top) / 2 + top, right, bottom);
        int[] rightBottomRgb = getColorValues(bmp, rect);
        int rightBottomNo = executeColorNo(rightBottomRgb[0], rightBottomRgb[1], rightBottomRgb[2]);

        String colorName = "";
        // A do/while(false) block, so each case can break. Order matters: all-equal, then
        // all-different, then three-equal, then two-pairs, then single-pair. Any case not
        // all-different has at least one equal pair, so one branch always sets the name.
        do {
            // 四隅がすべて同じ色
            if (leftTopNo == rightTopNo && rightTopNo == leftBottomNo && leftBottomNo == rightBottomNo) {
                colorName = getColorName(leftTopNo);
                break;
            }

            // 四隅がすべて異なる色
            if (leftTopNo != rightTopNo && leftTopNo != leftBottomNo && leftTopNo != rightBottomNo &&
                    rightTopNo != leftBottomNo && rightTopNo != rightBottomNo &&
                    leftBottomNo != rightBottomNo) {
                // With no two quadrants alike, the name is empty and all four display colours fall
                // back to the centre average.
                leftTopRgb = centerRgb;
                rightTopRgb = centerRgb;
                leftBottomRgb = centerRgb;
                rightBottomRgb = centerRgb;
                colorName = "";
                break;
            }

            // 左上・右上・左下が同じ(右下は他の色)
            if (leftTopNo == rightTopNo && rightTopNo == leftBottomNo) {
                // In the three-equal cases the majority colour is named first and the odd quadrant
                // follows with "が少々".
                colorName = getColorName(leftTopNo) + "と" + getColorName(rightBottomNo) + "が少々";
                break;
            }
            // 左上・右上・右下が同じ(左下は他の色)
            if (leftTopNo == rightTopNo && rightTopNo == rightBottomNo) {
                colorName = getColorName(leftTopNo) + "と" + getColorName(leftBottomNo) + "が少々";
                break;
            }
            // 左上・左下・右下が同じ(右上は他の色)
            if (leftTopNo == leftBottomNo && leftBottomNo == rightBottomNo) {
                colorName = getColorName(leftTopNo) + "と" + getColorName(rightTopNo) + "が少々";
                break;
            }
            // 右上・右下・左下が同じ(左上は他の色)
            if (rightTopNo == leftBottomNo && leftBottomNo == rightBottomNo) {
                colorName = getColorName(rightTopNo) + "と" + getColorName(leftTopNo) + "が少々";
                break;
            }
            // 左上と右上、左下と右下が同じ色
            if (leftTopNo == rightTopNo && leftBottomNo == rightBottomNo) {
                // Two matching pairs name one colour from each pair.
                colorName = getColorName(leftTopNo) + "と" + getColorName(leftBottomNo);
                break;
            }
            // 左上と左下、右上と右下が同じ色
            if (leftTopNo == leftBottomNo && rightTopNo == rightBottomNo) {
                colorName = getColorName(leftTopNo) + "と" + getColorName(rightTopNo);
                break;
            }
            // 左上と右下、右上と左下が同じ色
            if (leftTopNo == rightBottomNo && rightTopNo == leftBottomNo) {
                colorName = getColorName(leftTopNo) + "と" + getColorName(rightTopNo);
                break;
            }
            // 左上と右上
            if (leftTopNo == rightTopNo) {
                // Reached only when just this pair matches, e.g. top-left = top-right = A,
                // bottom-left = B, bottom-right = C gives "AとBとC".
                colorName = getColorName(leftTopNo) + "と" + getColorName(leftBottomNo) + "と" + getColorName(rightBottomNo);
                break;
            }
            // 左下と右下
            if (leftBottomNo == rightBottomNo) {
                colorName = getColorName(leftBottomNo) + "と" + getColorName(leftTopNo) + "と" + getColorName(rightTopNo);
                break;
            }
            // 左上と左下
            if (leftTopNo == leftBottomNo) {
                colorName = getColorName(leftTopNo) + "と" + getColorName(rightTopNo) + "と" + getColorName(rightBottomNo);
                break;
            }
            // 右上と右下
            if (rightTopNo == rightBottomNo) {
                colorName = getColorName(rightTopNo) + "と" + getColorName(leftTopNo) + "と" + getColorName(leftBottomNo);
                break;
            }

            // 左上と右下
            if (leftTopNo == rightBottomNo) {
                colorName = getColorName(leftTopNo) + "と" + getColorName(rightTopNo) + "と" + getColorName(leftBottomNo);
                break;
            }
            // 右上と左下
            if (rightTopNo == leftBottomNo) {
                colorName = getColorName(rightTopNo) + "と" + getColorName(leftTopNo) + "と" + getColorName(rightBottomNo);
                break;
            }
        } while (false);

        // グラフィカルモードチェック
        if (!mDetailMode) {
            // １色モード時
            leftTopRgb = centerRgb;
            // Outside detail mode the quadrant result is discarded: the name comes from the centre
            // match and all four colours show the centre average.
            rightTopRgb = centerRgb;
            leftBottomRgb = centerRgb;
            rightBottomRgb = centerRgb;
            colorName = getColorName(centerNo);
        }

        // A one-character name is padded with a full-width space on each side.
        if (colorName.length() == 1) {
            colorName = "　" + colorName + "　";
        }

        color[0] = Color.rgb(leftTopRgb[0], leftTopRgb[1], leftTopRgb[2]);
        color[1] = Color.rgb(rightTopRgb[0], rightTopRgb[1], rightTopRgb[2]);
        color[2] = Color.rgb(leftBottomRgb[0], leftBottomRgb[1], leftBottomRgb[2]);
        color[3] = Color.rgb(rightBottomRgb[0], rightBottomRgb[1], rightBottomRgb[2]);

        return colorName;
    }

    /*
    * 指定の矩形から色を抜き出す
		@param bmp: Bitmap
		@param rect：ピクセル識別矩形
		@return RGBのint配列データ
     */
    private int[] getColorValues(Bitmap bmp, Rect rect) {
        // The rectangle is half-open: right and bottom are excluded.
        int[] ret = new int[3];
        // Sums are long so large areas of 255-valued channels cannot overflow int. Each channel
        // average is then truncated: red values 10, 20, 30, 41 sum to 101, and 101 / 4 gives 25.
        long red = 0;
        long green = 0;
        long blue = 0;
        int pixel;
        int area;    //  ピクセル数
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                pixel = bmp.getPixel(x, y);
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
            }
        }
        area = (rect.right - rect.left) * (rect.bottom - rect.top);
        ret[0] = (int) (red / area);
        ret[1] = (int) (green / area);
        ret[2] = (int) (blue / area);
        return ret;
    }

    /*
        RGBの色番号を検出する

        @param int r red   色
        @param int g green 色
        @param int b blue  色
        @return int 	色番号
     */
    private int executeColorNo(int r, int g, int b) {
        // Stays -1 when the selected list is empty, since the loop then never runs.
        int idx = -1;
        List<ColorList> colorTbl = null;
        switch (mColorTableSelect) {
            case 0:
                colorTbl = m_ColorTbl1;
                break;
            case 1:
                colorTbl = m_ColorTbl2;
                break;
            case 2:
                colorTbl = m_ColorTbl3;
                break;
            case 3:
                colorTbl = m_ColorTbl4;
                break;
            default:
                break;
        }
        double rr, gg, bb; //  コスト
        double hh, ss, vv; //  コスト
        double tmpHsvCost = 999999;
        double tmpCost = 999999;
        double[] hsv;
        hsv = rgbToHsv(r, g, b);
        for (int i = 0; i < colorTbl.size(); i++) {
            //  RGBコスト計算
            rr = (r - colorTbl.get(i).getR());
            gg = (g - colorTbl.get(i).getG());
            bb = (b - colorTbl.get(i).getB());

            double cost = Math.sqrt(Math.pow(rr, 2) + Math.pow(gg, 2) + Math.pow(bb, 2));
            if (tmpCost > cost) {
                tmpCost = cost;
            }
            double[] hsvLow = rgbToHsv(colorTbl.get(i).getR(), colorTbl.get(i).getG(), colorTbl.get(i).getB());
            //  HSVコスト計算
            if (hsv[0] > hsvLow[0]) {
                hh = hsv[0] - hsvLow[0];
                double hh2 = (hsvLow[0] - hsv[0]) + 360;
                if (hh < hh2) {
                    hh2 = hh;
                } else {
                    hh = hh2;
                }
            } else {
                hh = hsvLow[0] - hsv[0];
                double hh2 = (hsv[0] - hsvLow[0]) + 360;
                if (hh < hh2) {
                    hh2 = hh;
                } else {
                    hh = hh2;
                }
            }
            ss = hsv[1] - hsvLow[1];
            vv = hsv[2] - hsvLow[2];

            // HSV色差が最小の色を選ぶ
            double hsvCost = Math.sqrt(Math.pow(hh, 2) + Math.pow(ss, 2) + Math.pow(vv, 2));
            if (tmpHsvCost > hsvCost) {
                tmpHsvCost = hsvCost;
                idx = i;
            }
        }
        return idx;
    }

    /*
        Convert RGB to HSV
            @param int r red
            @param int g green
            @param int b blue
            @return double[] = new double[] { H, S, V };
     */
    private double[] rgbToHsv(int r, int g, int b) {
        // H is 0-360 in degrees; S and V are 0-100.
        double h, s, v;    // H:0-360, S:0-100, V:0-100

        // 0.0 - 1.0 に置き換えて計算
        double rd, gd, bd;    //  double Red, Green, Blue;
        double max, min;

        rd = (double) r / 255;
        gd = (double) g / 255;
        bd = (double) b / 255;

        max = max(rd, gd, bd);
        min = min(rd, gd, bd);

        // H(色相)の計算
        do {
            // Grey input (max equal to min) gets hue 0.
            if (max == min) {
                h = 0.0; // Undefined
                break;
            }
            if (max == rd) {
                // Adding 360 before % 360 keeps hue non-negative. Example: (255, 0, 128) gives (0
                // - 0.502) * 60 + 360 = 329.9.
                h = ((gd - bd) * 60.0 / (max - min) + 360.0) % 360.0;
                break;
            }
            if (max == gd) {
                h = (bd - rd) * 60.0 / (max - min) + 120.0;
                break;
            }
            if (max == bd) {
                h = (rd - gd) * 60.0 / (max - min) + 240.0;
                break;
            }
            h = 0.0;
        } while (false);

        // S(彩度)の計算
        if (max != 0.0) {
            // Example: (255, 128, 0) has max 1 and min 0, so s = 1 - 0 = 1, which becomes 100
            // after scaling.
            s = (1.0 - min / max);
        } else {
            s = 0.0;
        }

        // V(明度)の計算
        v = max;

        // S, V の 0.0-1.0 を 0-100 にスケーリング
        s *= 100.0;
        v *= 100.0;

        return new double[]{h, s, v};
    }

    /*
        色コードから 色名を抽出する
     */
    private String getColorName(int no) {
        String strRet = "";
        switch (mColorTableSelect) {
            case 0:
                // no indexes the selected list, so it must come from executeColorNo with the same
                // mColorTableSelect.
                strRet = m_ColorTbl1.get(no).getName();
                break;
            case 1:
                strRet = m_ColorTbl2.get(no).getName();
                break;
            case 2:
                strRet = m_ColorTbl3.get(no).getName();
                break;
            case 3:
                strRet = m_ColorTbl4.get(no).getName();
                break;
            default:
                break;
        }
        return strRet;
    }

    private double max(double r, double g, double b) {
        // On ties the earlier argument wins, and the value returned is the same either way.
        if (r >= g && r >= b) {
            return r;
        }
        if (g >= r && g >= b) {
            return g;
        }
        return b;
    }

    private double min(double r, double g, double b) {
        if (r <= g && r <= b) {
            return r;
        }
        if (g <= r && g <= b) {
            return g;
        }
        return b;
    }

    /**
     * Inner class holding one table row: a trimmed name and its 0-255 RGB reference colour.
     */
    public class ColorList {
        private String mName;
        private int mR;
        private int mG;
        private int mB;

        public ColorList(String name, int r, int g, int b) {
            // Whitespace around the CSV name field is trimmed.
            mName = name.trim();
            mR = r;
            mG = g;
            mB = b;
        }

        public String getName() {
            return mName;
        }

        public int getR() {
            return mR;
        }

        public int getG() {
            return mG;
        }

        public int getB() {
            return mB;
        }
    }

}
