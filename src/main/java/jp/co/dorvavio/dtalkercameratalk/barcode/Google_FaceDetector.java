/*
 * Finds faces in a camera bitmap with the Play Services vision face detector and describes them as
 * a display text and a speech text. faceDetect builds a rotated frame and reports each face's box
 * to the FaceDetectListener. For exactly one face, it maps the box into a -1000..1000 coordinate
 * space and hands it to FacePositionDetect, whose position, size and rate results pick the
 * sentence. The detector mode and a quarter-size downscale both depend on the Android SDK level.
 * The texts stay available through the getters until the next call, and release frees the
 * detector.
 */
package jp.co.dorvavio.dtalkercameratalk.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------------------------------------------------------------------
//		クラス : Google_FaceDetector
//		説明   : 顔の位置判定を行います。
//------------------------------------------------------------------------------------------------------------------------------------
public class Google_FaceDetector
{
	private static final String TAG = "FaceDetector";						// ログ表示用のTAG
	private static final boolean DBG = false;									// ログの設定


	/**
	 * Built in the constructor and freed by release(); faceDetect must not run after that.
	 */
	private FaceDetector mFaceDetector = null;									// 顔検出オブジェクト
	/**
	 * Reused across calls; its results are read right after each detect call.
	 */
	private FacePositionDetect mFacePosDetector = null;							// 顔位置判定オブジェクト
	private FaceDetectListener mFaceDetectListener = null;						// 顔検出のリスナークラス
	private String mDispStr = "";												// 検出時の表示文字列
	private String mSpeakStr = "";												// 読み上げ文字列


//------------------------------------------------------------------------------------------------------------------------------------
//		インターフェース : FaceDetectListener
//		説明   : 顔検出の通知を行います。
//------------------------------------------------------------------------------------------------------------------------------------
	public interface FaceDetectListener
	{
		/**
		 * Gets one rectangle per face in the original bitmap's coordinates. It is null when detect
		 * returned null and empty when no face is found.
		 */
		void onRectDraw(List<Rect> list);									// 顔の領域表示系の描画をさせる
	}




//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : Google_FaceDetector
//		引数   : context : 
//		説明   : コンストラクタです。
//------------------------------------------------------------------------------------------------------------------------------------
	public Google_FaceDetector(Context context)
	{
		// Below SDK 26 the fast mode is paired with the quarter-size image in faceDetect.
		int mode = FaceDetector.FAST_MODE;							// OSバージョンにより設定を変える
		if(Build.VERSION.SDK_INT >= 26) {							// 26以上はACCURATE_MODE
			mode = FaceDetector.ACCURATE_MODE;
		}
		// Tracking is off, so every faceDetect call is judged on its own frame.
		mFaceDetector = new FaceDetector.Builder(context)
				.setLandmarkType(FaceDetector.ALL_LANDMARKS)
				.setProminentFaceOnly(false)						// 重要人物のみ検出しない
				.setTrackingEnabled(false)							// トラッキングなし
				.setMode(mode).build();
		mFacePosDetector = new FacePositionDetect();
	}




//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : setOnFaceListener
//		引数   : listener : 
//		説明   : 顔検出イベントのリスナーを設定します。
//------------------------------------------------------------------------------------------------------------------------------------
	public void setOnFaceListener(FaceDetectListener listener)
	{
		mFaceDetectListener = listener;
	}



//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : release
//		引数   : 
//		説明   : 開放処理を行います。
//------------------------------------------------------------------------------------------------------------------------------------
	public void release()
	{
		mFaceDetector.release();
	}



//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : getSpeakString
//		引数   : 
//		説明   : 読み上げ文字列の取得します。
//------------------------------------------------------------------------------------------------------------------------------------
	public String getSpeakString()
	{
		return(mSpeakStr);
	}



//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : getDisplayString
//		引数   : 
//		説明   : 表示文字列の取得を行います。
//------------------------------------------------------------------------------------------------------------------------------------
	public String getDisplayString()
	{
		return(mDispStr);
	}

//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : faceDetect
//		引数   : bmp : 検出するビットマップデータ
//		引数   : w : カメラデータ横サイズ
//		引数   : h : カメラデータ縦サイズ
//		引数   : rot : 画像回転角度（プログラム独自値）
//		説明   : 顔検出を行います。
//------------------------------------------------------------------------------------------------------------------------------------
	public String faceDetect(Bitmap bmp, int w, int h, int rot)
	{
		Bitmap sb;
		// Below SDK 26, detection runs on a quarter-size copy; for example, 1280x960 becomes
		// 320x240. The boxes are multiplied back by 4 before being reported.
		if(Build.VERSION.SDK_INT < 26) {
			sb = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, false);
		}
		else {
			sb = bmp;
		}

		StringBuilder speak = new StringBuilder();
		StringBuilder disp = new StringBuilder();

