/*
 * Locates a speech-dictionary folder containing vc1.dicx and hands that folder's path to a native
 * library, which is loaded once when the class loads. External storage is checked first, then the
 * app's private files directory. If neither has the file, the bundled GengoDictX.zip asset is
 * unpacked into the private folder. The remaining public methods forward straight to matching
 * native functions.
 */
package jp.co.dorvavio.dtalkerlnglib;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DTalkerLngLib {
    private static final boolean DBG = false;

    private static final String TAG = DTalkerLngLib.class.getSimpleName();

    private static final String DICT_FOLDER = "DTalkerDict";
    private static final String DICT_LIST = "dtalkerdictx.txt";
    private static final String GENGO_ZIP = "GengoDictX.zip";

    private Context mContext;

    static {
        // The static block runs when the class is first initialized, so the native methods are
        // bound before any instance exists; if the library cannot be found, class initialization
        // fails.
        System.loadLibrary("dtalkerlng-native-lib");
    }

    public DTalkerLngLib(Context context)
    {
        mContext = context;
    }

    /**
     * The folder is chosen in up to three passes, each running only while DataOK is still false,
     * so the first folder found wins. Returns -1 if unpacking throws, otherwise whatever the
     * native open returns.
     */
    public int openDTalkerLng() {
        String DataPath = null;
        boolean DataOK = false;

        File storageDir=null;
        storageDir = Environment.getExternalStorageDirectory();


        // 個人辞書があれば優先して使用する
        if (DataOK == false) {
            // A folder counts as usable only if vc1.dicx is inside it; a bare folder falls through
            // to the next pass.
            DataPath = storageDir.getPath() + "/" + DICT_FOLDER;
            File file = new File(DataPath);
            // 個人辞書が取り出し可のストレージに存在しているかどうかチェック
            if (file.exists() == true) {
                String DictFilePath = storageDir.getPath() + "/" + DICT_FOLDER + "/" + "vc1.dicx";   //辞書ファイルのパス
                file = new File(DictFilePath);
                if (file.exists() == true) {
                    DataOK = true;
                }
            }
        }

        // 個人辞書が取り出し可の領域に存在していない場合は取り出し不可の領域をチェック
        if (DataOK == false) {
            // storageDir is reassigned here, so DataPath now names the private folder, and the
            // install step below writes into that same path.
            storageDir = mContext.getFilesDir();
            DataPath = storageDir.getPath() + "/" + DICT_FOLDER;
            File file = new File(DataPath);
            if (file.exists() == true) {
                file.mkdirs();
            }
			String DictFilePath = storageDir.getPath() + "/" + DICT_FOLDER + "/" + "vc1.dicx";   //辞書ファイルのパス
            file = new File(DictFilePath);
            if (file.exists() == true) {
                DataOK = true;
            }
        }


        // 個人辞書が見つからない場合は標準辞書をHomeフォルダにインストールする
        if (DataOK == false) {
            Toast.makeText(mContext, "Lng Dictionary loading...", Toast.LENGTH_LONG).show();

			File file = new File(DataPath);
            if (file.exists() == false) {
                file.mkdirs();
                Log.d(TAG, "make Directry="+DataPath);
            }

			String LocalFile = null;

            try {
                AssetManager am = mContext.getResources().getAssets();
                // zipファイルを読み込む
                InputStream in = am.open(GENGO_ZIP, AssetManager.ACCESS_STREAMING);

                ZipInputStream zipIn = new ZipInputStream(in);
                int getSize;
                byte[] buffer = new byte[8192];
                ZipEntry e;

                // Each entry is written under DataPath using its entry name as given;
                // FileOutputStream truncates, so an existing file with that name is overwritten.
                while((e = zipIn.getNextEntry()) != null) {
                    String fName = e.getName();
                    LocalFile = DataPath + "/" + fName;


                    Log.d(TAG, "Lng dict="+LocalFile);


                    FileOutputStream hDstFile = new FileOutputStream(LocalFile);

                    // read returns -1 at the end of the current entry rather than the whole
                    // archive, so this loop copies exactly one entry.
                    while ((getSize = zipIn.read(buffer)) >= 0) {
                        hDstFile.write(buffer, 0, getSize);
                    }

                    zipIn.closeEntry();
                    hDstFile.flush();
                    hDstFile.close();

                }

                zipIn.close();
            } catch (Exception e) {
                Log.e(TAG, "Lng dictionary loading error, " + e.toString());
                // On failure, entries already written stay on disk and the native open is skipped.
                return -1;
            }
        }


        // The native side receives the directory, not the path of vc1.dicx itself.
        return _openDTalkerLng(DataPath);
    }
    public void closeDTalkerLng() {
        _closeDTalkerLng();
    }

    public int getSentenceLength(String str) {
        return _getSentenceLength(str);
    }

    public String getSentenceParamData(String str) {
        return  _getSentenceParam(str);
    }

    public int getSentenceHinsNo() {
        return  _getSentenceHinsNo();
    }

    public int getSentenceKatuNo() {
        return  _getSentenceKatuNo();
    }

    /**
     * pos is passed through unchecked; its valid range is decided in native code.
     */
    public String getGobiData(int pos) {
        return _getGobiData(pos);
    }
    public String getFuzokugoData(int pos) {
        return _getFuzokugoData(pos);
    }

    public String getSyosaiYomi(String str){ return _getSyosaiString(str);}
    public String getSyosaiYomiIME(String str){ return _getSyosaiIMEString(str);}


    /**
     * Under standard JNI naming, these declarations bind to symbols in the loaded library derived
     * from this package, class and method name, so renaming any of them breaks that binding.
     */
    protected native int _openDTalkerLng(String DictionaryPath);
    protected native int _closeDTalkerLng();
    protected native int _getSentenceLength(String str);
    protected native String _getSentenceParam(String str);
    protected native int _getSentenceHinsNo();
    protected native int _getSentenceKatuNo();
    protected native String _getGobiData(int pos);
    protected native String _getFuzokugoData(int pos);
    protected native String _getSyosaiString(String str);
    protected native String _getSyosaiIMEString(String str);
}
