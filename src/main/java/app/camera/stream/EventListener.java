/*
 * Receives events that CameraCommands.sendEvent delivers to a client's data listeners.
 */
package app.camera.stream;

/**
 * Event事件回调
 */
public interface EventListener {
    void onEvent(int sid, int avChannel, byte[] data);
}
