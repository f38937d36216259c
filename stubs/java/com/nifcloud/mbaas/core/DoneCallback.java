/*
 * Stand-in for the NCMB mobile backend SDK's DoneCallback, written for this project: receives the
 * outcome of a save (null on success) on the main thread.
 */
package com.nifcloud.mbaas.core;

public interface DoneCallback {
    void done(NCMBException e);
}
