// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  what AVAPIs.avClientStartEx reports about the
 * started channel.
 */
public class St_AVClientStartOutConfig {
    public int server_type;
    public int resend;
    public int two_way_streaming;
    public int sync_recv_data;
    public int security_mode;
}
