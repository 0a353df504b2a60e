// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  server regions for TUTK_Set_Region.
 */
public class Region {
    public static final int REGION_CN = 1;
}
