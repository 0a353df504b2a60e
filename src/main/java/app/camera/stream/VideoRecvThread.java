/*
 * Receives video frames from the channel's AV session with AVAPIs.avRecvFrameData2 and routes each
 * one by its 24-byte frame info header. The session-ending codes -20015, -20016 and -20010 are
 * reported to the listener through sendSessionInfo and end the thread. Lost or incomplete frames
 * are logged and skipped. The first successful frame triggers a single sendChannelInfo call.
 * interrupt clears both running and firstFrameReported.
 */
package app.camera.stream;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tutk.IOTC.AVAPIs;

import app.camera.CameraChannel;
import logging.Logger;

/*
 Recv video data
 */
public class VideoRecvThread extends Thread {

    public final CameraChannel avChannel;
    public final StreamClient listener;
    public final String logTag = "IOTCamera_ReceiveVideo";
    public volatile boolean running;
    public boolean firstFrameReported;

    public VideoRecvThread(CameraChannel avChannel, StreamClient listener) {
        super(String.format("Thread%s", "RecvVideo"));

        this.avChannel = avChannel;
        this.listener = listener;
        running = true;
        firstFrameReported = false;
    }

    @SuppressLint("DefaultLocale")
    public final void receiveVideo() {
        byte[] frameInfo = new byte[24];
        // A 1920*1080*2 = 4147200-byte receive buffer is reused for every frame; frameInfo holds
        // the header read by the routing below.
        byte[] videoBuffer = new byte[1920 * 1080 * 2];
        int[] outBufSize = new int[1];
        int[] outFrmSize = new int[1];
        int[] outFrmInfoBufSize = new int[1];

        while (running) {
            // A fresh index holder is made on each pass; its value appears only in the lost and
            // incomplete frame logs.
            int[] outFrmIdx = new int[1];

            int ret = AVAPIs.avRecvFrameData2(avChannel.getConnectionState(), videoBuffer, videoBuffer.length,
                    outBufSize, outFrmSize, frameInfo, frameInfo.length, outFrmInfoBufSize, outFrmIdx);

            // While recording or hardware decode is off, results other than the session-ending
            // codes are dropped without inspection.
            boolean sessionEnded = ret == -20015 || ret == -20016 || ret == -20010;
            if (!sessionEnded && !avChannel.isRecordingEnabled()) continue;
            if (!sessionEnded && !avChannel.isHardwareDecode()) continue;
            switch (ret) {
                case -20015:
                    Logger.debug(logTag, String.format("[%s] AV_ER_SESSION_CLOSE_BY_REMOTE\n", "ThreadRecvVideo"));
                    if (listener != null) {
                        CameraCommands.sendSessionInfo(listener, -20015);
                    }
                    return;
                case -20016:
                    Logger.debug(logTag, String.format("[%s] AV_ER_REMOTE_TIMEOUT_DISCONNECT\n", "ThreadRecvVideo"));
                    if (listener != null) {
                        CameraCommands.sendSessionInfo(listener, -20016);
                    }
                    return;
                case -20010:
                    Logger.debug(logTag, String.format("[%s] Session cant be used anymore\n", "ThreadRecvVideo"));
                    if (listener != null) {
                        CameraCommands.sendSessionInfo(listener, -20010);
                    }
                    return;
                case -20014:
                    Logger.debug(logTag, String.format("[%s] Lost video frame number[%d]\n", "ThreadRecvVideo", outFrmIdx[0]));
                    continue;
                case -20013:
                    Logger.debug(logTag, String.format("[%s] Incomplete video frame number[%d]\n", "ThreadRecvVideo", outFrmIdx[0]));
                    continue;
                // -20012 waits 30 ms and retries. Unlike the other sleeps, an interrupt during
                // this wait ends the thread.
                case -20012:
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        Logger.debug(logTag, TextUtils.isEmpty(e.getMessage()) ? "Exception info is null !!!" : e.getMessage());
                        return;
                    }
                    continue;
                default:
                    if (ret >= 0) {
                        // Reported once on the first non-negative result, with the connection
                        // state and the value 2.
                        if (!firstFrameReported) {
                            firstFrameReported = true;
                            if (listener != null) {
                                CameraCommands.sendChannelInfo(listener, avChannel.getConnectionState(), 2);
                            }
                        }
                        // Header byte 0 equal to 101 sends the whole shared receive buffer under
                        // type 512 instead of a copy of ret bytes.
                        if (frameInfo[0] == 101) {
                            CameraCommands.sendVideoData(avChannel, listener, frameInfo, videoBuffer, 512);
                        } else if (frameInfo[16] == 2) {
                            byte[] newVideoBuffer = new byte[ret];
                            System.arraycopy(videoBuffer, 0, newVideoBuffer, 0, ret);
                            CameraCommands.sendVideoData(avChannel, listener, frameInfo, newVideoBuffer, 513);
                        } else {
                            // All other frames are copied to exactly ret bytes and queued on the
                            // channel, but only with a listener and hardware decode on.
                            byte[] newVideoBuffer = new byte[ret];
                            System.arraycopy(videoBuffer, 0, newVideoBuffer, 0, ret);

                            if (listener != null && avChannel.isHardwareDecode()) {
                                avChannel.queueVideoFrame(frameInfo, newVideoBuffer);
                            }
                        }
                    } else {
                        // Any other negative code is logged and retried after 10 ms; an interrupt
                        // during that wait is only printed.
                        Logger.debug(logTag, "video frameData >>> ret = " + ret);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        running = false;
        // Clearing the flag means the first-frame report would be sent again if this instance's
        // loop ran once more.
        firstFrameReported = false;
    }

    @Override
    public void run() {
        super.run();
        Logger.debug(logTag, String.format("[%s] Start\n", "ThreadRecvVideo"));
        receiveVideo();
        Logger.debug(logTag, String.format("[%s] Exit\n", "ThreadRecvVideo"));
    }
}
