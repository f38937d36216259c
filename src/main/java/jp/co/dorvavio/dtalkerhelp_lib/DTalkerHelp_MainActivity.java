package jp.co.dorvavio.dtalkerhelp_lib;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the button listener so that hover and single-tap events from DTalkerHelp_Button views
 * arrive here. Button actions are funnelled through mHandler, so UI changes and TTS calls run on
 * the main thread.
 */
public class DTalkerHelp_MainActivity extends AppCompatActivity implements DTalkerHelp_Button.OnDtalkerHelp_ButtonListener {
    private static final String TAG = "DTHELP";
    private static final boolean DBG = false;
    private static final boolean DBG1 = false;
    private static final boolean DBG2 = false;

    /**
     * Intent extra keys read in onCreate. HELP_FILE holds a URL when HELP_ISWEB is set, a file
     * path when HELP_ISFILE is set, and otherwise the help text itself; HELP_ENC is passed to
     * readFile, where null, empty or "Auto" selects auto-detection.
     */
    public static final String HELP_TITLE          = "_dtalker_help_title_";       //ヘルプのタイトル
    public static final String HELP_FILE           = "_dtalker_help_content_";     //ヘルプ文字列またはファイル名
    public static final String HELP_ENC            = "_dtalker_help_url_content_enc_"; //ファイルのエンコーディング
    public static final String HELP_ISFILE         = "_dtalker_help_url_is_file_";     //HELP_FILEはファイル名か否か
    public static final String HELP_ISWEB          = "_dtalker_help_is_web_";          //Webページか
    public static final String HELP_ENGINE_NAME    = "_dtalker_help_engine_name_";     //使用するTtsエンジン
    public static final String HELP_ISFILESAVE     = "_dtalker_help_isfilesave_";      //保存可能か
    public static final String HELP_ISCLIPBOARD    = "_dtalker_help_is_clipboard_";    //クリップボードから読み込むか
    public static final String HELP_IS_DEF_TTS_AVAIL    = "_dtalker_help_defttsavailable_";  // デフォルトTTSを可用性有無

    /**
     * When true, onCreate locks the activity to portrait orientation.
     */
    public static final String HELP_ROTATION   = "_dtalker_help_rotation_"; // 画面回転モード（横モード）を縦モードに変更

    /**
     * Handler message used after a restore or restart; the handler reposts it every 100 ms until
     * mTtsReady becomes true and then calls play_btn.
     */
    private static final int RESTART_TTS = 23;

    /**
     * When false, selectTts lists only engines under the library's own package prefix and leaves
     * out the system default engine.
     */
    private boolean mIsDefTtsAvail = true;

    /**
     * BUTTON_UP carries the tapped view's id in msg.obj; the handler maps that id to the matching
     * *_btn method.
     */
    private static final int BUTTON_DOWN = 10;      //ハンドラのコマンド　押し始め
    private static final int BUTTON_UP = 11;        //ハンドラのコマンド　離した後

    /**
     * PLAY_STOP's arg1 tells the handler which end was reached: 0 for the end going forward
     * (jump-down disabled), 1 for the start going back (back and jump-up disabled).
     */
    private static final int PLAY_STOP  = 1;    //ハンドラのコマンド　再生停止
    private static final int REFORM_TEXT_DONE = 2;  //変換終了時

    /**
     * TTS_PLAY_NEXT forwards arg1 to next_btn as its mode: 0 advances to the next piece, 1 rereads
     * the current one.
     */
    private static final int TTS_PLAY_NEXT = 6;     //自動でTTSを再生させる
    private static final int TTS_READY_MESSAGE = 7; //メッセージループ完了
    private static final int TTS_AGAIN_NEXT = 12;   //自動でTTSを再生させる（３段階読み）
    private static final int TTS_CHANGE     = 8;    //TTS変更（設定画面より）
    private static final int MARKET = 9;            //マーケット起動

    private static final int CLIPBOARD_TIMER = 20; // クリップボード監視タイマー
    private static final int CLIPBOARD_CHECK = 21; // クリップボード監視処理
    private static final int CLIPBOARD_SPEAK = 22; // 新たなクリップボードデータの読み上げ

    private static final int MP = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WP = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * The play button's label doubles as its state: play_btn compares the label with PLAY or STOP
     * to decide whether to start or stop, so these strings must match exactly what is set on the
     * button.
     */
    private static final String PLAY = "読上げ\n開始";
    private static final String STOP = "読上げ\n停止";
    /**
     * The link button cycles LINE, BUNSETU, CHAR (speaking modes 0, 1, 2); it shows LINK instead
     * while the current web sentence carries an href, and the *HELP strings become its content
     * description.
     */
    private static final String LINE = "句読点";
    private static final String LINEHELP = "現在句読点読みです";
    private static final String BUNSETU = "文節";
    private static final String BUNSHELP = "現在文節読みです";
    private static final String CHAR = "１文字";
    private static final String CHARHELP = "現在１文字読みです";
    private static final String LINK = "リンク";
    private static final String LINKHELP = "リンクボタン";

    /**
     * SSML wrapper used by againSpeak and againSpeak_next for three-stage reading: a phrase is
     * spoken normally and then again inside a say-as element so the engine reads it as individual
     * characters.
     */
    private static final String SSML_START = "<?xml version=\"1.0\"?>\r\n" +
            "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\"\r\n" +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" +
            "xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis\r\n" +
            "http://www.w3.org/TR/speech-synthesis/synthesis.xsd\"\r\n" +
            "xml:lang=\"ja\">\r\n";
    private static final String SSML_END = "</speak>\r\n";
    private static final String SSML_SAY_AS_S1 = "<say-as interpret-as=\"characters\" format=\"characters\">";
    private static final String SSML_SAY_AS_S2 = "<say-as interpret-as=\"characters\" format=\"glyphs\">";
    private static final String SSML_SAY_AS_E = "</say-as>";
    private static final String SSML_BREAK = "<break strength=\"medium\"/>";

    /**
     * Result extra keys returned by onBackPressed: the engine name and the rate index (not the
     * rate value).
     */
    private static final String PARAM_CHANGE_ENGINE = "ChangedTtsEngine";
    private static final String PARAM_CHANGE_SPEED = "ChangedTtsSpeed";

    /**
     * SharedPreferences keys; getParameter falls back to index 3, an empty engine name and false.
     */
    private static final String PREF_TTS_SPEECH_RATE      = "pref_tts_speech_rate";
    private static final String PREF_TTS_ENGINE_NAME      = "pref_tts_engine_name";
    private static final String PREF_TALKBACK_USING      = "pref_talkback_using";

    private DTalkerHelp_Button mBtnPlay;
    private DTalkerHelp_Button mBtnNext;
    private DTalkerHelp_Button mBtnBack;
    private DTalkerHelp_Button mBtnLink;
    private DTalkerHelp_Button mBtnAgain;
    private DTalkerHelp_Button mBtnJumpUp;
    private DTalkerHelp_Button mBtnJumpDown;
    private Button mBtnBrlNxt;
    private Button mBtnBrlBck;
    private Button mBtnBrlSeekNxt;
    private Button mBtnBrlSeekBck;

    private DTalkerHelp_EditView mEditText;
    private TextView mTxtViewPrgrs;
    private TextView mTextViewBrl;
    private ListView    mListView;
    private ArrayAdapter<String> mAdapter;

    private DTalkerHelp_SentenceGetter mSentence;
    private DTalkerHelp_SentenceGetter mSentence2;
    private DTalkerHelp_ParseHtml mParser;
    private String mWebInnerTextParsed = "";

    private Context         mContext;

    private boolean         mIsFileSave;
    private boolean         mIsFile;
    private boolean         mIsWeb;
    private boolean         mIsClipboard;
    private DTalkerHelp_DTalker_Tts mTts;
    private boolean         mTtsReady;
    /**
     * Speech rates chosen by mRateIndx (0 to 9); the default index 3 gives 1.0f. The rate menu
     * items step the index and clamp at both ends.
     */
    private static final float[] mRateTbl = { 0.2f, 0.5f, 0.8f, 1.0f, 1.4f, 1.7f, 2.0f, 3.5f, 4.5f, 5.5f };
    /**
     * Selected row in the braille sentence list, zero-based; lineNoDisplay is given mNowPos + 1 so
     * the user sees one-based line numbers.
     */
    private int             mNowPos     = 1;

    private String          mTitle;

    private LinearLayout mllEditText;
    private LinearLayout mllWebView;
    private FrameLayout mWebContainer;

    private Vibrator mVibrator;

    public WebView          mWebView;

    private String          mDefaultEngine;
    private boolean         mEngineChanged;
    /**
     * Passed as CRLF mode 1 to the parser and both sentence getters, so line breaks also count as
     * sentence delimiters.
     */
    private boolean         mCRLFDelimiter = true;

    private SoundPool               mSoundPool1 = null;
    private int                     mSoundPoolId1;

    /**
     * Direction flags given to inverse; they become the forward argument of WebView.findNext.
     */
    private static final boolean BACK = false;
    private static final boolean FORWARD = true;

    private ArrayList<String> mArrayList;
    private ActionBar  mActionBar;

    /**
     * Index into mRateTbl; kept in preferences and returned to the caller through
     * PARAM_CHANGE_SPEED.
     */
    private int mRateIndx  = 3;

    /**
     * mTalkback is true when accessibility with touch exploration is on; mBrailleback when, in
     * addition, the specific braille service is enabled; mTalkbackUsing is the user's menu choice
     * to let the screen reader read the content directly.
     */
    private boolean mBrailleback;
    private boolean mTalkbackUsing    = false;
    private AccessibilityManager mAccessibilityManager;
    private boolean mTalkback;

    private ProgressBar mProgressBar;

    /**
     * mIsHtml picks the inner-HTML script and HTML-to-text conversion; when false, the inner-text
     * script and aozoraExecute are used. mAozoraBunko applies aozoraExecute to text files.
     */
    private boolean mIsHtml = true;
    private boolean mAozoraBunko = true;

    private String mHelpFile;
    private String mHelpEnc;
    /**
     * Start state used to avoid reloading after a configuration change: 0 is a fresh start (load
     * and parse content), 1 means state was restored in onRestoreInstanceState, 2 means onRestart
     * ran. onResume skips loading when nonzero, viewSource and CLIPBOARD_CHECK reset it to 0.
     */
    private int mRotationStart = 0;

    /**
     * True while not reading continuously. It selects the utterance ids passed to speak, and
     * onTtsDone only chains to the next piece when it is false.
     */
    private boolean mPaused = true;

    /**
     * mPitchDef is used for content; mPitchEx and mSpeedEx are used for spoken button help, and
     * onTtsDone restores rate and pitch afterwards.
     */
    private float mPitchDef = 1.0f;
    private float mPitchEx = 0.8f;
    private float mSpeedEx = 1.0f;

    /**
     * Set by the screen on/off receivers; viewSource ignores page content while the screen is off.
     */
    private boolean mSleeping = false;
    private boolean mSingleTapMode = true;

    /**
     * Clipboard polling timer created by CLIPBOARD_TIMER; mClipBoardData holds the last clipboard
     * text seen, so only a change triggers reading. mLinkBtnPrevTxt keeps the mode label to
     * restore when the link label goes away.
     */
    private Timer mClipBoardTimer;
    private String mClipBoardData = "";
    private String mLinkBtnPrevTxt;

