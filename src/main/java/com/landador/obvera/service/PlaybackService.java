/*
 * Streams recordings from a remote camera through the TUTK IOTC, AV and RDT libraries, and
 * downloads a recording file over RDT. ConnectTask opens an IOTC session and an AV client, sends
 * an online check, starts the video, control and audio receive loops, then asks for playback.
 * RdtInitTask sends the channel command and opens an RDT channel, then hands off to
 * FileReceiveTask, which collects chunks and passes them to PlaybackDBHelper.saveFile. Receive
 * loops post frames, audio and time positions on EventBus and report status as message codes to
 * PlaybackHandler, which calls each registered PlaybackListener on the main thread. Shared flags
 * (streaming, running, requestSent, startPending) gate the loops and stop a new file request while
 * one is outstanding.
 */
package com.landador.obvera.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.decoding.eventbus.SimcamDeviceInfoFromTutk;
import com.landador.obvera.R;
import com.landador.obvera.database.playback.PlaybackDBHelper;
import com.landador.obvera.view.videoline.VideoLineDateUtils;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_AVClientStartInConfig;
import com.tutk.IOTC.St_AVClientStartOutConfig;
import com.tutk.IOTC.St_RDT_Status;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import config.TutkConfig;
import app.reminder.ByteChunk;
import app.reminder.TimeRange;
import events.TutkVideoFrame;

/**
 * 此类用于播放设备上的录像文件
 */

public class PlaybackService extends Service {
    private final String tag = PlaybackService.class.getSimpleName();
    private final String avTag = PlaybackService.class.getSimpleName() + "_IOTCamera_AV";

    /**
     * Created in onCreate and read by index inside PlaybackHandler, so listener callbacks always
     * run on the main thread.
     */
    private List<PlaybackListener> listeners;
    /**
     * Loop condition of FileReceiveTask; cleared by onDestroy and releaseSession and never set
     * back to true, so once cleared the file loop cannot run again in this instance.
     */
    private boolean running = true;
    /**
     * Volatile because receive threads, the scheduler thread and the handler all read or write it;
     * each receive task sets it true on start.
     */
    private volatile boolean streaming = false;
    /**
     * 工作线程是否尚未启动
     */
    private boolean threadsStarted = true;

    /**
     * Cleared by message 514, which parseVideoHeader sends for every frame header it parses.
     */
    private boolean seekPending = false;

    /**
     * These Runnable-wrapping Thread objects are submitted to taskExecutor and removed from it by
     * identity when their task ends; the same instances are reused for every request.
     */
    private final Thread connectThread = new Thread(new ConnectTask());
    private final Thread rdtInitThread = new Thread(new RdtInitTask());
    private final Thread fileReceiveThread = new Thread(new FileReceiveTask());

    /**
     * ConnectTask returns at once when this is null; it supplies the connect UID (getIpAddress)
     * and the AV password (getServerName).
     */
    private MyCamera camera;
    /**
     * -1 means no AV channel; set by avClientStartEx and reset by releaseSession.
     */
    private int avIndex = -1;
    private int sessionHandle = -1;
    private int sessionId = -1;
    private int sendResult = 0;
    private int rdtId;

    /**
     * Set only after ConnectTask succeeds; the 10-second online check is skipped until then.
     */
    private boolean connected = false;
    /**
     * Together with requestSent, the gate in submitPlayback; playback is requested only while this
     * is true.
     */
    private boolean ready = false;
    /**
     * Set by beginPlayback, passed to onFileSaved, then cleared by message 513 or by message 7.
     */
    private boolean startPending = false;
    private boolean firstFrameDone;
    /**
     * True from submitPlayback until message 513 or an RDT read error resets it, so at most one
     * RdtInitTask is submitted per request.
     */
    private boolean requestSent = false;
    /**
     * When true, IoctrlReceiveTask stops polling and AudioReceiveTask drops received audio.
     */
    private boolean paused = false;

    /**
     * Overwritten by every parsed frame header; parseVideoHeader reports whether it equals this
     * initial value of 80.
     */
    private int streamFormat = 80;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private long elapsedSeconds = 0;
    private long startTime = 0;
    /**
     * Derived per frame as startTime + elapsedSeconds * 1000 ms; e.g. startTime 0 and 10 s elapsed
     * gives 10000.
     */
    private long frameTimestamp = 0;

