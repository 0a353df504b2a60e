package com.tutk.utils;

/**
 * Stand-in for the TUTK SDK (native, not served): result of Camera.TK_initIOTCWithLicenseKey.
 */
public interface TK_Listener {
    void doInBackground();

    void success();

    void failure(int error);
}
