/*
 * Do-nothing AudioRecorder: every method has an empty body, so frames, audio buffers and the
 * listener passed in are dropped and no file or callback is ever produced.
 */
package app.audio;

import app.camera.stream.DownloadListener;

/**
 * 无录制实现
 */
public class NoOpRecorder implements AudioRecorder {
    /**
     * No frame is kept, so later stop or finish calls have nothing to close.
     */
    @Override
    public void startRecording(byte[] encodedFrame, String path, int width, int height, int frameIndex, int totalFrames, boolean isKeyFrame, boolean isInitialized, boolean isSEI, boolean isIDR) {

    }

    @Override
    public void stopRecording() {

    }

    @Override
    public void cancelRecording() {

    }

    @Override
    public void writeBuffer(byte[] buffer, int length, boolean isAudioEnabled) {

    }

    @Override
    public void setCallback(DownloadListener callback) {

    }

    @Override
    public void finishRecording() {

    }

    @Override
    public void prepare() {

    }
}
