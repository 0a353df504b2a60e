/*
 * Runs a camera playback session inside an Android service. It connects to a device through the
 * TUTK IOTC, AV and RDT APIs, receives live video, audio and control replies on pool threads, and
 * downloads a requested file over an RDT channel. ConnectTask opens the session and AV channel,
 * starts the three receive loops and calls startPlayback. startPlayback submits RdtSetupTask,
 * which opens RDT and queues FileReceiveTask to collect and save the file. Frames, audio chunks
 * and time ranges go out as sticky EventBus events; status changes go to EventHandler as message
 * codes and from there to PlaybackListener callbacks. The running, active and isPlaying flags stop
 * the loops and gate new downloads.
 */
package com.bridarex.babypro.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.database.playback.PlaybackDBHelper;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.decoding.eventbus.SimcamDeviceInfoFromTutk;
import com.bridarex.device.widget.videoline.VideoLineDateUtils;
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

import config.TutkConfig;
import app.reminder.ByteChunk;
import app.reminder.TimeRange;
import events.TutkVideoFrame;

import org.greenrobot.eventbus.EventBus;
public class PlaybackService extends Service {

    public final String tag = PlaybackService.class.getSimpleName();
    public final String avTag = PlaybackService.class.getSimpleName() + "_IOTCamera_AV";

    /**
     * Keeps FileReceiveTask's read loop alive; only closeSessions and onDestroy clear it.
     */
    public boolean active = true;
    /**
     * Shared stop flag for the video, audio and control loops; each task sets it true on start,
     * and it is volatile so a clear from onDestroy reaches the pool threads.
     */
    public volatile boolean running = false;

    /**
     * Polls the AV channel for control replies and dispatches on the reply type written into
     * ioctrlOut[0]: 61442 goes to processIoctrl, 801 is parsed as device info JSON, and 770 and
     * non-positive results are only logged.
     */
    public class IoctrlReceiveTask implements Runnable {

        //==============================================================================================================
        // 监听视频码流的Ioctrl指令 : 处理指令数据
        //==============================================================================================================
        public final int[] ioctrlOut = new int[1];

        @Override
        public void run() {

            running = true;

            while (running) {

                int ioctrlBufSize = 4096;
                byte[] ioctrlBuf = new byte[ioctrlBufSize];
                // While no channel is open or audio is muted, the loop skips the receive call and
                // polls again at once.
                if (mAVChannel < 0) {
                    continue;
                }

                if (isMuted) {
                    continue;
                }

                // ret is the payload length on success or a negative code, with a 300 ms wait;
                // ioctrlOut[0] receives the reply type.
                final int ret = AVAPIs.avRecvIOCtrl(mAVChannel, ioctrlOut, ioctrlBuf, ioctrlBufSize, 300);
                LogUtils2.debug("RecvIOCtrl-->" + ret + "初始返回指令:" + ioctrlOut[0]);
                if (ret >= 0 && ioctrlOut[0] == 61442) {
                    processIoctrl(ioctrlBuf);
                }
                if (ret >= 0 && ioctrlOut[0] == 801) {
                    LogUtils2.debug("RecvIOCtrl-->" + ret + "初始返回指令字符串:" + "" + "");
                    // Only the first ret bytes belong to the reply, and trim drops padding before
                    // parsing. SD_STATE "1" sends message 258, which calls onSdCardReady on each
                    // listener; any other value sends nothing.
                    String jsonString = new String(ioctrlBuf, 0, ret).trim();
                    Gson gson = new Gson();
                    SimcamDeviceInfoFromTutk info = gson.fromJson(jsonString, SimcamDeviceInfoFromTutk.class);
                    if (info != null) {
                        String sdcard = info.getSD_STATE();
                        if ("1".equals(sdcard)) {
                            //  该设备SD卡正常
                            handler.sendEmptyMessage(258);
                        }
                    }
                }

                if (ret >= 0 && ioctrlOut[0] == 770) {
                    LogUtils2.debugTagged(avTag, "RecvIOCtrl-->" + ret + "返回指令:" + ioctrlOut[0] + "");
                }

                if (ret <= 0) {
                    LogUtils2.debugTagged(avTag, "RecvIOCtrl-->" + ret + "返回指令小于0:" + ioctrlOut[0] + "");
                }
            }
        }

    }

