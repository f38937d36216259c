/*
 * Wraps an Android TextToSpeech instance tied to one of a fixed set of D'Talker engine packages,
 * and picks one automatically when the caller passes "Auto" or an empty name. The constructor and
 * setEngine resolve a package through autoSelectEngine, shut down any previous instance, create a
 * new one bound to ttsInitListener, and attach a progress listener chosen by API level. speak
 * replaces whatever is queued, and the progress callbacks use mStatus so that onTtsDone reaches
 * the listener only for an utterance that was actually started. stop clears mStatus first, so the
 * completion of an interrupted utterance is not reported.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

/**
 * クリエイトシステム D'Talker 用 TTSクラス
 */
public class DTalkerHelp_DTalker_Tts {
    // ログフラグ
    private static final boolean DBG = false;

    // パッケージ名
    private static final String TAROHANA = "jp.co.dorvavio";
    /**
     * Package names of the supported engines; autoSelectEngine accepts the system default only if
     * it equals one of these, and otherwise probes them in its own fixed order.
     */
    private static final String HTSREIKA = "jp.co.dorvavio.dtalkerttshtsreika";
    private static final String HTSM001 = "jp.co.dorvavio.dtalkerttshtsm001";
    private static final String DEMOTAROHANA2 = "jp.co.dorvavio.dtalkerttstarohana.demo";
    private static final String DEMOTAKASHI  = "jp.co.dorvavio.dtalkerttstakashi.demo";
    private static final String DEMOKEIKO  = "jp.co.dorvavio.dtalkerttskeiko.demo";
    private static final String TAKASHI  = "jp.co.dorvavio.dtalkerttstakashi";
    private static final String KEIKO  = "jp.co.dorvavio.dtalkerttskeiko";
    private static final String DEMOTAROHANA = "jp.co.dorvavio.DTalkerTtsDemo";
    private static final String DEMO        = "jp.co.dorvavio.DTalkerTtsDemo";

    // コンテキスト
    private Context mContext  = null;

    // コールバック　リスナー
    private DTalkerHelp_DTalker_Tts_Listener mDTalker_Tts_Listener  = null;

    // VOICEエンジンデータ
    private String mEngine  = "";

    // TTS
    private TextToSpeech mTts;

    // TTSステータス
    private int mStatus      = 0;

    // ロガー
    private static final String TAG     = "DTHELP_TTS";

    //////////////////////////////////////////////////////
    // コンストラクタ
    public DTalkerHelp_DTalker_Tts(Context context) {
        mContext	 = context;

        // mTts is still null on a fresh object, so this block always runs during construction.
        mEngine = "";
        if (mTts == null) {
            // Resolving here means setEngine receives a concrete package name, not "Auto", so
            // getEngine afterwards returns that package.
            String engData = autoSelectEngine();
            if (engData == null) {
                Toast.makeText(mContext,"ドキュメントトーカがインストールされておりません。",Toast.LENGTH_LONG).show();
                // Leaves mTts null, so speak and setSpeechRate return -1 and isBusy returns false
                // until setEngine succeeds.
                return;
            }
            setEngine(engData);
            mEngine = engData;
        }
    }

    /**
     * The listener receives onInitDone only if it is set before the asynchronous init callback
     * runs, since construction has already started initialisation.
     */
    public void setOnDT_DTalker_Tts_Listener(DTalkerHelp_DTalker_Tts_Listener listener) {
        mDTalker_Tts_Listener	 = listener;
    }

    /**
     * Returns the string last passed to setEngine as given, e.g. "Auto" rather than the resolved
     * package, or "" if no engine was found at construction.
     */
    public String getEngine() {
        return mEngine;
    }

    public TextToSpeech getTextToSeech() {
        return mTts;
    }

    // VOICEエンジン設定
    public void setEngine(String engine) {

        // finalize
        if (mTts != null) {
            // The old instance is stopped and shut down before being replaced, so two engine
            // bindings are never held at once.
            mTts.stop();
            mTts.shutdown();
        }
        mTts = null;

        // エンジン取得
        String engData = engine;
        // engine must not be null, because equals is called on it; "Auto" or "" switch to
        // automatic selection.
        if (engine.equals("Auto") == true || engine.length() == 0) {
            engData = autoSelectEngine();
            if (engData == null) {
                Toast.makeText(mContext,"ドキュメントトーカがインストールされておりません。",Toast.LENGTH_LONG).show();
                // On this path mTts stays null and mEngine keeps its previous value.
                return;
            }
        }

        // TTSインスタンス生成
        mTts	 = new TextToSpeech(mContext,ttsInitListener,engData);

        // リスナ設定
        if (mTts != null) {
            // APIレベル別処理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // api レベル 21 以上
                setupNew21TtsUtterance(mTts);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // api レベル 15 以上
                setupNew15TtsUtterance(mTts);
            } else {
                // api　レベル 14 以下
                setupOldTtsUtterance(mTts);
            }
        }

