/*
 * Listener passed to CameraCommands.startDownload for download progress events.
 */
package app.camera.stream;

/**
 * 下载事件回调
 */
public interface DownloadListener {
    void onStart();
    void onPause();
    void onComplete();
    void onFileSaved(String fullPath);
}