		int rotation = 0;		// 画像を検出して、もし画像が横になっていた場合は補正する。
		// Maps the program's angle to Frame rotation codes: 270 to 2, 180 to 1, 90 to 0 and 0 to
		// 3. Any other value leaves 0.
		if (rot == 270) rotation = 2;
		if (rot == 180) rotation = 1;
		if (rot == 90) rotation = 0;
		if (rot == 0) rotation = 3;

		// フレームバッファのサイズから座標変換の倍率を求める
		// (顔の座標は回転後のフレームのもの。90度・270度では縦横が入れ替わる)
		boolean turned = (rotation == 1 || rotation == 3);
		// With rotation 1 or 3, the detector reports coordinates in the rotated frame, so width
		// and height swap when deriving the ratios.
		float xRatio = 2000.0F / (float)(turned ? sb.getHeight() : sb.getWidth());
		float yRatio = 2000.0F / (float)(turned ? sb.getWidth() : sb.getHeight());

		// イメージ情報の取得
		Frame frame = new Frame.Builder().setBitmap(sb).setRotation(rotation).build();				// ビットマップデータの設定

		if(mFaceDetector.isOperational() == true) {
			// 顔検出開始
			SparseArray<Face> faces = mFaceDetector.detect(frame);
			int cnt = 0;
			List<Rect> list = null;

			if(faces != null) {
				cnt = faces.size();
				// The count heading is added only for more than one face; a single face gets the
				// position sentence instead.
				if(cnt > 1) {
					disp.append(cnt + "人の顔を検出\n");
					speak.append(cnt + "人の顔");
				}

				list = new ArrayList<>();

				for(int i = 0; i < cnt; i++) {
					Face f = faces.valueAt(i);
					PointF point = f.getPosition();
					float cw = f.getWidth();
					float ch = f.getHeight();
					float lx = point.x;
					float ly = point.y;
					float rx = lx + cw;
					float ry = ly + ch;

					Rect rect = new Rect((int)lx, (int)ly, (int)rx, (int)ry);
					if(Build.VERSION.SDK_INT < 26) {
						// Scales the box from the quarter-size image back to the original bitmap
						// size for drawing.
						rect = new Rect((int) lx * 4, (int) ly * 4, (int) rx * 4, (int) ry * 4);
					}
					list.add(rect);
				}
			}

			// 顔の領域表示系の描画をさせる
			if(mFaceDetectListener != null)
			{
				// The list may be null here, when detect returned null.
				mFaceDetectListener.onRectDraw(list);
			}


			// Only a single face gets the position and size description; with several faces the
			// text holds just the count.
			if(cnt == 1) {
				Face f = faces.valueAt(0);
				PointF point = f.getPosition();
				float cw = f.getWidth();
				float ch = f.getHeight();
				float lx = point.x;
				float ly = point.y;
				float rx = lx + cw;
				float ry = ly + ch;

				// This uses the unscaled rect. Because the ratios come from the same bitmap's
				// size, the result does not depend on the quarter-size step.
				Rect rect = new Rect((int)lx, (int)ly, (int)rx, (int)ry);

				// Maps 0..width onto -1000..1000. With an unturned width of 640, xRatio is 3.125,
				// so left 160 becomes 500 - 1000 = -500 and right 480 becomes 1500 - 1000 = 500.
				int nLeft = (int)(rect.left * xRatio) - 1000;
				int nRight = (int)(rect.right * xRatio) - 1000;
				int nTop = (int)(rect.top * yRatio) - 1000;
				int nBottom = (int)(rect.bottom * yRatio) - 1000;

				Rect r = new Rect(nLeft, nTop, nRight, nBottom);

				mFacePosDetector.detect(r, 0, false);
				String s = "";
				String npos = mFacePosDetector.getFacePosition();
				int reg = mFacePosDetector.getFaceSize();
				double rate = mFacePosDetector.getFaceRate();

				// The first match wins. A rate of 0.8 or more with a centered face gives the
				// full-screen sentence without a position. Otherwise 0.75 gives position plus full
				// size, 0.6 gives position plus half size, and anything up to 0.5 gives position
				// plus one over the size value.
				if((rate >= 0.8) && (mFacePosDetector.isCenter() == true)) {
					s = "画面いっぱいの顔";
				} else if(rate > 0.7) {
					s = npos + "画面いっぱいの大きさの顔";
				} else if(rate > 0.5) {
					s = npos + "画面の半分の大きさの顔";
				} else {
					s = npos + "画面の" + reg + "分の１の大きさの顔";
				}

				disp.append(s);
				speak.append(s);
			}
		}
		else {
			Log.e(TAG, "Detector dependencies are not yet downloaded");
		}
		// Runs on every path, so a non-operational detector leaves both texts empty.
		mSpeakStr = speak.toString();
		mDispStr = disp.toString();
		return(mDispStr);
	}
}