    /**
     * Reads audio frames into a 1280-byte buffer and posts each non-empty frame as a sticky
     * ByteChunk, unless muted. -20012 is not logged, other negative results are logged, and in
     * both cases the loop keeps polling.
     */
    public class AudioReceiveTask implements Runnable {

        //==============================================================================================================
        // 监听语音码流
        //==============================================================================================================

        @Override
        public void run() {
            byte[] recvBuff = new byte[1280];
            byte[] frameInfo = new byte[32];
            int[] index = new int[1];
            running = true;

            LogUtils2.debugTagged(avTag, "start avRecvAudioData");

            while (running) {
                final int ret = AVAPIs.avRecvAudioData(mAVChannel, recvBuff, 1280, frameInfo, 32, index);

                if (ret < 0 && ret != -20012) {
                    LogUtils2.infoTagged(tag, "avRecvAudioData < 0");
                }

                if (ret > 0) {
                    if (isMuted) {
                        continue;
                    }

                    // recvBuff is overwritten by the next call, so the payload is copied into an
                    // exact-length array before it leaves this thread.
                    byte[] data = new byte[ret];
                    System.arraycopy(recvBuff, 0, data, 0, ret);

                    ByteChunk mByteChunk = new ByteChunk(data, ret);
                    EventBus.getDefault().postSticky(mByteChunk);
                }
            }
        }
    }

    /**
     * Receives video frames into one reused 4147200-byte buffer, with the 32-byte frame info in
     * recvInfoData, and posts each frame as a sticky TutkVideoFrame.
     */
    public class VideoReceiveTask implements Runnable {

        // 帧数据缓冲区大小
        public int frameSize = 4147200;
        public int infoSize = 32;
        public int[] outBufSize = new int[1];
        public int[] outFrameSize = new int[1];
        public int[] outFrameInfoSize = new int[1];
        public int[] outFrameSeq = new int[1];
        public byte[] recvInfoData = null;
        public byte[] recvFrameData = null;
        public int ret = 0;

        @Override
        @SuppressLint("NewApi")
        public void run() {

            running = true;

            recvFrameData = new byte[frameSize];
            recvInfoData = new byte[infoSize];

            while (running) {
                ret = AVAPIs.avRecvFrameData2(mAVChannel, recvFrameData, frameSize, outBufSize, outFrameSize, recvInfoData, infoSize, outFrameInfoSize, outFrameSeq);

                // -20012 retries quietly. -20013 and -20014 report onError and retry. -20015
                // reports a rejection and ends the loop. -20016 and -20010 report onError and end
                // it. Other negative codes retry.
                if (ret == -20012) {
                    continue;
                } else if (ret == -20014) {
                    handler.sendEmptyMessage(1);
                    continue;
                } else if (ret == -20013) {
                    handler.sendEmptyMessage(1);
                    continue;
                } else if (ret == -20015) {
                    handler.sendEmptyMessage(260);
                    return;
                } else if (ret == -20016) {
                    handler.sendEmptyMessage(1);
                    return;
                } else if (ret == -20010) {
                    handler.sendEmptyMessage(1);
                    return;
                }

                if (ret < 0) {
                    continue;
                }
                // Message 257 (onStreamStarted) is sent for each frame until one with non-zero
                // length has been posted and sets hasVideoFrame.
                if (!hasVideoFrame) {
                    handler.sendEmptyMessage(257);
                }
                // parseFrameInfo sets videoWidth, videoHeight, infoStreamSN and currentTime from
                // the info block, so it must run before those are read below.
                boolean isFirstFrame = parseFrameInfo(recvInfoData);

                // A zero or negative size reports onInvalidStream and ends this loop.
                // startWorkerThreads will not restart it, because threadsStarted is already false.
                if (videoWidth <= 0 || videoHeight <= 0) {
                    handler.sendEmptyMessage(2);
                    break;
                }

                int len = ret;

                // recvFrameData is reused on the next receive, so the frame is copied to an array
                // of exactly ret bytes before posting.
                byte[] recvFrameDatatemp = new byte[len];
                System.arraycopy(recvFrameData, 0, recvFrameDatatemp, 0, len);
                TutkVideoFrame mTutkVideoFrame = new TutkVideoFrame(recvFrameDatatemp,
                        videoWidth,
                        videoHeight,
                        infoStreamSN,
                        currentTime, isFirstFrame);
                EventBus.getDefault().postSticky(mTutkVideoFrame);

                if (!hasVideoFrame && len > 0) {
                    hasVideoFrame = true;
                }
            }
        }

    }


