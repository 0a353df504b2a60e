// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.rdt;

/**
 * Stand-in for the TUTK SDK (native, not served): one face picture that RdtController read from
 * the device.
 */
public class FaceInfo {
    private int familarId;
    private int faceId;
    private int filePicSize;
    private String facePicName;
    private boolean checked;

    public void setFamilarId(int familarId) {
        this.familarId = familarId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public void setFilePicSize(int filePicSize) {
        this.filePicSize = filePicSize;
    }

    public void setFacePicName(String facePicName) {
        this.facePicName = facePicName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
