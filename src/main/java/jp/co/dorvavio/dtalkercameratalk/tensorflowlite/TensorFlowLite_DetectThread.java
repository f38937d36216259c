/*
 * Runs a camera frame through a TensorFlow Lite object detector and, when one object dominates,
 * through an image classifier, and builds a Japanese description plus rectangles and word data for
 * a listener. The constructor loads both models from assets. detectTFL crops the frame to a
 * centred square, scales it to 300x300 and rotates it for the device orientation. It then calls
 * tflDetect and scales the resulting boxes back to the square's pixel size before passing them to
 * the TflListener. tflDetect rebuilds the shared mRcList and mWordsList fields on every call, so
 * they may be read only after it returns.
 */
package jp.co.dorvavio.dtalkercameratalk.tensorflowlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.dorvavio.dtalkercameratalk.nttdocomo.RecognizeWordData;
import jp.co.dorvavio.dtalkercameratalk.tensorflow.ObjectPositionDetect;

public class TensorFlowLite_DetectThread {

    private Context mContext = null ;
    private static final String TAG = "TFL_thread";
    /**
     * Confidence threshold that tflDetect applies to detector results; order values other than 0,
     * 1 and 2 leave the current value unchanged.
     */
    private float mDetectOrder = 0.6f ;
    private static final boolean DBG = false ;
    private Classifier mDetector = null ;
    private Classifier mClassifier = null ;

    private static final int TF_OD_API_INPUT_SIZE = 300;
    private static final boolean TF_OD_API_IS_QUANTIZED = true;
    private static final String TF_OD_API_MODEL_FILE = "detect.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/coco_labels_list.txt";
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.6f;
    private static final String LABEL_FILE = "labels_mobilenet_quant_v1_224.txt";
    private static final int IMAGE_MEAN = 117;
    private static final float IMAGE_STD = 1.0f;
    private static final String OUTPUT_NAME = "output";
    private static final String INPUT_NAME = "input";
    private static final int INPUT_SIZE = 224;
    private static final String MODEL_FILE = "mobilenet_quant_v1_224.tflite";

    private static final DetectorMode MODE = DetectorMode.TF_OD_API;

    private boolean mPositionReport = true ;
    private ObjectPositionDetect mObjPos = null ;
    private List<Rect>mRcList = null ;
    private List<RecognizeWordData> mWordsList = null ;

