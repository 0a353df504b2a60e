// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry): AV channels on an IOTC session
 * to a StandInDevice camera. Receives do not block, except avRecvIOCtrl up to its timeout. Error
 * codes are the SDK's: -20001 buffer too small, -20010 invalid channel, -20011 timeout,
 * -20012 no data yet, -20016 camera gone (remote timeout).
 */
public class AVAPIs {

    public static int avClientStartEx(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        return StandInDevice.startClient(in, out);
    }

    public static void avClientStop(int avIndex) {
        StandInDevice.stopClient(avIndex);
    }

    public static void avClientExit(int sid, int channel) {
        StandInDevice.exitClient(sid, channel);
    }

    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int length) {
        return StandInDevice.sendIOCtrl(avIndex, type, data, length);
    }

    /** The next answer of the camera, waiting up to timeoutMs; its type goes to type[0]. */
    public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxSize, int timeoutMs) {
        return StandInDevice.recvIOCtrl(avIndex, type, buf, maxSize, timeoutMs);
    }

    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize, int[] outFrameSize,
                                       byte[] frameInfo, int frameInfoSize, int[] outFrameInfoSize, int[] outFrameIndex) {
        Object next = StandInDevice.nextVideo(avIndex);
        if (next instanceof Integer) return (Integer) next;
        int size = copy((Object[]) next, buf, bufSize, frameInfo, frameInfoSize);
        if (size >= 0) {
            set(outBufSize, size);
            set(outFrameSize, size);
            set(outFrameInfoSize, Math.min(frameInfoSize, ((byte[]) ((Object[]) next)[0]).length));
            set(outFrameIndex, Packet.byteArrayToInt_Little((byte[]) ((Object[]) next)[0], 12));
        }
        return size;
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize,
                                      int[] outFrameIndex) {
        Object next = StandInDevice.nextAudio(avIndex);
        if (next instanceof Integer) return (Integer) next;
        int size = copy((Object[]) next, buf, bufSize, frameInfo, frameInfoSize);
        if (size >= 0) set(outFrameIndex, Packet.byteArrayToInt_Little((byte[]) ((Object[]) next)[0], 12));
        return size;
    }

    /** Talk audio to the camera (the channel streams both ways); the camera takes it while it is there. */
    public static int avSendAudioData(int avIndex, byte[] data, int length, byte[] frameInfo, int frameInfoSize) {
        return StandInDevice.sendAudio(avIndex, length);
    }

    public static int avClientCleanBuf(int avIndex) {
        return StandInDevice.cleanBuf(avIndex);
    }

    public static int avClientCleanVideoBuf(int avIndex) {
        return StandInDevice.cleanBuf(avIndex);
    }

    public static int avClientCleanAudioBuf(int avIndex) {
        return StandInDevice.cleanBuf(avIndex);
    }

    public static int avClientCleanLocalBuf(int avIndex) {
        return StandInDevice.cleanBuf(avIndex);
    }

    public static int avClientCleanLocalVideoBuf(int avIndex) {
        return StandInDevice.cleanBuf(avIndex);
    }

    private static int copy(Object[] frame, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize) {
        byte[] info = (byte[]) frame[0];
        byte[] data = (byte[]) frame[1];
        if (data.length > Math.min(bufSize, buf.length)) return -20001;
        System.arraycopy(data, 0, buf, 0, data.length);
        if (frameInfo != null) {
            System.arraycopy(info, 0, frameInfo, 0, Math.min(info.length, Math.min(frameInfoSize, frameInfo.length)));
        }
        return data.length;
    }

    private static void set(int[] out, int value) {
        if (out != null && out.length > 0) out[0] = value;
    }
}
