// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.utils;

/**
 * Stand-in for the TUTK SDK (native, not served): result of Camera.TK_initIOTCWithLicenseKey.
 */
public interface TK_Listener {
    void doInBackground();

    void success();

    void failure(int error);
}
