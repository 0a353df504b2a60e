/*
 * Base listener with empty bodies for each status, frame, IO-control and stream-data event, so a
 * subclass overrides only the events it needs. CameraCommands calls these methods for each entry
 * in a client's status listener list. Because it is a class rather than an interface, a listener
 * must extend it and cannot extend any other class.
 */
package app.camera.stream;

public class CameraDataCallback {

    /**
     * 音频数据接收
     */
    public void receiveAudioData(StreamClient client, int avChannel, byte[] audioData, byte[] frameType, int avType) {
    }

    /**
     * 通道信息
     */
    public void receiveChannelInfo(StreamClient client, int sessionId, int channelId) {
    }

    /**
     * 音视频帧信息
     */
    public void receiveFrameInfo(StreamClient client, int avChannel, int timeStamp, boolean isAvVideo, boolean isAvParent, boolean isPlayback, int frameNo, byte[] videoFrameNo) {
    }

    /**
     * 设备控制数据回调
     */
    public void receiveIOCtrlData(StreamClient client, int avChannel, int avStatus, byte[] status) {
    }

    /**
     * 返回client会话状态
     */
    public void receiveSessionInfo(StreamClient client, int errCode) {
    }

    /**
     * 接收视频流数据
     */
    public void receiveVideoData(StreamClient client, int avChannel, byte[] videoData, byte[] frameType, int avType) {
    }

    /**
     * 发送指令回调
     */
    public void sendIOCtrlCallback(StreamClient client, int avChannel, int msgType, byte[] content, int length, boolean favorite) {
    }
}
