/*
 * Reads barcodes from a camera bitmap with the Play Services vision detector and turns them into a
 * display text and a speech text. barCodeDetect runs the detector and passes the bounding boxes to
 * the registered BarcodeListener. It stores both texts and, for a single code, its value-format
 * name and any URL; the getters return these until the next call. For one-dimensional codes it
 * first asks getRakutenWebData for a product name over HTTP and falls back to the raw value. The
 * detector is built in the constructor and is not usable after release.
 */
package jp.co.dorvavio.dtalkercameratalk.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

//------------------------------------------------------------------------------------------------------------------------------------
//		クラス : Google_BarcodeDetector
//		説明   : バーコード読み取りライブラリを使用します。
//------------------------------------------------------------------------------------------------------------------------------------
public class Google_BarcodeDetector
{
	private static final String TAG = "BarcodeDetector";						// ログ表示用のTAG
	private static final boolean DBG = false;									// ログの設定


	/**
	 * Built once for all formats; after release() it must not be passed to barCodeDetect again.
	 */
	private BarcodeDetector mBarcodeDetect = null;								// バーコード検出オブジェクト
	/**
	 * Optional; while null, barCodeDetect skips the box notification.
	 */
	private BarcodeListener mBarcodeListener = null;							// 強制再描画用のリスナークラス
	/**
	 * Overwritten by every barCodeDetect call, with an empty string when the detector is not
	 * operational.
	 */
	private String mDispStr = "";												// 検出時のテキスト表示
	private String mSpeakStr = "";												// 読み上げテキスト
	/**
	 * Filled only when exactly one two-dimensional code with the URL value format is found;
	 * cleared at the start of each barCodeDetect call.
	 */
	private String mUrlAddr = "";												// URL付加情報
	/**
	 * Set only when exactly one code is found; stays empty for zero or several codes.
	 */
	private String mFormatName = "";											// フォーマット


//------------------------------------------------------------------------------------------------------------------------------------
//		インターフェース : BarcodeListener
//		説明   : バーコード認識した際の通知を受け取るインターフェースです。
//------------------------------------------------------------------------------------------------------------------------------------
	public interface BarcodeListener
	{
		/**
		 * Gets one bounding box per code in the detector's result order. The list is empty when
		 * nothing is found and null when detect returned null. It is called only while the
		 * detector is operational.
		 */
		void onRectDraw(List<Rect> list);									// バーコード点表示系の描画をさせる通知
	}


//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : Google_BarcodeDetector
//		引数   : context : 
//		説明   : コンストラクタです。
//------------------------------------------------------------------------------------------------------------------------------------
	public Google_BarcodeDetector(Context context)
	{
		// ALL_FORMATS lets both 1D and 2D codes through; barcodeFormat1d2d sorts them afterwards.
		mBarcodeDetect = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build();
	}



//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : setOnBarcodeListener
//		引数   : listener : 
//		説明   : Barcodeの通知リスナーを設定します。
//------------------------------------------------------------------------------------------------------------------------------------
	public void setOnBarcodeListener(BarcodeListener listener)
	{
		mBarcodeListener = listener;
	}



//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : release
//		引数   : 
//		説明   : 該当オブジェクトを開放します。
//------------------------------------------------------------------------------------------------------------------------------------
	public void release()
	{
		mBarcodeDetect.release();
	}


//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : getSpeakString
//		引数   : 
//		説明   : 読み上げ用の文字列を取得します。
//------------------------------------------------------------------------------------------------------------------------------------
	public String getSpeakString()
	{
		return(mSpeakStr);
	}


//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : getDisplayString
//		引数   : 
//		説明   : 表示用の文字列を取得します。
//------------------------------------------------------------------------------------------------------------------------------------
	public String getDisplayString()
	{
		return(mDispStr);
	}


//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : getUrlAddress
//		引数   : 
//		説明   : URL文字列を取得します。
//------------------------------------------------------------------------------------------------------------------------------------
	public String getUrlAddress()
	{
		return(mUrlAddr);
	}


//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : getFormatName
//		引数   : 
//		説明   : 検出したバーコードの値フォーマット名を取得します。
//------------------------------------------------------------------------------------------------------------------------------------
	public String getFormatName()
	{
		return(mFormatName);
	}

//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : barCodeDetect
//		引数   : bmp : 
//		説明   : バーコードの検出を行います。
//------------------------------------------------------------------------------------------------------------------------------------
	public String barCodeDetect(Bitmap bmp)
	{
		// Cleared first so that a scan finding several codes or none cannot leave the URL or
		// format name of an earlier single-code scan behind.
		mUrlAddr = "";
		mFormatName = "";
		StringBuilder sb = new StringBuilder();										// 読み上げ文字列
		StringBuilder disp = new StringBuilder();									// 表示文字列

		// イメージ情報の取得
		Frame frame = new Frame.Builder().setBitmap(bmp).build();

		// When the detector is not operational, the listener is not called and both texts end up
		// empty.
		if(mBarcodeDetect.isOperational() == true) {
			// バーコードメイン処理
			SparseArray<Barcode> barcodes = mBarcodeDetect.detect(frame);
			List<Rect> list = null;
			String sVal = "";

			if(barcodes != null) {
				list = new ArrayList<>();
				// Several codes: the speech text starts with the count, each display entry is
				// followed by a blank line, and neither the format name nor a URL is recorded.
				if(barcodes.size() > 1) {
					sb.append(barcodes.size() + "個見つかりました。\n");
					for(int i = 0; i < barcodes.size(); i++) {
						Barcode bCode = barcodes.valueAt(i);
						list.add(bCode.getBoundingBox());
						int bType = barcodeFormat1d2d(bCode.format);
						sVal =bCode.rawValue;
						// Each 1D code triggers a blocking network lookup on the calling thread,
						// so the scan time grows with the number of codes.
						if(bType == 1) {
							// 棒読み処理
							String tmp = getRakutenWebData(sVal);
							if(tmp != null) {
								disp.append(tmp + "\n\n");
								sb.append(tmp + "\n");
							} else {
								// Lookup failed: the display shows the value-format name over the
								// raw value, and the speech text puts the raw value between the
								// two marker strings.
								disp.append(barcodeValueFormatName(bCode.valueFormat) + "\n" + sVal + "\n\n");
								sb.append("＜棒読＞" + sVal + "＜桁読＞\n");
							}
						}
						else {  // QRのデータ処理
							disp.append(sVal + "\n\n");
							sb.append(sVal + "\n");
						}
					}
				}
				// Exactly one code: the same 1D handling as above, but entries end with a single
				// newline and the value-format name is kept for getFormatName.
				if(barcodes.size() == 1) {
					Barcode bCode = barcodes.valueAt(0);
					list.add(bCode.getBoundingBox());
					mFormatName = barcodeValueFormatName(bCode.valueFormat);
					int bType = barcodeFormat1d2d(bCode.format);
					sVal =bCode.rawValue;
					if(bType == 1) {
						// 棒読み処理
						String tmp = getRakutenWebData(sVal);
						if(tmp != null) {
							disp.append(tmp + "\n");
							sb.append(tmp + "\n");
						} else {
							disp.append(barcodeValueFormatName(bCode.valueFormat) + "\n" + sVal + "\n");
							sb.append("＜棒読＞" + sVal + "＜桁読＞\n");
						}
					}
					else {  // QRのデータ処理
						// URL対応
						mUrlAddr = "";
						if(mFormatName.equals("URL")) {
							if(sVal.startsWith("www.") == true) {
								mUrlAddr = "http://" + sVal;
							}
							else {
								mUrlAddr = sVal;
							}
						}
						disp.append("(" + mFormatName + ")" + "\n" + sVal + "\n");
						sb.append(sVal + "\n");
					}
				}
			}
			// バーコード点表示系の描画をさせる
			if(mBarcodeListener != null) {
				// The list may be null here, when detect returned null.
				mBarcodeListener.onRectDraw(list);
			}
		}
		else {
			Log.e(TAG, "Detector dependencies are not yet downloaded");
		}
		// Runs on every path, so a non-operational detector leaves both stored texts empty.
		mSpeakStr = sb.toString();										// 読み上げ文字列を設定
		mDispStr = disp.toString();										// 表示文字列を設定
		return(mDispStr);
	}


