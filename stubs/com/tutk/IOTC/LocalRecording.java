// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry): writes received H.264/H.265
 * frames to an MP4 file through Mp4Recorder. Like the stand-in Camera it records no audio, so
 * the audio calls only take their arguments.
 */
public class LocalRecording {
    private Mp4Recorder recorder;
    private int width = 1280;
    private int height = 720;

    public void setRecorderVideoTrack(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAudioEnvironment(int sampleRate, int channels, int bitDepth) {
    }

    public void setSkipAudio() {
    }

    /** Starts a recording of this codec (78 H.264, 80 H.265) to path. */
    protected synchronized boolean a(int codecId, String path) {
        if (recorder != null || path == null) return false;
        recorder = new Mp4Recorder();
        recorder.setVideoInfo(width, height, codecId);
        recorder.startRecord(path, null);
        return true;
    }

    /** One video frame; the file starts at the first key frame. */
    protected synchronized void a(byte[] frame, int size, boolean keyFrame) {
        if (recorder != null) recorder.writeVideoFrame(frame, size, keyFrame);
    }

    /** PCM audio, not recorded by the stand-in. */
    protected void c(byte[] pcm, int size) {
    }

    public synchronized boolean stopRecording() {
        if (recorder == null) return false;
        recorder.stopRecord();
        recorder = null;
        return true;
    }
}
