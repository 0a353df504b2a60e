/*
 * Static entry points that start and stop a camera channel's worker threads, send the stream start
 * and stop IO-control messages through AVAPIs, hand received data to a client's listeners, and
 * save snapshots. Each worker is kept in a field of the CameraChannel and submitted to the shared
 * threadPool. Start methods create a worker only when its field is null, and the stop methods that
 * own a worker interrupt it, remove it from the pool and null the field, so a later start builds a
 * fresh one. startCamera launches the control threads, and startVideo waits on another thread
 * until recording is enabled before launching the receive threads. stopCamera tears all of these
 * down before stopping the stream and exiting the client.
 */
package app.camera.stream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.view.TextureView;

import app.camera.CameraChannel;
import app.camera.FrameQueue;

import com.bridarex.simtutk.util.WebrtcUtil;
import com.tutk.IOTC.AVAPIs;

import files.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import sound.SoundToDeviceThread;
import sound.SoundToPhoneThread;

import com.bridarex.baselib.util.TaskExecutor;
import logging.Logger;

/**
 * 设备控制（用户业务层调用）
 */
public class CameraCommands {
    /**
     * Shared by every channel and every worker started in this class; stop paths pass remove the
     * same thread object that was submitted, which is why each field is read before it is set to
     * null.
     */
    public final static TaskExecutor threadPool = new TaskExecutor(8, 8, 1000L);

    /**
     * The decoding and mute flags are set before returning, and the wait runs on a new plain
     * thread rather than the pool, so the caller is not blocked while startWhenReady polls.
     */
    public static void startVideo(CameraChannel channel, StreamClient client, boolean mute) {
        channel.setHardwareDecode(true);
        channel.setMuted(mute);
        new Thread(() -> startWhenReady(channel, client)).start();
    }

    /**
     * The speaker, mirror and sample-rate flags are set before the session thread starts, and the
     * same sampleRate is passed on to startSoundSession for the WebrtcUtil setup.
     */
    public static void startSoundToDevice(CameraChannel channel, StreamClient client, boolean hardware, int sampleRate) {
        channel.setSpeakerOn(true);
        channel.setMirrored(hardware);
        channel.setSampleRate(sampleRate);
        new Thread(() -> startSoundSession(sampleRate, channel, client)).start();
    }

    /**
     * No thread is started here; screenShot is stored in the PTZ flag, which is the flag
     * DecodeAudioThread checks before writing decoded PCM to the audio track.
     */
    public static void startSoundToPhone(CameraChannel channel, boolean screenShot, int sampleRate) {
        Logger.debug("IOTCamera", "startSoundToPhone...");
        channel.setPtzEnabled(screenShot);
        channel.setSampleRate(sampleRate);
    }

    /**
     * 停止 Camera 流（流传输+数据传入会话+控制通道 都默认停止）
     */
    public static void stopCamera(CameraChannel channel) {
        channel.setConnected(false);

        // 连接控制线程 停止
        if (channel.startDeviceThread != null) {
            channel.startDeviceThread.interrupt();
            threadPool.remove(channel.startDeviceThread);
            channel.startDeviceThread = null;
        }

        // 音频接收线程 停止
        if (channel.audioRecvThread != null) {
            channel.audioRecvThread.interrupt();
            threadPool.remove(channel.audioRecvThread);
            channel.audioRecvThread = null;
        }

        // 视频接收线程 停止
        if (channel.videoRecvThread != null) {
            channel.videoRecvThread.interrupt();
            threadPool.remove(channel.videoRecvThread);
            channel.videoRecvThread = null;
        }

        // 设备控制接收线程 停止
        if (channel.ioCtrlRecvThread != null) {
            channel.ioCtrlRecvThread.interrupt();
            threadPool.remove(channel.ioCtrlRecvThread);
            channel.ioCtrlRecvThread = null;
        }

        // 发送控制命令线程 停止
        if (channel.sendIoCtrlThread != null) {
            channel.sendIoCtrlThread.interrupt();
            threadPool.remove(channel.sendIoCtrlThread);
            channel.sendIoCtrlThread = null;
        }
        // Emptied only after every receive thread has been told to stop, so frames from this
        // session do not stay queued for the next start.
        channel.getAudioBuffer().clear();
        channel.getVideoBuffer().clear();
        // 关闭AvClient，关闭流，关闭Session

        final int avIndex = channel.getConnectionState();
        Thread stopStreamThread = null;
        if (avIndex >= 0) {
            // Runs on its own thread because it makes two avSendIOCtrl calls and then
            // avClientStop, and stopCamera does not wait for them.
            stopStreamThread = new Thread(() -> stopIpcamStream(avIndex, channel));
            stopStreamThread.start();
        }
        Logger.debug("IOTCamera", "Camera Stop...avIndex = " + avIndex);

        StreamClient client = channel.getSession();
        // exitAvClient runs on a separate thread that first waits for stopIpcamStream to finish.
        final Thread pendingStop = stopStreamThread;
        // The client is exited only when it holds a non-negative session id; when no stream thread
        // was started, pendingStop is null and the exit runs at once.
        if (client != null && client.getSessionId() >= 0) {
            Logger.debug("IOTCamera", "Camera Stop...sid = " + client.getSessionId());
            new Thread(() -> {
                if (pendingStop != null) {
                    try {
                        pendingStop.join();
                    } catch (InterruptedException e) {
                        // The interrupt status is restored, but the exit still goes ahead, so the
                        // client is closed even if the wait is cut short.
                        Thread.currentThread().interrupt();
                    }
                }
                exitAvClient(client, channel);
            }).start();
            Logger.info("IOTCamera", "avClientExit OK\n");
        }
    }