	//------------------------------------------------------------------------------------------------------------------------------------
	//		メソッド : getRakutenWebData
	//		引数   : s : バーコードから検出のコード
	//		説明   : 楽天WEBデータの取得をする
	//------------------------------------------------------------------------------------------------------------------------------------
	public String getRakutenWebData(String s)
	{
		// Returns the first found item's name for the scanned code, or null on any failure or
		// empty result, which makes barCodeDetect fall back to the raw value.
		String msg = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		StringBuilder sb = new StringBuilder();

		// Builds a GET query asking for an XML reply. The scanned value goes through Uri.encode so
		// characters such as spaces or '&' cannot break the query string.
		sb.append("https://app.rakuten.co.jp/services/api/IchibaItem/Search/20170706?");
		sb.append("applicationId=YOUR_RAKUTEN_APPLICATION_ID");
		sb.append("&format=xml");
		sb.append("&keyword=" + Uri.encode(s));

		try {
			URL url = new URL(sb.toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			is = conn.getInputStream();
			// The whole response body is parsed into a DOM before any element is read.
			Document doc = db.parse(is);
			if(doc != null) {
				// Only the first Item element is used. If it had several itemName children, the
				// loop keeps the last one because it never breaks.
				NodeList list = doc.getElementsByTagName("Item");
				if(list != null) {
					Node node = list.item(0);
					if(node != null) {
						NodeList node_child = node.getChildNodes();
						for(int i = 0; i < node_child.getLength(); i++) {
							Node chiled = node_child.item(i);
							if(chiled.getNodeName().equals("itemName")) {
								msg = chiled.getTextContent().trim();
							}
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			// Each caught failure is only printed, leaving msg null so the method returns null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IllegalAccessError e) {
			e.printStackTrace();
		}
		finally{
			// Errors while closing are swallowed so that cleanup cannot replace the result.
			try{
				if(conn != null) {
					conn.disconnect();
				}
				if(is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}

		// A whitespace-only name trims to empty and is treated the same as no result.
		if((msg != null) && (msg.length() > 0)) {
			return(msg);
		}
		return(null);
	}



//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : barcodeFormat1d2d
//		引数   : format : 
//		説明   : フォーマットが1次元か2次元かを返します。
//------------------------------------------------------------------------------------------------------------------------------------
	private int barcodeFormat1d2d(int format)
	{
		// QR, Data Matrix, PDF417 and Aztec count as 2D. Any other format, including unknown ones,
		// falls to 1 and so gets a web lookup.
		if(format == Barcode.QR_CODE) return(2);
		if(format == Barcode.DATA_MATRIX) return(2);
		if(format == Barcode.PDF417) return(2);
		if(format == Barcode.AZTEC) return(2);
		return(1);		// 1次元バーコードと仮定
	}



//------------------------------------------------------------------------------------------------------------------------------------
//		メソッド : barcodeValueFormatName
//		引数   : valueFormat : 
//		説明   : 値フォーマットの名称を返します。
//------------------------------------------------------------------------------------------------------------------------------------
	private String barcodeValueFormatName(int valueFormat)
	{
		// Unlisted value formats give an empty string, which appears as an empty line or "()" in
		// the display text.
		if(valueFormat == Barcode.ISBN) return("ISBN");
		if(valueFormat == Barcode.PRODUCT) return("PRODUCT");
		if(valueFormat == Barcode.TEXT) return("TEXT");
		if(valueFormat == Barcode.URL) return("URL");
		if(valueFormat == Barcode.EMAIL) return("EMAIL");
		if(valueFormat == Barcode.PHONE) return("PHONE");
		if(valueFormat == Barcode.SMS) return("SMS");
		if(valueFormat == Barcode.WIFI) return("WIFI");
		if(valueFormat == Barcode.GEO) return("GEO");
		if(valueFormat == Barcode.CONTACT_INFO) return("CONTACT_INFO");
		if(valueFormat == Barcode.CALENDAR_EVENT) return("CALENDAR_EVENT");
		return("");
	}
}