    /**
     * One-shot guard: startWorkerThreads starts the receive loops only while this is true, then
     * clears it.
     */
    public boolean threadsStarted = true;
    /**
     * Runs the periodic online check and re-seek set up in onCreate; onDestroy shuts it down.
     */
    public ScheduledExecutorService scheduler;

    /**
     * Opens the IOTC session and the AV client channel, then starts the receive loops and the
     * first download. Each failure is reported through a handler message.
     */
    public class ConnectTask implements Runnable {

        @Override
        public void run() {
            connect();
        }

        public final void connect() {
            if (mCamera == null) {
                return;
            }

            // A session id is reserved first; a negative one is reported as onError.
            mSID = IOTCAPIs.IOTC_Get_SessionID();
            if (mSID < 0) {
                handler.sendEmptyMessage(1);
                return;
            }

            // The camera's getIpAddress value is passed as the UID. On failure the reserved
            // session is closed here. -90 and -42 are reported as onConnectFailed (message 259),
            // and other negative results as onError.
            mConnectResult = IOTCAPIs.IOTC_Connect_ByUID_Parallel(mCamera.getIpAddress(), mSID);
            if (mConnectResult < 0) {
                IOTCAPIs.IOTC_Session_Close(mSID);
            }
            if (mConnectResult != -90
                    && mConnectResult != -42) {

                if (mConnectResult < 0) {
                    handler.sendEmptyMessage(1);
                    return;
                }

                // The AV client uses the session returned by the connect call on channel 0,
                // TutkConfig.account as the account and the camera's server name as the password.
                // It has a 30 second timeout, no encryption and resend enabled.
                int timeout_sec = 30;
                St_AVClientStartInConfig stIn = new St_AVClientStartInConfig();
                stIn.iotc_session_id = mConnectResult;          //从IOTC_Connect_ByUID_Parallel回传的session值
                stIn.iotc_channel_id = 0;                       //iotc_channel_id 0
                stIn.account_or_identity = TutkConfig.account;
                stIn.password_or_token = mCamera.getServerName();
                stIn.timeout_sec = timeout_sec;
                stIn.security_mode = 0;                         //这里0为不加密
                stIn.auth_type = 0;

                St_AVClientStartOutConfig stOut = new St_AVClientStartOutConfig();
                stIn.resend = 1;
                mAVChannel = AVAPIs.avClientStartEx(stIn, stOut);

                // -20015 is reported as a rejection (260) and any other negative result as
                // onError. On success, mAVChannel is the channel every task uses.
                if (mAVChannel == -20015) {
                    handler.sendEmptyMessage(260);
                    return;
                }

                if (mAVChannel < 0) {
                    handler.sendEmptyMessage(1);
                    return;
                }
                // The online check and the receive loops start only once mAVChannel exists.
                // isSendOnlineCheck is set afterward, so the 10-second scheduled check begins too.
                sendOnlineCheck();
                startWorkerThreads();

                isSendOnlineCheck = true;
                startPlayback();
                threadPool.remove(connectThread);
            } else {
                handler.sendEmptyMessage(259);
            }
        }

    }