    /**
     * 停止下载
     */
    public static void stopDownload(CameraChannel channel) {
        Logger.debug("IOTCamera", "stopDownloadEvent...");
        // The sending flag is cleared before the download thread is interrupted and dropped;
        // cancelDownload uses requestStop instead of interrupt and clears the flag last.
        channel.setSendingEnabled(false);
        if (channel.downloadEventThread != null) {
            threadPool.remove(channel.downloadEventThread);
            channel.downloadEventThread.interrupt();
            channel.downloadEventThread = null;
        }
    }

    /**
     * 停止音频
     */
    public static void stopAudio(CameraChannel channel) {
        // Stops only the phone-side audio thread created by startRecording; the audio receive
        // thread started with the video stream is left to stopCamera.
        channel.setAudioEnabled(false);

        // 音频接收线程 停止
        if (channel.soundToPhoneThread != null) {
            channel.soundToPhoneThread.interrupt();
            threadPool.remove(channel.soundToPhoneThread);
            channel.soundToPhoneThread = null;
        }
    }

    /**
     * 停止视频
     */
    public static void stopVideo(CameraChannel channel) {
        // Only the decoding flag is cleared; the receive threads keep running until stopCamera.
        channel.setHardwareDecode(false);
    }

    /**
     * 停止语音
     */
    public static void stopSoundToDevice(CameraChannel channel) {
        Logger.debug("IOTCamera", "stopSoundToDevice...");
        channel.setSpeakerOn(false);
        if (channel.soundToDeviceThread != null) {
            threadPool.remove(channel.soundToDeviceThread);
            channel.soundToDeviceThread.interrupt();
            channel.soundToDeviceThread = null;
        }
    }

    public static void stopSoundToPhone(CameraChannel channel) {
        Logger.debug("IOTCamera", "stopSoundToPhone...");
        channel.setPtzEnabled(false);
    }

    /**
     * 取消下载
     */
    public static void cancelDownload(CameraChannel channel) {
        Logger.debug("IOTCamera", "cancelDownloadEvent...");
        if (channel.downloadEventThread != null) {
            threadPool.remove(channel.downloadEventThread);
            // Unlike stopDownload, the download thread is asked to stop through requestStop rather
            // than interrupted.
            channel.downloadEventThread.requestStop();
            channel.downloadEventThread = null;
        }
        channel.setSendingEnabled(false);
    }

