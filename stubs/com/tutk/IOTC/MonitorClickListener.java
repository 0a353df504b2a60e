// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  a tap on a monitor view.
 */
public interface MonitorClickListener {
    void OnClick();
}
