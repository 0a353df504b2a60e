// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  a view bound with Camera.bindSnapshot that
 * saves the picture it shows for TK_setSnapshotByCurrentBitmap.
 */
public interface IHardSnapshot {
    boolean hardSnapshot(String path, long maxBytes, int channel, int width, boolean course);

    boolean hardSnapshot(String path, long maxBytes, int channel, int width);
}
