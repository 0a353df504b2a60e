/*
 * Contract for recording components that take encoded video frames and raw audio buffers, with
 * calls to start, stop, cancel or finish a recording and to register a listener.
 */
package app.audio;

import app.camera.stream.DownloadListener;

/**
 * 录制管理
 */
public interface AudioRecorder {
    void startRecording(
            byte[] encodedFrame,
            String path,
            int width,
            int height,
            int frameIndex,
            int totalFrames,
            boolean isKeyFrame,
            boolean isInitialized,
            boolean isSEI,
            boolean isIDR
    );

    void stopRecording();
    void cancelRecording();
    void writeBuffer(byte[] buffer, int length, boolean isAudioEnabled);
    void setCallback(DownloadListener callback);
    void finishRecording();
    void prepare();
}
