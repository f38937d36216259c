/*
 * Stand-in for the NCMB mobile backend SDK's NCMBObject, written for this project: an object of a
 * class in the local data store (see NCMB). A fetch reads its stored fields; a save merges the
 * fields put since into the stored object and sets its updateDate to now. Both do the file work at
 * once and deliver the callback on the main thread.
 */
package com.nifcloud.mbaas.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;

public class NCMBObject extends NCMBBase {

    private final String mClassName;
    private JSONObject mUpdates = new JSONObject();

    public NCMBObject(String className) {
        mClassName = className;
    }

    public void setObjectId(String objectId) throws NCMBException {
        try {
            mFields.put("objectId", objectId);
        } catch (JSONException e) {
            throw new NCMBException(e);
        }
    }

    public void put(String key, Object value) throws NCMBException {
        try {
            mFields.put(key, value);
            mUpdates.put(key, value);
        } catch (JSONException e) {
            throw new NCMBException(e);
        }
    }

    public void fetchInBackground(final FetchCallback callback) {
        NCMBException error = null;
        try {
            NCMB.copy(NCMB.find(NCMB.readStore(), mClassName, mFields.optString("objectId")), mFields);
        } catch (NCMBException e) {
            error = e;
        } catch (IOException | JSONException e) {
            error = new NCMBException(e);
        }
        final NCMBException e = error;
        NCMB.post(() -> callback.done(e == null ? this : null, e));
    }

    public void saveInBackground(final DoneCallback callback) {
        NCMBException error = null;
        try {
            JSONObject store = NCMB.readStore();
            JSONObject fields = NCMB.find(store, mClassName, mFields.optString("objectId"));
            NCMB.copy(mUpdates, fields);
            fields.put("updateDate", NCMB.dateFormat().format(new Date()));
            NCMB.writeStore(store);
            mUpdates = new JSONObject();
        } catch (NCMBException e) {
            error = e;
        } catch (IOException | JSONException e) {
            error = new NCMBException(e);
        }
        if (callback != null) {
            final NCMBException e = error;
            NCMB.post(() -> callback.done(e));
        }
    }
}