    /**
     * Order 0 maps to about 0.7, 1 to 0.6 and 2 to 0.5. If either model throws IOException, a
     * toast is shown and the model that failed stays null; tflDetect returns "" while mDetector is
     * null.
     */
    public TensorFlowLite_DetectThread(Context context, int order) {
        mContext = context ;

        switch (order){
            case 0:
                mDetectOrder = 0.70000005f ;
                break ;
            case 1:
                mDetectOrder = 0.6f ;
                break ;
            case 2:
                mDetectOrder = 0.50f ;
                break ;
        }

        try {
            mDetector = TFLiteObjectDetectionAPIModel.create(
                    mContext.getAssets(),
                    TF_OD_API_MODEL_FILE,
                    TF_OD_API_LABELS_FILE, TF_OD_API_INPUT_SIZE,
                    TF_OD_API_IS_QUANTIZED);

            mClassifier = TFLiteImageClassifier.create(mContext.getAssets(), MODEL_FILE, LABEL_FILE, INPUT_SIZE
            );

        } catch (final IOException e) {
            Log.e(TAG,"Exception initializing classifier!" , e);
            Toast toast = Toast.makeText(
                    mContext,
                    "Classifier could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    //-----------------------------------------------------------------
    // 認識完了時のリスナー
    //-----------------------------------------------------------------
    public interface TflListener {

        //
        // 認識完了時の矩形データのコールバック
        //
        void onRectDraw(List<Rect> rclist);
        //
        // 認識完了時の認識データとテキスト群コールバック
        //
        void onFound(List<RecognizeWordData> wordsList);
    }

    private enum DetectorMode {
        TF_OD_API
     };
    private TflListener mTflListener = null ;


    public void setOnTflListener(TflListener listener){
        mTflListener = listener;
    }

    /**
     * Uses a wider range than the constructor: order 0 gives 0.8 and order 2 about 0.4, so the
     * same order value gives a different threshold after this call.
     */
    public void setDetectOrder(int order){
        switch (order){
            case 0:
                mDetectOrder = 0.8f ;
                break ;
            case 1:
                mDetectOrder = 0.6f ;
                break ;
            case 2:
                mDetectOrder = 0.40000004f ;
                break ;
        }
    }

    public void setPositionReport(boolean report) {
        mPositionReport = report;
    }

    //
    // リリース処理
    //
    public void release(){
        if(mDetector != null)mDetector.close();
        if(mClassifier != null)mClassifier.close();
    }

    //
    // TensorFlow Lite 認識処理
    //
    public String detectTFL(Bitmap bitmap,int rotate){

        // 正方形 bitmap 変換
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;
        // Takes the centred square of the shorter side, e.g. 640x480 gives x=80, y=0 and w=h=480.
        if (width < height) {
            y = (height - width) / 2;
            h = width;
        } else {
            x = (width - height) / 2;
            w = height;
        }
        Bitmap squareBitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
        Bitmap croppedBitmap = Bitmap.createScaledBitmap(squareBitmap, TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, false);
        // Both hand back their source when it needs no change; the caller's bitmap is never recycled.
        if (squareBitmap != bitmap && squareBitmap != croppedBitmap) squareBitmap.recycle();
        // Factor from detector coordinates back to the square crop, e.g. 480/300 = 1.6.
        float deltaZoomBit = ((float)w)/((float)TF_OD_API_INPUT_SIZE) ;
        int rotateDegree = 0 ;
        // Device rotation 0 turns the image by -90, 180 by 90 and 270 by 180; 90 and any other
        // value leave it unrotated.
        if(rotate == 0 )rotateDegree = -90 ;
        if(rotate == 180 )rotateDegree = 90 ;
        if(rotate == 270 )rotateDegree = 180 ;
        if(rotateDegree != 0 ){
            // 回転
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegree);
            Bitmap rotateedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0,croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, true);
            if (croppedBitmap != bitmap) croppedBitmap.recycle();
            croppedBitmap = rotateedBitmap ;
        }

        // 認識実行
        String detString = tflDetect(croppedBitmap,rotate);
        if (croppedBitmap != bitmap) croppedBitmap.recycle();

        // 矩形とテキスト配列の座標を縮尺もとに戻す
        if(mRcList != null) {
            // Each box is scaled in place, e.g. left 100 becomes 160 with factor 1.6; the result
            // is relative to the square crop, not the full frame.
            for( Rect rc : mRcList){
                rc.top = (int)(rc.top * deltaZoomBit) ;
                rc.bottom = (int)(rc.bottom * deltaZoomBit) ;
                rc.left = (int)(rc.left * deltaZoomBit) ;
                rc.right = (int)(rc.right * deltaZoomBit) ;
            }
        }
        if(mWordsList != null) {
            for (RecognizeWordData word : mWordsList){
                // Word rectangles are separate copies of the mRcList boxes, so scaling both lists
                // scales no Rect twice; entries without a rectangle are skipped.
                Rect rc = word.getRectangle() ;
                if( rc != null ) {
                    int top = (int)(rc.top * deltaZoomBit);
                    int bottom = (int)(rc.bottom * deltaZoomBit);
                    int left = (int)(rc.left * deltaZoomBit);
                    int right = (int)(rc.right * deltaZoomBit);
                    rc = new Rect(left,top,right,bottom);
                    word.setRectangle( rc );
                }
            }
            if( DBG ) {
                for (RecognizeWordData word : mWordsList) {
                    Rect rc = word.getRectangle();
                    if (rc != null) {
                        Log.i(TAG,"rect t:" + rc.top + " l:" + rc.left + " r:" + rc.right + " b:" + rc.bottom);
                    }else{
                        Log.i(TAG,"rect null");
                    }
                }
            }
        }
        // Both callbacks fire only when at least one detection passed the threshold, because
        // mRcList is null otherwise.
        if( mTflListener != null ){
            if(mRcList != null) {
                mTflListener.onRectDraw(mRcList);
                mTflListener.onFound(mWordsList);
            }
        }
        return detString ;
    }

    //
    // TensorFlow Lite 認識処理
    //
    public String tflDetect(Bitmap bitmap,int rotate){
        int i = 0,symbol_count ;
        // Returns an empty string without touching the shared lists when the detector failed to
        // load.
        if( mDetector == null ) {
            return "";
        }

        final List<Classifier.Recognition> results = mDetector.recognizeImage(bitmap);
        List<Classifier.Recognition> mappedRecognitions = new LinkedList<Classifier.Recognition>();

        float minimumConfidence = mDetectOrder ;

        // 結果から信頼度の閾値を超えているのデータを抽出
        for (final Classifier.Recognition result : results) {
            final RectF location = result.getLocation();
            // Keeps only results that have a location and reach mDetectOrder; setLocation stores
            // the same RectF back.
            if (location != null && result.getConfidence() >= minimumConfidence) {
                result.setLocation(location);
                mappedRecognitions.add(result);
            }
        }

        // 全ての結果を集計
        String contentDescription = "" ;
        symbol_count = 0 ;
        String obiectImgName = "" ;
        Bitmap croppedBitmap = null ;
        // Cleared before filling so that a frame with no hits leaves null lists instead of the
        // previous frame's results.
        mRcList = null ;
        mWordsList = null ;

        if( mappedRecognitions.size() > 0 ){

            if(mObjPos == null)mObjPos = new ObjectPositionDetect() ;
            StringBuilder builder=new StringBuilder();
            int objectSize = 0 ;
            String objectPosition ;

            symbol_count = mappedRecognitions.size() ;
            mRcList = new ArrayList<>();
            mWordsList = new ArrayList<>();

            for (final Classifier.Recognition recognition : mappedRecognitions) {

                Rect rc = new Rect() ;
                RecognizeWordData words = new RecognizeWordData() ;
                // Rounds the floating-point box to whole pixels in the 300x300 detector space.
                recognition.getLocation().round(rc) ;

                String itemName = recognition.getTitle() ;
                mRcList.add(rc) ;
                words.setRectangle(new Rect(rc));
                words.setItemName(itemName);

                // Joins items with "と、" and a newline, starting from the second item.
                if( i > 0 ){
                    builder.append("と、\n" );
                }

                // Position text and size for this box are taken from ObjectPositionDetect,
                // measured against the detector bitmap.
                mObjPos.detectPos(recognition.getLocation(),
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        0 );

                objectPosition = mObjPos.getObjectPosition();
                objectSize = mObjPos.getObjectSize() ;

                words.setText(objectPosition);
                words.setScore(recognition.getConfidence());
                mWordsList.add(words);

                // 単一の物体でサイズが10%より大きい場合、またはサイズが50%より大きい場合、追加で画像認識を実施
                if( (symbol_count == 1     && objectSize > 10) ||
                    objectSize > 50   ) {
                    // Builds a square from the shorter side of the box, capped at 224 and clipped
                    // to the bitmap. For example, a 120x80 box at (50,60) gives an 80x80 crop.
                    // When several objects qualify, the last one's crop and name are used.
                    RectF trackedPos = recognition.getLocation();
                    int x = (int) trackedPos.left;
                    int y = (int) trackedPos.top;
                    int rectWidth = (int) trackedPos.width();
                    int rectHeight = (int) trackedPos.height();
                    if (rectWidth > rectHeight) rectWidth = rectHeight;
                    if (rectHeight > rectWidth) rectHeight = rectWidth;
                    if (rectWidth > INPUT_SIZE) {
                        rectHeight = rectWidth = INPUT_SIZE;
                    }
                    if (x + rectWidth > bitmap.getWidth()) {
                        rectWidth = bitmap.getWidth() - x;
                    }
                    if (y + rectHeight > bitmap.getHeight()) {
                        rectHeight = bitmap.getHeight() - y;
                    }
                    // A box with a negative left or top edge gets no crop.
                    if (x >= 0 && y >= 0) {
                        // オブジェクトを切り出す
                        Bitmap trackedBitmap = Bitmap.createBitmap(bitmap, x, y, rectWidth, rectHeight, null, true);
                        croppedBitmap = Bitmap.createScaledBitmap(trackedBitmap, INPUT_SIZE, INPUT_SIZE, false);
                        obiectImgName = itemName;
                    }
                }
                // When position reporting is off, only item names are spoken.
                if(mPositionReport)builder.append( objectPosition + "に、");
                builder.append(itemName);
                i++ ;
            }

            // A full-width space ends the plain description.
            contentDescription = builder.toString() + "　" ;

            // オブジェクト画像に処理を行う
            if( croppedBitmap != null) {
                if (mClassifier != null) {
                    final List<Classifier.Recognition> resultsImg = mClassifier.recognizeImage(croppedBitmap);
                    if (resultsImg.size() > 0) {
                        final Classifier.Recognition result = resultsImg.get(0);
                        final String text = result.getTitle();
                        // The classifier's top label is added as "おそらく" only when it differs from
                        // the detector's label for the cropped object; this version has no
                        // trailing space.
                        if (!obiectImgName.equals(text)) {
                            contentDescription = builder.toString() + "\nおそらく、" + text;
                        }
                    }
                    croppedBitmap.recycle();
                }
            }

            // A summary entry holding the whole description goes first, ahead of the per-object
            // entries.
            RecognizeWordData words = new RecognizeWordData() ;
            words.setItemName(contentDescription);
            mWordsList.add(0,words);
        }

        if(!contentDescription.equals("")) {
            return contentDescription;
        }else{
            return "";
        }
    }

    //
    // TensorFlow Lite 画像識別処理
    //
    private String classfierImage( Bitmap bitmap , int rotate){

        // 正方形 bitmap 変換
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;
        if (width < height) {
            y = (height - width) / 2;
            h = width;
        } else {
            x = (width - height) / 2;
            w = height;
        }
        Bitmap squareBitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
        // Scaled to the classifier's 224 input instead of the detector's 300.
        Bitmap croppedBitmap = Bitmap.createScaledBitmap(squareBitmap, INPUT_SIZE, INPUT_SIZE, false);
        squareBitmap.recycle();
        int rotateDegree = 0 ;
        if(rotate == 0 )rotateDegree = -90 ;
        if(rotate == 180 )rotateDegree = 90 ;
        if(rotate == 270 )rotateDegree = 180 ;
        if(rotateDegree != 0 ){
            // 回転
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegree);
            Bitmap rotateedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0,croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, true);
            croppedBitmap.recycle();
            croppedBitmap = rotateedBitmap ;
        }

        String ret = "";
        mRcList = new ArrayList<>();
        mWordsList = new ArrayList<>();
        if( croppedBitmap != null ) {
            if( mClassifier != null ) {
                final List<Classifier.Recognition> results = mClassifier.recognizeImage(croppedBitmap);
                if( results.size() > 0 ){
                    final Classifier.Recognition result = results.get(0);
                    final String text = result.getTitle();
                    ret = text ;
                    // 矩形
                    Rect rc = new Rect(x,y,w,h) ;
                    RecognizeWordData words = new RecognizeWordData() ;
                    mRcList.add(rc) ;
                    words.setRectangle(new Rect(rc));
                    words.setItemName(text);
                    mWordsList.add(words) ;
                }
                croppedBitmap.recycle();
            }
        }
        if(!ret.equals("")) {
            return ret;
        }else{
            return "";
        }
    }

}
