/*
 * Stand-in for the NCMB mobile backend SDK's NCMBException, written for this project: the error a
 * fetch or save of the local data store (see NCMB) reports.
 */
package com.nifcloud.mbaas.core;

public class NCMBException extends Exception {

    public NCMBException(String message) {
        super(message);
    }

    public NCMBException(Exception cause) {
        super(cause);
    }
}
