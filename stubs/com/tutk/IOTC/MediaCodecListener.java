// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  decoder state of a monitor view.
 */
public interface MediaCodecListener {
    void Unavailable();

    void monitorIsReady();
}