    /**
     * Multibyte byte counts left behind by isShiftJis and isUTF8; encodingDetect compares them
     * when both validators accept the data.
     */
    private int mSjisByteCount;
    private int mUtf8ByteCount;

    /**
     * mSndPoolId is written by openSoundPool and read back through getSoundPoolId.
     */
    private String mStrWork;
    private int mSndPoolId;

    /**
     * Registered on the application context in onCreate and unregistered from the same context in
     * onDestroy; unregistering from a different context would fail.
     */
    private BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() { public void onReceive(Context context, Intent intent) { mSleeping = false; } };
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() { public void onReceive(Context context, Intent intent) { mSleeping = true; } };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* ウィンドウのキーボード表示設定 */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.setContentView(R.layout._activity_dtalker_help_main_);

        mContext = this;
        Toolbar toolbar = findViewById(R.id.dtalker_main_toolbar);
        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        getApplicationContext().registerReceiver(mScreenOnReceiver, filter); //画面ON

        filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        getApplicationContext().registerReceiver(mScreenOffReceiver, filter); //画面OFF

        mAccessibilityManager = (AccessibilityManager) mContext.getSystemService(ACCESSIBILITY_SERVICE);

        // Title shown in the action bar, defaulting to "Help"; fileSave also builds the saved file
        // name from it.
        mTitle = getIntent().getStringExtra(HELP_TITLE);
        if( mTitle==null ) mTitle = "Help";
        mActionBar.setTitle(mTitle);


        mHelpFile = getIntent().getStringExtra(HELP_FILE);
        mHelpEnc = getIntent().getStringExtra(HELP_ENC);
        mIsFile = getIntent().getBooleanExtra(HELP_ISFILE, false);
        mIsWeb = getIntent().getBooleanExtra(HELP_ISWEB, false);
        mIsClipboard = getIntent().getBooleanExtra(HELP_ISCLIPBOARD, false);

        // 縦画面に固定するか
        mIsTate = getIntent().getBooleanExtra( HELP_ROTATION, false);
        if (mIsTate) setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mIsFileSave = getIntent().getBooleanExtra(HELP_ISFILESAVE, false);
        // Web content is not saved to a file, so saving is forced off for web pages even when the
        // extra asks for it.
        if( mIsWeb ) mIsFileSave = false;
        mIsDefTtsAvail = getIntent().getBooleanExtra(HELP_IS_DEF_TTS_AVAIL, true);

        // Saved preferences are loaded before the HELP_ENGINE_NAME extra is checked, so a
        // non-empty engine name in the Intent overrides the saved one.
        getParameter();

        String tts = getIntent().getStringExtra(HELP_ENGINE_NAME);
        if (tts != null && tts.length() > 0) { //引数でエンジンを指定可能
            mDefaultEngine = tts;
        }

        mRotationStart = 0;
        mEngineChanged = false;

        mllEditText = findViewById(R.id.linearLayout_dt_help00);
        mllWebView = findViewById(R.id.linearLayout_dt_help01);

        mProgressBar = findViewById(R.id.dt_help_progressBar);

        mEditText = findViewById(R.id.edittext_dt_help);
        mEditText.setMovementMethod(new ScrollingMovementMethod());  //スクロールさせる
        mEditText.setText("");
        mEditText.setFocusableInTouchMode(true);
        mEditText.setFocusable(true);
        // A null key listener makes the text read-only while still allowing setSelection to
        // highlight the sentence being spoken.
        mEditText.setKeyListener(null);
        // Hidden from accessibility so a screen reader does not read the text over the TTS;
        // onResume turns this back on when mTalkbackUsing is chosen with a screen reader active.
        if( Build.VERSION.SDK_INT > 15 ) mEditText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mEditText.requestFocus();

        // Webページ利用のための準備
        mWebContainer = findViewById(R.id.web_container);
        // The WebView is created on the application context and held in a container so onDestroy
        // can detach it before destroying it.
        mWebView = new WebView(getApplicationContext());
        mWebContainer.addView(mWebView);
        mWebView.setWebViewClient(new MyWebViewClient());
        // JavaScriptを許可
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setContentDescription("Helpを表示している画面");
        // Exposes this activity's @JavascriptInterface methods (viewSource) to page scripts under
        // the name "dtalker".
        mWebView.addJavascriptInterface(this, "dtalker");

        // The page itself is not focusable or enabled; the user moves through it with the buttons,
        // which drive mParser and the find highlighting.
        mWebView.setFocusableInTouchMode(false);
        mWebView.setFocusable(false);
        mWebView.setEnabled(false);
        if( Build.VERSION.SDK_INT > 15 ) {
            mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }


        // The parser and mSentence must exist before setSpeakingMode, which calls both. mSentence2
        // is a separate getter used by againSpeak to split a single sentence into phrases.
        mParser = new DTalkerHelp_ParseHtml(this);
        mParser.setCrlfMode( mCRLFDelimiter ? 1 : 0 );
        mSentence = new DTalkerHelp_SentenceGetter(this);
        mSentence.setCrlfMode( mCRLFDelimiter ? 1 : 0 );
        setSpeakingMode(0);
        mSentence2 = new DTalkerHelp_SentenceGetter(this);
        mSentence2.setCrlfMode( mCRLFDelimiter ? 1 : 0 );

        // Registers this activity as the listener for the custom buttons through a static setter,
        // so hover and tap callbacks arrive in onHoverEnter and onSingleTap.
        DTalkerHelp_Button.setOnDtalkerHelp_ButtonListener(this);
        mBtnPlay = findViewById(R.id.btnPlay_dt_help);

        mBtnNext = findViewById(R.id.btnNext_dt_help);
        mBtnBack = findViewById(R.id.btnBack_dt_help);
        mBtnJumpUp = findViewById(R.id.btnUp_dt_help);
        mBtnLink = findViewById(R.id.btnLink_dt_help);
        mBtnAgain = findViewById(R.id.btnAgain_dt_help);
        mBtnJumpDown = findViewById(R.id.btnDown_dt_help);

        mTxtViewPrgrs = findViewById( R.id.textview01_dt_help);

        mBtnPlay.setText(PLAY);
        mBtnLink.setText(LINE);
        setLnkBtnDescription();
        // Navigation buttons start disabled; onResume enables them for local text,
        // REFORM_TEXT_DONE for web pages, and CLIPBOARD_CHECK when the clipboard holds text.
        mBtnPlay.setEnabled(false);
        mBtnNext.setEnabled(false);
        mBtnBack.setEnabled(false);
        mBtnLink.setEnabled(false);
        mBtnAgain.setEnabled(false);
        mBtnJumpUp.setEnabled(false);
        mBtnJumpDown.setEnabled(false);

        mBtnNext.setContentDescription("次の文に進む");
        mBtnBack.setContentDescription("前の文に戻る");

        mPaused = true;