    /**
     * Pool created in onCreate. The Thread fields below are handed to it as tasks, so each
     * submission reuses the same task instance and its fields.
     */
    public TaskExecutor threadPool;
    public final Thread connectThread = new Thread(new ConnectTask());
    public final Thread rdtThread = new Thread(new RdtSetupTask());
    /**
     * fileThreadRef wraps a single FileReceiveTask, so totalLength and fileLength carry over
     * between downloads; the header branch resets both for each new file.
     */
    public final Thread fileThreadRef = new Thread(new FileReceiveTask());

    /**
     * Prepares the RDT channel for one file transfer and then queues the file reader.
     */
    public class RdtSetupTask implements Runnable {

        @Override
        public void run() {

            //  Init RDT
            int ret = RDTAPIs.RDT_Initialize();
            if (ret < 0) {
                handler.sendEmptyMessage(1);
                return;
            }

            // The channel request goes out as control type 512. A -20021 result is retried in a
            // tight loop for up to 2000 ms; setup then continues whatever the last result was.
            String session = "{\"channel\":\"0\"}";
            byte[] buffer = session.getBytes();
            ioctrlResult = AVAPIs.avSendIOCtrl(mAVChannel, 512, buffer, buffer.length);
            long starttime = System.currentTimeMillis();

            // 发送失败时在2秒内重试
            while (ioctrlResult == -20021 && (System.currentTimeMillis() - starttime) <= 2000) {
                ioctrlResult = AVAPIs.avSendIOCtrl(mAVChannel, 512, buffer, buffer.length);
            }
            //  start RDT
            rdtId = RDTAPIs.RDT_Create(mAVChannel, 30000, 0);
            // RDT_Create waits up to 30000 ms. -22 is reported as a rejection and other negative
            // ids as onError; both paths tear down RDT before returning.
            if (rdtId == -22) {
                handler.sendEmptyMessage(260);
                RDTAPIs.RDT_Destroy((mAVChannel != -1) ? mAVChannel : 0);
                RDTAPIs.RDT_DeInitialize();
                return;
            }
            if (rdtId < 0) {
                handler.sendEmptyMessage(1);
                RDTAPIs.RDT_Destroy((mAVChannel != -1) ? mAVChannel : 0);
                RDTAPIs.RDT_DeInitialize();
                return;
            }

            // The start packet is written before the reader is queued, so reading begins only
            // after the request has gone out.
            St_RDT_Status status = new St_RDT_Status();
            RDTAPIs.RDT_Status_Check(0, status);
            byte[] data = createRdtStartPacket();
            RDTAPIs.RDT_Write(rdtId, data, 4);
            threadPool.remove(rdtThread);
            receiveFile();
        }

        /**
         * Queues the shared FileReceiveTask, which reads from the rdtId set above.
         */
        private void receiveFile() {

            threadPool.submit(fileThreadRef);
        }

    }

    /**
     * Id of the current RDT channel, shared by RdtSetupTask, FileReceiveTask and closeSessions.
     */
    public int rdtId;

    /**
     * Closes the IOTC session, the AV client (channel 0 if none was opened) and RDT. It then stops
     * the loops, shuts down the pool and resets the ids to -1, so IoctrlReceiveTask sees no open
     * channel.
     */
    public void closeSessions() {

        IOTCAPIs.IOTC_Session_Close(mConnectResult);
        IOTCAPIs.IOTC_Connect_Stop_BySID(mConnectResult);
        AVAPIs.avClientStop(mAVChannel == -1 ? 0 : mAVChannel);
        RDTAPIs.RDT_Destroy(rdtId);
        RDTAPIs.RDT_DeInitialize();

        running = false;
        active = false;
        threadPool.shutdown();
        mAVChannel = -1;
        mConnectResult = -1;
        mSID = -1;
    }

