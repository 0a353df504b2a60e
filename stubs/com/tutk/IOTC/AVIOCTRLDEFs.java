// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  IO-control types and the structs the code
 * builds. Structs are little-endian, as on the device.
 */
public class AVIOCTRLDEFs {
    public static final int IOTYPE_USER_IPCAM_START = 0x01FF;
    public static final int IOTYPE_USER_IPCAM_STOP = 0x02FF;
    public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 0x0300;
    public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 0x0301;
    public static final int IOTYPE_USER_IPCAM_SPEAKERSTART = 0x0350;
    public static final int IOTYPE_USER_IPCAM_SPEAKERSTOP = 0x0351;
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 0x032A;
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 0x032B;
    public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 0x1001;

    /** PTZ move: control, speed, point, limit, aux, channel, then two reserved bytes. */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    /** Asks for the audio format of a channel: the channel as an int, then four reserved bytes. */
    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        public static byte[] parseContent(int channel) {
            byte[] out = new byte[8];
            Packet.intToByteArray_Little(channel, out, 0);
            return out;
        }
    }
}
