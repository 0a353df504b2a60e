// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  global settings. The stand-in device is in this
 * process, so the region only is kept.
 */
public class TUTKGlobalAPIs {
    static int region;

    public static int TUTK_Set_Region(int region) {
        TUTKGlobalAPIs.region = region;
        return 0;
    }
}
