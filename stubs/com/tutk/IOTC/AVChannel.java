// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry): one AV channel of a Camera and
 * the threads that serve it.
 */
public class AVChannel {
    public volatile int mVideoWith;
    public volatile int mVideoHeight;
    final int channel;
    volatile int avIndex = -1;
    volatile int audioCodec = -1;
    volatile boolean running = true;
    volatile boolean showing;
    volatile boolean listening;
    volatile boolean speaking;
    Thread startThread;
    Thread ioCtrlThread;
    Thread videoThread;
    Thread audioThread;
    BufferedAudioTrack audioTrack;

    AVChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public int getAVIndex() {
        return avIndex;
    }
}