        // Stores the argument, not engData, so an automatic choice is remembered as "Auto" or "".
        mEngine	 = engine ;
    }

    //////////////////////////////////////////////////////
    // デストラクタ
    public void release() {
        // After release the object behaves like one with no engine until setEngine is called
        // again.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }

        mTts = null;
    }

    //////////////////////////////////////////////////////
    // stop
    public void stop() {
        if (mTts == null) return;

        // Resetting mStatus before stopping makes the onDone and onUtteranceCompleted handlers
        // skip onTtsDone for the utterance being cut off.
        mStatus = 0;
        mTts.stop();
    }

    public boolean isBusy() {
        if (mTts == null) {
            return false;
        }
        return mTts.isSpeaking();
    }

    ///////////////////////////////////////////////////////////////////
    // コールバックリスナの登録
    // VOICEエンジン　コールバック
    private TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener(){
        // The listener is notified before the error check, so it also learns of failures; on ERROR
        // the instance is dropped and later calls act as if no engine were set.
        @Override
        public void onInit(int status) {
            if (mDTalker_Tts_Listener != null) {
                mDTalker_Tts_Listener.onInitDone(status);
            }

            if (status == TextToSpeech.ERROR) {
                if (mTts != null) mTts.shutdown();
                mTts = null;
            }
        }
    };

    ///////////////////////////////////////////////////////////////////
    //speak
    public int speak(String text,String uttId) {
        // Returns -1 without an engine; otherwise returns the TextToSpeech result code.
        if (mTts == null) return -1;

        HashMap<String, String> hashParam;
        hashParam	 = new HashMap<>();
        // The utterance id travels in the map so that both speak paths can read it: the old API
        // takes the map directly, and the new one extracts the id.
        hashParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uttId);

        // Build.VERSION_CODES.LOLIPOP 以上SDK 21
        // Build.VERSION_CODES.LOLIPOP_MR1 以上SDK 22
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return speakNewTts( text,hashParam);
        } else {
            return speakOldTts(text,hashParam);
        }
    }

    /**
     * Returns -1 without an engine; otherwise returns the status code from TextToSpeech.
     */
    public int setSpeechRate(float speechRate) {
        if (mTts == null) return -1;

        return mTts.setSpeechRate(speechRate);
    }

    public void setPitch(float pitch) {
        if (mTts == null) return;

        mTts.setPitch(pitch);
    }

    /**
     * Returns the system default engine if it is a D'Talker package; otherwise returns the first
     * installed package in a fixed priority order, or null if none is installed.
     */
    private String autoSelectEngine() {

        // This temporary instance is only used to read the default engine. It is shut down on
        // every path below, and its initialisation is not reported to the listener.
        TextToSpeech tts = new TextToSpeech(mContext,null);
        // The default engine is read straight after construction, without waiting for init.
        String strDefVoiceEngine = tts.getDefaultEngine();

        boolean boolTmpDefVoice = false;
        // If any one of these matches, the default engine is returned unchanged and no package
        // probing is done.
        if (strDefVoiceEngine.equals(TAROHANA)                 == true) boolTmpDefVoice = true;
        if (strDefVoiceEngine.equals(TAKASHI)                           == true) boolTmpDefVoice = true;
        if (strDefVoiceEngine.equals(KEIKO)                           == true) boolTmpDefVoice = true;
        if (strDefVoiceEngine.equals(DEMOTAROHANA)       == true) boolTmpDefVoice = true;
        if (strDefVoiceEngine.equals(DEMOTAROHANA2)        == true) boolTmpDefVoice = true;
        if (strDefVoiceEngine.equals(DEMOTAKASHI)         == true) boolTmpDefVoice = true;
        if (strDefVoiceEngine.equals(DEMOKEIKO)               == true) boolTmpDefVoice = true;
        if (strDefVoiceEngine.equals(HTSM001)                   == true) boolTmpDefVoice = true;
        if (strDefVoiceEngine.equals(HTSREIKA)               == true) boolTmpDefVoice = true;


        // Probe order is the full characters KEIKO, TAKASHI and TAROHANA, then the demos, then the
        // HTS plugins. For example, if the default is another vendor's engine and only DEMOTAKASHI
        // and HTSREIKA are installed, the result is DEMOTAKASHI.
        if (boolTmpDefVoice == false) {

            //	ドキュメントトーカキャラクター
            if (checkPackageName(mContext,KEIKO)               == true) {
                strDefVoiceEngine	 = KEIKO;
                }
            else
            if (checkPackageName(mContext,TAKASHI)                 == true){
                strDefVoiceEngine	 = TAKASHI;
            }
            else
            if (checkPackageName(mContext,TAROHANA)                 == true){
                strDefVoiceEngine	 = TAROHANA;
            }
            // ドキュメントトーカキャラクター　ＤＥＭＯ
            else
            if (checkPackageName(mContext,DEMOKEIKO)                == true){
                strDefVoiceEngine	 = DEMOKEIKO;
            }
            else
            if (checkPackageName(mContext,DEMOTAKASHI)                == true){
                strDefVoiceEngine	 = DEMOTAKASHI;
            }
            else
            if (checkPackageName(mContext,DEMOTAROHANA)                == true){
                strDefVoiceEngine	 = DEMOTAROHANA;
            }
            else
            if (checkPackageName(mContext,DEMOTAROHANA2)                == true){
                strDefVoiceEngine	 = DEMOTAROHANA2;
            }
            //	ドキュメントトーカキャラクター プラグイン
            else
            if (checkPackageName(mContext,HTSM001)                  == true){
                strDefVoiceEngine	 = HTSM001;
            }
            else
            if (checkPackageName(mContext,HTSREIKA)                  == true){
                strDefVoiceEngine	 = HTSREIKA;
            } else {
                strDefVoiceEngine	 = null;
            }
        }

        // The probe instance is shut down on every path, whether or not an engine was found.
        tts.shutdown();
        return strDefVoiceEngine;
    }

    /**
     * A package counts as installed when getPackageInfo does not throw NameNotFoundException.
     */
    private boolean checkPackageName(Context context,String engine) {
        PackageManager manager = context.getPackageManager();
        try {
            manager.getPackageInfo(engine, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //////////////////////////////////////////////////////
    // TTS
    @SuppressLint("NewApi")
    @TargetApi(21)
    private int speakNewTts(String text,HashMap<String, String> params) {
        String utterId = params.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
        // QUEUE_FLUSH drops anything still queued or speaking, and no extra parameters bundle is
        // passed.
        return mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterId);
    }

    @TargetApi(14)
    private int speakOldTts(String text,HashMap<String, String> params) {
        // Without onStart below API 15, the utterance counts as started here.
        mStatus = 1;
        // The map passed here carries the utterance id, so the completion callback receives that
        // same id.
        return mTts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    @TargetApi(21)
    private void setupNew21TtsUtterance(final TextToSpeech tts) {
        // Used from API 21 upward; this is the only listener variant that receives the error code.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {
                mStatus = 1;
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                Log.e(TAG,"onError:" + utteranceId + "," + errorCode);

                // Errors are reported as done whatever mStatus was, so the caller always gets a
                // completion for a failed utterance.
                mStatus = 0;

                // コールバックリスナーの呼び出し
                if (mDTalker_Tts_Listener != null) {
                    mDTalker_Tts_Listener.onTtsDone(utteranceId);
                }
            }

            @Override
            public void onDone(String utteranceId) {
                // コールバックリスナーの呼び出し
                if (mStatus == 1) {
                    if (mDTalker_Tts_Listener != null) {
                        mDTalker_Tts_Listener.onTtsDone(utteranceId);
                    }
                }
                mStatus = 0;
            }

            @Override
            public void onError(String utteranceId) {
                // The single-argument onError only logs; it leaves mStatus alone and does not
                // notify the listener.
                Log.e(TAG,"onError:" + utteranceId);
            }

        });
    }

    @TargetApi(15)
    private void setupNew15TtsUtterance(final TextToSpeech tts) {
        // Used on API 15 through 20, where the one-argument onError is the only error callback.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {
                mStatus = 1;
            }

            @Override
            public void onError(String utteranceId) {
                //エラーの場合も、正常時と同様の処理
                mStatus = 0;

                // コールバックリスナーの呼び出し
                if (mDTalker_Tts_Listener != null) {
                    mDTalker_Tts_Listener.onTtsDone(utteranceId);
                }
            }

            @Override
            public void onDone(String utteranceId) {

                // コールバックリスナーの呼び出し
                if (mStatus == 1) {
                    if (mDTalker_Tts_Listener != null) {
                        mDTalker_Tts_Listener.onTtsDone(utteranceId);
                    }
                }

                mStatus = 0;
            }

        });
    }

    @TargetApi(14)
    private void setupOldTtsUtterance(TextToSpeech tts) {
        // Registers on mTts, which is the same instance setEngine passes in; completion is
        // reported only while mStatus is 1, which speakOldTts sets.
        mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

            @Override
            public void onUtteranceCompleted(String utteranceId) {
                if (mStatus == 1) {
                    if (mDTalker_Tts_Listener != null) {
                        mDTalker_Tts_Listener.onTtsDone(utteranceId);
                    }
                }
                mStatus = 0;
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////
    // lintener
    public interface DTalkerHelp_DTalker_Tts_Listener
    {
        /**
         * onInitDone receives the TextToSpeech init status, such as SUCCESS or ERROR; onTtsDone
         * receives the utterance id passed to speak.
         */
        public abstract void onInitDone(int state); // 初期化完了通知
        public abstract void onTtsDone(String uttId);      // 音声合成終了通知
    }
}
