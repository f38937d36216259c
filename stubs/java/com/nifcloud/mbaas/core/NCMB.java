/*
 * Stand-in for the NCMB mobile backend SDK's entry point, written for this project. No backend can
 * be reached here, so the backend's objects are kept in a JSON data store file in the app's files
 * dir, ncmb/datastore.json, copied on first use from the seed resource /ncmb/datastore-seed.json.
 * The store maps class name to objectId to the object's fields, its updateDate among them as
 * ISO-8601 UTC, e.g.
 *   {"DTalkerCameraTalk":{"qZLzkFFX5UnDSlt9":{"_count":0,"_count2":0,"updateDate":"2026-12-01T00:00:00.000Z"}}}
 */
package com.nifcloud.mbaas.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class NCMB {

    private static File sStoreFile;

    public static void initialize(Context context, String applicationKey, String clientKey) {
        // The keys sign requests to the backend; the local store needs none.
        sStoreFile = new File(context.getFilesDir(), "ncmb/datastore.json");
    }

    public static void enableResponseValidation(boolean enable) {
        // No response comes from a backend, so there is no signature to check.
    }

    static JSONObject readStore() throws IOException, JSONException {
        if (!sStoreFile.exists()) {
            sStoreFile.getParentFile().mkdirs();
            try (InputStream in = NCMB.class.getResourceAsStream("/ncmb/datastore-seed.json")) {
                Files.copy(in, sStoreFile.toPath());
            }
        }
        return new JSONObject(new String(Files.readAllBytes(sStoreFile.toPath()), StandardCharsets.UTF_8));
    }

    static void writeStore(JSONObject store) throws IOException, JSONException {
        Files.write(sStoreFile.toPath(), store.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    // The stored fields of one object, or an NCMBException when the class or the object is not there.
    static JSONObject find(JSONObject store, String className, String objectId) throws NCMBException {
        JSONObject objects = store.optJSONObject(className);
        JSONObject fields = objects != null ? objects.optJSONObject(objectId) : null;
        if (fields == null) {
            throw new NCMBException("No object " + objectId + " in class " + className);
        }
        return fields;
    }

    static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // Callbacks are delivered on the main thread.
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
