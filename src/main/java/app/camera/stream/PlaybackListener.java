/*
 * Listener passed to CameraCommands.startRecording for start, stop and progress updates.
 */
package app.camera.stream;

/**
 * 播放回放接口
 */
public interface PlaybackListener {
    void onStart();
    void onStop();
    void onProgress(long value);
}
