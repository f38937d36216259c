/*
 * Collects settings for the help screen through Builder and passes them as Intent extras to
 * DTalkerHelp_MainActivity. build copies each builder value into a new instance, and getIntent
 * writes each value under a fixed extra key that the receiving activity has to read under the same
 * name. The screen is started either plainly from the application context in a new task, or for a
 * result through the stored activity with mReq as the request code.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class DTalkerHelp_Lib {

    // ログ
    private static final boolean DBG = false;

    /*
     * アクティビティ パラメータ
     */

    private String mEngine = "";
    private String mTitle = "";
    private String mContent = "";
    private String mEnc = "Auto";
    private Boolean mIsFile = false;
    private Boolean mIsWeb = false;
    private Boolean mIsClip = false;
    private Boolean mIsVertical = false;
    private int mReq = 999;
    private Boolean mIsFileSave = false;
    private boolean mIsDefTtsAvail = true;
    /*
     * フィールド
     */

    // ログ用TAG
    private static final String TAG = "DTHelpLib";

    // コンテキスト
    private Context mContext = null;
    private Activity mActivity = null;

    /**
     * コンストラクタ
     * @param builder ビルダー
     * */
    public DTalkerHelp_Lib(Builder builder) {
        // Every field is replaced by the builder's value, so the initialisers above never reach
        // the intent: an unset string becomes null, an unset flag false, and an unset req 0.
        // activity() must have been called, or mContext and mActivity are null.
        mContext = builder.context;
        mActivity = builder.activity;
        mEngine = builder.engine;
        mTitle = builder.title;
        mContent = builder.content;
        mEnc = builder.enc;
        mIsFile = builder.isFile;
        mIsWeb = builder.isWeb;
        mIsClip = builder.isClip;
        mIsVertical = builder.isVertical;
        mReq = builder.req;
        mIsFileSave = builder.isFileSave;
        mIsDefTtsAvail = builder.isDefTtsAvail;
    }


    /**
     * このメソッドを使用して、DTalkerHelp_MainActivity を起動するIntentを作成して下さい.
     *
     * @param context コンテキスト。
     * @return DTalkerHelp_MainActivity を起動するIntent。
     */
    public Intent getIntent(Context context) {
        // The Intent is built on the context passed in, not on mContext.
        Intent intent = new Intent(context, DTalkerHelp_MainActivity.class);
        intent.putExtra("_dtalker_help_engine_name_", mEngine);
        intent.putExtra("_dtalker_help_title_", mTitle);
        intent.putExtra("_dtalker_help_content_", mContent);
        intent.putExtra("_dtalker_help_url_content_enc_", mEnc);
        intent.putExtra("_dtalker_help_url_is_file_", mIsFile);
        intent.putExtra("_dtalker_help_is_web_", mIsWeb);
        intent.putExtra("_dtalker_help_is_clipboard_", mIsClip);
        // The isVertical value is sent under the rotation key.
        intent.putExtra("_dtalker_help_rotation_", mIsVertical);
        intent.putExtra("_dtalker_help_isfilesave_", mIsFileSave);
        intent.putExtra("_dtalker_help_defttsavailable_", mIsDefTtsAvail);
        // CLEAR_TOP removes any activities above an existing DTalkerHelp_MainActivity in its task
        // instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * DTalkerHelp_MainActivity を開きます。Intentの返却値設定はなし。
     *
     */
    public void startHelp_Activity() {

        Intent intent = getIntent(mContext);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is needed because mContext is the application context, and starting an activity
        // from a non-activity context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * DTalkerHelp_MainActivity を開きます。
     * Intentの返却値はActivity.onActivityResult() で受取ります。
     *
     */
    public void startHelp_ActivityForResult(){

        Intent intent = getIntent(mContext);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The result arrives in mActivity's onActivityResult with mReq as the request code.
        mActivity.startActivityForResult(intent , mReq);
    }

    /**
     * {@link DTalkerHelp_Lib}を作るBuilderクラスです。
     *
     *
     */
    public static class Builder{

        /** 既定のTTSエンジン利用可否フラグ。 */
        private boolean isDefTtsAvail;

        /** 現在のアクティビティ。 */
        private Activity activity;

        /** アプリケーションコンテキスト。 */
        private Context context;

        /** 利用する音声合成エンジン。 */
        private String engine;

        /** タイトル。 */
        private String title;

        /** コンテンツ テキスト。 */
        private String content;

        /** コンテンツ エンコーディングデータ。 */
        private String enc;

        /** ファイルフラグ。 */
        private boolean isFile;

        /** ウェブフラグ。 */
        private boolean isWeb;

        /** クリップボード　フラグ。 */
        private boolean isClip;

        /** 回転フラグ。 */
        private boolean isVertical;

        /** リクエストcode。 startActivityForResult にリクエストします。 */
        private int req;

        /** ファイル保存フラグ。 */
        private boolean isFileSave;

        /** アクティビティ。 */
        public Builder activity(Activity activity){
            this.activity = activity;
            // アプリケーションコンテキスト取得
            this.context = activity.getApplicationContext();
            return this;
        }

        /** 音声合成エンジン
         * @param engine  利用する音声合成エンジン名
         * */
        public Builder engine(String engine){
            this.engine = engine;
            return this;
        }

        /**
         * タイトルを入力します
         * @param title タイトル
         */
        public Builder title(String title){
            this.title = title;
            return this;
        }

        /**
         * コンテンツ テキストを入力します。
         * @param content コンテントのテキスト
         */
        public Builder content(String content){
            this.content = content;
            return this;
        }

        /**
         * 	コンテンツ エンコーディングデータを入力します。
         * @param enc エンコーディング
         */
        public Builder enc(String enc){
            this.enc = enc;
            return this;
        }

        /**
         * ファイルフラグを入力します。
         * @param file ファイルフラグ
         */
        public Builder isFile(boolean file){
            this.isFile = file;
            return this;
        }

        /**
         * ウェブフラグを入力します。
         * @param web ウェブフラグ
         */
        public Builder isWeb(boolean web){
            this.isWeb = web;
            return this;
        }

        /**
         * クリップボードフラグを入力します。
         * @param clip クリップボード　フラグ
         */
        public Builder isClip(boolean clip){
            this.isClip = clip;
            return this;
        }

        /**
         * 回転フラグを入力します。
         * @param vertical 回転フラグ
         */
        public Builder isVertical(boolean vertical){
            this.isVertical = vertical;
            return this;
        }

        /**
         * リクエストコードを入力します。
         * @param req リクエストcode。 startActivityForResult にリクエストします。
         */
        public Builder req(int req){
            this.req = req;
            return this;
        }

        /**
         * ファイル保存フラグを入力します。
         * @param isFileSave ファイル保存フラグ
         */
        public Builder isFileSave(boolean isFileSave){
            this.isFileSave = isFileSave;
            return this;
        }

        /**
         * 	既定のTTSエンジン利用可否フラグを入力します。
         * @param defTtsAvailable 既定のTTSエンジン利用可否フラグ
         */
        public Builder isDefTtsAvail(boolean defTtsAvailable){
            this.isDefTtsAvail = defTtsAvailable;
            return this;
        }

        public DTalkerHelp_Lib build(){
            // The builder can be reused, because build copies its values into a new object each
            // time.
            return new DTalkerHelp_Lib(this);
        }
    }


}