    private String fileName;
    private String filePath;
    /**
     * 文件流
     */
    private List<byte[]> fileChunks = new ArrayList<>();
    /**
     * Runs the connect, RDT, file and receive tasks; shut down in releaseSession.
     */
    private TaskExecutor taskExecutor;
    private PlaybackHandler handler;
    private ScheduledExecutorService scheduler;

    /**
     * Reset to true by submitPlayback; tells FileReceiveTask to strip the 12-byte length header
     * from the first read.
     */
    private boolean isFirstReceive = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new empty binder on each bind; it exposes no methods, so clients get no handle
        // to the service object through it.
        return new PlaybackBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The list, handler and executor must exist before any task runs, because every task posts
        // to the handler or the executor.
        listeners = new ArrayList<>();
        handler = new PlaybackHandler(this);
        taskExecutor = new TaskExecutor(5, 5, 10 * 1000L);

        // One scheduler thread runs both jobs: an online check every 10 s starting after 1 s, and
        // a playback request every minute starting after 1 minute.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        //每10秒检查一次在线状态，每分钟恢复一次回放
        scheduler.scheduleAtFixedRate(this::checkOnlineIfConnected, 1, 10, TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(this::resumeIfStreaming, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these flags ends the receive loops, the file loop and the periodic jobs' work.
        running = false;
        streaming = false;
        connected = false;
        ready = false;
        // Drops pending messages such as the delayed 7 (30 s) and 513 (200 ms), so no listener is
        // called after destruction.
        handler.removeCallbacksAndMessages(null);
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        releaseSession();
    }

    private void checkOnlineIfConnected() {
        if (connected) sendOnlineCheckCommand();
    }

    private void resumeIfStreaming() {
        if (streaming) beginPlayback();
    }

    /**
     * Marks startPending so the later onFileSaved reports true; submitPlayback may still do
     * nothing if not ready or a request is outstanding.
     */
    public void beginPlayback() {
        startPending = true;
        submitPlayback();
    }
    /**
     * 拉流之前初始化变量
     */
    private void submitPlayback() {
        // Both conditions must hold: a connection marked ready and no request already in flight.
        if (ready && !requestSent) {
            if (fileChunks != null) fileChunks.clear();
            isFirstReceive = true;
            requestSent = true;
            // RdtInitTask runs off the calling thread; it opens the RDT channel and then submits
            // FileReceiveTask.
            taskExecutor.submit(rdtInitThread);
        }
    }
    //PlaybackListener监听播发类
    public interface PlaybackListener {
        /**
         * Message codes map to callbacks: 257 onPrepared, 5 onRecordingStarted, 2 onEndOfStream,
         * 258 onDeviceStatus, 513 onFileSaved, 3 onFileNotFound, 259 onConnectFailed, 260
         * onAuthError, 1 onError.
         */
        void onPrepared();

        void onRecordingStarted();

        void onEndOfStream();

        void onDeviceStatus();

        /**
         * Receives the startPending value held when the file was saved, true when the request came
         * through beginPlayback.
         */
        void onFileSaved(boolean startPending);

        void onFileNotFound();

        void onConnectFailed();

        void onAuthError();

        void onError();
    }

    private void parseIoctrlPacket(byte[] data) {
        // Little-endian; the packet is read as seven 4-byte ints (28 bytes) and only the first
        // one, the command, is used.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buf.clear();
        int command = buf.getInt();
        buf.getInt();
        buf.getInt();
        buf.getInt();
        buf.getInt();
        buf.getInt();
        buf.getInt();

        // Commands 0 and 2 are only logged; any command not listed here is ignored.
        if (command == 0) {
            LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.FILEFOUND " + command);

        } else if (command == 1) {

            LogUtils2.debugTagged(tag, "" + R.string.file_not_found);
            LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.FILENOTFOUND " + command);
            // Message 3 reaches every listener as onFileNotFound.
            handler.sendEmptyMessage(3);
        } else if (command == 2) {
            LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.ENDOFFILE " + command);

        } else if (command == 5) {
            LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.RECORDING " + command);

            handler.sendEmptyMessage(5);
            // Thirty seconds later message 7 clears startPending and, if streaming, requests the
            // file again.
            handler.sendEmptyMessageDelayed(7, 30000);
        } else if (command == 3) {
            LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.READERROR " + command);

            // Message 1 reaches every listener as onError.
            handler.sendEmptyMessage(1);
        }

    }
    /**
     * 解析帧信息头，返回流格式是否为80
     */
    private boolean parseVideoHeader(byte[] data) {
        // Reads a 32-byte little-endian header: format (2), frame flag (4), frame number (2),
        // width (2), height (2), then five ints, the fourth being fps.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buf.clear();

        streamFormat = buf.getShort();
        int i_frame = buf.getInt();//2-6
        short frmNO = buf.getShort();//6-8
        videoWidth = buf.getShort();//8-10
        videoHeight = buf.getShort();//10-12

        buf.getInt();//12-16
        buf.getInt();//16-20

        buf.getInt();//20-24

        int fps = buf.getInt();//24-28

        buf.getInt();//28-32

        byte[] reverse2 = new byte[2];
        // Bytes 18 and 19 lie inside the int read at 16-20 and are combined with frmNO; e.g. bytes
        // {0, 0}, frmNO 250 and fps 25 give framNO 250 and elapsedSeconds 10.
        System.arraycopy(data, 18, reverse2, 0, 2);
        long framNO = reverse2[1] * 8355585 + reverse2[0] * 32767 + frmNO;
        // With a zero frame number or fps the previous elapsedSeconds is kept, so the timestamp
        // holds its last value.
        if (framNO != 0 && fps != 0) {
            elapsedSeconds = framNO / (long) fps;
        }

        frameTimestamp = startTime + elapsedSeconds * 1000L;
        LogUtils2.debugTagged("moveToPosition", "reverse2[1]:" + reverse2[1] + "      reverse2[0]: " + reverse2[0] + "     frmNO:" + frmNO);
        LogUtils2.debugTagged("moveToPosition",   VideoLineDateUtils.long2StringTime(frameTimestamp, "yyyy-MM-dd HH:mm:ss") + "nowTime:" + elapsedSeconds + ">>>> frameNO:" + framNO + ">>>> fps:" + fps);

        LogUtils2.debugTagged(tag, "getVideoFrameInfo >>> isI_Frame： " + i_frame + "  frameNO:" + frmNO + "   W:" + videoWidth + "   H:" + videoHeight);
        // Message 514 clears seekPending on the main thread.
        handler.sendEmptyMessage(514);
        //分享当前帧的时间位置
        TimeRange timeRange = new TimeRange(frameTimestamp, framNO);
        // Each parsed frame posts its timestamp and frame number for subscribers tracking
        // position.
        EventBus.getDefault().post(timeRange);
        return streamFormat == 80;
    }

    public class VideoReceiveTask implements Runnable {
        /**
         * Frame buffer of 4147200 bytes caps the accepted frame size; the 32-byte info buffer
         * matches the 32 bytes parseVideoHeader reads.
         */
        int frameBufferSize = 4147200;
        private int infoBufferSize = 32;
        private byte[] infoBuffer = null;
        private byte[] frameBuffer = null;
        // avRecvFrameData2 的输出参数
        private int[] frameWidthOut = new int[1];
        private int[] frameHeightOut = new int[1];
        private int[] frameNoOut = new int[1];
        private int[] frameTimeOut = new int[1];
        /**
         * 帧大小（也可以认为是对应包的大小）
         */
        private int frameSize = 0;

        /**
         * 需要接收 I 帧 P 帧
         */
        @SuppressLint("NewApi")
        @Override
        public void run() {
            streaming = true;


            frameBuffer = new byte[frameBufferSize];
            infoBuffer = new byte[infoBufferSize];

            while (streaming) {

                //接收视频数据
                frameSize = AVAPIs.avRecvFrameData2(avIndex, frameBuffer, frameBufferSize, frameWidthOut, frameHeightOut, infoBuffer, infoBufferSize, frameNoOut, frameTimeOut);
                // -20012 retries at once; -20013 and -20014 report onError and keep reading;
                // -20015 reports onAuthError and -20016 or -20010 report onError, and these three
                // end the task.
                if (frameSize == -20012) {// -20012 Data not ready
                    continue;
                } else if (frameSize == -20014) {// -20014
                    handler.sendEmptyMessage(1);
                    continue;
                } else if (frameSize == -20013) {// -20013
                    handler.sendEmptyMessage(1);
                    continue;
                } else if (frameSize == -20015) {// -20015
                    handler.sendEmptyMessage(260);
                    return;
                } else if (frameSize == -20016) {// -20016
                    handler.sendEmptyMessage(1);
                    return;
                } else if (frameSize == -20010) {// -20010
                    handler.sendEmptyMessage(1);
                    return;
                }

                // Any other negative result is skipped without a report.
                if (frameSize < 0) {
                    continue;
                }


                // Sent on each loop pass until firstFrameDone is set below, so a zero-size frame
                // can trigger onPrepared again.
                if (!firstFrameDone) {
                    handler.sendEmptyMessage(257);
                }

                boolean headerValid = parseVideoHeader(infoBuffer);


                // A header with zero or negative width or height is reported as onEndOfStream and
                // ends this loop.
                if (videoWidth <= 0 || videoHeight <= 0) {
                    handler.sendEmptyMessage(2);
                    break;
                }

                // Copied because frameBuffer is reused by the next receive call.
                byte[] dataForPlayer = new byte[frameSize];
                System.arraycopy(frameBuffer, 0, dataForPlayer, 0, frameSize);
                //分享帧内容
                TutkVideoFrame videoFrame = new TutkVideoFrame(dataForPlayer, videoWidth, videoHeight, streamFormat, frameTimestamp, headerValid);
                EventBus.getDefault().post(videoFrame);

                if (!firstFrameDone && frameSize > 0) {
                    firstFrameDone = true;
                }
            }

        }
    }

    public class IoctrlReceiveTask implements Runnable {
        /**
         * Single-element output parameter receiving the command type from avRecvIOCtrl.
         */
        final int[] cmds = new int[1];

        @Override
        public void run() {
            streaming = true;

            while (streaming) {
                byte[] parambyte = new byte[4096];
                // Polls with a 300 ms timeout only while an AV channel exists and playback is not
                // paused.
                if (avIndex >= 0 && (!paused)) {
                    //接收控制信息

                    int ret = AVAPIs.avRecvIOCtrl(avIndex, cmds, parambyte, parambyte.length, 300);
                    LogUtils2.debug("RecvIOCtrl-->" + ret + "初始返回指令:" + cmds[0]);
                    // Command 61442 carries the file status packet decoded by parseIoctrlPacket.
                    if (ret >= 0 && cmds[0] == 61442) {
                        parseIoctrlPacket(parambyte);
                    }

                    if (ret >= 0 && cmds[0] == 801) {
                        LogUtils2.debug("RecvIOCtrl-->" + ret + "初始返回指令字符串:");
                        // Decodes the first ret bytes as JSON with the default charset; an
                        // SD_STATE of "1" sends message 258, onDeviceStatus.
                        SimcamDeviceInfoFromTutk deviceInfoFromTutk = new Gson().fromJson(new String(parambyte, 0, ret).trim(), SimcamDeviceInfoFromTutk.class);
                        if (deviceInfoFromTutk != null && "1".equals(deviceInfoFromTutk.getSD_STATE())) {
                            handler.sendEmptyMessage(258);
                        }
                    }

                    if (ret >= 0 && cmds[0] == 770) {
                        LogUtils2.debugTagged(avTag, "RecvIOCtrl-->" + ret + "返回指令:" + cmds[0]);
                    }
                    // A zero result is logged here as well as negatives.
                    if (ret <= 0) {
                        LogUtils2.debugTagged(avTag, "RecvIOCtrl-->" + ret + "返回指令小于0:" + cmds[0]);
                    }
                }
            }

        }
    }

    public class AudioReceiveTask implements Runnable {

        @Override
        public void run() {
            // Audio is read into a 1280-byte buffer with a 32-byte frame info buffer.
            byte[] bytePCMAudio = new byte[1280];// recv buffer
            byte[] frameInfo = new byte[32];// recv info
            int[] frameNumber = new int[1];
            streaming = true;
            int frameSize = 0;
            LogUtils2.debugTagged(avTag, "start avRecvAudioData");
            while (streaming) {

                frameSize = AVAPIs.avRecvAudioData(avIndex, bytePCMAudio, 1280, frameInfo, 32, frameNumber);
                if (frameSize < 0 && frameSize != -20012) {// -20012: data not ready, just wait
                    LogUtils2.infoTagged(tag, "avRecvAudioData < 0");
                }
                // Audio received while paused is read and dropped, so the stream keeps draining.
                if (frameSize > 0 && !paused) {
                    byte[] audioData = new byte[frameSize];
                    System.arraycopy(bytePCMAudio, 0, audioData, 0, frameSize);

                    // Each chunk is copied to its own array before posting, since the receive
                    // buffer is reused.
                    ByteChunk byteChunk = new ByteChunk(audioData, frameSize);
                    EventBus.getDefault().post(byteChunk);

                }
            }
        }
    }

    private final class PlaybackBinder extends Binder {
    }
    /**
     * 把消息分发给各个监听器
     */
    private static class PlaybackHandler extends Handler {
        /**
         * Holds the service weakly so queued messages do not keep a destroyed service reachable;
         * messages arriving after collection are dropped.
         */
        private final WeakReference<PlaybackService> serviceRef;

        PlaybackHandler(PlaybackService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PlaybackService service = serviceRef.get();
            if (service == null) {
                return;
            }

            // Cases end with break or return alike; unknown codes do nothing.
            switch (msg.what) {
                case 257:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onPrepared();
                    }
                    break;
                case 258:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onDeviceStatus();
                    }
                    break;
                case 259:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onConnectFailed();
                    }
                    break;
                case 260:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onAuthError();
                    }
                    return;
                case 1:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onError();
                    }
                    return;
                case 2:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onEndOfStream();
                    }
                    return;
                case 3:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onFileNotFound();
                    }
                    return;
                case 5:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onRecordingStarted();
                    }
                    return;
                case 7:
                    // Message 7, sent 30 s after a recording notice, drops the pending flag and
                    // re-requests the file while streaming.
                    service.startPending = false;
                    if (service.streaming) {
                        service.submitPlayback();
                    }
                    return;
                case 513:
                    // Message 513 reopens requests first, so a listener may call beginPlayback
                    // from onFileSaved.
                    service.requestSent = false;
                    //服务端文件接收
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onFileSaved(service.startPending);
                    }
                    if (service.startPending) {
                        service.startPending = false;
                    }
                    return;
                case 514:
                    if (service.seekPending) {
                        service.seekPending = false;
                    }
                    return;
            }
        }
    }

    /**
     * Closes the IOTC session, stops the connection, AV client and RDT channel, then stops the
     * loops and executor and resets the handles to -1.
     */
    public void releaseSession() {
        IOTCAPIs.IOTC_Session_Close(sessionHandle);
        IOTCAPIs.IOTC_Connect_Stop_BySID(sessionHandle);
        // Passes 0 when no AV channel was opened.
        AVAPIs.avClientStop((avIndex == -1) ? 0 : avIndex);
        RDTAPIs.RDT_Destroy(rdtId);
        RDTAPIs.RDT_DeInitialize();

        streaming = false;
        running = false;
        taskExecutor.shutdown();
        avIndex = -1;
        sessionHandle = -1;
        sessionId = -1;
    }

    /**
     * 接收文件 并保存到数据库
     */
    private class FileReceiveTask implements Runnable {
        /**
         * The 12-byte header buffer receives the length prefix; each read takes at most 1024
         * bytes.
         */
        private byte[] headerBuffer = new byte[12];
        private byte[] dataBuffer = new byte[1024];
        private int dataLength = 0;
        private int fileLength = 0;

        @Override
        public void run() {
            while (running) {
                // Reads with a 0 timeout argument; -10007 retries at once.
                int result = RDTAPIs.RDT_Read(rdtId, dataBuffer, dataBuffer.length, 0);
                // -10007 时继续读取
                if (result == -10007) {
                    continue;
                } else if (result < 0) {
                    // On any other error tears down RDT, frees the task, resets requestSent on the
                    // main thread and reports onError.
                    RDTAPIs.RDT_Destroy(rdtId);
                    RDTAPIs.RDT_DeInitialize();
                    taskExecutor.remove(fileReceiveThread);
                    handler.post(() -> requestSent = false);
                    handler.sendEmptyMessage(1);
                    return;
                }

                // A zero-byte read carries no data and is skipped.
                if (result <= 0) {
                    continue;
                }

                byte[] data;

                if (isFirstReceive) {
                    System.arraycopy(dataBuffer, 0, headerBuffer, 0, 12);
                    StringBuilder fileLengthStr = new StringBuilder();
                    // Bytes 11 down to 1 are written as decimal text and parsed; byte 0 is
                    // skipped. E.g. all zero except byte 1 = 5 gives "00000000005", so fileLength
                    // 5.
                    for (int i = headerBuffer.length - 1; i > 0; i--) {
                        fileLengthStr.append((int) headerBuffer[i]);
                    }
                    fileLength = Integer.parseInt(fileLengthStr.toString());
                    LogUtils2.debugTagged(tag, "receiveFile: fileLength = " + fileLength);

                    // The first read counts only the payload after the 12-byte header.
                    dataLength = result - 12;
                    data = new byte[dataLength];

                    System.arraycopy(dataBuffer, 12, data, 0, dataLength);

                    isFirstReceive = false;
                } else {
                    data = new byte[result];
                    System.arraycopy(dataBuffer, 0, data, 0, result);
                    dataLength += result;
                }
                if (data.length > 0) fileChunks.add(data);
                // Done once the received payload reaches the announced length; the loop ends here
                // even when no chunk was saved.
                if (fileLength <= dataLength) {
                    LogUtils2.debugTagged(tag, "dataLength:" + dataLength);
                    //下载成功
                    if (!isFirstReceive && fileChunks != null && fileChunks.size() > 0) {

                        PlaybackDBHelper.saveFile(fileChunks, fileName, filePath);
                        RDTAPIs.RDT_Destroy(rdtId);
                        RDTAPIs.RDT_DeInitialize();
                        taskExecutor.remove(fileReceiveThread);
                        // Message 513 fires after 200 ms and reports onFileSaved to every
                        // listener.
                        handler.sendEmptyMessageDelayed(513, 200);//完成回调

                    }
                    break;
                }
            }
        }
    }

    /**
     * Connects to the camera, opens the AV client and starts the receive loops; stops on the first
     * failure with an error message.
     */
    private class ConnectTask implements Runnable {
        @Override
        public void run() {
            //如果设备为null 则不连接
            if (camera == null) {
                return;
            }
            /**
             * 获取会话信息
             */
            sessionId = IOTCAPIs.IOTC_Get_SessionID();//SessionID 1
            // A negative session id reports onError and stops before any connection is tried.
            if (sessionId < 0) {
                handler.sendEmptyMessage(1);
                return;
            }

            /**
             * 按UID连接设备，返回大于等于0则为会话句柄
             */
            sessionHandle = IOTCAPIs.IOTC_Connect_ByUID_Parallel(camera.getIpAddress(), sessionId);
            if (sessionHandle < 0) {
                // On a failed connect the allocated session id is closed.
                IOTCAPIs.IOTC_Session_Close(sessionId);
            }
            // -90 and -42 report onConnectFailed; other negatives report onError.
            if (sessionHandle == -90 || sessionHandle == -42) {
                handler.sendEmptyMessage(259);//连接失败
                return;
            } else if (sessionHandle < 0) {
                handler.sendEmptyMessage(1);
                return;
            }

            // AV client on channel 0, account from TutkConfig, password from the camera, 30 s
            // timeout, resend enabled.
            St_AVClientStartInConfig inConfig = new St_AVClientStartInConfig();
            inConfig.iotc_session_id = sessionHandle;
            inConfig.iotc_channel_id = 0;
            inConfig.account_or_identity = TutkConfig.account;
            inConfig.password_or_token = camera.getServerName();
            inConfig.timeout_sec = 30;
            inConfig.security_mode = 0;
            inConfig.auth_type = 0;
            inConfig.resend = 1;

            St_AVClientStartOutConfig outConfig = new St_AVClientStartOutConfig();
            avIndex = AVAPIs.avClientStartEx(inConfig, outConfig);
            // -20015 reports onAuthError; any other negative reports onError.
            if (avIndex == -20015) {//-20015
                handler.sendEmptyMessage(260);
                return;
            }
            if (avIndex < 0) {
                handler.sendEmptyMessage(1);
                return;
            }

            // The AV channel is set before the loops start, and connected is set before the
            // request so the online checks begin.
            sendOnlineCheckCommand();
            launchWorkers();
            connected = true;

            submitPlayback();
            taskExecutor.remove(connectThread);
        }
    }

    /**
     * 发送通道指令 并创建RDT通道
     */
    private class RdtInitTask implements Runnable {
        @Override
        public void run() {
            boolean initialized = RDTAPIs.RDT_Initialize() >= 0;
            if (!initialized) {
                handler.sendEmptyMessage(1);
                return;
            }

            // Channel request payload {"channel":"0"} sent as command 512.
            String data = "{\"channel\":\"" + 0 + "\"}";
            byte[] data_bytes = data.getBytes();
            sendResult = AVAPIs.avSendIOCtrl(avIndex, 512, data_bytes, data_bytes.length);

            /**
             * 返回-20021时重发，最多2秒
             */
            long startTime = System.currentTimeMillis();
            // Resends while the result is -20021, for up to 2 s, then goes on whatever the result.
            while (sendResult == -20021) {
                long endTime = System.currentTimeMillis() - startTime;
                if (endTime > 2000) {
                    break;
                }
                sendResult = AVAPIs.avSendIOCtrl(avIndex, 512, data_bytes, data_bytes.length);
            }

            /**
             * 用avIndex创建RDT通道
             */
            rdtId = RDTAPIs.RDT_Create(avIndex, 30 * 1000, 0);
            // -22 reports onAuthError; other negatives report onError; both tear down RDT and
            // stop.
            if (rdtId == -22) {
                handler.sendEmptyMessage(260);
                RDTAPIs.RDT_Destroy((avIndex == -1) ? 0 : avIndex);
                RDTAPIs.RDT_DeInitialize();
                return;
            }
            if (rdtId < 0) {
                handler.sendEmptyMessage(1);
                RDTAPIs.RDT_Destroy((avIndex == -1) ? 0 : avIndex);
                RDTAPIs.RDT_DeInitialize();
                return;
            }

            St_RDT_Status status = new St_RDT_Status();
            RDTAPIs.RDT_Status_Check(0, status);

            // Sends the 4-byte start packet, then hands off to FileReceiveTask for the reply data.
            RDTAPIs.RDT_Write(rdtId, createStartPacket(), 4);
            taskExecutor.remove(rdtInitThread);
            // 接收文件线程
            taskExecutor.submit(fileReceiveThread);
        }
    }

    /**
     * Encrypts "CHECK_ONLINE" keyed by the camera UID and sends it as command 800; does nothing
     * without a camera.
     */
    private void sendOnlineCheckCommand() {
        if (camera != null) {
            String content = EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true);
            AVAPIs.avSendIOCtrl(avIndex, 800, content.getBytes(), content.getBytes().length);
        }
    }

    /**
     * Returns a new 4-byte array on each call, written to the RDT channel by RdtInitTask.
     */
    private static byte[] createStartPacket() {
        return new byte[]{0x06, 0x00, 0x00, 0x00};
    }

    /**
     * Submits the video, control and audio loops; each sets streaming to true when it starts.
     */
    private void launchWorkers() {
        if (threadsStarted) {
            threadsStarted = false;
            taskExecutor.submit(new Thread(new VideoReceiveTask()));
            taskExecutor.submit(new Thread(new IoctrlReceiveTask()));
            taskExecutor.submit(new Thread(new AudioReceiveTask()));
        }
    }
}
