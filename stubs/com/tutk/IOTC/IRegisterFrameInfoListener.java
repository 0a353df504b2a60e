// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  gets the frame info bytes of each video frame
 * the Camera receives.
 */
public interface IRegisterFrameInfoListener {
    void frameDataInfo(int avChannel, byte[] frameInfo);
}
