/*
 * Runs a camera frame through a TensorFlow object detector and builds a Japanese sentence naming
 * what was found and where. detectTF crops the frame to a centred square, scales it to 300x300 and
 * rotates it for the device orientation, then hands it to tfDetect. tfDetect keeps detections at
 * or above mDetectOrder, stores their boxes in mRcList, and asks ObjectPositionDetect for each
 * one's position and size. When an object is large enough, a 224x224 copy of the whole input goes
 * to the image classifier, and its first label is appended to the sentence. detectTF then scales
 * the stored boxes by the crop factor and passes them to the listener; both models are built in
 * the constructor and closed by release.
 */
package jp.co.dorvavio.dtalkercameratalk.tensorflow;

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

public class TensorFlow_DetectThread {
    private static final String TAG = "Tens_thread";
    private static final boolean DBG = false;

    /**
     * Confidence threshold used by tfDetect; the constructor and setDetectOrder overwrite it, and
     * any level outside 0 to 2 leaves the current value.
     */
    private float mDetectOrder = 0.6f; //通常はこのレベル

    //Tensorflow　Detection 関係
    private static final int TF_OD_API_INPUT_SIZE = 300; //物体検出モデルの入力サイズ
    private static final String TF_OD_API_MODEL_FILE =
            "file:///android_asset/ssd_mobilenet_v1_android_export.pb";
    private static final String TF_OD_API_LABELS_FILE =
            "file:///android_asset/coco_labels_list.txt";

    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.6f;
    private boolean mPositionReport = true;
    private ObjectPositionDetect mObjPos = null;

    /**
     * Boxes from the latest tfDetect call, in 300x300 model-input coordinates. detectTF rescales
     * these same Rect objects in place, so getResultRect returns scaled boxes once detectTF has
     * run. It is null when nothing passed the threshold.
     */
    private List<Rect> mRcList = null;

    private Classifier mDetector;

    private Context mContext;
    private TfListener mTfListener = null;

    //Tensorflow　Classifier 関係
    private Classifier mClassifier; //大きく写った物体は画像認識に回す


    // Inception 画像分類モデルの設定
    private static final int INPUT_SIZE = 224;
    private static final int IMAGE_MEAN = 117;
    private static final float IMAGE_STD = 1;
    private static final String INPUT_NAME = "input";
    private static final String OUTPUT_NAME = "output";
    private static final String MODEL_FILE = "file:///android_asset/tensorflow_inception_graph.pb";
    private static final String LABEL_FILE =
            "file:///android_asset/imagenet_comp_graph_label_strings.txt";

    /**
     * The list handed over may be null when no object was detected.
     */
    public interface  TfListener{
        public void onRectDraw(List<Rect> lst); //領域を見つけたときにそれを外部に送出する
    }

    public TensorFlow_DetectThread(Context context, int detect_level){
        this.mContext = context;

        // These values differ from setDetectOrder for levels 0 and 2 (0.7 here against 0.8 there,
        // and 0.5 against 0.4).
        if( detect_level == 0 )mDetectOrder = 0.70000005f;
        if( detect_level == 1 )mDetectOrder = 0.6f;
        if( detect_level == 2 )mDetectOrder = 0.5f;


        // If create throws, the remaining model fields stay null. tfDetect then returns "" when
        // mDetector is null, and the classifier step is skipped when mClassifier is null.
        try {

            mDetector =
                    TensorFlowObjectDetectionAPIModel.create(
                            mContext.getAssets(),
                            TF_OD_API_MODEL_FILE,
                            TF_OD_API_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE);

            //////////////////////////////////////////////////////////////////////////////////
            //
            // Classifier 認識系の物体認識
            //
            //////////////////////////////////////////////////////////////////////////////////

            mClassifier = TensorFlowImageClassifier.create(
                    mContext.getAssets(),
                    MODEL_FILE,
                    LABEL_FILE,
                    INPUT_SIZE,
                    IMAGE_MEAN,
                    IMAGE_STD,
                    INPUT_NAME,
                    OUTPUT_NAME);


        } catch (final IOException e) {
            Log.e(TAG, "Exception initializing classifier!", e);
            Toast.makeText(
                    mContext,
                    "Classifier could not be initialized",
                    Toast.LENGTH_SHORT)
                    .show();
        }

    }

    public void setOnTfListener(TfListener lis){
        this.mTfListener = lis;
    }

    public void setDetectOrder(int num) {
        if( num == 0 )mDetectOrder = 0.8f;
        if( num == 1 )mDetectOrder = 0.6f;
        if( num == 2 )mDetectOrder = 0.40000004f;
    }

    public void setPositionReport(boolean flag){
        mPositionReport = flag;
    }

    public void release(){
        if( mDetector != null )mDetector.close();
        if( mClassifier != null )mClassifier.close();
    }