    /**
     * 单独开启音视频流
     */
    public static void startIpcamStream(int sessionID) {
        int ret;
        Locale locale = Locale.CHINESE;
        // Returns without sending anything for the values 5, 6 and 8, the same values
        // startWhenReady treats as stop conditions for the connection state.
        if (sessionID == 6 || sessionID == 5 || sessionID == 8) {
            return;
        }
        // Three messages go out in a fixed order with zeroed payloads of 2, 8 and 8 bytes. The
        // first negative return is logged with its step name and ends the method, so if the first
        // message fails the other two are never sent.
        byte[] res = new byte[0x2];
        ret = AVAPIs.avSendIOCtrl(sessionID, 0xff, res, res.length);
        if (ret < 0) {
            Logger.info("IOTCamera", String.format(locale, "start IPCAM stream failed[%d] [%s]\n", ret, "inner send data delay"));
            return;
        }
        Logger.info("IOTCamera", String.format(locale, "inner send data delay succeed[%d] [%s]\n", ret, "SUCCESS"));
        byte[] bytes = new byte[8];
        ret = AVAPIs.avSendIOCtrl(sessionID, 0x01ff, bytes, bytes.length);
        if (ret < 0) {
            Logger.info("IOTCamera", String.format(locale, "start IPCAM stream failed[%d] [%s]\n", ret, "user ip cam start"));
            return;
        }
        Logger.info("IOTCamera", String.format(locale, "IPCAM_START succeed[%d] [%s]\n", ret, "SUCCESS"));
        bytes = new byte[8];
        ret = AVAPIs.avSendIOCtrl(sessionID, 0x0300, bytes, bytes.length);
        if (ret < 0) {
            Logger.info("IOTCamera", String.format(locale, "start IPCAM stream failed[%d] [%s]\n", ret, "user ip cam audio start"));
            return;
        }
        Logger.info("IOTCamera", String.format(locale, "IPCAM_AUDIOSTART succeed[%d] [%s]\n", ret, "SUCCESS"));
        Logger.debug("IOTCamera", "startIPCAMStream stream thread complete...");
    }

