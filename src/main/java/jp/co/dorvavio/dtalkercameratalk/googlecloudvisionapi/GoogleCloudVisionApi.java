/*
 * Sends one JPEG image to the Google Cloud Vision images:annotate endpoint and turns the reply
 * into a list of RecognizeWordData. jpegFileOcr decodes and rescales the file, re-encodes it as
 * JPEG and hands the bytes to executeGoogleOcrJob, which posts them through
 * executeGoogleCloudVisonApiJob and parses the body with resultGoogleDataWords. The integer mode
 * picks the feature on both sides: 0 labels, 1 text, 2 logos, 3 landmarks, 4 objects, so the
 * request and the parser must be given the same value. Errors travel through the shared mErrStr
 * field rather than as exceptions, and the last result stays in mWordsList for getWordList until
 * release clears it.
 */
package jp.co.dorvavio.dtalkercameratalk.googlecloudvisionapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.co.dorvavio.dtalkercameratalk.nttdocomo.RecognizeWordData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCloudVisionApi {

    private static final String TAG = "VisionApi";  // ログタグ
	private static final boolean DBG = false;
	private static final boolean DBG1 = false;
    // ----------------- Google API (W:-------------------------------------
    // ---------------------------------------------------------------------
    // Google Cloud Vision API URL
    private static final String URL_GOOGLE_CLOUD_VISION_API =
            "https://vision.googleapis.com/v1/images:annotate";

    private static final String CLOUD_VISION_API_KEY = "YOUR_CLOUD_VISION_API_KEY";
    private static final String ANDROID_CERT_HEADER = "X-Android-Cert";
    private static final String ANDROID_PACKAGE_HEADER = "X-Android-Package";
    // ------------------------------------------------------
    private Context         mContext;   // アクティビティコンテキスト
    /**
     * Result of the most recent jpegFileOcr call; null before any call, after release, or when
     * that call failed or found nothing.
     */
    private ArrayList<RecognizeWordData>    mWordsList = null;
    /**
     * Must be 0 for jpegFileOcr to contact the service; executeGoogleCloudVisonApiJob resets it to
     * 0 on each request.
     */
    private int             mError = 0;
    /**
     * Error text from the last request; empty means success, and executeGoogleOcrJob tests its
     * length before looking at the response, so a failure that still returns text must leave it
     * non-empty.
     */
    private String          mErrStr = "";
    /**
     * Volatile so that a write from one thread, such as stop() called from the UI, is visible to
     * another thread without locking.
     */
    private volatile boolean mStop = false;
    // ------------------------------------------------------

    // コンストラクタ
	public GoogleCloudVisionApi(Context context) {
        // アクティビティコンテキスト
        mContext = context;
        mStop = false;
        mWordsList = null;
	}

    // --------------------------------------------------------------
    // 後処理
    // --------------------------------------------------------------
    public void release(){
        // The list is cleared in place as well as dropped, so a caller still holding the reference
        // from getWordList or jpegFileOcr sees it empty.
        mStop = true;
        if (mWordsList != null){
            mWordsList.clear();
            mWordsList = null;
        }
    }

    // --------------------------------------------------------------
    // キャンセル
    // --------------------------------------------------------------
    public void stop(){
        mStop = true;
    }
    // -------------------------------------------------
    // 認識結果リスト取得
    // -------------------------------------------------
	public ArrayList<RecognizeWordData> getWordList() {
        // Returns the live field, not a copy, so a later jpegFileOcr or release call empties what
        // the caller holds.
        return mWordsList;
	}

    // -------------------------------------------------
    // DATA.CreateSystemOcrData取得
    // Google 画像検索の実行
    // -------------------------------------------------
    public ArrayList<RecognizeWordData>  jpegFileOcr(File jpegFile, int mode) {
        // Returns null when the file is missing, cannot be decoded, the request fails, the reply
        // cannot be parsed or it holds no annotations; otherwise a non-empty list that is also
        // kept in mWordsList.
        int w, h;
        if (!jpegFile.exists()) {
            return null;
        }
        // JPEGファイルから画像Bitmapデータを取得
        Bitmap bmp = BitmapFactory.decodeFile(jpegFile.getAbsolutePath());
        if (bmp == null) {
            return null;
        }
        w = bmp.getWidth();
        h = bmp.getHeight();
        // The longer side is scaled to 1024 px with the aspect ratio kept, in both directions:
        // 4032x3024 gives ratio 1024/4032 ≈ 0.254 and so 1024x768, while 800x600 is enlarged by
        // 1.28 to 1024x768.
        int size = (w > h) ? w : h;
        float ratio = 1024f/size;//縮小率
        w = (int)(w * ratio);
        h = (int)(h * ratio);
        bmp = Bitmap.createScaledBitmap(bmp, w, h, false);
        // ----- 画像ファイルデータを取得
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 re-encodes the scaled bitmap in memory; these bytes, not the original file,
        // are what gets Base64-encoded and sent.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] jpegBytes = byteArrayOutputStream.toByteArray();
        // ----- 文字認識の実行
        if (mWordsList != null) {
            // Clearing before nulling empties the list earlier callers were handed, so an old
            // result does not linger if this call fails.
            mWordsList.clear();
        }
        mWordsList = null;

        // 解析モジュールの実行
        if (mError == 0) {
            mWordsList = executeGoogleOcrJob(jpegBytes, mode);
        }
        // -----
        return mWordsList;
    }

    // --------------------------------------------------------------------
    // Google ocr の実行
    // --------------------------------------------------------------------
    private ArrayList<RecognizeWordData> executeGoogleOcrJob(byte[] buffer, int mode) {
        String  response;
        ArrayList<RecognizeWordData> words;

        // Set before the null check so a null buffer leaves an explanation behind; it is cleared
        // right after for the request to fill in.
        mErrStr = "data nothing";
        if (buffer == null) return null;
        mErrStr = "";

        // 解析モジュールの実行
        response = executeGoogleCloudVisonApiJob(buffer, mode);
        // 解析エラー
        if (mErrStr.length() > 0) {
            // The error text is checked first because a failed request can still hand back a
            // partial, non-null body.
            return null;
        }
        if (response == null) return null;
        if (response.length() == 0) return null;

        // 解析結果文字列からWordList配列を作成
        words = resultGoogleDataWords(response, mode);
        if (words == null) return null;
        // An empty list becomes null, so callers get either null or at least one entry.
        if (words.size() == 0) return null;
        return words;
    }

    // --------------------------------------------------------
    // google_vision APIの実行
    // http Post のパラメータ(JSON)は以下のとおり
    // {
    //   "requests": [       //
    //     {                 //
    //       "image": {      //
    //         "content": "y9+vv73vv73vv73vv73vv70aH1Q1670."  //
    //       },
    //       "features": [   //
    //         {
    //           "type": "LANDMARK_DETECTION" //
    //           "type": "TEXT_DETECTION"     //"LABEL_DETECTION",
    //           maxResults : 1              //result max count
    //         }
    //       ]
    //     }
    //   ]
    // }
    //  type = LANDMARK_DETECTION,LOGO_DETECTION、TEXT_DETECTION, OBJECT_LOCALIZATION
    // --------------------------------------------------------
    private String executeGoogleCloudVisonApiJob(byte[] imageData, int mode) {
        // 画像(JPEG BYTEARRAY)をBASE64に変換
        byte[] encoded = Base64.encodeBase64(imageData);
        //エラーの時はエラー文字列
        mWordsList = new ArrayList<>();
        // Together with the line above this resets shared state per request: mWordsList becomes an
        // empty list until jpegFileOcr stores the final result over it.
        mError = 0;
        // データ部分作成
        mErrStr = "";
        // data write
        String             httpMethod = "POST";
        String             urlStr;
        int                responseCode;
        StringBuffer       sb;
        HttpURLConnection  urlConnection = null;

        InputStream in = null;
        OutputStream out;
        //------------------------------------
        // The system property dtca.cloudvision.url points the request at another server.
        urlStr = System.getProperty("dtca.cloudvision.url", URL_GOOGLE_CLOUD_VISION_API) + "?" + "key=" + CLOUD_VISION_API_KEY;
        // Collects the response body; the MalformedURLException and IllegalAccessError handlers
        // replace it with an empty buffer, while an IOException keeps whatever had been read.
        sb = new StringBuffer();

        try {
            //------------------------------------
            // URLで設定されたHTTPサーバーに接続する
            // HTTPヘッダーの書き込み
            //------------------------------------
            URL url = new URL(urlStr);

            // HttpURLconnectionの宣言
            urlConnection = (HttpURLConnection) url.openConnection();

            // Request Methodの宣言
            urlConnection.setRequestMethod(httpMethod);
            // Content-Type の宣言
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Output must be enabled before connect(), since connection settings cannot be changed
            // once connected.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);  // ストリーム受信モード
            // Only connecting is limited, to 10000 ms; no read timeout is set here.
            urlConnection.setConnectTimeout(10000);

            // リクエストボディの送信
            urlConnection.connect();

            // The JSON body is streamed in pieces instead of built as one string, so the Base64
            // image goes straight from its byte array; the pieces must join into valid JSON.
            out = new BufferedOutputStream(urlConnection.getOutputStream());
            // PostするJSONのパラメータ
            // {
            //     "requests": [
            //       {
            //         "image": {
            //           "content": <Base64-encoded image data>
            //         },
            //         "features": [
            //           {
            //             "type": "TEXT_DETECTION",
            //           }
            //         ]
            //       }
            //     ]
            //  }
            //  type = LANDMARK_DETECTION,LOGO_DETECTION、TEXT_DETECTION, OBJECT_LOCALIZATION

            out.write("{\"requests\":[{\"image\":{\"content\":\"".getBytes());
            // 画像BASE64データの書き込み
            out.write(encoded);
            //
            out.write("\"},\"features\":[{\"type\":".getBytes());
            // For modes 0 to 4 exactly one branch matches and fills in the feature type; mode 0
            // also asks for a single label through maxResults. The closing string below ends the
            // feature object, the features array, the request object, the requests array and the
            // root object.
            if (mode == 4) {
                out.write("\"OBJECT_LOCALIZATION\"".getBytes());
            }
            if (mode == 3) {
                out.write("\"LANDMARK_DETECTION\"".getBytes());
            }
            if (mode == 2) {
                out.write("\"LOGO_DETECTION\"".getBytes());
            }
            if (mode == 1) {
                out.write("\"TEXT_DETECTION\"".getBytes());
            }
            if (mode == 0) {
                out.write("\"LABEL_DETECTION\",\"maxResults\":1".getBytes());
            }
            //
            out.write("}]}]}".getBytes());
            out.flush();
            // Closing the stream ends the request body; the response code is read only after that.
            out.close();

            // --------------------------------------------------------------------
            // --- レスポンスコードチェック
            responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // HTTPサーバーからのレスポンスがOK以外なら
                // InputStreamを取得すると例外が発生するので、ここで確認しておく
                Log.e(TAG, "urlConnection response error message=" + urlConnection.getResponseMessage());
                // Returns null rather than an empty string; executeGoogleOcrJob treats both as
                // failure.
                return null;
            }

            // --------------------------------------------------------------------
            // --- Responseを取得
            // --------------------------------------------------------------------
            // InputstreamからResponseを読み取るメソッド InputStreamを取得
            in = urlConnection.getInputStream();
            if (in != null) {
                // readLine drops line breaks, so the body is joined into one line, which JSON
                // parsing does not need.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                mErrStr = "";
            }
        } catch (MalformedURLException e) {
            // URL URLCollect不正
            mErrStr = "通信できませんでした。" + e.toString();
            sb = new StringBuffer();
            Log.e(TAG, "MalformedURLException:" + e.toString());
        } catch (java.io.IOException e) {
            // Unlike the other handlers this one keeps sb, so a partly read body may be returned;
            // the non-empty mErrStr is what makes the caller discard it. The error stream is
            // logged as an object, not as its text.
            mErrStr = "通信できませんでした。" + e.toString();
            Log.e(TAG, "IOException:" + e.toString() + ":" + urlConnection.getErrorStream() + ":" + urlConnection.getHeaderFields());
        } catch (java.lang.IllegalAccessError e) {
            mErrStr = "通信できませんでした。" + e.toString();
            sb = new StringBuffer();
            Log.e(TAG, "IllegalAccessError:" + e.toString());
        } finally {
            // Cleanup exceptions are swallowed so they cannot replace the value returned below.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ee) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ee) {
                }
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // 返送されたJSONメッセージをRecognizeWordDataの配列に変換
    //
    // {
    //   "responses": [           //レスポンス
    //     {                      //レスポンス1個目
    //       "textAnnotations": [ //配列
    //         {
    //           "description:"テキスト",         //テキスト
    //             "language":"jpn",
    //           "boundingPoly": {
    //             "vertices": [   //座標四角形4頂点配列
    //               {             //頂点1
    //                  "x": "19":     //X座標
    //                  "y": "23":     //y座標
    //               },
    //               {},{},{}      //頂点2、3、4
    //             ]
    //           }
    //         },
    //         {},{},	...			// 文字列配列2、3、...
    //       ]						//
    //     }                       //
    //   ]                         //
    // }                           //
    // --------------------------------------------------------------------
    private ArrayList<RecognizeWordData>  resultGoogleDataWords(String response, int mode) {
        ArrayList<RecognizeWordData> words;
        float score;
        String catStr;
        String text;
        int    i, n, x1, y1, x2, y2;

        // The list is returned empty when responses is an empty array, and null on any
        // JSONException, including a reply without the annotation array for the chosen mode.
        words = new ArrayList<>();
        //-----
        JSONArray wordsJson;
        JSONArray descJson;
        JSONArray vertcsJson;
        JSONObject descObject;	//各row
        JSONObject subJsonObject;	//各row

        try {
            // Parent Json
            JSONObject json = new JSONObject(response);
            wordsJson = json.getJSONArray("responses");
            n = wordsJson.length();
            if (n > 0) {
                // Only the first response is read, because the request holds exactly one image.
                descObject = wordsJson.getJSONObject(0);
                descJson = null;
                if (mode == 0) {
                    //--ラベル検索の場合
                    descJson = descObject.getJSONArray("labelAnnotations");
                }
                if (mode == 1) {
                    //--テキスト検出の場合
                    descJson = descObject.getJSONArray("textAnnotations");
                }
                if (mode == 2) {
                    //--ロゴ検出の場合
                    descJson = descObject.getJSONArray("logoAnnotations");
                }
                if (mode == 3) {
                    //--ランドマーク検出の場合
                    descJson = descObject.getJSONArray("landmarkAnnotations");
                }
                if (mode == 4) {
                    //--物体検出の場合
                    descJson = descObject.getJSONArray("localizedObjectAnnotations");
                }
                //
                // Loop of indexes
                n = descJson.length();
                // Each coordinate is assigned afresh before use; entries in modes 0 and 4, or with
                // fewer than three vertices, get no rectangle.
                x1 = y1 = x2 = y2 = 0;
                for (i = 0; i < n; i++) {
                    // ---------- RecognizeWordDataを作成
                    RecognizeWordData word = new RecognizeWordData();
                    // 類似度
                    score = 100;
                    word.setScore(score);
                    catStr = "";
                    word.setCategory(catStr);
                    //
                    subJsonObject = descJson.getJSONObject(i);
                    //テキスト (物体検出では name)
                    text = subJsonObject.getString(mode == 4 ? "name" : "description");
                    word.setText(text);
                    // ランドマーク、ロゴ、テキスト検出のみの場合座標を取得
                    if (mode == 1
                            || mode == 2
                            || mode == 3) {
                        //words.boundingPoly.vertices配列
                        descObject = subJsonObject.getJSONObject("boundingPoly");
                        vertcsJson = descObject.getJSONArray("vertices");
                        // Vertex 0 and vertex 2 are taken as opposite corners, so at least three
                        // are needed; vertices (19,23),(120,23),(120,60),(19,60) give
                        // Rect(19,23,120,60).
                        if (vertcsJson.length() > 2) {
                            // 頂点1と頂点3の座標、取得できなければ0
                            descObject = vertcsJson.getJSONObject(0);
                            try {
                                x1 = descObject.getInt("x");
                            } catch (Exception e) {
                                // A missing or non-numeric coordinate becomes 0 instead of failing
                                // the entry.
                                x1 = 0;
                            }
                            try {
                                y1 = descObject.getInt("y");
                            } catch (Exception e) {
                                y1 = 0;
                            }
                            descObject = vertcsJson.getJSONObject(2);
                            try {
                                x2 = descObject.getInt("x");
                            } catch (Exception e) {
                                x2 = 0;
                            }
                            try {
                                y2 = descObject.getInt("y");
                            } catch (Exception e) {
                                y2 = 0;
                            }
                            word.setRectangle(new Rect(x1, y1, x2, y2));
                        }
                    }
                    words.add(word);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException:" + e.toString());
            // Entries already collected are dropped; executeGoogleOcrJob then returns null.
            words = null;
        }
        return words;
    }
}
