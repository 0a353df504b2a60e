// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  session info filled by IOTC_Session_Check.
 * Mode: 0 P2P, 1 relay, 2 LAN.
 */
public class St_SInfo {
    public byte Mode;
}
