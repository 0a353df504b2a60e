// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry): one received frame and its
 * frame info (see StandInDevice for the layout).
 */
public class AVFrame {
    public long receiveTime;
    public byte[] frmData;
    private final long frmNo;
    private final byte[] frameInfo;

    public AVFrame(long frmNo, byte frmState, byte[] frameInfo, byte[] frmData, int frmSize) {
        this.frmNo = frmNo;
        this.frameInfo = frameInfo;
        this.frmData = new byte[frmSize];
        System.arraycopy(frmData, 0, this.frmData, 0, frmSize);
    }

    public boolean isIFrame() {
        return frameInfo != null && frameInfo.length > 2 && frameInfo[2] == 1;
    }

    public long getFrmNo() {
        return frmNo;
    }

    public int getTimeStamp() {
        return frameInfo != null && frameInfo.length >= 12 ? Packet.byteArrayToInt_Little(frameInfo, 8) : 0;
    }
}
