// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC.camera;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterFrameInfoListener;
import com.tutk.rdt.FaceInfo;

import java.util.List;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry): the listener types a Camera
 * calls. The Simple* classes have empty bodies, so a caller overrides only what it needs.
 * Session and channel states: 1 connecting, 2 connected, 3 disconnected (device offline),
 * 4 unknown device, 5 wrong password, 6 timeout, 8 connect failed.
 */
public class InterfaceCtrl {

    public interface IRegisterIOTCListener {
        void receiveSessionInfo(Camera camera, int resultCode);

        void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

        /** Size of the picture of each video frame, and whether it is a key frame. */
        void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame);

        void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameSize,
                                           int frameNo, byte[] frameInfo, boolean isIFrame, int codecId);

        /** Once a second: kbit/s, frames/s, viewers on the device, frames so far, incomplete frames. */
        void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum,
                              int frameCount, int incompleteFrameCount);

        void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

        void receiveJsonIOCtrlData(Camera camera, int avChannel, String jsonMessage, String[] ioCtrlType,
                                   int size, int sequence);

        void debugSessionInfo(Camera camera, int resultCode);

        void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data);

        void debugChannelInfo(Camera camera, int avChannel, int resultCode);

        void retStartListen(Camera camera, int sid, Boolean isListening);

        void retStartChannel(Camera camera, int avChannel, int resultCode);
    }

    public abstract static class SimpleIRegisterIOTCListener implements IRegisterIOTCListener {
        public void receiveSessionInfo(Camera camera, int resultCode) {
        }

        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        }

        public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {
        }

        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameSize,
                                                  int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
        }

        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum,
                                     int frameCount, int incompleteFrameCount) {
        }

        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        }

        public void receiveJsonIOCtrlData(Camera camera, int avChannel, String jsonMessage, String[] ioCtrlType,
                                          int size, int sequence) {
        }

        public void debugSessionInfo(Camera camera, int resultCode) {
        }

        public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data) {
        }

        public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
        }

        public void retStartListen(Camera camera, int sid, Boolean isListening) {
        }

        public void retStartChannel(Camera camera, int avChannel, int resultCode) {
        }
    }

    public abstract static class SimpleIRegisterVideoDataListener {
        public void onReceiveVideoData(Camera camera, int avChannel, byte[] frameData, byte[] frameInfo,
                                       long timestamp, boolean isIFrame) {
        }

        public void onRecvVideoFrame(Camera camera, int avChannel, int frameSize, long timestamp,
                                     boolean isIFrame, byte[] frameData) {
        }

        public void onRecvAudioData(Camera camera, int avChannel, int size, long timestamp, byte[] audioData) {
        }
    }

    public abstract static class SimpleIRegisterFrameInfoListener implements IRegisterFrameInfoListener {
        public void frameDataInfo(int avChannel, byte[] frameInfo) {
        }
    }

    public abstract static class SimpleIRegisterRDTListener {
        public void onInitRDTResp(Camera camera, int result) {
        }

        public void onCreateRDTResp(Camera camera, int rdtId) {
        }

        public void onConnectIOTCError(Camera camera, int sid) {
        }

        public void onDownloadProgress(int percent) {
        }

        public void onDownloadError() {
        }

        public void onDownloadSuccess(List<FaceInfo> faces) {
        }

        public void onDestroyRDTResp(Camera camera, int result) {
        }

        public void onCreateExitRDTResp(Camera camera, int result) {
        }

        public void onUploadResp(Camera camera, int result) {
        }
    }

    public abstract static class SimpleCameraListener {
        public void OnSnapshotComplete() {
        }
    }

    public abstract static class SimpleMonitorListener {
        /** The monitor shows its first decoded picture. */
        public void monitorIsReady(int avChannel, boolean ready) {
        }

        public void OnClick() {
        }

        public void returnScaleLevel(float scale) {
        }
    }
}