    /**
     * 开启接收监控音视频数据
     */
    public static void startWhenReady(CameraChannel channel, StreamClient client) {
        // Polls every 100 ms until recording is enabled; if the connection state reaches 5, 6 or 8
        // first, it returns without starting any receive thread. An interrupt during the sleep is
        // only printed, so polling continues.
        while (!channel.isRecordingEnabled()) {
            if (channel.getConnectionState() == 6 || channel.getConnectionState() == 5 || channel.getConnectionState() == 8) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        startVideoStreams(channel, client);
    }

    /**
     * 开启音频数据会话
     */
    public static void startSoundSession(int sampleRate, CameraChannel channel, StreamClient client) {
        // WebrtcUtil is set up with the same sample rate for both rate arguments before the
        // sending thread exists.
        WebrtcUtil.initDefault(sampleRate, 1, sampleRate, 1);
        // Locking on the channel makes the null check and the assignment one step for callers of
        // this method, so two concurrent calls create only one SoundToDeviceThread.
        synchronized (channel) {
            if (channel.soundToDeviceThread == null) {
                channel.soundToDeviceThread = new SoundToDeviceThread(channel, client);
                channel.soundToDeviceThread.begin();
                threadPool.submit(channel.soundToDeviceThread);
            }
        }
    }

    /**
     * 停止音视频流
     */
    public static void stopIpcamStream(int avIndex, CameraChannel channel) {
        // Both stop messages are sent and logged whatever the other's result. Then the AV client
        // is stopped and the connection state is set to -1, the value stopCamera reads as no open
        // stream.
        byte[] bytes = new byte[8];
        int status = AVAPIs.avSendIOCtrl(avIndex, 0x02ff, bytes, bytes.length);
        Logger.info("IOTCamera", String.format(Locale.getDefault(), "IPCAM_STOP[%d] %s",
                status, status < 0 ? "失败" : "成功"));
        bytes = new byte[8];
        status = AVAPIs.avSendIOCtrl(avIndex, 0x0301, bytes, bytes.length);
        Logger.info("IOTCamera", String.format(Locale.getDefault(), "IPCAM_AUDIOSTOP[%d] %s",
                status, status < 0 ? "失败" : "成功"));
        AVAPIs.avClientStop(avIndex);
        channel.setConnectionState(-1);
    }

    /**
     * 退出会话
     */
    public static void exitAvClient(StreamClient client, CameraChannel channel) {
        // Uses the client's session id with the channel's id; when a stream was open, stopCamera
        // calls this only after stopIpcamStream has returned.
        AVAPIs.avClientExit(client.getSessionId(), channel.getChannelId());
    }

    public static void sendChannelInfo(StreamClient client, int sessionId, int channelId) {
        List<CameraDataCallback> callbacks = client.getStatusListeners();
        // As in each dispatcher below, the try encloses the whole loop, so an exception from one
        // listener is logged and the remaining listeners are not called for this event.
        try {
            for (CameraDataCallback callback : callbacks) {
                callback.receiveChannelInfo(client, sessionId, channelId);
            }
        } catch (Exception e) {
            Logger.debug("IOTCamera", "sendChannelInfo error..." + e.getMessage());
        }
    }

    public static void sendEvent(CameraChannel channel, StreamClient client, int typeCode, int eventCode, byte[] content) {
        // Delivers to the client's data listeners rather than the status listeners the other
        // dispatchers use, passing typeCode and eventCode as the first two onEvent arguments.
        List<EventListener> listeners = client.getDataListeners();
        try {
            for (EventListener listener : listeners) {
                listener.onEvent(typeCode, eventCode, content);
            }
        } catch (Exception e) {
            Logger.debug("IOTCamera", "sendEvent error..." + e.getMessage());
        }
    }

    public static void sendFrameInfo(CameraChannel channel, StreamClient client, int timeStamp, boolean noiseFilter,
                                     boolean suitable, boolean boot, int currentFrameNo, byte[] headerData) {
        List<CameraDataCallback> callbacks = client.getStatusListeners();
        try {
            for (CameraDataCallback callback : callbacks) {
                callback.receiveFrameInfo(client, channel.getChannelId(), timeStamp, noiseFilter, suitable,
                        boot, currentFrameNo, headerData);
            }
        } catch (Exception e) {
            Logger.debug("IOTCamera", "sendFrameInfo error..." + e.getMessage());
        }
    }

    @SuppressLint("DefaultLocale")
    public static void notifyStatus(CameraChannel channel, int sessionId, byte[] data) {
        // Nothing is sent to listeners here: the current connection state, the session id and the
        // data are wrapped in a frame and queued on the channel's frameQueue.
        FrameQueue.Frame frame = new FrameQueue.Frame(channel.getConnectionState(), sessionId, data);
        channel.frameQueue.enqueue(frame);
    }

    public static void sendIOCtrlCallback(CameraChannel channel, StreamClient client, int msgType, byte[] content, int length, boolean favorite) {
        List<CameraDataCallback> callbacks = client.getStatusListeners();
        try {
            for (CameraDataCallback callback : callbacks) {
                callback.sendIOCtrlCallback(client, channel.getChannelId(), msgType, content, length, favorite);
            }
        } catch (Exception e) {
            Logger.debug("IOTCamera", "sendIOCtrlCallback error..." + e.getMessage());
        }
    }

    public static void sendIOCtrlData(CameraChannel channel, StreamClient client, int msgType, byte[] resData) {
        List<CameraDataCallback> callbacks = client.getStatusListeners();
        try {
            for (CameraDataCallback callback : callbacks) {
                // Each listener gets its own copy, so one listener changing its array cannot alter
                // what the next one receives; a null resData throws inside the try and is logged
                // like a listener failure.
                byte[] copy = new byte[resData.length];
                System.arraycopy(resData, 0, copy, 0x0, resData.length);
                callback.receiveIOCtrlData(client, channel.getChannelId(), msgType, copy);
            }
        } catch (Exception e) {
            Logger.debug("IOTCamera", "sendIOCtrlData error..." + e.getMessage());
        }
    }

    public static void sendSessionInfo(StreamClient client, int sessionId) {
        List<CameraDataCallback> callbacks = client.getStatusListeners();
        try {
            for (CameraDataCallback callback : callbacks) {
                callback.receiveSessionInfo(client, sessionId);
            }
        } catch (Exception e) {
            Logger.debug("IOTCamera", "sendSessionInfo error..." + e.getMessage());
        }
    }

    public static void sendVideoData(CameraChannel channel, StreamClient client, byte[] headerData, byte[] imgData, int reqState) {
        List<CameraDataCallback> callbacks = client.getStatusListeners();
        try {
            for (CameraDataCallback callback : callbacks) {
                callback.receiveVideoData(client, channel.getChannelId(), headerData, imgData, reqState);
            }
        } catch (Exception e) {
            Logger.debug("IOTCamera", "sendVideoData error..." + e.getMessage());
        }
    }

    /**
     * Returns true only after the TextureView's current bitmap has been written as JPEG at quality
     * 100; a null channel, surface or bitmap, or any exception, gives false.
     */
    public static boolean saveSnapshot(CameraChannel channel, String savePath, int quality) {
        if (channel == null) return false;
        try {
            TextureView textureView = channel.getSurface();
            if (textureView == null) return false;
            Bitmap bitmap = textureView.getBitmap();
            if (bitmap == null) return false;
            FileUtil.ensureParentDir(savePath);
            try (FileOutputStream fos = new FileOutputStream(savePath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Captures and writes the snapshot the same way as saveSnapshot but returns nothing. The media
     * scanner is asked to index the file only after the write completes, so on any failure the
     * listener is never called.
     */
    public static void saveSnapshotAndScan(Context context, CameraChannel channel, String savePath, MediaScannerConnection.OnScanCompletedListener listener) {
        if (channel == null) return;
        try {
            TextureView textureView = channel.getSurface();
            if (textureView == null) return;
            Bitmap bitmap = textureView.getBitmap();
            if (bitmap == null) return;
            FileUtil.ensureParentDir(savePath);
            try (FileOutputStream fos = new FileOutputStream(savePath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                MediaScannerConnection.scanFile(context, new String[]{savePath}, new String[]{"image/*"}, listener);
            } catch (IOException e) {
                // 保存失败时不做处理
            }
        } catch (Exception e) {
            // 获取TextureView内部bitmap出现异常时不做处理
        }
    }

    /**
     * 触发开启(启动几个监听线程)
     */
    public static void startCamera(CameraChannel channel, StreamClient client) {

        Logger.debug("IOTCamera", "Camera Start...");
        // The channel is marked connected, and the start, control-receive and control-send workers
        // are created only where the field is null, so a second call while they run adds none.
        channel.setConnected(true);

        // 连接控制线程
        if (channel.startDeviceThread == null) {
            // startIpcamStreamAsync is handed to the start thread as its callback; each call it
            // receives starts the stream request on a new plain thread with the index it is given.
            channel.startDeviceThread = new StartDeviceThread(channel, client, CameraCommands::startIpcamStreamAsync);
            threadPool.submit(channel.startDeviceThread);
        }
        // 设备控制接收线程
        if (channel.ioCtrlRecvThread == null) {
            channel.ioCtrlRecvThread = new IoCtrlRecvThread(channel, client);
            threadPool.submit(channel.ioCtrlRecvThread);
        }
        // 发送控制命令线程
        if (channel.sendIoCtrlThread == null) {
            channel.sendIoCtrlThread = new SendIOCtrlThread(channel, client);
            threadPool.submit(channel.sendIoCtrlThread);
        }
    }

    public static void startDownload(CameraChannel channel, StreamClient session, String savePath, int videoWidth, int videoHeight, boolean multiStream, DownloadListener listener) {
        Logger.debug("IOTCamera", "startDownloadEvent...");
        // The download settings are stored on the channel before the thread check. If a download
        // thread already exists, the new settings are kept but no second thread starts, and the
        // existing thread keeps its original savePath.
        channel.setSendingEnabled(true);
        channel.setBackgroundMode(multiStream);
        channel.setPreviewWidth(videoWidth);
        channel.setVideoHeight(videoHeight);
        channel.setRecordCallback(listener);

        if (channel.downloadEventThread == null) {
            channel.downloadEventThread = new DownloadEventThread(channel, session, savePath);
            threadPool.submit(channel.downloadEventThread);
        }
    }

    public static void startIpcamStreamAsync(int avIndex) {
        Logger.debug("IOTCamera", "startIPCAMStream stream thread enter...");
        new Thread(() -> startIpcamStream(avIndex)).start();
    }

    public static void startRecording(CameraChannel channel, String voipServerId, boolean serverAuth, boolean playback, long timeout, PlaybackListener listener) {
        // The flags and the timeout are stored on the channel. The SoundToPhoneThread receives
        // only the listener, and if one already exists it is kept and the new listener is not
        // used.
        channel.setAudioEnabled(true);
        channel.setDeviceName(voipServerId);
        channel.setLastFrameTime(timeout);
        channel.setPaused(playback);
        channel.setBackgroundMode(serverAuth);

        // 音频接收线程
        if (channel.soundToPhoneThread == null) {
            channel.soundToPhoneThread = new SoundToPhoneThread(listener);
            threadPool.submit(channel.soundToPhoneThread);
        }
    }

    /**
     * 视频+音频流数据接收
     */
    public static void startVideoStreams(CameraChannel channel, StreamClient client) {
        // The video and audio receive threads are checked separately, so a call made after only
        // one of them was cleared restarts just that one.
        if (channel.videoRecvThread == null) {
            channel.videoRecvThread = new VideoRecvThread(channel, client);
            threadPool.submit(channel.videoRecvThread);
        }
        if (channel.audioRecvThread == null) {
            channel.audioRecvThread = new AudioRecvThread(channel, client);
            threadPool.submit(channel.audioRecvThread);
        }
    }

}
