/*
 * Keeps a usage counter in a single NCMB backend object and reports through a listener whether
 * usage is under a monthly limit. The constructor initializes the NCMB library with the app and
 * client keys, so an instance must exist before either call. checkCounter fetches the object,
 * rolls the count over when the stored update month differs from the current month, and passes
 * count < 900 to the listener; addCounter fetches it again and saves the count raised by a given
 * amount. Both work asynchronously, only inside the fetch callbacks.
 */
package jp.co.dorvavio.dtalkercameratalk.googlecloudvisionapi;

import android.content.Context;
import android.util.Log;

import com.nifcloud.mbaas.core.FetchCallback;
import com.nifcloud.mbaas.core.NCMB;
import com.nifcloud.mbaas.core.NCMBBase;
import com.nifcloud.mbaas.core.NCMBException;
import com.nifcloud.mbaas.core.NCMBObject;

import java.util.Calendar;
import java.util.Date;

public class Nifty_Mobile_Backend {

    private static final String TAG = "NiftyCloud";  // ログタグ
    private static final boolean DBG = false;

    private static final String APP_KEY = "YOUR_NCMB_APPLICATION_KEY";
    private static final String CLIENT_KEY = "YOUR_NCMB_CLIENT_KEY";

    /**
     * Both methods read and write the same stored object, named by this class name and object id;
     * _count holds the running count and _count2 the previous month's final count.
     */
    private static final String CLASS_NAME = "DTalkerCameraTalk";
    private static final String ROOT_OBJECT_ID = "qZLzkFFX5UnDSlt9";
    private static final String COLUMN_COUNT = "_count";
    private static final String COLUMN_COUNT2 = "_count2";

    public interface OnNiftyEnableListener {
        void onEnable(boolean enable);
    }

    /**
     * Only one listener is held; it is called from checkCounter's callback, never from addCounter.
     */
    private OnNiftyEnableListener mOnEnableListener = null;

    public Nifty_Mobile_Backend(Context context){
       NCMB.initialize(context, APP_KEY, CLIENT_KEY);
        NCMB.enableResponseValidation(true);
    }

    public void setOnEnableListener(OnNiftyEnableListener listener) {
        mOnEnableListener = listener;
    }

    public void checkCounter(){
        // obj is only a handle carrying the object id; the fetched data arrives as nobj, while the
        // reset below writes through obj.
        final NCMBObject obj = new NCMBObject(CLASS_NAME);
        try {
            obj.setObjectId( ROOT_OBJECT_ID );
            // ------------------------------------------
            obj.fetchInBackground(new FetchCallback() {
                @Override
                public void done(NCMBBase nobj, NCMBException e) {
                    if( e != null ){
                        // 失敗時の処理
                        if (mOnEnableListener != null) {
                            // A failed fetch reports false, so anything gated on this listener
                            // stays off when the backend cannot be reached.
                            mOnEnableListener.onEnable(false);
                        }
                        //
                        return;
                    }
                    // 成功時の処理
                    int count = nobj.getInt(COLUMN_COUNT);
                    Calendar calendar0 = Calendar.getInstance();
                    Date date = Calendar.getInstance().getTime();
                    // An NCMBException in this block ends the callback silently, and the listener
                    // is then not called at all.
                    try {
                        calendar0.setTime(nobj.getUpdateDate());
                        // Calendar months start at 0, hence +1. If the object was last updated in
                        // month 3 and today falls in month 4, the count moves to _count2, _count
                        // becomes 0 and the listener gets true.
                        int mm = calendar0.get(Calendar.MONTH)+1;
                        calendar0.setTime(date);
                        // 月が変わっていればカウンタをリセット
                        if (mm != calendar0.get(Calendar.MONTH)+1) {
                            obj.put(COLUMN_COUNT, 0);
                            obj.put(COLUMN_COUNT2, count);
                            // The reset is saved without a callback, and the local count is zeroed
                            // so the decision uses the reset value before the save finishes.
                            obj.saveInBackground(null);
                            count = 0;
                        }
                        // A count of 899 still enables; 900 or more disables.
                        boolean enable = count < 900;
                        if (mOnEnableListener != null) {
                            mOnEnableListener.onEnable(enable);
                        }
                        //---------------------------------------------
                        Log.d(TAG, mm + "月 count=" + count + " " + enable);
                    } catch (NCMBException ee) {
                    }
                }
            });
        } catch (NCMBException e) {
        }
    }
    /**
     * Failures of the fetch or the save are dropped without telling the listener.
     */
    public void addCounter(final int add){
        final NCMBObject obj = new NCMBObject(CLASS_NAME);
        try {
            obj.setObjectId(ROOT_OBJECT_ID);
            // ------------------------------------------
            obj.fetchInBackground(new FetchCallback() {
                @Override
                public void done(NCMBBase nobj, NCMBException e) {
                    if (e != null) {
                        // 失敗時の処理
                        return;
                    }
                    // 成功時の処理
                    int count;
                    try {
                        count = nobj.getInt(COLUMN_COUNT);
                        // The new value is the fetched count plus add, e.g. a stored 5 with add 1
                        // saves 6.
                        obj.put(COLUMN_COUNT, count+add);
                        obj.saveInBackground(null);
                    } catch (NCMBException ee) {
                    }
                }
            });
        } catch (NCMBException e) {
        }
    }
}