    //Tensorflow　物体検出　Full-hd,16:9や1200×1024などの画像をTF画像分析に掛ける前処理
    public String detectTF(Bitmap data,int orientation) {
        String tface_msg = null;

        int w = data.getWidth();
        int h = data.getHeight();

        int tf_img_size    = TF_OD_API_INPUT_SIZE; //ここを大きくすると正確に物体の大きさが描画されないおそれあり
        int trim;
        float scale = 1; //縮小率
        int off_x = 0;
        int off_y = 0;
        //短い辺に合わせて中央の正方形を切り出す
        if( w < h ){
            trim  = w;
            off_y = (h-w)/2;
        }else{
            trim  = h;
            off_x = (w-h)/2;
        }
        //画像分析の前処理　タブレット画像対応版
        Bitmap cropped = Bitmap.createBitmap(data, off_x, off_y, trim, trim); //画像を上下左右を中心に維持する
        Bitmap tf_in = Bitmap.createScaledBitmap(cropped, tf_img_size, tf_img_size, false); //それを上記のサイズに縮小。
        // Recycled only when it is a separate bitmap, so the caller's frame and the bitmap still
        // in use survive.
        if (cropped != data && cropped != tf_in) cropped.recycle(); // 元の画像や同じ画像は解放しない
        scale = (float)trim / (float)tf_img_size; //　w / 300とかに

        // Orientation 0 rotates by -90, 180 by 90 and 270 by 180; 90 or any other value leaves the
        // image unrotated. Rotating a square keeps it 300x300.
        int del_degree = 0;
        if(orientation == 0 )del_degree   = -90;
        if(orientation == 180 )del_degree = 90;
        if(orientation == 270 )del_degree = 180;

        if (del_degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(del_degree);
            //rotate image with new matrix
            Bitmap rotated = Bitmap.createBitmap(tf_in, 0, 0, tf_in.getWidth(), tf_in.getHeight(), matrix, true);
            if (tf_in != data) tf_in.recycle();
            tf_in = rotated;
        }

        tface_msg = tfDetect(tf_in, orientation);
        // Only the recognitions' boxes and text are used after detection, so the model input can
        // be freed here.
        if (tf_in != data) tf_in.recycle();

        List<Rect> lst = getResultRect(); //判定した枠を取得する
        if( lst != null ){
            // Only the scale factor is applied: off_x/off_y are not added and the rotation is not
            // undone. The boxes therefore refer to the rotated trim-sized square; for example,
            // left 100 becomes 360 with scale 3.6.
            for( Rect r: lst ){
                //縮小率を戻す
                r.top = (int)(r.top* scale ) + 0;
                r.bottom = (int)(r.bottom* scale ) + 0;
                r.left = (int)(r.left* scale ) + 0;
                r.right = (int)(r.right* scale ) + 0;
            }
        }
        if( mTfListener != null )mTfListener.onRectDraw(lst);

        return tface_msg;
    }

    public List<Rect> getResultRect(){
        return mRcList;
    }

    /**
     * Expects the 300x300 square prepared by detectTF; box coordinates and the sizes passed to
     * ObjectPositionDetect come from this bitmap.
     */
    public String tfDetect(Bitmap data,int orientation) {
        //        Tensorflow 物体検出
        if( mDetector == null ) {
            return "";
        }

        final List<Classifier.Recognition> results = mDetector.recognizeImage(data);

        List<Classifier.Recognition> mappedRecognitions = new LinkedList<Classifier.Recognition>();
        for (final Classifier.Recognition result : results) {
            final RectF location = result.getLocation();
            if (location != null && result.getConfidence() >= mDetectOrder) {
                result.setLocation(location);
                mappedRecognitions.add(result);
            }
        }

        String res_msg = ""; //物体検出した結果
        Bitmap picode = null;
        // Cleared first so a frame with no detections does not leave the previous frame's boxes in
        // place.
        mRcList = null;
        if (mappedRecognitions.size() > 0) {
            if(mObjPos == null){
                mObjPos = new ObjectPositionDetect();
            }

            StringBuilder build = new StringBuilder();
            int loc_no = 0; //物体の位置番号を示す
            int size_cnt = mappedRecognitions.size();
            mRcList = new ArrayList<Rect>();
            for(Classifier.Recognition rec : mappedRecognitions){
                Rect rc = new Rect();
                RectF loc = rec.getLocation();
                loc.round(rc);
                mRcList.add(rc);

                String title = rec.getTitle();
                // Objects after the first are joined with "と、" and a newline.
                if( loc_no > 0 ){
                    build.append("と、\n");
                }

                mObjPos.detectPos(rec.getLocation(), data.getWidth(), data.getHeight(),0);
                String pos = mObjPos.getObjectPosition();
                int obj_size = mObjPos.getObjectSize();

                // With exactly one object, the classifier runs when its size exceeds 10; with
                // several, only a size above 50 triggers it. For example, a lone object of size 30
                // is classified, but two objects of size 30 are not.
                int max_size = 50;
                if( size_cnt == 1 && obj_size > 10 ) max_size = 10;


                if( obj_size > max_size ){
                    RectF rcf = rec.getLocation();
                    float x = rcf.left;
                    float y = rcf.top;
                    float w = (int)rcf.width();
                    float h = (int)rcf.height();

                    if( w > h ){
                    }
                    // Scales the whole detector input, not the object's box. If several objects
                    // qualify, the last one's bitmap is what gets classified.
                    picode = Bitmap.createScaledBitmap(data, INPUT_SIZE, INPUT_SIZE, false);
                }
                if(mPositionReport) {
                    build.append(pos + "に、");
                }
                build.append(title);
                loc_no++;
            }
            // Without a classifier result, the sentence ends with a full-width space.
            res_msg = build.toString() + "　";
            if(picode != null && mClassifier != null){
                final List<Classifier.Recognition> results2 = mClassifier.recognizeImage(picode);

                if( results2.size() > 0 ) {
                    Classifier.Recognition r = results2.get(0);
                    String title = r.getTitle();
                    if(DBG)Log.d(TAG,"ファイナルテスト title "+title);
                    if( !"".equals(title)){
                        // Rebuilds the message from the builder, dropping that trailing space, and
                        // appends "おそらく" with the classifier's first label. An empty label keeps
                        // the detector-only sentence.
                        res_msg = build.toString()+"、おそらく、"+title;
                    }
                }
            }
        }
        // Returns "" when no detection passed the threshold.
        if(!res_msg.equals("")) {
            return res_msg;
        }else{
            return "";
        }

    }



}
