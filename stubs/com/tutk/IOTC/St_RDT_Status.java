// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  RDT channel status for
 * RDTAPIs.RDT_Status_Check (no field of it is read).
 */
public class St_RDT_Status {
}