    /**
     * Reads the requested file from RDT in reads of up to 1024 bytes. The first read starts with a
     * 12-byte length header. Its remainder and every later read go into fileChunks until
     * totalLength reaches fileLength. The chunks are then saved and message 513 follows after 200
     * ms.
     */
    public class FileReceiveTask implements Runnable {

        public byte[] fileSizeByte = new byte[12];
        public byte[] data = new byte[1024];
        public int totalLength = 0;
        public int fileLength = 0;

        @Override
        public void run() {
            while (active) {

                //  接收数据
                int readlen = RDTAPIs.RDT_Read(rdtId, data, data.length, 0);
                //  continue read
                if (readlen == -10007) {
                    // -10007 is retried without limit while active stays true.
                    continue;
                }
                //  stop read
                if (readlen < 0) {
                    // Any other negative result ends the download: RDT is closed and isPlaying is
                    // cleared, so startPlayback can queue another.
                    RDTAPIs.RDT_Destroy(rdtId);
                    RDTAPIs.RDT_DeInitialize();
                    isPlaying = false;
                    break;
                }
                // Only a zero-length read reaches this check.
                if (readlen <= 0) {
                    continue;
                }

                byte[] realData = null;//  文件数据

                /**
                 * 文件大小存放在前12个字节中，需要倒过来拼接
                 */

                if (isAwaitingHeader) {
                    // A first read shorter than 12 bytes cannot hold the length, so the download
                    // is abandoned with isPlaying cleared.
                    if (readlen < fileSizeByte.length) {
                        isPlaying = false;
                        break;
                    }
                    //  将数组前12位也就是请求到的文件的大小给分离出来，保存
                    System.arraycopy(data, 0, fileSizeByte, 0, 12);

                    // Bytes 11 down to 1 are appended as decimal numbers and the string is parsed
                    // as the length; byte 0 is not used. For example, bytes 2 and 1 holding 2 and
                    // 4, with the rest 0, give "00000000024", so fileLength is 24. A negative byte
                    // adds a minus sign, which either fails the parse or gives a negative length;
                    // both end the download.
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int k = fileSizeByte.length - 1; k > 0; k--) {
                        stringBuilder.append(fileSizeByte[k]);
                    }
                    try {
                        fileLength = Integer.parseInt(stringBuilder.toString());
                    } catch (NumberFormatException e) {
                        isPlaying = false;
                        break;
                    }
                    if (fileLength < 0) {
                        isPlaying = false;
                        break;
                    }
                    LogUtils2.debugTagged(tag, "receiveFile: fileLength = " + fileLength);
                    //  沉淀下总数据的size
                    totalLength = readlen;

                    //  设置了新的长度
                    totalLength -= 12;
                    // totalLength counts file bytes only, so the 12 header bytes are subtracted; a
                    // first read of 1024 bytes yields a 1012-byte chunk.
                    realData = new byte[totalLength];

                    //  取后面大小数据
                    System.arraycopy(data, 12, realData, 0, totalLength);
                    //  读取完12个字节，从第一包中读取。开始正式接收文件了
                    isAwaitingHeader = false;
                } else {
                    //  读取的范围数据，从0到1024, 而不是一直不断的move下标
                    realData = new byte[readlen];
                    // Later reads are copied whole, and each read starts again at index 0 of data.
                    System.arraycopy(data, 0, realData, 0, readlen);

                    totalLength += readlen;
                }
                if (realData.length > 0) {
                    fileChunks.add(realData);
                }
                // Reading continues while fewer bytes than announced have arrived. With fileLength
                // 24, a first read of 36 bytes gives totalLength 24 and finishes at once.
                if (fileLength > totalLength) {
                    continue;
                }
                int dataLength = totalLength;
                LogUtils2.debugTagged(tag, "dataLength:" + dataLength);

                // The file is saved to savePath under fileNameValue, RDT is closed, and message
                // 513 is delayed 200 ms.
                if (!isAwaitingHeader && fileChunks != null && fileChunks.size() > 0) {

                    PlaybackDBHelper.saveFile(fileChunks, fileNameValue, savePath);

                    RDTAPIs.RDT_Destroy(rdtId);
                    RDTAPIs.RDT_DeInitialize();

                    threadPool.remove(fileThreadRef);
                    handler.sendEmptyMessageDelayed(513, 200);

                }
                // The loop ends after one completed file; the next download comes from
                // RdtSetupTask queuing this task again.
                break;
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////


    public String savePath;
    /**
     * Frame size from the latest frame info; a zero or negative value ends the video loop.
     */
    public int videoHeight = 0;
    public int videoWidth = 0;
    public String fileNameValue;

    /**
     * Must be set before ConnectTask runs; when it is null, connect and sendOnlineCheck return
     * without doing anything.
     */
    public MyCamera mCamera;
    public boolean isSendOnlineCheck = false;

    /**
     * startPlayback does nothing unless this is true; onDestroy clears it.
     */
    public boolean isStarted = false;
    /**
     * Set by requestSeek and passed to onSeekDone when a download completes, then cleared.
     */
    public boolean isSeekSuccess = false;
    /**
     * True from startPlayback until a download finishes or fails; while it is set, no second
     * download is queued.
     */
    public volatile boolean isPlaying = false;
    /**
     * When true, audio frames are dropped and control replies are not polled.
     */
    public boolean isMuted = false;

    /**
     * -1 means no channel, connection or session is open; closeSessions restores these values.
     */
    public int mAVChannel = -1;
    public int mConnectResult = -1;
    public int mSID = -1;
    public int ioctrlResult = 0;

    /**
     * Chunks of the file being downloaded, in arrival order; each startPlayback clears it.
     */
    public List<byte[]> fileChunks = new ArrayList<>();
    /**
     * True until the first read of a download has supplied the 12-byte length header.
     */
    public boolean isAwaitingHeader = true;

    /**
     * Builds the 4-byte packet RdtSetupTask writes to open the transfer: byte 0 is 6, and bytes 1
     * to 3 are 0.
     */
    public static byte[] createRdtStartPacket() {
        byte[] header = new byte[4];
        header[3] = 0;
        header[2] = 0;
        header[1] = 0;
        header[0] = 6;
        return header;
    }

    /**
     * Created empty in onCreate; EventHandler calls each entry in list order.
     */
    public List<PlaybackListener> listeners;

    /**
     * Callbacks run on the handler's thread, one for each message code that EventHandler handles.
     */
    public interface PlaybackListener {
        void onStreamStarted();

        void onError();

        void onSdCardReady();

        void onInvalidStream();

        void onFileNotFound();

        void onSeekDone(boolean playAfterSeek);

        void onConnectFailed();

        void onConnectRejected();

        void onRecording();
    }

    /**
     * Has no members, so clients that bind get no reference to the service through it.
     */
    public final class LocalBinder extends Binder {
    }

    /**
     * Turns message codes from the worker threads into listener callbacks on the Looper of the
     * thread that created it. It holds the service weakly, so queued messages do not keep the
     * service alive.
     */
    public static class EventHandler extends Handler {
        public final WeakReference<PlaybackService> serviceRef;

        public EventHandler(PlaybackService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlaybackService service = serviceRef.get();
            switch (msg.what) {
                case 1:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onError();
                    }
                    break;
                case 2:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onInvalidStream();
                    }
                    break;
                case 3:
                    //  文件没有找到
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onFileNotFound();
                    }
                    break;
                case 5:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onRecording();
                    }
                    break;
                // Arrives 30 s after a recording status; clears the seek flag and tries the
                // download again if the loops still run.
                case 7:
                    service.isSeekSuccess = false;
                    if (service.running) {
                        service.startPlayback();
                    }
                    break;
                // Marks a saved download. isPlaying is cleared first so a listener can start
                // another, then onSeekDone reports whether the download came from requestSeek.
                case 513:
                    //  文件下载成功
                    service.isPlaying = false;
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onSeekDone(service.isSeekSuccess);
                    }
                    if (service.isSeekSuccess) {
                        service.isSeekSuccess = false;
                    }
                    break;
                // Sent for every parsed frame; only clears isPendingFileStart.
                case 514:
                    if (service.isPendingFileStart) {
                        service.isPendingFileStart = false;
                    }
                    break;
                case 257:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onStreamStarted();
                    }
                    break;
                case 258:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onSdCardReady();
                    }
                    break;
                case 259:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onConnectFailed();
                    }
                    break;
                case 260:
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onConnectRejected();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public EventHandler handler;

    /**
     * Set from the first field of each frame info. parseFrameInfo returns true when it equals 80,
     * and that value becomes the frame's isFirstFrame.
     */
    public int infoStreamSN = 80;


    /**
     * elapsedSeconds comes from the frame number and rate, and currentTime is startTime plus that
     * many seconds in milliseconds.
     */
    public long elapsedSeconds = 0L;
    public long currentTime = 0L;
    public long startTime = 0L;
    public boolean hasVideoFrame;


    /**
     * Marks the download as seek-driven so the completing 513 message reports onSeekDone(true).
     */
    public void requestSeek() {
        isSeekSuccess = true;
        startPlayback();
    }

    /**
     * Synchronized so the connect task, the scheduler and the handler cannot all pass the
     * isPlaying check and queue two downloads. The chunk list and header flag are reset before the
     * RDT task runs, because the file reader relies on them.
     */
    public final synchronized void startPlayback() {
        if (isStarted && !isPlaying) {
            if (fileChunks != null) {
                fileChunks.clear();
            }
            isAwaitingHeader = true;
            isPlaying = true;
            threadPool.submit(rdtThread);
        }
    }

    /**
     * Sends CHECK_ONLINE, encrypted with the camera id when EncryptUtils has that enabled, as
     * control type 0x320 on the current channel.
     */
    public final void sendOnlineCheck() {
        if (mCamera == null) {
            return;
        }

        String json = EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", mCamera.getIpAddress(), true);
        byte[] bytes = json.getBytes();
        AVAPIs.avSendIOCtrl(mAVChannel, 0x320, bytes, bytes.length);
    }

    /**
     * Reads 28 little-endian bytes: the first int is the status and the next six are skipped. 1
     * sends onFileNotFound, 3 sends onError, and 5 sends onRecording and schedules a retry after
     * 30 s through message 7. 0, 2 and other values only log or do nothing.
     */
    public final void processIoctrl(byte[] byteOutBufs) {
        ByteBuffer b = ByteBuffer.wrap(byteOutBufs).order(ByteOrder.LITTLE_ENDIAN);
        b.clear();
        int fileCountRespon = b.getInt();
        // 其余字段不使用
        b.getInt();
        b.getInt();
        b.getInt();
        b.getInt();
        b.getInt();
        b.getInt();

        switch (fileCountRespon) {
            case 0:
                LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.FILEFOUND 0");
                break;
            case 1:
                LogUtils2.debugTagged(tag, "" + R.string.file_not_found);
                LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.FILENOTFOUND 1");
                handler.sendEmptyMessage(3);
                break;
            case 2:
                LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.ENDOFFILE 2");
                break;
            case 5:
                LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.RECORDING 5");
                handler.sendEmptyMessage(5);
                // 发送延时消息继续寻找文件
                handler.sendEmptyMessageDelayed(7, 30 * 1000);
                break;
            case 3:
                LogUtils2.debugTagged(tag, "AVIOCTRLDEFs.READERROR 3");
                handler.sendEmptyMessage(1);
                break;
        }

    }

    public boolean isPendingFileStart = false;

    /**
     * 解析视频数据中帧数据格式
     */
    public final boolean parseFrameInfo(byte[] data) {
        // Layout as read, little-endian: a short stream number at 0, an int at 2, a short frame
        // number at 6, short width at 8 and height at 10, three skipped ints from 12, the frame
        // rate int at 24 and a skipped int at 28, 32 bytes in all.
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        bb.clear();
        infoStreamSN = bb.getShort();
        int isI_Frame = bb.getInt();
        int frmNO = bb.getShort();  //当前这一帧的编号
        videoWidth = bb.getShort();
        videoHeight = bb.getShort();
        bb.getInt();
        bb.getInt();
        bb.getInt();
        int framerate = bb.getInt();
        bb.getInt();


        byte[] reverse2 = new byte[2];
        // Bytes 18 and 19, the upper half of the second skipped int, extend the 16-bit frame
        // number. Both are signed; when both are 0, frmNo2 equals frmNO.
        System.arraycopy(data, 18, reverse2, 0, reverse2.length);

        long frmNo2 = reverse2[1] * 8355585 + reverse2[0] * 32767 + frmNO;
        // With frmNo2 300 and framerate 15, elapsedSeconds is 20 and currentTime is startTime plus
        // 20000 ms. A zero frame number or rate keeps the previous elapsedSeconds.
        if (frmNo2 != 0 && framerate != 0) {
            elapsedSeconds = frmNo2 / framerate;
        }

        currentTime = startTime + elapsedSeconds * 1000;

        LogUtils2.debugTagged("moveToPosition", "reverse2[1]:" + reverse2[1] + "      reverse2[0]: " + reverse2[0] + "     frmNO:" + frmNO + "");

        LogUtils2.debugTagged("moveToPosition", VideoLineDateUtils.INSTANCE.long2StringTime(currentTime, "yyyy-MM-dd HH:mm:ss") + "nowTime:" + elapsedSeconds + ">>>> frameNO:" + frmNo2 + ">>>> fps:" + framerate);

        LogUtils2.debugTagged(tag, "getVideoFrameInfo >>> isI_Frame： " + isI_Frame + "  frameNO:" + frmNO + "   W:" + videoWidth + "   H:" + videoHeight);

        handler.sendEmptyMessage(514);

        // Each frame posts its time and extended frame number as a sticky TimeRange.
        TimeRange mScheduleID = new TimeRange(currentTime, frmNo2);
        EventBus.getDefault().postSticky(mScheduleID);
        return infoStreamSN == 80;
    }

    /**
     * Called every 10 seconds by the scheduler; sends nothing until connect has set
     * isSendOnlineCheck.
     */
    public final void sendOnlineCheckIfEnabled() {
        if (isSendOnlineCheck) {
            sendOnlineCheck();
        }
    }


    /**
     * Submits the video, control and audio loops once per service instance; later calls do
     * nothing.
     */
    public final void startWorkerThreads() {
        if (threadsStarted) {
            threadsStarted = false;
            threadPool.submit(new Thread(new VideoReceiveTask()));
            threadPool.submit(new Thread(new IoctrlReceiveTask()));
            threadPool.submit(new Thread(new AudioReceiveTask()));
        }
    }

    /**
     * Called every minute by the scheduler, so a new download is requested while the loops run and
     * no download is in progress.
     */
    public final void requestSeekIfRunning() {
        if (running) {
            requestSeek();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new empty binder on each bind.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        listeners = new ArrayList<>();
        handler = new EventHandler(this);
        threadPool = new TaskExecutor(5, 5, 10 * 1000L);
        // Both periodic tasks do nothing until connect has set the flags they check.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // Seconds, 每10秒发送一次check-online
        scheduler.scheduleAtFixedRate(() -> sendOnlineCheckIfEnabled(), 1, 10, TimeUnit.SECONDS);

        // 每1分钟重新请求文件
        scheduler.scheduleAtFixedRate(() -> requestSeekIfRunning(), 1, 1, TimeUnit.MINUTES);
    }


    @Override
    public void onDestroy() {
        // Flags are cleared before closeSessions so the loops exit on their next pass, and queued
        // handler messages, including delayed retries, are dropped.
        super.onDestroy();
        active = false;
        running = false;
        isSendOnlineCheck = false;
        isStarted = false;
        handler.removeCallbacksAndMessages(null);
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        closeSessions();
    }

}
