// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  input of IOTCAPIs.IOTC_Connect_ByUIDEx.
 */
public class St_IOTCConnectInput {
    public int authenticationType;
    public String authKey;
    public int timeout;
}
