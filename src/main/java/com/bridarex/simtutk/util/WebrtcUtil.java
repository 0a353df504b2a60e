/*
 * Exposes native audio processing from webrtc_lib_android: init configures it, and
 * EchoCancellation processes a capture buffer against a render buffer into out.
 */
package com.bridarex.simtutk.util;

public class WebrtcUtil {

    static {
        // Loaded in a static block, so the first use of the class fails with UnsatisfiedLinkError
        // if the library is absent.
        System.loadLibrary("webrtc_lib_android");
    }

    public static native void EchoCancellation(byte[] captureSignal, byte[] renderSignal, byte[] out);

    public static int initDefault(int sampleRateHz, int analogLevel, int digitalLevel, int frameSize) {
        // Same as init with noiseSuppressionLevel fixed at 127.
        return init(sampleRateHz, analogLevel, digitalLevel, frameSize, 127);
    }

    public static native int init(int sampleRateHz, int analogLevel, int digitalLevel, int frameSize, int noiseSuppressionLevel);
}
