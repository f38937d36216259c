/*
 * Stand-in for the NCMB mobile backend SDK's FetchCallback, written for this project: receives the
 * fetched object, or null and the error, on the main thread.
 */
package com.nifcloud.mbaas.core;

public interface FetchCallback {
    void done(NCMBBase object, NCMBException e);
}