        // Gestures on the text view: single tap rereads the current piece slowly, double tap
        // toggles playback, a flick with direction 0 moves forward and other directions move back.
        DTalkerHelp_EditView.setOnDtalkerHelp_EditViewListener(new DTalkerHelp_EditView.OnDtalkerHelp_EditViewListener() {
            @Override
            public void onSingleTap() {
                again_btn();
            }

            @Override
            public void onDoubleTap() {
                play_btn();
            }

            @Override
            public void onFlick(int direction) {
                if( direction==0 ) next_btn(0);
                else               back_btn();
           }

        });

        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_btn();
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back_btn();
            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_btn(0);
            }
        });

        mBtnJumpUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                up_btn();
            }
        });

        mBtnJumpDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                down_btn();
            }
        });

        mBtnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                link_btn();
            }
        });

        mBtnAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                again_btn();
            }
        });

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // mTtsReady stays false until onInitDone reports success; RESTART_TTS waits on it before
        // calling play_btn.
        mTtsReady = false;
        if( mTts!=null ) mTts.release();
        mTts = new DTalkerHelp_DTalker_Tts(this);
        mTts.setEngine(mDefaultEngine);
        // onTtsDone drives continuous reading. While playing, "id_play", "id_next" and "id_back"
        // post TTS_PLAY_NEXT with arg1 0 to advance; "id_again" continues three-stage reading;
        // other ids (button help, the empty id of "ready") reset rate and pitch and, 200 ms later,
        // reread the current piece with arg1 1. When paused, only "id_again" leads anywhere.
        mTts.setOnDT_DTalker_Tts_Listener(new DTalkerHelp_DTalker_Tts.DTalkerHelp_DTalker_Tts_Listener() {
            @Override
            public void onInitDone(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    if (mTts == null) return;
                    mTts.setSpeechRate(mRateTbl[mRateIndx]);
                    mTts.setPitch(mPitchDef);
                    mTtsReady = true;
                }
            }

            @Override
            public void onTtsDone( String utteranceId ) {
                if( !mPaused && (utteranceId.equals("id_play") || utteranceId.equals("id_next") || utteranceId.equals("id_back")) )
                    mHandler.sendMessage(mHandler.obtainMessage(TTS_PLAY_NEXT, 0, 0));
                else if( utteranceId.equals("id_again") )
                    mHandler.sendMessage(mHandler.obtainMessage(TTS_AGAIN_NEXT));
                else {
                    if( mPaused ) return;
                    if (mTts == null) return;
                    mTts.setSpeechRate(mRateTbl[mRateIndx]);
                    mTts.setPitch(1.0f);
                    // 現在位置から読み直す
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(TTS_PLAY_NEXT, 1, 0), 200);
                }

            }

        });

        // Loads the end-of-text sound; openSoundPool stores the sample id as a side effect, so
        // getSoundPoolId must be called right after it.
        mSoundPool1 = this.openSoundPool( "MenuRotation.ogg" );
        mSoundPoolId1 = this.getSoundPoolId();

        mEditText.setSelection(0);
        setProgressValue(0);

        mClipBoardTimer = null;
        // Both fields start from HELP_FILE; onResume treats the value as a URL when mIsWeb, as a
        // path for readFile when mIsFile, and otherwise as the text itself.
        mWebUrl = mHelpFile;
        mHelpContent = mHelpFile;
        if( mIsFile ) mWebUrl = mHelpFile;
        else          mHelpContent = mHelpFile;

    }
    @Override
    public void onHoverEnter(View v, String description) {
        if (!mSingleTapMode) return;
        String help = description + "、シングルタップボタン";
        if (!v.isEnabled()) help = description + "、無効なシングルタップボタン";
        else vibrate();
        mTts.stop();
        mTts.setSpeechRate(mSpeedEx);
        mTts.setPitch(mPitchEx);
        mTts.speak( help, "id_button");
    }

    @Override
    public void onHoverExit(View v) {
    }

    @Override
    public void onSingleTap(View v) {
        if (!mSingleTapMode) return;
        if( !v.isEnabled() )return;
        mHandler.sendMessage(mHandler.obtainMessage(BUTTON_UP, 0, 0, v.getId()));
    }

    @Override
    public void onFlick(View v, int direction) {
        if (!mSingleTapMode) return;
        if( !v.isEnabled() )return;
    }



    @Override
    protected void onRestart() {
        super.onRestart();
        mRotationStart = 2;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mIsWeb) {
            mWebInnerTextParsed = savedInstanceState.getString("CONTENT");
            mParser.setInnerText(mWebInnerTextParsed);
            mParser.setNowLineCnt(savedInstanceState.getInt("LINE"));
            mParser.setNowSentenceCnt(savedInstanceState.getInt("SENTENCE"));
            mParser.setNowLetterCnt(savedInstanceState.getInt("LETTER"));
        } else {
            if( mIsClipboard ) {
                mClipBoardData = savedInstanceState.getString("CLIPDATA");
                mSentence.setSpeakingText(mClipBoardData, 0 );
            }
            else {
                mHelpContent = savedInstanceState.getString("CONTENT");
                mSentence.setSpeakingText(mHelpContent, 0);
            }
            mSentence.setNowLineCnt(savedInstanceState.getInt("LINE"));
            mSentence.setNowSentenceCnt(savedInstanceState.getInt("SENTENCE"));
            mSentence.setNowLetterCnt(savedInstanceState.getInt("LETTER"));
        }

        mPaused = savedInstanceState.getBoolean( "ONPAUSED" );
        mBtnPlay.setEnabled(savedInstanceState.getBoolean("BTN_PLAY"));
        mBtnLink.setEnabled(savedInstanceState.getBoolean("BTN_LINK"));
        mBtnBack.setEnabled(savedInstanceState.getBoolean("BTN_BACK"));
        mBtnNext.setEnabled(savedInstanceState.getBoolean("BTN_NEXT"));
        mBtnAgain.setEnabled(savedInstanceState.getBoolean("BTN_AGAIN"));
        mBtnPlay.setText(savedInstanceState.getString("BTN_PLAY_TEXT"));
        mWebView.restoreState( savedInstanceState );
        mRotationStart = 1;
    }

    /**
     * Index of the engine chosen in the selectTts dialog; -1 means nothing chosen.
     */
    private int mWhich  = -1;

    private String mWebUrl;
    private String mHelpContent;
    /**
     * Last HTML received by viewSource, compared so that the same page content is not converted
     * twice.
     */
    private String mViewSourceData    = "";
    private boolean mIsTate;

    private String readAssetsFile( String fileName ) {
        if( fileName.startsWith("file:///android_asset/") ) fileName = fileName.replaceFirst("file:///android_asset/", "");
        BufferedReader br = null;
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        String str;
        // Lines are joined with "\n"; on an IOException the error is logged and whatever was read
        // so far, possibly an empty string, is returned.
        try {
            is = mContext.getAssets().open(fileName);
            br = new BufferedReader(new InputStreamReader(is));
            while( (str=br.readLine())!=null ) sb.append(str + "\n");
        } catch( IOException e ) {
            Log.e( "ERROR", e.toString() );
        } finally {
            try {
                if (is != null) is.close();
                if (br != null) br.close();
            } catch( Exception e) {}
        }
        return sb.toString();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permissions are checked on each resume; write permission is asked for only when saving
        // is allowed.
        checkReadPermission();
        if( mIsFileSave ) checkWritePermission();

        // Detects a screen reader as accessibility enabled together with touch exploration, then
        // looks through enabled generic-feedback services for the braille service's settings
        // activity class name.
        mTalkback = false; mBrailleback = false;
        boolean isAccessibilityEnabled = mAccessibilityManager.isEnabled();
        boolean isExploreByTouchEnabled = mAccessibilityManager.isTouchExplorationEnabled();
        if (isAccessibilityEnabled && isExploreByTouchEnabled) {
            mTalkback = true;
            List<AccessibilityServiceInfo> services
                    = mAccessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);

            if (!services.isEmpty()) {
                for (AccessibilityServiceInfo service : services) {
                    String name = service.getSettingsActivityName();
                    if( name == null ) continue;
                    if (name.equals("jp.co.dorvavio.com.googlecode.eyesfree.brailleback.BrailleBackPreferencesActivity")) {
                        mBrailleback = true;
                    }
                }
            }
        }

        // In clipboard mode the content is the last clipboard text seen, or empty if there is
        // none.
        if( mIsClipboard ) {
            mHelpContent = "";
            if (mClipBoardData != null) mHelpContent = mClipBoardData;
        }

        // Braille mode replaces the content area with a layout holding a text view, four
        // navigation buttons and a list with one sentence per row.
        if (mBrailleback) {
            LinearLayout mainLayout = findViewById(R.id.dtalker_help_contents);
            mainLayout.removeAllViews();
            getLayoutInflater().inflate(R.layout.braille_contents, mainLayout);

            mTextViewBrl = findViewById(R.id.braille_textview);
            mBtnBrlNxt =  findViewById(R.id.braille_button_next );
            mBtnBrlBck = findViewById(R.id.braille_button_back );
            mBtnBrlSeekNxt =  findViewById(R.id.braille_button_seek_next );
            mBtnBrlSeekBck = findViewById(R.id.braille_button_seek_back );

            mListView = findViewById(R.id.braille_listview);
            mArrayList = new ArrayList<String>();
            // Placeholder row so the adapter has data before the real sentence list is built.
            mArrayList.add("test"); //ダミー
            mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mArrayList);
            mListView.setAdapter(mAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View listview, int position, long id) {
                    mTextViewBrl.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }

            });


            mListView.setAccessibilityDelegate(new View.AccessibilityDelegate() {

                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    if( event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ) {
                        // フォーカスされた行を現在位置にする
                        int pos = -1;
                        int i;
                        for (i = 0; i < host.getChildCount(); i++) {
                            if (host.getChildAt(i) == child) {
                                pos = i;
                                break;
                            }
                        }

                        int fvp = mListView.getFirstVisiblePosition();
                        int asize = mArrayList.size();

                        mNowPos = fvp + pos;
                        mListView.setSelection(mNowPos);

                        lineNoDisplay(mNowPos + 1);
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }

            });

            mBtnBrlNxt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Moves one row down, clamping at the last row: with 10 rows and mNowPos 9, it
                    // becomes 10 and is clamped back to 9.
                    mNowPos++;
                    int asize = mArrayList.size();
                    if( asize <= mNowPos ) mNowPos = mArrayList.size() - 1;
                    mListView.setSelection(mNowPos);
                    mListView.postInvalidate();
                    lineNoDisplay(mNowPos + 1);
                    if( Build.VERSION.SDK_INT > 15 ) v.announceForAccessibility( (mNowPos + 1) + "行目");
                }
            });

            mBtnBrlBck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mNowPos--;
                    if( mNowPos<0 ) mNowPos = 0;
                    mListView.setSelection(mNowPos);
                    mListView.postInvalidate();
                    lineNoDisplay(mNowPos + 1);
                    if( Build.VERSION.SDK_INT > 15 ) v.announceForAccessibility( (mNowPos + 1) + "行目");
                }
            });

            mBtnBrlSeekNxt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Jumps by a tenth of the list size: 45 rows move 4 rows; with fewer than 10
                    // rows the step is 0 and the position does not change.
                    int asize = mArrayList.size();
                    mNowPos += asize/10;
                    if( asize <= mNowPos )  mNowPos = mArrayList.size() - 1;
                    mListView.setSelection(mNowPos);
                    mListView.postInvalidate();
                    lineNoDisplay(mNowPos + 1);
                    if( Build.VERSION.SDK_INT > 15 ) v.announceForAccessibility( (mNowPos + 1) + "行目");
                }
            });

            mBtnBrlSeekBck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int asize = mArrayList.size();
                    mNowPos -= asize/10;
                    if( mNowPos < 0 ) mNowPos = 0;
                    mListView.setSelection(mNowPos);
                    mListView.postInvalidate();
                    lineNoDisplay(mNowPos + 1);
                    if( Build.VERSION.SDK_INT > 15 ) v.announceForAccessibility( (mNowPos + 1) + "行目");
                }
            });

            if( mIsWeb ) {
                if( mIsFile && !mWebUrl.startsWith("file://") ) mWebUrl = "file://" + mWebUrl;
                if( mRotationStart == 0 ) {
                    mWebView.loadUrl(mWebUrl);
                    mWebView.addJavascriptInterface(this, "dtalker");
                }
            }
            else {
               // The file is read and its ruby and annotation markup removed only on a fresh
               // start; after a restore the saved text and counters are kept.
               if( mIsFile && (mRotationStart == 0) ) {
                    mHelpContent = readFile(mHelpFile, mHelpEnc);
                    if( mAozoraBunko ) mHelpContent = aozoraExecute(mHelpContent);
                }
                if( mRotationStart == 0 ) {
                    mSentence.setSpeakingText(mHelpContent, 0);
                    reMakeStringArrayFromFile(mArrayList);
                    ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();

                    lineNoDisplay(1);
                }
            }
        }
        else {

            // Normal mode: both panes are hidden until the content is ready; the text path shows
            // the edit pane below, the web path waits for REFORM_TEXT_DONE.
            mllEditText = findViewById(R.id.linearLayout_dt_help00);
            mllWebView = findViewById(R.id.linearLayout_dt_help01);

            mllEditText.setVisibility(View.INVISIBLE);
            mllWebView.setVisibility(View.INVISIBLE);

            // If the user chose to let the screen reader read the content and one is active, the
            // text and page are made visible to accessibility and the page focusable.
            if( mTalkbackUsing && mTalkback ) {

                if( Build.VERSION.SDK_INT > 15 ) {
                    mEditText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                mWebView.setFocusableInTouchMode(true);
                mWebView.setFocusable(true);
            }
            else {
                if( Build.VERSION.SDK_INT > 15 ) {
                    mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    mEditText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
            }


            if( mIsWeb ) {
                if( mIsFile && !mWebUrl.startsWith("file://") ) {
                    mWebUrl = "file://" + mWebUrl;
                }

                if( mRotationStart == 0 ) {
                    // Plain .txt pages get a wide viewport when no screen reader is active.
                    if( mWebUrl.endsWith(".txt") && !mTalkback ) {
                        mWebView.getSettings().setUseWideViewPort(true);
                    }
                    mWebView.loadUrl(mWebUrl);
                    mWebView.addJavascriptInterface(this,"dtalker");               }
            }
            else {
                // Local text is shown in the edit view and loaded into mSentence; the buttons can
                // be enabled at once because no conversion step is pending.
                if( mIsFile && (mRotationStart == 0) ) {
                    mHelpContent = readFile(mHelpFile, mHelpEnc);
                    if( mAozoraBunko ) mHelpContent = aozoraExecute(mHelpContent);
                    mEditText.setText(mHelpContent);
                    if( mRotationStart == 0 ) mSentence.setSpeakingText(mHelpContent, 0);
                    mProgressBar.setVisibility(View.GONE);
                    mllWebView.removeAllViews();
                    mllEditText.setVisibility(View.VISIBLE);
                }
                else {
                    mProgressBar.setVisibility(View.GONE);
                    mllWebView.removeAllViews();
                    mllEditText.setVisibility(View.VISIBLE);
                    mEditText.setText( mHelpContent );
                    if( mRotationStart == 0 ) mSentence.setSpeakingText(mHelpContent, 0);
                }
                mBtnPlay.setEnabled(true);
                mBtnLink.setEnabled(true);
                mBtnNext.setEnabled(true);
            }

        }

        // Clipboard mode starts polling; earlier CLIPBOARD_TIMER messages are removed first so a
        // single timer setup is queued.
        if( mIsClipboard ) { //クリップボード取得の場合
            mBtnPlay.setText(PLAY);
            mHandler.removeMessages(CLIPBOARD_TIMER);
            mHandler.sendMessage( mHandler.obtainMessage( CLIPBOARD_TIMER ) );
        }
        else {
            // After a restore or restart while reading was running, the label is set to PLAY so
            // that play_btn, called by RESTART_TTS once TTS is ready, starts playback again.
            if( mRotationStart != 0 ) {
                if( !mPaused ) {
                    if( !mIsWeb ) {
                        mBtnPlay.setText(PLAY);
                        mHandler.removeMessages(RESTART_TTS);
                        mHandler.sendMessage(mHandler.obtainMessage(RESTART_TTS));
                    } else {
                        mBtnPlay.setText(PLAY);
                        mHandler.removeMessages(RESTART_TTS);
                        mHandler.sendMessage(mHandler.obtainMessage(RESTART_TTS));
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if( mIsClipboard ) {
            outState.putString("CLIPDATA", mClipBoardData);
        }
        else {
            outState.putString("CLIPDATA", mHelpContent);
        }

        if( mIsWeb ) {
            outState.putString("CONTENT", mWebInnerTextParsed);
            outState.putInt("LINE", mParser.getNowLineCnt());
            outState.putInt("SENTENCE", mParser.getNowSentenceCnt());
            outState.putInt("LETTER", mParser.getNowLetterCnt());
        }
        else {
            outState.putString("CONTENT", mHelpContent);
            outState.putInt("LINE", mSentence.getNowLineCnt());
            outState.putInt("SENTENCE", mSentence.getNowSentenceCnt());
            outState.putInt("LETTER", mSentence.getNowLetterCnt());
        }

        outState.putBoolean("BTN_PLAY", mBtnPlay.isEnabled());
        outState.putBoolean("BTN_LINK", mBtnLink.isEnabled());
        outState.putBoolean("BTN_BACK", mBtnBack.isEnabled());
        outState.putBoolean("BTN_NEXT", mBtnNext.isEnabled());
        outState.putBoolean("BTN_AGAIN", mBtnAgain.isEnabled());
        outState.putString("BTN_PLAY_TEXT", mBtnPlay.getText().toString() );
        outState.putBoolean( "ONPAUSED", mPaused );
        mWebView.saveState( outState );
        mRotationStart = 0;
    }

    @Override
    public void onDestroy() {
        // Pending messages are removed before and again after the clipboard timer is cancelled,
        // because the timer thread can still post CLIPBOARD_CHECK until it stops.
        mHandler.removeCallbacksAndMessages(null);

        if( mClipBoardTimer != null ) {
            mClipBoardTimer.cancel();
            mClipBoardTimer.purge();
        }
        mClipBoardTimer = null;

        mHandler.removeCallbacksAndMessages(null);

        // Preferences are written before the TTS is released; the rate index and engine name then
        // persist to the next start.
        putParameter();
        if( mTts!=null ) {
            mTts.stop();
            mTts.release();
            mTts = null;
        }

        if( mSentence!=null ) { mSentence.release(); } mSentence = null;
        if( mSentence2!=null ) { mSentence2.release(); } mSentence2 = null;
        if( mParser!=null ) { mParser.release(); } mParser = null;

        if( mSoundPool1!=null )        { mSoundPool1.release(); mSoundPool1 = null; }

        // The WebView is detached from its container before destroy is called on it.
        if( mWebContainer != null )  {
            mWebContainer.removeAllViews();
            mWebView.destroy();
        }
        mWebContainer = null;

        // Receivers are unregistered from the application context they were registered on in
        // onCreate.
        getApplicationContext().unregisterReceiver(mScreenOnReceiver);
        getApplicationContext().unregisterReceiver(mScreenOffReceiver);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        mTts.stop();
        if( mIsWeb && mWebView.canGoBack() ) {
            mWebView.goBack();
        }
        else {
            Intent intent = new Intent();
            intent.putExtra(PARAM_CHANGE_ENGINE, mDefaultEngine);
            intent.putExtra(PARAM_CHANGE_SPEED, mRateIndx);
            if (mEngineChanged) {
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED, intent);
            }
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu._menu_dtalkerhelp_activity_, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_dthelp_speak_rate_up);
        if( mRateIndx >= mRateTbl.length-1 ) item.setEnabled(false);
        else                   item.setEnabled(true);

        item = menu.findItem(R.id.menu_dthelp_speak_rate_down);
        if( mRateIndx == 0 ) item.setEnabled(false);
        else                 item.setEnabled(true);

        item = menu.findItem( R.id.menu_dthelp_talkback_using );
        if( (mTalkbackUsing || mBrailleback) && mTalkback ) {
            menu.findItem( R.id.menu_dthelp_select_tts ).setEnabled( false );
            menu.findItem( R.id.menu_dthelp_speak_rate_up ).setEnabled( false );
            menu.findItem(R.id.menu_dthelp_speak_rate_down).setEnabled( false );
            if( mBrailleback ) item.setEnabled( false );
            item.setTitle(getString(R.string.menu_dthelp_talkback_using2));
        }
        else item.setTitle( getString( R.string.menu_dthelp_talkback_using ) );

        if( !mTalkback ) item.setVisible( false );

        // The save item is shown only when saving is allowed and enabled only when there is
        // content to write.
        item = menu.findItem(R.id.menu_dthelp_file_save);
        if( !mIsFileSave ) item.setVisible( false );
        else {
            item.setVisible( true );

            if( mHelpContent == null || mHelpContent.length() == 0 ) item.setEnabled(false);
            else                                                    item.setEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if( item.getItemId() == R.id.menu_dthelp_talkback_using ) {
            talkbackUsingOkDialog();
            return true;
        }

        if( item.getItemId() == R.id.menu_dthelp_select_tts) {
            selectTts();
            return true;
        }
        if( item.getItemId() == R.id.menu_dthelp_speak_rate_up) {
            mRateIndx++;
            if( mRateIndx >= mRateTbl.length ) mRateIndx = mRateTbl.length-1;
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            mEngineChanged = true;
            return true;
        }
        if( item.getItemId() == R.id.menu_dthelp_speak_rate_down) {
            mRateIndx--;
            if( mRateIndx < 0 ) mRateIndx = 0;
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            mEngineChanged = true;
            return true;
        }
        if( item.getItemId() == R.id.menu_dthelp_file_save ) {
            saveFileDialog();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Main-thread message loop for button actions, TTS chaining, finished HTML conversion,
     * clipboard polling and engine changes; the background conversion thread and the clipboard
     * timer post here instead of touching views themselves.
     */
    private Handler mHandler = new Handler(
            new Handler.Callback() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public boolean handleMessage( Message msg ) {
                    switch( msg.what ) {
                        case PLAY_STOP:
                            // arg1 0 means the forward end was reached, so jump-down is disabled;
                            // otherwise the start was reached going back, so back and jump-up are
                            // disabled. Both cases pause and play the end sound.
                            if( msg.arg1 == 0 ) {
                                mBtnPlay.setText(PLAY);
                                mBtnPlay.setEnabled(true);
                                mBtnLink.setEnabled(true);
                                mBtnBack.setEnabled(true);
                                mBtnNext.setEnabled(true);
                                mBtnJumpUp.setEnabled(true);
                                mBtnJumpDown.setEnabled(false);
                                mBtnAgain.setEnabled(true);
                            } else {
                                mBtnPlay.setText(PLAY);
                                mBtnPlay.setEnabled(true);
                                mBtnLink.setEnabled(true);
                                mBtnBack.setEnabled(false);
                                mBtnNext.setEnabled(true);
                                mBtnJumpUp.setEnabled(false);
                                mBtnJumpDown.setEnabled(true);
                                mBtnAgain.setEnabled(true);
                            }
                            mPaused = true;
                            endSound();
                            break;
                        case REFORM_TEXT_DONE:
                            // The conversion thread can finish after onDestroy has cleared
                            // mParser, so the result is dropped in that case.
                            if( mParser == null ) break; // 変換中に破棄された
                            String str = (String) msg.obj;
                            if( str == null ) str = "";
                            mParser.setInnerText( str );
                            mWebInnerTextParsed = str;
                            mParser.setTop();

                            // In braille mode the sentence list is rebuilt from the parsed page.
                            if( mBrailleback ) {
                                reMakeStringArrayFromWeb(mArrayList);
                                ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                                lineNoDisplay(1);
                            }

                            // With a screen reader on a web page, playback uses mSentence and the
                            // edit view, so the converted text is shown there; otherwise the page
                            // stays visible and the parser drives reading.
                            if( mIsWeb && mTalkback ) {
                                mEditText.setText( mWebInnerTextParsed );
                                mSentence.setSpeakingText(mWebInnerTextParsed, 0);
                                mProgressBar.setVisibility(View.GONE);

                                mllWebView.removeAllViews();
                                mllEditText.setVisibility(View.VISIBLE);
                            }
                            else {
                                mProgressBar.setVisibility(View.GONE);
                                mllEditText.removeAllViews();
                                mllWebView.setVisibility(View.VISIBLE);
                            }
                            // Speaks "ready" with an empty utterance id; onTtsDone sends that id
                            // to its last branch, which returns while paused.
                            mHandler.sendMessage(mHandler.obtainMessage(TTS_READY_MESSAGE));
                            mBtnPlay.setEnabled(true);
                            mBtnLink.setEnabled(true);
                            mBtnNext.setEnabled(true);
                            break;
                        case TTS_READY_MESSAGE:
                            mTts.speak( "ready", "");
                            break;
                        case TTS_PLAY_NEXT:
                            next_btn( msg.arg1 );
                            break;
                        case TTS_AGAIN_NEXT:
                            againSpeak_next();
                            break;
                        case MARKET:
                            // The URL comes from shouldOverrideUrlLoading and is opened with
                            // ACTION_VIEW.
                            String s = (String)msg.obj;
                            if( s!= null ) {
                                Uri uri = Uri.parse(s);
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(marketIntent);
                            }
                            break;
                        case TTS_CHANGE:
                            // Engine chosen in selectTts; the rate is applied again after
                            // switching and the change is flagged for the result.
                            mTts.stop();
                            mDefaultEngine = (String)msg.obj;
                            mTts.setEngine( mDefaultEngine );
                            mTts.setSpeechRate(mRateTbl[mRateIndx]);
                            mEngineChanged = true;
                            break;
                        case BUTTON_DOWN:
                            break;
                        case BUTTON_UP:
                            // msg.obj holds the boxed view id set in onSingleTap.
                            int id =  (int)msg.obj;
                            if( id == R.id.btnPlay_dt_help ) play_btn();
                            if( id == R.id.btnNext_dt_help ) next_btn(0);
                            if( id == R.id.btnBack_dt_help ) back_btn();
                            if( id == R.id.btnLink_dt_help ) link_btn();
                            if( id == R.id.btnAgain_dt_help ) again_btn();
                            if( id == R.id.btnUp_dt_help ) up_btn();
                            if( id == R.id.btnDown_dt_help ) down_btn();
                            break;
                        case CLIPBOARD_TIMER:

                            // Replaces any running timer with a daemon timer that fires 100 ms
                            // after start and then every 200 ms; its thread only posts
                            // CLIPBOARD_CHECK, so the clipboard is read on the main thread.
                            if( mClipBoardTimer != null ) mClipBoardTimer.cancel();
                            mClipBoardTimer = new Timer(true);
                            mClipBoardTimer.schedule( new TimerTask() {
                                @Override
                                public void run() {
                                    mHandler.sendMessage( mHandler.obtainMessage( CLIPBOARD_CHECK ) );
                                }
                            }, 100, 200);
                            break;
                        case CLIPBOARD_CHECK:
                            String data;
                            boolean disableButton;

                            // When there is no primary clip or its first item has no text, the
                            // reading buttons are disabled and the check ends.
                            ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                            if( cm == null                    ||
                                    cm.getPrimaryClip() == null   ||
                                    cm.getPrimaryClip().getItemAt(0) == null  ||
                                    cm.getPrimaryClip().getItemAt(0).getText() == null ){
                                disableButton = true;
                                data = "";
                            }
                            else  {
                                disableButton = false;
                                mBtnLink.setEnabled(true);
                                mBtnPlay.setEnabled(true);
                                mBtnNext.setEnabled(true);
                                mBtnJumpDown.setEnabled(true);
                                data = cm.getPrimaryClip().getItemAt(0).getText().toString();
                            }

                            if( disableButton ) {
                                mBtnLink.setEnabled(false);
                                mBtnPlay.setEnabled(false);
                                mBtnNext.setEnabled(false);
                                mBtnJumpDown.setEnabled(false);
                                break;
                            }


                            // New clipboard text is recorded; empty text is recorded but not read.
                            // Otherwise PLAY_STOP is queued before CLIPBOARD_SPEAK, so the label
                            // is back to PLAY when play_btn runs and play_btn starts reading the
                            // new text from its first sentence.
                            if( !mClipBoardData.equals(data) ) {
                                mClipBoardData = data;
                                if (mClipBoardData.length() == 0) break;

                                mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP ) );
                                mHelpContent = mClipBoardData;
                                mEditText.setText(mHelpContent);
                                mSentence.setSpeakingText(mHelpContent, 0);
                                mHandler.sendMessage( mHandler.obtainMessage( CLIPBOARD_SPEAK) ); //これは自動読み上げ用
                            }
                            else {
                                // Unchanged text right after a restore is read again once, and the
                                // flag is cleared so later checks do not repeat it.
                                if( mRotationStart == 1 ) {
                                    mRotationStart = 0;
                                    mHandler.sendMessage( mHandler.obtainMessage( CLIPBOARD_SPEAK ) );
                                }
                            }

                            break;
                        case CLIPBOARD_SPEAK:
                            play_btn();
                            break;
                        case RESTART_TTS:
                            // Waits for TTS initialization by reposting itself every 100 ms.
                            if( !mTtsReady ) {
                                mHandler.sendMessageDelayed( mHandler.obtainMessage(RESTART_TTS), 100 );
                                break;
                            }

                            play_btn();
                            break;
                    } // switch
                    return true;
                } //handleMessage
            } //Callback
    );


    /*--------------------------------------------------------------------------------------------*/
    /* 音の部分                                                                                    */
    /*--------------------------------------------------------------------------------------------*/

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool soundPoolApi21() {
        // Media-usage sound pool with one stream, so a new play replaces one still sounding.
        AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).
                setContentType(AudioAttributes.CONTENT_TYPE_MUSIC ).build();
        return new SoundPool.Builder().setAudioAttributes(audioAttrib)
                .setMaxStreams(1)
                .build();

    }

    private SoundPool soundPoolOldApi() {
        // Pre-Lollipop constructor with the same single stream on the music stream.
        return new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Creates the pool for the running API level and loads one asset sample, storing its id in
     * mSndPoolId. If the asset cannot be opened the pool is released and null is returned, which
     * endSound checks for.
     */
    private SoundPool openSoundPool( String fileName ) {
        SoundPool sp;
        if (Build.VERSION.SDK_INT < 21) { //バージョンにより分岐
            sp = soundPoolOldApi();
        }
        else {
            sp = soundPoolApi21();
        }

        AssetFileDescriptor afd;
        try {
            afd = this.getAssets().openFd(fileName);
            mSndPoolId = sp.load(afd, 1);
            afd.close();
        } catch (IOException e) {
            sp.release();
            sp = null;
        }
        return sp;
    }

    private int getSoundPoolId() {
        return mSndPoolId;
    }

    private void endSound() {
        // Plays the loaded sample once at half volume in both channels at normal speed.
        if( mSoundPool1!= null ) mSoundPool1.play( mSoundPoolId1, 0.5f,0.5f, 0, 0, 1.0f );
    }


    private void setSpeakingMode( int mode ) {
        // Keeps the sentence getter and the HTML parser on the same unit: 0 sentence, 1 phrase, 2
        // single character.
        mSentence.setSpeakingMode(mode);
        mParser.setSpeakingMode(mode);
    }


    private DTalkerHelp_SentenceGetter.SpeakRange selectionOfEditText(DTalkerHelp_SentenceGetter.SpeakRange range) {

        // A negative offset or non-positive length returns the range unchanged, with no selection
        // or progress update.
        if( range.offset < 0 ) {
            return range;
        }
        if( range.length <= 0 ) {
            return range;
        }

        // 末尾の空白（全角空白含む）を選択範囲から除く
        int lngth = range.text.length();
        // Trailing control characters, ASCII spaces and ideographic spaces (U+3000) are dropped
        // from the length, so "説明。 \n" with length 5 selects 3 characters. The length is
        // recomputed from range.text, replacing range.length.
        for( ; lngth > 0; lngth-- ) {
            if( range.text.charAt(lngth-1) > 0x20 && range.text.charAt(lngth-1) != 0x3000 ) break;
        }

        range.length = lngth;
        mEditText.setSelection( range.offset, range.offset + range.length );
        mEditText.requestFocus();

        displayPercent( range );
        return range;
    }

    private void displayPercent( DTalkerHelp_SentenceGetter.SpeakRange range ) {
        // Progress is the range start as a percentage of the whole text: offset 250 in 1000
        // characters shows 25%. A zero total shows 0%.
        int all;
        if( mIsWeb ) all = mParser.getInnerTextSize();
        else         all = mHelpContent.length();
        float percentFl = (all==0) ? 0 : range.offset * 100f / all;
        int percent = (int)percentFl;
        setProgressValue( percent );
    }


/*--------------------------------------------------------------------------------------------*/
/* Play button                                                                               */
/*--------------------------------------------------------------------------------------------*/
    private void play_btn() {
        // Shows the home arrow once reading has been started.
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Starting resets the link button to sentence mode and clears mPaused before playStartA,
        // so the first utterance gets "id_play" and onTtsDone keeps chaining.
        if( mBtnPlay.getText().toString().equals(PLAY) ) {//音声再生
            if( Build.VERSION.SDK_INT > 15 ) mBtnPlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnLink.setText(LINE);
            setLnkBtnDescription();
            setSpeakingMode( 0 );
            mBtnLink.setEnabled(false);
            mBtnBack.setEnabled(true);
            mBtnNext.setEnabled(true);
            mBtnAgain.setEnabled(true);
            mBtnPlay.setText(STOP);
            mBtnJumpUp.setEnabled(true);
            mBtnJumpDown.setEnabled(true);
            mPaused = false;

            mTts.setPitch(mPitchDef);
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            playStartA( 0 );
        }
        else if( mBtnPlay.getText().toString().equals(STOP) ) {
            if( Build.VERSION.SDK_INT > 15 ) mBtnPlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mBtnPlay.setText(PLAY);
            mBtnLink.setText(LINE);
            setLnkBtnDescription();
            setSpeakingMode(0);
            mBtnLink.setEnabled(true);
            mBtnBack.setEnabled(true);
            mBtnNext.setEnabled(true);
            mBtnAgain.setEnabled(true);
            mPaused = true;
            mTts.stop();
        }
    }

    // speakingMode: 0=通常, 1=再読, 2=遅めの再読, 3=文節ごとの３段階読み
    private void playStartA( int speakingMode ) {

        // Web pages without a screen reader are read through mParser and highlighted with
        // find-in-page; otherwise mSentence and the edit view selection are used. speakingMode 1
        // to 3 map to againSpeak modes 0 to 2.
        if( mIsWeb && !mTalkback ) {
            String str = mParser.getNowString();
            // At the end while playing, reading stops; while paused, the parser rewinds and starts
            // again from the top, and an empty page stops.
            if( str == null ) {
                if( !mPaused ) {
                    mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP, 0, 0) );
                    return;
                } else {
                    mSentence.setTop();
                    mParser.setTop();
                    setProgressValue(0);
                    str = mParser.getNowString();
                    if (str == null) {
                        mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP, 0, 0) );
                        return;
                    }
                }
            }

            // While the current sentence has a link, the button shows LINK and its previous label
            // is kept in mLinkBtnPrevTxt; without a link that label is put back.
            String ref = mParser.getHref();
            if( ref != null && ref.length() > 0 ) {
                String strLn = mBtnLink.getText().toString();
                if( !strLn.equals(LINK) ) mLinkBtnPrevTxt = strLn;
                mBtnLink.setText(LINK);
                setLnkBtnDescription();
                mBtnLink.setEnabled(true);
            }
            else {
                mBtnLink.setText(mLinkBtnPrevTxt);
                setLnkBtnDescription();
                if( !mPaused ) mBtnLink.setEnabled(false);
            }

            String speak = mParser.getSpeakable();
            // Paused reading uses "id_next", which onTtsDone does not chain, so a single piece is
            // spoken.
            if( speakingMode == 0 ) mTts.speak( speak, (mPaused ? "id_next" : "id_play") );
            else if( speakingMode == 1 )  againSpeak(speak, 0);
            else if( speakingMode == 2 )  againSpeak(speak, 1);
            else if( speakingMode == 3 ) againSpeak(speak, 2);

            DTalkerHelp_SentenceGetter.SpeakRange range = mParser.getNowRange();
            displayPercent(range);

            inverse(str, FORWARD);
        } // if( mIsWeb ) { } else
        else {
            DTalkerHelp_SentenceGetter.SpeakRange range = mSentence.getNowSpeaking();
            if( range == null ) {
                if( !mPaused ) {
                    mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP ) );
                    return;
                } else {
                    mSentence.setTop();
                    mEditText.setSelection(0);
                    setProgressValue(0);
                    range = mSentence.getNowSpeaking();
                    if (range == null) {
                        mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP, 0, 0 ) );
                        return;
                    }
                }
            }

            range = selectionOfEditText( range );

            if( speakingMode == 0 )       mTts.speak(range.getText(), (mPaused ? "id_next" : "id_play"));
            else if( speakingMode == 1 )  againSpeak(range.getText(), 0);
            else if( speakingMode == 2 )  againSpeak(range.getText(), 1);
            else if( speakingMode == 3 ) againSpeak(range.getText(), 2);
        }
    }

    // mode: 0=次へ進む, それ以外=現在位置を読む
    private void next_btn( int mode ) {
        // Stops current speech first so the next piece is not queued behind it. The mode button is
        // usable only while paused.
        mTts.stop();
        if ( mPaused ) mBtnLink.setEnabled(true);
        else          mBtnLink.setEnabled(false);
        mBtnNext.setEnabled(true);
        mBtnBack.setEnabled(true);
        mBtnAgain.setEnabled(true);
        mBtnJumpUp.setEnabled(true);
        mBtnJumpDown.setEnabled( true );

        if( mIsWeb && !mTalkback ) {
            // The web path steps with getNextString; at the end it stops when playing and wraps to
            // the top when paused, as in playStartA.
            String str = mParser.getNextString();
            if( str == null ) {
                if( !mPaused ) {
                    mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP, 0, 0) );
                    return;
                } else {
                    mSentence.setTop();
                    mParser.setTop();
                    setProgressValue(0);
                    str = mParser.getNowString();
                    if (str == null) {
                        mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP, 0, 0) );
                        return;
                    }
                }
            }

            String ref = mParser.getHref();
            if( ref!= null && ref.length() > 0 ) {
                String strLn = mBtnLink.getText().toString();
                if( !strLn.equals(LINK) ) mLinkBtnPrevTxt = strLn;
                mBtnLink.setText(LINK);
                setLnkBtnDescription();
                mBtnLink.setEnabled(true);
            }
            else {
                mBtnLink.setText(mLinkBtnPrevTxt);
                setLnkBtnDescription();
                if( !mPaused ) mBtnLink.setEnabled(false);
            }

            String speak = mParser.getSpeakable();

            // Rate and pitch are set again because a preceding help announcement or slow reread
            // may have changed them.
            mTts.setPitch(mPitchDef);
            mTts.setSpeechRate(mRateTbl[mRateIndx]);

            mTts.speak( speak, (mPaused ? "id_next" : "id_play") );

            DTalkerHelp_SentenceGetter.SpeakRange range = mParser.getNowRange();
            displayPercent(range);

            inverse(str, FORWARD);
        } // if( mIsWeb ) { } else
        else {
            DTalkerHelp_SentenceGetter.SpeakRange range;
            // Mode 0 advances; other modes reread the current piece, as used after a help
            // announcement.
            if( mode == 0 ) range = mSentence.getNextSpeaking();
            else            range = mSentence.getNowSpeaking();
            if( range == null ) {
                if( !mPaused ) {
                    mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP, 0, 0) );
                    return;
                } else {
                    mSentence.setTop();
                    mEditText.setSelection(0);
                    setProgressValue(0);
                    range = mSentence.getNowSpeaking();
                    if (range == null) {
                        mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP, 0, 0) );
                        return;
                    }
                }
            }

            range = selectionOfEditText( range );

            String str = range.getText();

            mTts.setPitch(mPitchDef);
            mTts.setSpeechRate(mRateTbl[mRateIndx]);

            mTts.speak(range.getText(), (mPaused ? "id_next" : "id_play"));
        }

    }

    private void back_btn() {
        // Going back does not wrap: at the start, PLAY_STOP arg1 1 disables back and jump-up.
        mTts.stop();
        if ( mPaused ) mBtnLink.setEnabled( true);
        else           mBtnLink.setEnabled(false);
        mBtnNext.setEnabled(true);
        mBtnBack.setEnabled(true);
        mBtnAgain.setEnabled(true);
        mBtnJumpUp.setEnabled( true);
        mBtnJumpDown.setEnabled(true);

        if( mIsWeb && !mTalkback ) {
            String str = mParser.getBackString();
            if( str == null ) {
                mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP, 1, 0) );
                return;
            }
            String ref = mParser.getHref();
            if( ref!= null && ref.length() > 0 ) {
                String strLn = mBtnLink.getText().toString();
                if( !strLn.equals(LINK) ) mLinkBtnPrevTxt = strLn;
                mBtnLink.setText(LINK);
                setLnkBtnDescription();
                mBtnLink.setEnabled(true);
            }
            else {
                mBtnLink.setText(mLinkBtnPrevTxt);
                setLnkBtnDescription();
                if( !mPaused ) mBtnLink.setEnabled(false);
            }
            String speak = mParser.getSpeakable();

            mTts.setPitch(mPitchDef);
            // The piece is spoken at the slower getDownSpeed rate and the normal rate is set again
            // right after the speak call.
            mTts.setSpeechRate(getDownSpeed());

            mTts.speak( speak, (mPaused ? "id_back" : "id_play") );
            mTts.setSpeechRate(mRateTbl[mRateIndx]);

            DTalkerHelp_SentenceGetter.SpeakRange range = mParser.getNowRange();
            displayPercent(range);

            inverse(str, BACK);
        } // if( mIsWeb ) { } else
        else {

            // Same stepping for local text, with the edit view selection showing the piece.
            DTalkerHelp_SentenceGetter.SpeakRange range = mSentence.getBackSpeaking();
            if( range == null ) {
                mHandler.sendMessage( mHandler.obtainMessage( PLAY_STOP, 1, 0) );
                return;
            }

            range = selectionOfEditText( range );
            String str = range.getText();

            mTts.setPitch(mPitchDef);
            mTts.setSpeechRate(getDownSpeed());

            mTts.speak(range.getText(), (mPaused ? "id_back" : "id_play"));
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
        }
    }


    private void up_btn() {
        // Moves the parser or getter a page up, then speaks the current piece. With a screen
        // reader, the progress text read before playStartA updates it is announced first.
        mTts.stop();
        if( mIsWeb && !mTalkback ) mParser.pageUp();
        else                       mSentence.pageUp();
        mBtnNext.setEnabled(true);
        mBtnJumpDown.setEnabled(true);

        if( mTalkback ) {
            String str = mTxtViewPrgrs.getText().toString() + "の位置";
            mTts.speak(str, (mPaused ? "id_next" : "id_play"));
        }
        mTts.setPitch(mPitchDef);
        mTts.setSpeechRate(mRateTbl[mRateIndx]);

        playStartA(0);
    }

    private void down_btn() {
        // Moves a page down; otherwise the same steps as up_btn.
        mTts.stop();
        if( mIsWeb && !mTalkback ) mParser.pageDown();
        else                       mSentence.pageDown();
        mBtnBack.setEnabled(true);
        mBtnJumpUp.setEnabled(true);

        if( mTalkback ) {
            String str = mTxtViewPrgrs.getText().toString() + "の位置";
            mTts.speak(str, (mPaused ? "id_next" : "id_play"));
        }

        mTts.setPitch(mPitchDef);
        mTts.setSpeechRate(mRateTbl[mRateIndx]);

        playStartA(0);
    }

    private void again_btn() {
        // With a screen reader and paused, the current piece gets the three-stage phrase reading;
        // otherwise it is reread at the slower rate.
        mTts.stop();
        if( mTalkback ) {
            if( mPaused ) playStartA(3);
            else          playStartA(2);
        } else playStartA(2);
    }



    private void link_btn() {
        // In the mode labels, a tap moves to the next reading unit, updates the next/back
        // descriptions and, with a screen reader, announces the new mode at help pitch with
        // "id_button".
        if( mBtnLink.getText().equals(LINE) ) {
            mBtnLink.setText(BUNSETU);
            setSpeakingMode( 1 );
            setLnkBtnDescription();
            mBtnNext.setContentDescription("次の文節に進む");
            mBtnBack.setContentDescription("前の文節に戻る");
            if( mTalkback ) {
                mTts.stop();
                mTts.setSpeechRate(mSpeedEx);
                mTts.setPitch(mPitchEx);
                mTts.speak(BUNSHELP, "id_button");
            }
        }
        else if( mBtnLink.getText().equals(BUNSETU) ) {
            mBtnLink.setText(CHAR);
            setSpeakingMode( 2 );
            setLnkBtnDescription();
            mBtnNext.setContentDescription("次の文字に進む");
            mBtnBack.setContentDescription("前の文字に戻る");
            if( mTalkback ) {
                mTts.stop();
                mTts.setSpeechRate(mSpeedEx);
                mTts.setPitch(mPitchEx);
                mTts.speak(CHARHELP, "id_button");
            }
        }
        else if( mBtnLink.getText().equals(CHAR) ) {
            mBtnLink.setText(LINE);
            setSpeakingMode( 0 );
            setLnkBtnDescription();
            mBtnNext.setContentDescription("次の文に進む");
            mBtnBack.setContentDescription("前の文に戻る");
            if( mTalkback ) {
                mTts.stop();
                mTts.setSpeechRate(mSpeedEx);
                mTts.setPitch(mPitchEx);
                mTts.speak(LINEHELP, "id_button");
            }
        }
        else if( mBtnLink.getText().equals(LINK) ) {
            // LINK follows the current sentence's href after pausing. "#Return" goes back in
            // history or closes the activity.
            final String ref = mParser.getHref();
            if( ref == null || ref.length() == 0 ) return;

            mBtnPlay.setText(PLAY);
            mPaused = true;
            mTts.stop();

            String contentUrl = mWebView.getOriginalUrl();
            String loadingUrl = mWebView.getUrl();

            if( ref.startsWith("#Return")  ) {
                if (mWebView.canGoBack()) mWebView.goBack();
                else finish();
                return;
            }

            String newUrl;
            if( ref.startsWith("http") ||
                    ref.startsWith("https")||
                    ref.startsWith("file")    ||
                    ref.startsWith("market")  )
                newUrl = ref;
            else {
                if (ref.startsWith("#")) { //文内リンク
                    newUrl = loadingUrl + ref;
                    return;
                }
                int nn = contentUrl.lastIndexOf("/");
                String strUp = (nn >= 0) ? contentUrl.substring(0, nn) : contentUrl;
                newUrl = strUp + "/" + ref;
            }

            // "market" links open through an ACTION_VIEW Intent instead of the WebView.
            if( ref.startsWith("market") ) {
                Uri uri = Uri.parse(ref);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else {
                mWebView.loadUrl(newUrl);
            }
        }
    }

    private void setLnkBtnDescription() {
        // Records any label other than LINK as the one to restore, then sets the content
        // description for the current label.
        String btnTxt = mBtnLink.getText().toString();
        if( !btnTxt.equals(LINK) ) mLinkBtnPrevTxt = btnTxt;
        if( btnTxt.equals(LINE) ) mBtnLink.setContentDescription(LINEHELP);
        if( btnTxt.equals(BUNSETU) ) mBtnLink.setContentDescription(BUNSHELP);
        if( btnTxt.equals(CHAR) ) mBtnLink.setContentDescription(CHARHELP);
        if( btnTxt.equals(LINK) ) mBtnLink.setContentDescription(LINKHELP);
    }


    private void reMakeStringArrayFromFile( ArrayList<String> arrayList ) {
        // Rewinds mSentence and collects each non-empty sentence until getNextSpeaking returns
        // null, leaving the getter past the last sentence.
        arrayList.clear();


        mSentence.setTop();
        String str2;
        str2 = "";
        while( str2 != null ) {
            DTalkerHelp_SentenceGetter.SpeakRange range = mSentence.getNextSpeaking();
            if( range == null ) str2 =  null;
            else                str2 = range.getText();
            if( str2 != null && str2.length() > 0 ) arrayList.add(str2);
        }
    }


    private void reMakeStringArrayFromWeb( ArrayList<String> arrayList ) {
        // Rewinds mParser and collects each non-empty string until getNextString returns null;
        // getHref is called on each step as well.
        arrayList.clear();
        String str2;

        mParser.setTop();
        str2 = "";
        while( str2 != null ) {
            str2 = mParser.getNextString();
            if( str2 !=null ) {
                if(str2.length() > 0) arrayList.add(str2);
                mParser.getHref();
            }
        }
    }

    private void lineNoDisplay( int lineNo ) {
        int size = mArrayList.size();
        // Shows "Line n / size" in the braille text view.
        mTextViewBrl.setText("Line " + lineNo + " / " + size );
    }

    private void setProgressValue( int val ) {
        // Also puts the percentage into the jump buttons' content descriptions so a screen reader
        // speaks the position.
        mTxtViewPrgrs.setText(val + "%");
        mBtnJumpDown.setContentDescription( "カーソルを進める、現在、" + val + "%の位置");
        mBtnJumpUp.setContentDescription( "カーソルを戻す、現在、" + val + "%の位置");
    }

    private void vibrate() {
        // A 10 ms buzz, using VibrationEffect from API 26 and the older call below it.
        if ( mVibrator.hasVibrator() ) {
           if( Build.VERSION.SDK_INT > 25 ) {
                VibrationEffect eff = VibrationEffect.createOneShot( 10, VibrationEffect.DEFAULT_AMPLITUDE );
               mVibrator.vibrate( eff );
            } else mVibrator.vibrate(10);
        }
    }

    private void talkbackUsingOkDialog() {
        // Yes toggles the screen-reader choice, commits it and restarts the activity with the same
        // Intent and no animation, so the new instance reads the new value in onCreate and applies
        // it in onResume.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mTalkbackUsing ? getString(R.string.talkback_using_msg1) : getString(R.string.talkback_using_msg2));
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTalkbackUsing = !mTalkbackUsing;
                putParameter();
                // 設定を反映させるため画面を作り直す
                Intent intent = getIntent();
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);

            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        builder.show();
    }


    private void selectTts() {

        // A temporary TextToSpeech is used only to list installed engines and the default engine
        // name, then shut down.
        TextToSpeech tts = new TextToSpeech(this, null);
        List<TextToSpeech.EngineInfo> engines = tts.getEngines();
        String defaultEngineName = tts.getDefaultEngine();
        tts.shutdown();
        ArrayList<TextToSpeech.EngineInfo> listNew = new ArrayList<TextToSpeech.EngineInfo>();
        // The library's own engines come first; the default engine is added when mIsDefTtsAvail
        // allows it. With no engines the dialog is not shown.
        for( TextToSpeech.EngineInfo s : engines ) {
            if( s.name.startsWith("jp.co.dorvavio") ) listNew.add(s);
        }
        if( mIsDefTtsAvail ) { //標準のTextTosSpeechを許す場合
            for( TextToSpeech.EngineInfo s : engines ) {
                if ( !s.name.startsWith("jp.co.dorvavio") && s.name.startsWith(defaultEngineName) ) listNew.add(s);
            }
        }

        if( listNew.size() == 0 ) return;

        StringBuilder sb = new StringBuilder();
        mWhich = -1;
        // Labels are joined with commas and split again to make the item array; the current engine
        // is preselected.
        for (int i = 0; i < listNew.size(); i++) {
            TextToSpeech.EngineInfo info = listNew.get(i);
            if (mDefaultEngine.equals(info.name)) mWhich = i;
            sb .append(info.label + ",");
        }
        String[] items = sb.toString().split(",");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( getString( R.string.menu_dthelp_select_tts) );
        builder.setSingleChoiceItems(items, mWhich,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mWhich = which;
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK without a selection does nothing; otherwise the engine name is posted as
                // TTS_CHANGE.
                if( mWhich < 0 ) return; // 未選択
                TextToSpeech.EngineInfo info = listNew.get(mWhich);
                String tts = info.name;
                mHandler.sendMessage(mHandler.obtainMessage(TTS_CHANGE, tts));
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {

            }
        });

        builder.show();
    }


    private float getDownSpeed() { //再読等で遅い速度を使う場合用
        // One step slower than the current rate, capped at 1.0: index 3 gives 0.8, index 6 gives
        // 1.0 instead of 1.7, and index 0 stays at 0.2.
        int idx = mRateIndx - 1;
        if( idx < 0 ) idx = 0;
        float speed = mRateTbl[ idx ];
        if( speed > 1.f ) speed = 1.f;
        return speed;
    }

    // mode: 0=通常速度, 1=遅めの速度, 2=文節ごとに読みと１文字ずつの読みを続ける
    private void againSpeak( String str, int mode ) {
        // Modes 0 and 1 speak the whole text at normal or slow rate with "id_play". Mode 2 splits
        // it into phrases with mSentence2 and speaks the first phrase, then the same phrase as
        // characters, in one SSML utterance.
        if( str == null || str.length() == 0 ) return;

        mTts.setPitch(mPitchDef);
        if( mode==0 ) mTts.setSpeechRate(mRateTbl[mRateIndx]);
        else          mTts.setSpeechRate(getDownSpeed());

        if( mode != 2 ) {
            mTts.speak(str, "id_play");
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            return;
        }

        mSentence2.setSpeakingText( str, 0 );
        mSentence2.setSpeakingMode( 1 );

        DTalkerHelp_SentenceGetter.SpeakRange range = mSentence2.getNowSpeaking();
        if( range == null ) return;
        String str2 =  range.getText();

        // A pause mark "、" is added unless the phrase already ends in "、" or "。": "設定を" becomes
        // the SSML for "設定を、" followed by a say-as element holding "設定を".
        String s = SSML_START + str2;
        if( !(str2.endsWith("、") || str2.endsWith("。" )) ) s += "、";
        s += SSML_SAY_AS_S1 + str2 + SSML_SAY_AS_E + SSML_END;
        mTts.setSpeechRate(getDownSpeed());
        // The "id_again" id makes onTtsDone call againSpeak_next for the following phrase.
        mTts.speak(s, "id_again");
        mTts.setPitch(mPitchDef);
        mTts.setSpeechRate(mRateTbl[mRateIndx]);
    }

    private void againSpeak_next() {
        // After the last phrase, playback continues with the next sentence when not paused; when
        // paused the three-stage reading simply ends.
        DTalkerHelp_SentenceGetter.SpeakRange range = mSentence2.getNextSpeaking();
        if( range == null ) {
            if( !mPaused ) mHandler.sendMessage( mHandler.obtainMessage(TTS_PLAY_NEXT, 0, 0) );
            return;
        }
        String str2 = range.getText();

        String s = SSML_START + str2;
        if( !(str2.endsWith("、") || str2.endsWith("。" )) ) s += "、";
        s += SSML_SAY_AS_S1 + str2 + SSML_SAY_AS_E + SSML_END;
        mTts.setSpeechRate(getDownSpeed());
        mTts.speak(s, "id_again");
        mTts.setPitch(mPitchDef);
        mTts.setSpeechRate(mRateTbl[mRateIndx]);
    }

    class      MyWebViewClient extends WebViewClient {
        /**
         * A URL containing "#Return" after its first character closes the activity; other finished
         * pages get the text-extraction script.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String k = "#Return";
            if (url.lastIndexOf(k) > 0) {
                finish();
                return;
            }
            // ページ本文を取得するスクリプトを流し込む
            setupJscript( view );
        }

        // market のリンクは外部で開き、#Return は前のページに戻る
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ variant; the String overload below handles older versions with the same
            // rules.
            String url = request.getUrl().toString();
            if( url.startsWith("market") ) {
                mHandler.sendMessage( mHandler.obtainMessage( MARKET, 0, 0, url ) );
                return true;
            }
            else if( url.startsWith("#Return")  ) {
                if (mWebView.canGoBack()) mWebView.goBack();
                else finish();
               return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if( url.startsWith("market") ) {
                mHandler.sendMessage( mHandler.obtainMessage(MARKET,0,0,url));
                return true;
            }
            else if( url.startsWith("#Return")  ) {
                if (mWebView.canGoBack()) mWebView.goBack();
                else finish();
                return true;
            }
            return false;
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e( TAG, "SSL error" );
            DTalkerHelp_SslAlertDialog alertDialog =  new DTalkerHelp_SslAlertDialog(handler, DTalkerHelp_MainActivity.this );
            alertDialog.show();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String str = "onReceivedError:" + error.toString();
            Log.e( TAG, str );
        }


        /**
         * Reads the asset script for inner HTML or inner text and runs it in the page as a
         * "javascript:" URL; viewSource, exposed as "dtalker" in onCreate, is the method a page
         * script can call with the content. A read error leaves the script empty or partial.
         */
        void setupJscript( WebView view ) {
            AssetManager assetManager = getResources().getAssets();
            StringBuilder sb = null;
            String str;
            sb = new StringBuilder();
            InputStream is = null;
            BufferedReader br = null;
            String inputLine;

            try {

                if( mIsHtml ) is = assetManager.open("webscriptInnerHtmlForHelpLib.js");
                else          is = assetManager.open("webscriptInnerTextForHelpLib.js");
                br = new BufferedReader(new InputStreamReader(is));

                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine + "\n");
                }
            } catch (IOException e) {

            } finally {
                try {
                    if (br != null) br.close();
                } catch( IOException e) { }
            }

            str = sb.toString();
            String jscript = "javascript:" + str;
            view.loadUrl( jscript );
        }
    } // class MyWebViewClient extends WebViewClient {


    private void htmlToTextConvert( final String html, final int msgID ) {
        // 変換は別スレッドで行い、結果をハンドラへ送る
        new Thread( new Runnable() {

            @Override
            public void run() {
                // Runs off the main thread and posts the text to mHandler with msgID. mParser is
                // checked because onDestroy may have cleared it; without a parser the result is an
                // empty string.
                String result = "";
                if( mIsHtml ) {
                    if (mParser != null) {
                        mSentence.setCrlfMode(1);
                        result = mParser.htmlToText(html);
                    }
                }
                else {
                    result = aozoraExecute( html );
                }

                mHandler.sendMessage(mHandler.obtainMessage(msgID, 0, 0, result ));
            }
        } ).start();

    }

    private void inverse( String str, boolean forward ) {
        str = str.trim();

        // String.trim does not remove ideographic spaces, so they are stripped in a loop with trim
        // applied again after each one.
        if( str.length() == 0 ) return;
        // 末尾の全角空白を取り除く
        while( str.length() > 0 ) {
            int len = str.length();
            if( !"　".contains(str.substring(len-1)) ) break;
            str = str.substring(0,len-1);
            str = str.trim();
        }

        // API 16+ uses asynchronous find; older versions use findAll and findNext.
        if( Build.VERSION.SDK_INT >= 16 ) webViewFindAllAsync( str.trim(), forward );
        else {
            mWebView.findAll(str.trim());
            mWebView.findNext(forward);
        }
    }

    @TargetApi(16)
    private void webViewFindAllAsync( String str, boolean forward ) {
        String word;

        // The text up to the first "。" must be at least 5 characters or no highlight is made:
        // "はい。次へ進みます。" gives "はい。", 3 characters, so it is skipped. The search itself uses the
        // whole sentence.
        word = str.trim();

        // 最初の句点までが短すぎる場合は検索しない
        if( word.contains("。") && !word.endsWith("。") ) {
            int index =  word.indexOf("。");
            int offset = index + 1;
            word = word.substring(0, offset);
        }

        if( word.length() < 5 ) return;

        mStrWork = str;

        mWebView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
            }
        } );

        mWebView.findAllAsync(str.trim());
        // Going back moves the highlight to the previous match.
        if( !forward ) mWebView.findNext( false );


    }

    private boolean inKeyguardRestrictedInputMode_OldApi( KeyguardManager km  ) {
        return km.inKeyguardRestrictedInputMode();
    }

    @JavascriptInterface
    public void viewSource( String innerHtml ) {
        // Called from page JavaScript. Content arriving while the screen is off or the keyguard is
        // locked is ignored.
        if( mSleeping ) return;

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean keyguard;
        if( Build.VERSION.SDK_INT < 28 ) {
            keyguard = inKeyguardRestrictedInputMode_OldApi(keyguardManager);
        }
        else {
            keyguard = keyguardManager.isKeyguardLocked();
        }
        if( keyguard ) return;

        // Only changed HTML is converted. After a restore, the reloaded page is not converted
        // because the saved text is already in the parser; the flag is then cleared.
        if (!mViewSourceData.equals(innerHtml)) {
            if( mRotationStart != 1 ) { // 回転後に復元したページは変換しない
                htmlToTextConvert(innerHtml, REFORM_TEXT_DONE);
            }
            mRotationStart = 0;
        }

        mViewSourceData = innerHtml;
    }

    private static final int ENC_DEFAULT = 0;
    private static final int UTF8    = 1;
    private static final int SJIS     = 2;

    /**
     * Both validators run. If both accept the bytes, the one that counted more multibyte bytes
     * wins and Shift_JIS wins ties, so pure ASCII (0 and 0) gives SJIS. If neither accepts, the
     * platform default charset is used.
     */
    private int encodingDetect( byte[] bText ) {
        boolean sjis = isShiftJis(bText);
        boolean utf8 = isUTF8(bText);

        if( utf8 && !sjis ) return UTF8;
        if( !utf8 && sjis ) return SJIS;
        if( utf8 && sjis ) {
           if( mSjisByteCount < mUtf8ByteCount ) return UTF8;
           return SJIS;
        }

        return ENC_DEFAULT;
    }

    private boolean isShiftJis( byte[] bText ){
        // Bytes up to 0x7F and half-width katakana 0xA1 to 0xDF are single. Any other byte starts
        // a two-byte pair whose lead must be 0x81 to 0x9F or 0xE0 to 0xFC and trail 0x40 to 0x7E
        // or 0x80 to 0xFC; a lead byte in the last position is not checked.
        int bLen = bText.length;
        int c1, c2;
        mSjisByteCount = 0;

        for( int ii=0; ii < bLen; ii++ ) {
            c1 = (bText[ii] &0xff);
            if( c1 <= 0x7f || (0xa1 <= c1 && c1 <= 0xdf) ) continue;
            if( ii < bLen-1 ) {
                c2 = (bText[++ii] & 0xff);
                if( !((0x81 <= c1 && c1 <= 0x9f) || (0xe0 <= c1 && c1 <= 0xfc))  ||
                        !((0x40 <= c2 && c2 <= 0x7e) || (0x80 <= c2 && c2 <= 0xfc)) ) return false;
                mSjisByteCount+=2;
            }
        }
        return true;
    }

    private boolean isUTF8( byte[] bText ){
        // Counts well-formed two-, three- and four-byte sequences, and the BOM EF BB BF as three.
        // A high byte fitting none of them is passed over, and false comes back only when such a
        // byte has exactly two bytes after it.
        int bLen = bText.length;
        int c1, c2, c3, c4;
        mUtf8ByteCount = 0;

        for( int ii=0; ii < bLen; ii++ ) {
            c1 = (bText[ii]&0xff);
            if( c1 <= 0x7f || ii >= bLen-1 ) continue;
            c2 = (bText[ii+1]&0xff);
            if( 0xc0 <=c1 && c1 <= 0xdf &&
                                  0x80 <= c2 && c2 <= 0xbf) { mUtf8ByteCount+=2; ii+=1; continue; }
            if( ii >= bLen-2 ) continue;
            c3 = (bText[ii+2]&0xff);
            if( c1 == 0xef && c2 == 0xbb && c3 == 0xbf ) { mUtf8ByteCount+=3; ii+=2; continue; }

            if( 0xe0 <=c1 && c1 <= 0xef &&
                                  0x80 <= c2 && c2 <= 0xbf &&
                                  0x80 <= c3 && c3 <= 0xbf) { mUtf8ByteCount+=3; ii+=2; continue; }
            if( ii >= bLen-3 ) return false;
            c4 = (bText[ii+3]&0xff);
            if( 0xf0 <=c1 && c1 <= 0xf7 &&
                                  0x80 <= c2 && c2 <= 0xbf &&
                                  0x80 <= c3 && c3 <= 0xbf &&
                                  0x80 <= c4 && c4 <= 0xbf) { mUtf8ByteCount+=4; ii+=3; continue; }
        }
        return true;
    }


    private String readFile( String name, String enc) {
        File f;
        byte[] b;
        FileInputStream is = null;
        String str = "";

        try {
            // The whole file is read into a buffer sized from available(). A null, empty or "Auto"
            // encoding triggers detection; names other than UTF-8 and SJIS use the platform
            // default.
            f = new File(name);
            is = new FileInputStream(f);
            b = new byte[is.available()];
            int read = is.read(b); //全部読める想定のためチェックなし
            is.close();

            int encFile;
            if( enc == null || enc.length()==0 || enc.equals("Auto") ) encFile = encodingDetect(b);
            else {
                encFile = ENC_DEFAULT;
                if( enc.equalsIgnoreCase("UTF-8") ) encFile = UTF8;
                if( enc.equalsIgnoreCase("SJIS")  ) encFile = SJIS;
            }

            switch (encFile) {
                case ENC_DEFAULT:
                    str = new String( b );
                    break;
                case UTF8:
                    str = new String(b, "UTF-8");
                    break;
                case SJIS:
                    str = new String(b, "SJIS" );
                    break;
            }
        } catch (FileNotFoundException e) {
            // On a read error the exception message is returned in place of the text, so it is
            // what gets shown and spoken.
            str = e.getMessage();
        } catch (IOException e) {
            str = e.getMessage();
        }
        return str;
    }

    // 青空文庫形式のルビ《》と注記［＃］、ルビ開始記号｜を取り除く
    private String aozoraExecute( String str ) {
        int fIndx, lIndx;
        String ret;

        StringBuilder sb = new StringBuilder("");

        // Pass one removes ruby readings in 《》: "漢字《かんじ》です" becomes "漢字です". An unmatched 《 keeps
        // the rest of the text as it is. Setting ii to the closing index lets the loop increment
        // step past it.
        int len = str.length();
        for (int ii = 0; ii < len; ii++) {
            fIndx = str.indexOf("《", ii);
            if (fIndx < 0) {
                sb.append(str.substring(ii));
                break;
            }
            sb.append(str.substring(ii, fIndx));
            lIndx = str.indexOf("》", fIndx + 1);
            if (lIndx < 0) {
                sb.append(str.substring(fIndx));
                break;
            }

            ii = lIndx;
        }

        StringBuilder sb2 = new StringBuilder("");

        len = sb.length();
        int ii;
        // Pass two removes annotations from "［＃" through the next "］" in the same way; finally
        // each ruby-start mark "｜" is deleted.
        for (ii = 0; ii < len; ii++) {
            fIndx = sb.indexOf("［＃", ii);
            if (fIndx < 0) {
                sb2.append(sb.substring(ii));
                break;
            }
            sb2.append(sb.substring(ii, fIndx));


            lIndx = sb.indexOf("］", fIndx + 1);
            if (lIndx < 0) {
                sb2.append(sb.substring(fIndx));
                break;
            }
            ii = lIndx;
        }

        ret =sb2.toString();
        ret = ret.replace( "｜", "");

        return ret;
    }

    private void saveFileDialog() {
        // Yes writes the content to a file; No and cancel do nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage( getString( R.string.menu_dthelp_file_save_msg) );
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fileSave();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        builder.show();
    }


    private void fileSave() {
        // The name is the title without a ".txt" ending, then "-0" and a yyyyMMddkkmmss timestamp,
        // saved in DTalkerMemo/txt under external storage, which is created if missing.
        CharSequence date = DateFormat.format("yyyyMMddkkmmss", Calendar.getInstance());
        String title = mTitle;
        if( title.endsWith(".txt") ) {
            title = mTitle.substring(0, mTitle.length() - 4);
        }
        String fileName = title + "-0" + date + ".txt";
        String path = Environment.getExternalStorageDirectory().getPath() + "/DTalkerMemo/txt";

        File saveDirectory = new File(path);
        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs();
        }

        String txtPath = path + "/" + fileName;
        OutputStream os = null;
        try {
            String dirPath = saveDirectory.getCanonicalPath();
            // Stops without writing when the resolved file path does not lie inside the save
            // folder, as when the title holds separators leading outside it.
            if( !new File(txtPath).getCanonicalPath().startsWith(dirPath + File.separator) ) {
                return;
            }
            // Overwrites any file of the same name and writes UTF-8; the toast appears only after
            // a successful write.
            os = new FileOutputStream(txtPath, false);
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);

            bw.write(mHelpContent);
            bw.close();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Toast.makeText(this, fileName + " として保存しました。", Toast.LENGTH_LONG).show();
    }


    private void getParameter() {
        // Missing keys fall back to index 3, an empty engine name and false; read errors are
        // logged and the current values kept.
        SharedPreferences sharedPreref = this.getSharedPreferences("_DTalkerHelp_", Context.MODE_PRIVATE);
        if( sharedPreref != null ) {
            try {
                mRateIndx = sharedPreref.getInt(PREF_TTS_SPEECH_RATE, 3);
                mDefaultEngine = sharedPreref.getString( PREF_TTS_ENGINE_NAME, "");
                mTalkbackUsing = sharedPreref.getBoolean( PREF_TALKBACK_USING, false);
            } catch (Exception e) {
                Log.e(TAG, "getParameter() error" );
            }
        }
    }

    /**
     * commit writes synchronously, so a restarted activity reading preferences in its onCreate
     * sees the new values.
     */
    private void putParameter() {
        SharedPreferences sharedPreref = this.getSharedPreferences("_DTalkerHelp_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreref.edit();
        editor.putInt(PREF_TTS_SPEECH_RATE, mRateIndx );
        editor.putString(PREF_TTS_ENGINE_NAME, mDefaultEngine );
        editor.putBoolean( PREF_TALKBACK_USING, mTalkbackUsing );
        editor.commit();
    }

    /*--------------------------------------------------------------------------------------------*/
    /* Permission                                                                                 */
    /*--------------------------------------------------------------------------------------------*/
    private void checkReadPermission() {
        // Returns when already granted; otherwise both branches request the permission with
        // request code 0.
        if ( ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) return;

        if ( ActivityCompat.shouldShowRequestPermissionRationale( (Activity) mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE ) ) {
            String[] permissions = { android.Manifest.permission.READ_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions( (Activity) mContext, permissions, 0 );
        }
        else {
            ActivityCompat.requestPermissions( (Activity) mContext, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
        }

    }

    private void checkWritePermission() {
        // Same pattern for write permission, checked only when saving is allowed.
        if ( ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) return;

        if ( ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
            String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions( (Activity) mContext, permissions, 0 );
        }
        else {
            ActivityCompat.requestPermissions( (Activity) mContext, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0 );
        }

    }

}
