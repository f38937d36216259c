/*
 * Stand-in for the NCMB mobile backend SDK's NCMBBase, written for this project: the fields of one
 * object of the local data store (see NCMB).
 */
package com.nifcloud.mbaas.core;

import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

public class NCMBBase {

    JSONObject mFields = new JSONObject();

    public int getInt(String key) {
        return mFields.optInt(key);
    }

    public Date getUpdateDate() throws NCMBException {
        try {
            return NCMB.dateFormat().parse(mFields.optString("updateDate"));
        } catch (ParseException e) {
            throw new NCMBException(e);
        }
    }
}
