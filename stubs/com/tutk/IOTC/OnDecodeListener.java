// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  result of each decoded frame.
 */
public interface OnDecodeListener {
    void onDecodeResult(Camera camera, int channel, int frameNo, int timestamp, boolean decoded,
                        boolean dropped, boolean iFrame, boolean software);
}
