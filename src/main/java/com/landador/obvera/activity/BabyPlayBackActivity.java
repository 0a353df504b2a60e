/*
 * Plays back a camera's recorded video over a TUTK IOTC/AV session and lists the recorded events
 * for browsing. showLoadingState submits SessionConnectTask, which opens the session and AV
 * channel, sends a check-online IOCtrl, starts the video, IOCtrl and audio receive loops, and asks
 * for a file transfer. RdtInitTask and FileReceiveTask then pull that file over RDT and save it
 * with PlaybackDBHelper; message 513 on the main-looper handler reloads it into the timeline and
 * event list. Seek, pause and speed changes are sent as IOCtrl commands from short-lived threads.
 * Decoded frames advance currentPlayMillis and report back through handler messages, while stopAll
 * tears the session down and clears the shared flags that every loop polls.
 */
package com.landador.obvera.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.DalleNex.decoder.util.RecordingManager;
import com.DalleNex.decoder.util.SurfaceVideoDecoder;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.RomUtils;
import com.google.gson.Gson;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.bridarex.baselib.base.BaseVolumeActivity;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.DelayedTaskScheduler;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.MediaFileNameHelper;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.decoding.eventbus.SimcamDeviceInfoFromTutk;
import com.landador.obvera.R;
import com.landador.obvera.database.playback.PlaybackDBHelper;
import com.landador.obvera.database.playback.VideoDataEntity;
import com.landador.obvera.database.playback.VideoEventEntity;
import com.landador.obvera.view.playback.BabyPlaybackView;
import com.bridarex.device.database.EventType;
import com.landador.obvera.view.playback.PlaybackStatus;
import com.landador.obvera.view.videoline.VideoEvent;
import com.landador.obvera.view.videoline.VideoInfo;
import com.landador.obvera.view.videoline.VideoLineDateUtils;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_AVClientStartInConfig;
import com.tutk.IOTC.St_AVClientStartOutConfig;
import com.tutk.IOTC.St_RDT_Status;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.adapter.PlaybackAdapter;
import app.adapter.PlaybackFilterAdapter;
import codec.AudioCodec;
import decoder.AudioDecoder;
import app.reminder.KeyValueRecord;

import playback.popup.PlaybackEventFilterDialog;
import playback.popup.VideoLineListener;

import org.greenrobot.eventbus.ThreadMode;


import refresh.LoadMoreListener;

import command.CameraCommands;
import config.TutkConfig;

import org.greenrobot.eventbus.Subscribe;

import helper.CloudHelper;

/**
 * The class is also the CloudHelper presenter listener and the pull-to-refresh load-more listener,
 * and both of those paths lead back to requestFileTransferFromCallback.
 */
@Route(path = "/baby/BabyPlayBackActivity")
public class BabyPlayBackActivity extends BaseVolumeActivity implements CloudHelper.PlaybackPresenterListener, LoadMoreListener {
    private final String logTag = BabyPlayBackActivity.class.getSimpleName();
    /**
     * Separate tag for the IOCtrl receive loop's logs, so its traffic can be filtered apart from
     * the connection and transfer logs.
     */
    private final String avLogTag = BabyPlayBackActivity.class.getSimpleName() + "_IOTCamera_AV";
    private String userUid;
    /**
     * Set from the camera's device nickname in getCameraEventBus, and used as the device key for
     * every PlaybackDBHelper read and write.
     */
    private String deviceUid;
    /**
     * Single-thread scheduler created in onPostInit that runs onPeriodicTick once a minute, and
     * shut down in onDestroy.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Delivered through the sticky event bus; connectSession returns without doing anything while
     * it is still null.
     */
    private MyCamera camera;
    /**
     * The portrait and full-screen views are kept in step: almost every status change is applied
     * to both, and switchPlaybackView copies state from the visible one to the other.
     */
    private BabyPlaybackView playbackView, fullPlaybackView;
    // 视频解码操作
    private TextureView videoTextureView;
    /**
     * Measured once after layout and written back into the layout params when the device returns
     * to portrait.
     */
    private int textureWidth, textureHeight;
    private Surface surface;
    /**
     * True only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; video frames
     * received outside that window are dropped.
     */
    private boolean surfaceReady = false;
    private CloudHelper playbackHelper;
    private RelativeLayout bottomLayout;
    private View emptyView;
    private RecyclerView filterRecycler;
    private PlaybackFilterAdapter filterAdapter;
    private SwipeRecyclerView swipeRecycler;
    private SmartRefreshLayout refreshLayout;
    private PlaybackAdapter eventAdapter;
    /**
     * Read from the intent extras, and 0 when the key is absent; audio is played and volume icons
     * updated only when this or permissionStatus is 0.
     */
    private int babyVoicePermission;
    private int permissionStatus;
    //默认播放速度
    private int speed = 1;
    /**
     * Set back to false by startPlaybackAt; while true, the IOCtrl loop skips reading and the
     * audio loop discards what it receives.
     */
    private boolean paused = false;
    private boolean fullScreen = false;
    /**
     * Set when loading starts and cleared by the first 514 message, which is when both views
     * switch to FLAG_SUCCESSFUL.
     */
    private boolean loading = false;
    /**
     * Cleared in onPostInit. While it is true, a new surface triggers showLoadingState, and
     * onRestart skips its reload branch.
     */
    private boolean firstLoad = true;
    /**
     * Gate for requestFileTransferNow: set once the AV channel is up and cleared in onDestroy, so
     * no transfer starts before a connection exists or after teardown.
     */
    private boolean receivingFile = false;
    /**
     * Makes the next 513 message only rebuild the lists, without restarting playback, and is then
     * cleared again.
     */
    private boolean initialLoad = false;
    /**
     * True while an RDT file transfer is in flight, which stops requestFileTransferNow and
     * onPeriodicTick from starting a second one. It is cleared by message 513, by a failed or
     * empty read, and by stopAll.
     */
    private boolean stopping = false;
    /**
     * Set in onPausePlayer and consumed in onRestart; it also suppresses the periodic file refresh
     * while the activity is in the background.
     */
    private boolean restarting = false;
    private boolean audioReady = false;
    /**
     * Lets startDataThreads submit the three receive loops only once per showLoadingState cycle;
     * repeated seeks reuse the loops already running.
     */
    private boolean needStartThreads = true;
    /**
     * avChannel, connectId and sessionId are -1 while no session exists. stopAll resets all three,
     * and startPlaybackAt treats any negative one as disconnected.
     */
    private int avChannel = -1;
    private int connectId = -1;
    private int sessionId = -1;
    private int rdtId;
    /**
     * Loop condition of FileReceiveTask; it is cleared by stopAll and onDestroy and set again by
     * showLoadingState.
     */
    private boolean active = true;
    /**
     * Whole seconds of playback elapsed since playbackStartMillis, computed in parseFrameHeader
     * and reset to 0 by resetDecoderState.
     */
    private int frameOffset = 0; // video frame offset
    private final float baseOffset = 0;
    /**
     * loadStartTime is the day last passed to filterEvents, playbackStartMillis is the position of
     * the last seek, and currentPlayMillis is that position plus frameOffset seconds.
     */
    private long loadStartTime, playbackStartMillis = 0, currentPlayMillis = 0;
    /**
     * Shared stop flag of the video, IOCtrl and audio loops, which run on executor threads; it is
     * volatile so that a change is seen by all of them.
     */
    private volatile boolean running = false;
    private String snapshotPath;
    private boolean recording;
    private String recordPath;
    private boolean finishing = false;
    /**
     * Holds the payload chunks of the current RDT file in arrival order, without the 12-byte
     * header. It is cleared before each new transfer and handed to PlaybackDBHelper.saveFile.
     */
    private final List<byte[]> audioChunks = new ArrayList<>();
    /**
     * Tells FileReceiveTask that the next chunk starts with the 12-byte length header;
     * requestFileTransferNow sets it again before each transfer.
     */
    private boolean firstFrame = true;
    /**
     * Created in initView_bk; all background tasks are submitted to it, and stopAll shuts it down.
     */
    private TaskExecutor taskExecutor;
    private DelayedTaskScheduler timer;

    /**
     * First stage of the pipeline. It opens the session and AV channel, maps each failure to a
     * handler message, and on success starts the receive loops and the file transfer.
     */
    private final class SessionConnectTask implements Runnable {

        /**
         * Any negative result ends the attempt with a status message: -90 or -42 from the connect
         * call lead to message 259 (offline), -20015 from avClientStartEx leads to 260
         * (disconnected), and every other negative result leads to 1 (no records).
         */
        private void connectSession() {
            if (camera == null) return;
            sessionId = IOTCAPIs.IOTC_Get_SessionID();
            if (sessionId < 0) {
                LogUtils2.debugTagged(logTag, "IOTC_Get_SessionID:" + sessionId);
                handler.sendEmptyMessage(1);
                return;
            }
            // The session ID is closed on any negative connect result before the specific codes
            // are checked, so both failure branches below return with it already closed.
            connectId = IOTCAPIs.IOTC_Connect_ByUID_Parallel(camera.getIpAddress(), sessionId);
            if (connectId < 0) {
                IOTCAPIs.IOTC_Session_Close(sessionId);
            }
            if (connectId == -90 || connectId == -42) {
                handler.sendEmptyMessage(259);
                return;
            }
            if (connectId < 0) {
                LogUtils2.debugTagged(logTag, "IOTC_Connect_ByUID_Parallel:" + connectId);
                handler.sendEmptyMessage(1);
                return;
            }
            // The AV client runs on IOTC channel 0 with a 30-second timeout. The account comes
            // from TutkConfig and the password field from camera.getServerName().
            St_AVClientStartInConfig clientStartIn = new St_AVClientStartInConfig();
            clientStartIn.iotc_session_id = connectId;
            clientStartIn.iotc_channel_id = 0;
            clientStartIn.account_or_identity = TutkConfig.account;
            clientStartIn.password_or_token = camera.getServerName();
            clientStartIn.timeout_sec = 30;
            clientStartIn.security_mode = 0;
            clientStartIn.auth_type = 0;
            clientStartIn.resend = 1;
            St_AVClientStartOutConfig clientStartOut = new St_AVClientStartOutConfig();
            avChannel = AVAPIs.avClientStartEx(clientStartIn, clientStartOut);
            if (avChannel == -20015) {
                LogUtils2.debugTagged(logTag, "avClientStartEx:" + avChannel);
                handler.sendEmptyMessage(260);
                return;
            }
            if (avChannel < 0) {
                LogUtils2.debugTagged(logTag, "avClientStartEx:" + avChannel);
                handler.sendEmptyMessage(1);
                return;
            }
            // The receive loops must be running before the file request, because the camera's
            // replies to these commands arrive through IoctrlReceiveTask.
            sendCheckOnlineCommand();
            startDataThreads();
            // 请求录像文件
            receivingFile = true;
            requestFileTransferNow();
            taskExecutor.remove(connectThread);
            RDTAPIs.RDT_Destroy(avChannel != -1 ? avChannel : 0);
        }

        @Override
        public void run() {
            connectSession();
        }
    }

    /**
     * Second stage: it opens an RDT channel next to the AV channel, writes the play command and
     * hands reading over to fileThread. For example, with avChannel 0 it sends {"channel":"1"} as
     * IOCtrl 512 and creates the RDT channel on ID 1.
     */
    private final class RdtInitTask implements Runnable {

        @Override
        public void run() {
            // A failed initialization sends message 1, which shows the no-records status and stops
            // everything.
            int ret = RDTAPIs.RDT_Initialize();
            if (ret < 0) {
                handler.sendEmptyMessage(1);
                return;
            }
            String recordJson = "{\"channel\":\"" + (avChannel + 1) + "\"}";
            byte[] recordBytes = recordJson.getBytes();
            ret = AVAPIs.avSendIOCtrl(avChannel, 512, recordBytes, recordBytes.length);
            long timeoutStart = System.currentTimeMillis();
            // Resends immediately, without sleeping, for as long as the result stays -20021 and at
            // most about 2000 ms have passed. The result after the loop is not checked, and RDT
            // creation follows either way.
            while (ret == -20021 && System.currentTimeMillis() - timeoutStart <= 2000) {
                ret = AVAPIs.avSendIOCtrl(avChannel, 512, recordBytes, recordBytes.length);
            }
            rdtId = RDTAPIs.RDT_Create(sessionId, 30000, avChannel + 1);
            // -22 is shown as disconnected (260) and any other negative ID as no records (1); RDT
            // is deinitialized in both cases.
            if (rdtId == -22) {
                handler.sendEmptyMessage(260);
                RDTAPIs.RDT_DeInitialize();
                return;
            }
            if (rdtId < 0) {
                handler.sendEmptyMessage(1);
                RDTAPIs.RDT_DeInitialize();
                return;
            }
            St_RDT_Status rdtStatus = new St_RDT_Status();
            // The status check is only logged; its result does not change the flow.
            ret = RDTAPIs.RDT_Status_Check(0, rdtStatus);
            LogUtils2.debugTagged(logTag, "RDT_Status_Check:" + ret);
            // Writes the 4-byte command from getPlayCommand, and only afterwards submits the
            // reader so that reading starts after the request.
            RDTAPIs.RDT_Write(rdtId, getPlayCommand(), 4);
            taskExecutor.remove(rdtThread);
            taskExecutor.submit(fileThread);
        }
    }

    /**
     * Third stage: it reads the RDT file in chunks of up to 1024 bytes until the length announced
     * in the header has arrived, then saves the data and triggers a reload.
     */
    private final class FileReceiveTask implements Runnable {

        /**
         * The buffers and counters belong to the single fileThread instance and are reused by
         * every transfer; firstFrame marks where a new transfer starts.
         */
        private byte[] headerBuffer = new byte[12];
        private byte[] readBuffer = new byte[1024];
        private int receivedLength = 0;
        private int fileLength = 0;

        @Override
        public void run() {
            while (active) {
                int result = RDTAPIs.RDT_Read(rdtId, readBuffer, readBuffer.length, 0);
                // -10007 keeps polling. Any other negative result ends the transfer and clears
                // stopping so the next request can start.
                if (result == -10007) {
                    continue;
                }
                if (result < 0) {
                    stopping = false;
                    break;
                }
                // After the checks above, only a zero-length read reaches this line, and it simply
                // polls again.
                if (result <= 0) continue;
                byte[] frameData = null;
                if (firstFrame) {
                    // The length is built by appending header bytes 11 down to 1 as decimal text
                    // and parsing the result; byte 0 is not part of it. For example, if byte 3 is
                    // 4 and all the others are 0, the text is "00000000400", which gives 400.
                    System.arraycopy(readBuffer, 0, headerBuffer, 0, 12);
                    StringBuilder sb = new StringBuilder();
                    for (int i = headerBuffer.length - 1; i > 0; --i) {
                        sb.append(headerBuffer[i]);
                    }
                    fileLength = Integer.parseInt(sb.toString());
                    LogUtils2.debugTagged(logTag, "receiveFile: fileLength = " + fileLength);
                    // Only the payload after the header counts toward the length. A first read of
                    // 1024 bytes adds 1012 bytes to receivedLength and to the chunk list.
                    result -= 12;
                    receivedLength = result;
                    frameData = new byte[result];
                    System.arraycopy(readBuffer, 12, frameData, 0, result);
                    firstFrame = false;
                } else {
                    frameData = new byte[result];
                    System.arraycopy(readBuffer, 0, frameData, 0, result);
                    receivedLength += result;
                }
                if (frameData.length > 0) {
                    audioChunks.add(frameData);
                }
                // Keeps reading until receivedLength reaches fileLength. With fileLength 400 and a
                // first read of 412 bytes, the 400-byte payload completes the file at once.
                if (fileLength > receivedLength) {
                    continue;
                }
                // The data is saved and RDT deinitialized only when at least one chunk arrived.
                // 513 is posted 200 ms later to reload the lists from the database; without a
                // chunk, stopping is cleared here instead.
                if (!firstFrame && !audioChunks.isEmpty()) {
                    PlaybackDBHelper.saveFile(audioChunks, userUid, deviceUid);
                    RDTAPIs.RDT_DeInitialize();
                    taskExecutor.remove(fileThread);
                    handler.sendEmptyMessageDelayed(513, 200);
                } else {
                    stopping = false;
                }
                break;
            }
        }
    }

    /**
     * Pulls encoded video frames from the AV channel, passes each one to the surface decoder and,
     * while recording is on, to RecordingManager. Each frame also updates the playback clock
     * through parseFrameHeader.
     */
    private final class VideoReceiveTask implements Runnable {

        /**
         * One reused receive buffer of 1920*1080*2 = 4,147,200 bytes, plus a 32-byte frame info
         * block that parseFrameHeader reads.
         */
        private int maxFrameSize = 1920 * 1080 * 2;
        private int infoSize = 32;
        private int[] frameSize = new int[1];
        private int[] flags = new int[1];
        private int[] timestamp = new int[1];
        private int[] frameNo = new int[1];
        private byte[] frameData = null;
        private byte[] infoData = null;
        private int result = 0;

        @SuppressLint("NewApi")
        @Override
        public void run() {
            running = true;
            frameData = new byte[maxFrameSize];
            infoData = new byte[infoSize];
            while (running) {
                // -20014 and -20013 are retried at once. The three named remote and session errors
                // are only logged and leave the loop running; only the running flag ends it.
                result = AVAPIs.avRecvFrameData2(avChannel, frameData, maxFrameSize, frameSize, flags, infoData, infoSize, timestamp, frameNo);
                if (result == -20014 || result == -20013) {
                    continue;
                } else if (result == -20015) {
                    LogUtils2.debugTagged(logTag, "AV_ER_SESSION_CLOSE_BY_REMOTE");
                } else if (result == -20016) {
                    LogUtils2.debugTagged(logTag, "AV_ER_REMOTE_TIMEOUT_DISCONNECT");
                } else if (result == -20010) {
                    LogUtils2.debugTagged(logTag, "AV_ER_INVALID_SID");
                }
                // Each received frame posts message 4 and updates the clock before the surface
                // validity check, so the timeline advances even when the frame itself is skipped.
                if (result >= 0 && surfaceReady) {
                    handler.sendEmptyMessage(4);
                    boolean isI_Frame = parseFrameHeader(infoData);
                    // Copies exactly result bytes into a new array, so the reused receive buffer
                    // can be overwritten by the next read.
                    byte[] frameBytes = new byte[result];
                    System.arraycopy(frameData, 0, frameBytes, 0, result);
                    if (!surface.isValid()) continue;
                    SurfaceVideoDecoder.getInstance().enqueueFrame(frameBytes);
                    if (!audioReady && result > 0) {
                        audioReady = true;
                    }
                    if (recording) {
                        //I帧
                        boolean isHeaderFrame = (frameBytes[4] & 0x1f) == (isI_Frame ? 0 : 7);
                        RecordingManager.getInstance().startRecordingAsync(1920, 1080, frameType, recordPath);
                        RecordingManager.getInstance().writeAudioDataWithFlag(frameBytes, isHeaderFrame);
                    }
                }
            }
        }
    }

    /**
     * Polls IOCtrl replies with a 300 ms timeout and dispatches by type: 61442 goes to
     * handleFileResult, 770 is only logged, and 801 is parsed as device info JSON.
     */
    private final class IoctrlReceiveTask implements Runnable {

        private final int[] ioctrlType = new int[1];

        @Override
        public void run() {
            running = true;
            while (running) {
                byte[] buffer = new byte[4096];
                // While there is no channel or playback is paused, the loop skips the read and
                // spins until running is cleared.
                if (avChannel < 0 || paused) continue;
                int result = AVAPIs.avRecvIOCtrl(avChannel, ioctrlType, buffer, buffer.length, 300);
                LogUtils2.debug("IOCtrl-->" + result + "初始返回指令:" + ioctrlType[0]);
                if (result >= 0 && ioctrlType[0] == 61442) {
                    handleFileResult(buffer);
                }
                if (result >= 0 && ioctrlType[0] == 770) {
                    LogUtils2.debugTagged(avLogTag, "IOCtrl-->" + result + "返回指令:" + ioctrlType[0]);
                }

                if (result >= 0 && ioctrlType[0] == 801) {
                    // Only the result bytes are decoded as UTF-8 before parsing. An SD_STATE of
                    // "1" posts 258, which locks both views into the no-SD-card status and stops
                    // the session.
                    String devInfo = new String(buffer, 0, result, StandardCharsets.UTF_8);
                    LogUtils2.debug("IOCtrl-->" + result + "初始返回指令字符串:" + devInfo);
                    Gson gson = new Gson();
                    SimcamDeviceInfoFromTutk devInfoBean = gson.fromJson(devInfo, SimcamDeviceInfoFromTutk.class);
                    if (devInfoBean != null) {
                        String sdState = devInfoBean.getSD_STATE();
                        if ("1".equals(sdState)) {
                            handler.sendEmptyMessage(258);
                        }
                    }
                }
                if (result <= 0) {
                    LogUtils2.debugTagged(avLogTag, "IOCtrl-->" + result + "返回指令小于0:" + ioctrlType[0]);
                }
            }
        }
    }

    /**
     * Reads audio frames, starts the AudioTrack on the first usable frame and writes decoded PCM
     * to it and, while recording, to RecordingManager. The track and codec are released when the
     * loop ends.
     */
    private final class AudioReceiveTask implements Runnable {
        @Override
        public void run() {
            byte[] audioData = new byte[1280];
            byte[] infoData = new byte[32];
            int[] frameNo = new int[1];
            running = true;
            boolean startTrack = true;
            while (running) {
                int result = AVAPIs.avRecvAudioData(avChannel, audioData, 1280, infoData, 32, frameNo);
                // Frames received while paused are read and discarded, so the channel keeps
                // draining.
                if (result > 0 && !paused) {
                    if (startTrack) {
                        // startAudioPlayback returns false when audioStarted is already set. A
                        // loop that starts while a track exists therefore leaves here and runs the
                        // release code below.
                        if (!startAudioPlayback()) {
                            LogUtils2.infoTagged(logTag, "audio init failed!");
                            break;
                        }
                        startTrack = false;
                    }
                    byte[] pcmBytes = new byte[result];
                    System.arraycopy(audioData, 0, pcmBytes, 0, result);
                    // The PCM buffer is twice the size of the encoded input, and decode returns
                    // how many bytes it actually filled. A 320-byte frame gets a 640-byte buffer.
                    byte[] pcmData = new byte[pcmBytes.length * 2];
                    int pcmLength = AudioDecoder.decode(pcmBytes, 0, pcmBytes.length, pcmData);
                    try {
                        if (audioTrack != null) {
                            // 倍速播放
                            if (speed != 1) {
                                // At speeds other than 1, silence of the same length is written
                                // instead, so the track keeps its pace without playing sound.
                                byte[] silence = new byte[pcmData.length];
                                audioTrack.write(silence, 0, pcmLength);
                            } else {
                                if (permissionStatus == 0 || babyVoicePermission == 0) {
                                    audioTrack.write(pcmData, 0, pcmLength);
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException exception) {
                        exception.getStackTrace();
                    }
                    if (recording) {
                        RecordingManager.getInstance().writeAudioData(pcmData);
                    }
                }
            }

            // Reached when running is cleared or the track fails to start. It resets audioStarted
            // so that a later loop can create a new track.
            if (audioTrack != null) {
                audioStarted = false;
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            AudioCodec.getInstance().release();
        }
    }

    /**
     * These three Thread objects are used only as Runnables submitted to taskExecutor. They are
     * created once, and the same instances are removed and resubmitted for every connection and
     * transfer.
     */
    private final Thread connectThread = new Thread(new SessionConnectTask());
    private final Thread rdtThread = new Thread(new RdtInitTask());
    private final Thread fileThread = new Thread(new FileReceiveTask());
    /**
     * Runs on the main looper and turns codes posted by the background tasks into view status
     * changes, teardown and list reloads. Codes without a branch fall through and are ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Once either view shows FLAG_NO_SD_CARD, every later message is ignored, so no other
            // status can replace it.
            PlaybackStatus status = PlaybackStatus.FLAG_NO_SD_CARD;
            if (status == playbackView.getViewStatus() || status == fullPlaybackView.getViewStatus()) {
                return false;
            }
            // During finish, stopAll has already run, so a late failure message is dropped instead
            // of tearing down a second time.
            if (msg.what == 1) {
                if (finishing) {
                    return false;
                }
                PlaybackStatus noRecords = PlaybackStatus.FLAG_NO_RECORDS;
                playbackView.setViewStatus(noRecords);
                fullPlaybackView.setViewStatus(noRecords);
                stopAll();
            }
            else if (msg.what == 2) {
                PlaybackStatus noRecords = PlaybackStatus.FLAG_NO_RECORDS;
                playbackView.setViewStatus(noRecords);
                fullPlaybackView.setViewStatus(noRecords);
                stopAll();
            }
            else if (msg.what == 3) {
                PlaybackStatus noRecords = PlaybackStatus.FLAG_NO_RECORDS;
                playbackView.setViewStatus(noRecords);
                fullPlaybackView.setViewStatus(noRecords);
                stopAll();
            }
            else if (msg.what == 257) {
                PlaybackStatus noRecords = PlaybackStatus.FLAG_NO_RECORDS;
                playbackView.setViewStatus(noRecords);
                fullPlaybackView.setViewStatus(noRecords);
                stopAll();
            }
            else if (msg.what == 5) {
                // Posted by handleFileResult for code 5, together with a retry 30 seconds later
                // (message 7).
                PlaybackStatus recording = PlaybackStatus.FLAG_RECORDING;
                playbackView.setViewStatus(recording);
                fullPlaybackView.setViewStatus(recording);
            }
            else if (msg.what == 258) {
                playbackView.setViewStatus(status);
                fullPlaybackView.setViewStatus(status);
                stopAll();
            } else if (msg.what  == 259) {
                PlaybackStatus offline = PlaybackStatus.FLAG_OFFLINE;
                playbackView.setViewStatus(offline);
                fullPlaybackView.setViewStatus(offline);
                stopAll();
            } else if (msg.what == 260) {
                PlaybackStatus disconnected = PlaybackStatus.FLAG_DISCONNECTED;
                playbackView.setViewStatus(disconnected);
                fullPlaybackView.setViewStatus(disconnected);
                stopAll();
            } else if (msg.what == 513) {
                stopping = false;
                List<VideoDataEntity> videoDatas = PlaybackDBHelper.getVideoData(context, userUid, deviceUid);
                if (!videoDatas.isEmpty()) {
                    dbEvents = PlaybackDBHelper.getVideoEvent(context, userUid, deviceUid, videoDatas.get(videoDatas.size() - 1).getGm_zone());
                }
                // 初始加载
                if (initialLoad) {
                    applyVideoEntities(videoDatas, dbEvents, false);
                    initialLoad = false;
                    return false;
                }
                else if (currentPlayMillis > 0 && seeking) {
                    // While recording, the stream is not restarted so the recording is not
                    // interrupted, and only the lists are refreshed.
                    if (!recording) {
                        applyVideoEntities(videoDatas, dbEvents, false);
                        startPlaybackAt(currentPlayMillis, 0, true);
                    } else {
                        applyVideoEntities(videoDatas, dbEvents, true);
                    }
                    return false;
                }
                else if (pendingSeek) {
                    applyVideoEntities(videoDatas, dbEvents, false);
                    startPlaybackAt(currentPlayMillis, 0, true);
                    return false;
                }
                applyVideoEntities(videoDatas, dbEvents,true);
            } else if (msg.what == 514) {
                if (loading) {
                    loading = false;
                    playbackView.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL);
                    fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL);
                }

                if (fullScreen) {
                    fullPlaybackView.updatePlaybackTime(currentPlayMillis, baseOffset);
                    fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_UPDATE_VIDEO_LINE);

                } else {
                    playbackView.updatePlaybackTime(currentPlayMillis, baseOffset);
                    playbackView.setViewStatus(PlaybackStatus.FLAG_UPDATE_VIDEO_LINE);
                }

                // Consumes the pendingSeek set in onRestart: 500 ms after the first frame, a pause
                // command is sent and both views show the pause status.
                if (pendingSeek) {
                    pendingSeek = false;
                    handler.postDelayed(() -> restartAfterPause(), 500);
                }
            } else if (msg.what == 7) {
                initialLoad = false;
                if (running) {
                    requestFileTransferNow();
                }
            }
            return false;
        }

        private void restartAfterPause() {
            restartStreamingFlow();
            playbackView.setViewStatus(PlaybackStatus.FLAG_PAUSE);
            fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_PAUSE);
        }
    });

    /**
     * A missing intent or extras bundle finishes the activity. A missing key reads as 0, which
     * allows audio.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            ActivityNavigator.finish(this);
            return;
        }

        BaseBundle bundle = intent.getExtras();
        if (bundle == null) {
            ActivityNavigator.finish(this);
            return;
        }

        babyVoicePermission = bundle.getInt("babyVoicePermission");
        permissionStatus = bundle.getInt("permissionStatus");
    }

    /**
     * Shows the selected filter types in a horizontal list. The list is hidden when no type is
     * selected, which filterEvents treats as showing all types.
     */
    private void initFilterList() {
        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(context);
        filterLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        filterRecycler.setLayoutManager(filterLayoutManager);
        filterRecycler.setItemAnimator(new DefaultItemAnimator());
        filterAdapter = new PlaybackFilterAdapter(context, eventTypes);
        filterRecycler.setAdapter(filterAdapter);
        filterAdapter.setCommonOnItemClickListener((view, position, data) -> {
            onFilterClick(view, position, data);
        });

        if (eventTypes == null || eventTypes.isEmpty()) {
            filterRecycler.setVisibility(View.GONE);
        } else {
            filterRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Today's date is split on "-" into [year, month, day] with a 1-based month;
     * applyVideoEntities subtracts 1 from the month when building a Calendar.
     */
    private void initPlaybackViews() {
        int[] date = new int[3];
        String[] dateParts = DateTimeHelper.getTodayDate().split("-");
        date[0] = Integer.parseInt(dateParts[0]);
        date[1] = Integer.parseInt(dateParts[1]);
        date[2] = Integer.parseInt(dateParts[2]);

        playbackView = findViewById(R.id.baby_playbackView);
        fullPlaybackView = findViewById(R.id.baby_playbackViewFull);

        playbackView.setCurSpeed(speed);
        fullPlaybackView.setCurSpeed(speed);
        playbackView.setVoicePermission(permissionStatus, babyVoicePermission);
        fullPlaybackView.setVoicePermission(permissionStatus, babyVoicePermission);
        playbackView.setSelectYearMonthDay(date);
        fullPlaybackView.setSelectYearMonthDay(date);
        playbackView.setOnControlListener(controlListener);
        fullPlaybackView.setOnControlListener(controlListener);

        videoTextureView = findViewById(R.id.video_player);
        bottomLayout = findViewById(R.id.bottomLayout);
        refreshLayout = findViewById(R.id.smartRefreshLayout);
        swipeRecycler = findViewById(R.id.swipeRecyclerView);
        filterRecycler = findViewById(R.id.eventFilterRv);

        //TextureView
        videoTextureView.post(() -> {
            textureWidth = videoTextureView.getWidth();
            textureHeight = videoTextureView.getHeight();
        });

        videoTextureView.setDrawingCacheEnabled(true);
        videoTextureView.setSurfaceTextureListener(surfaceListener);

        initEventList();
    }

    /**
     * Creates the decoder surface when the texture becomes available and tears it down when the
     * texture is destroyed. Returning true lets the TextureView release its SurfaceTexture.
     */
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            surfaceReady = true;
            surface = new Surface(texture);
            SurfaceVideoDecoder.getInstance().startDecoder(1920, 1080, surface, false, false);
            if (firstLoad) {
                showLoadingState();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            surfaceReady = false;
            SurfaceVideoDecoder.getInstance().stopDecoder();
            BabyPlayBackActivity.this.surface.release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Pull-to-refresh is enabled and load-more disabled; a pull calls onLoadMore, which starts a
     * new file transfer, and updateEventList ends the refresh animation.
     */
    private void initEventList() {
        if (refreshLayout != null) {
            refreshLayout.setEnableRefresh(true);
            refreshLayout.setEnableLoadMore(false);
            refreshLayout.setOnRefreshListener(this::onLoadMore);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            swipeRecycler.setLayoutManager(layoutManager);
            swipeRecycler.setItemAnimator(new DefaultItemAnimator());
            eventAdapter = new PlaybackAdapter(context, videoEvents);
            swipeRecycler.setAdapter(eventAdapter);
            eventAdapter.setCommonOnItemClickListener((view, position, data) -> {
                onEventItemClick(view, position, data);
            });
        }
    }

    private long elapsedSeconds = 0; //单位秒

    /**
     * Formats the recording time as mm:ss, with minutes allowed past 59. For example, 75 s gives
     * "01:15" and 3725 s gives "62:05", since (3725 % 3600) % 60 is 5.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            long min = (elapsedSeconds / 60);
            long seconds = (elapsedSeconds % 3600) % 60;

            StringBuilder builder = new StringBuilder();
            if (String.valueOf(min).length() == 1) {
                builder.append("0");
            }
            builder.append(min).append(":");
            if (String.valueOf(seconds).length() == 1) {
                builder.append("0");
            }
            builder.append(seconds);

            if (playbackView != null) {
                playbackView.setRecordTime(builder.toString());
            }

            if (fullPlaybackView != null) {
                fullPlaybackView.setRecordTime(builder.toString());
            }
        }
    };

    /**
     * Set by startPlaybackAt and cleared by restartStreamingFlow; message 513 and onRestart use it
     * to decide whether to resume at currentPlayMillis.
     */
    private boolean seeking = false;
    /**
     * Set in onRestart when returning from the background without an active seek, and consumed by
     * the first 514 message.
     */
    private boolean pendingSeek = false;
    private boolean audioStarted = false;
    private AudioTrack audioTrack = null;
    /**
     * Last frame type read from a video info header; parseFrameHeader treats the value 80 as an
     * I-frame.
     */
    private int frameType = 80;
    private List<VideoEventEntity> dbEvents = new ArrayList<>();
    private final List<VideoInfo> videoInfos = new ArrayList<>();
    /**
     * videoEvents holds all events loaded from the database, displayEvents the subset for the
     * selected day and types in reversed order, and an empty eventTypes means no type filter.
     */
    private final List<VideoEvent> videoEvents = new ArrayList<>();
    private List<VideoEvent> displayEvents;
    private List<com.bridarex.device.database.EventType> eventTypes = new ArrayList<>();

    /**
     * Shared by both playback views, and the callback names do not match what they do here: onPlay
     * toggles mute, onPause reconnects, onMuteChanged switches full screen, onTouchStart takes a
     * snapshot, onOrientationChanged changes speed, onSwitchCamera opens the filter dialog and
     * onFullscreenChanged toggles recording.
     */
    private final VideoLineListener controlListener = new VideoLineListener() {
        @Override
        public void onProgressChanged(long time, float offset, boolean start, boolean byDrag) {
            //拖动时间
            if (start) {
                startPlaybackAt(time, offset, byDrag);
            } else {
                restartStreamingFlow();
            }
        }

        @Override
        public void onPlay() {
            // Toggles the mute state, mirrors it on both views' volume buttons and applies it to
            // the app's audio output.
            setVolumeMute(!isVolumeMute());
            playbackView.setVolumeSelected(isVolumeMute());
            fullPlaybackView.setVolumeSelected(isVolumeMute());

            setAppMute(isVolumeMute());
        }

        @Override
        public void onPause() {
            // 等待视频
            showLoadingState();
        }

        @Override
        public void onMuteChanged(boolean isFullScreen) {
            // Full screen forces landscape. Where the RomUtils check matches and the API level is
            // above Q, orientation, the fullscreen flag and a hidden navigation bar are also set
            // directly on the window.
            if (isFullScreen) {
                fullPlaybackView.setFullScreen(true);
                playbackView.setFullScreen(false);
                setLandscape();
                if (RomUtils.isHuawei()) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        ScreenUtils.hideNavigationBar(context);
                    }
                }
            } else {
                playbackView.setFullScreen(false);
                fullPlaybackView.setFullScreen(false);
                setPortrait();
            }

            applyImmersionBar();
        }

        @Override
        public void onSeekEnd(long time) {
        }

        @Override
        public void onTouchStart() {
            // 快照
            takeSnapshot();
        }

        @Override
        public void onOrientationChanged(int newSpeed) {
            // The new speed takes effect through sendSeekRetry, which resends the seek at
            // currentPlayMillis with this speed. The app stays muted for any speed other than 1.
            speed = newSpeed;
            LogUtils2.debugTagged("时间戳", "切倍速 currentSpeed: " + speed);
            setAppMute(speed != 1);

            startIoctrlRequest();
        }

        @Override
        public void onSeekStart(long time) {
            if (recording) {
                stopRecordingFlow();
            }

            displayEvents = filterEvents(videoEvents, time, eventTypes);
            updateEventList(displayEvents, true);
        }

        @Override
        public void onSwitchCamera() {
            PlaybackEventFilterDialog.getInstance(context)
                    .setSelectedEvents(eventTypes)
                    .setResultListener((dialog, data) -> {
                        // For each selected type, scans the displayed events and clears the list
                        // selection at each one that does not match, stopping at the first match.
                        for (int i = 0; i < eventTypes.size(); i++) {
                            for (int j = 0; j < displayEvents.size(); j++) {
                                if (eventTypes.get(i).getEventTypeValue().contains(displayEvents.get(j).getEventType().getEventTypeValue())) {
                                    break;
                                }
                                eventAdapter.setSelectedPosition(-1);
                            }
                        }

                        // The dialog result replaces the selected types, and the list is
                        // re-filtered for the day last passed to filterEvents.
                        eventTypes = (List<EventType>) data;
                        displayEvents = filterEvents(videoEvents, loadStartTime, eventTypes);
                        updateEventList(displayEvents, true);

                        filterAdapter.setFilterTypes(eventTypes);
                        if (eventTypes == null || eventTypes.isEmpty()) {
                            filterRecycler.setVisibility(View.GONE);
                        } else {
                            filterRecycler.setVisibility(View.VISIBLE);
                        }
                    }).setGravity(Gravity.BOTTOM)
                    .show(context);
        }

        @Override
        public void onFullscreenChanged(boolean isStart) {
            // 录屏
            if (isStart) {
                startRecordingFlow();
            } else {
                stopRecordingFlow();
            }
        }

        @Override
        public void onRetry() {
            finish();
        }

        @Override
        public void onVideoEvent(VideoEvent info) {
            if (displayEvents != null) {
                int position = displayEvents.indexOf(info);
                eventAdapter.setSelectedPosition(position);
                if (position >= 0) {
                    swipeRecycler.smoothScrollToPosition(position);
                }
            }
        }
    };

    /**
     * A null or empty list swaps the list for the empty view. The refresh animation is finished in
     * both cases.
     */
    public void updateEventList(List<VideoEvent> events, boolean scrollToTop) {
        if (events != null && !events.isEmpty()) {
            showPlaybackViews();
            eventAdapter.setEvents(events);
            if (scrollToTop) {
                swipeRecycler.scrollToPosition(0);
            }
        } else {
            showEmptyView();
        }
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
        }
    }

    /**
     * The event's time zone number becomes the offset passed to startPlaybackAt, where it is
     * counted in hours.
     */
    private void onEventItemClick(View view, int position, Object data) {
        if (recording) {
            stopRecordingFlow();
        }
        VideoEvent info = (VideoEvent) data;
        startPlaybackAt(info.getStartTimeMillis(), info.getTimeZoneNumber(), false);
        ToastUtil.showTop(context, StringUtils.getString(R.string.baby_playback_select_tips));
    }

    /**
     * Same flow as the dialog result in onSwitchCamera, triggered from the filter list.
     */
    private void onFilterClick(View view, int position, Object data) {
        eventTypes = (List<EventType>) data;
        displayEvents = filterEvents(videoEvents, loadStartTime, eventTypes);
        updateEventList(displayEvents, true);

        filterAdapter.setFilterTypes(eventTypes);
        if (eventTypes == null || eventTypes.isEmpty()) {
            filterRecycler.setVisibility(View.GONE);
        } else {
            filterRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause command can retry for up to about 2 seconds, so it runs on a new thread instead of
     * the main thread.
     */
    private void startRestartThread() {
        new Thread(() -> {
            sendPauseCommand();
        }).start();
    }

    private void restartStreamingFlow() {
        seeking = false;
        startRestartThread();
    }

    /**
     * Marks the recorder stopped and resets the frame offset, so the next frames measure time from
     * playbackStartMillis again.
     */
    private void resetDecoderState() {
        RecordingManager.getInstance().markStopped();
        frameOffset = 0;
    }

    /**
     * Each video record covers 61 seconds from its timestamp in seconds, and each event covers 30
     * seconds. A record with timestamp 100 becomes 100,000 to 161,000 ms. Empty input leaves the
     * previous lists in place.
     */
    private void applyVideoEntities(List<VideoDataEntity> videoDatas, List<VideoEventEntity> eventEntities, boolean scrollToTop) {
        if (videoDatas != null && !videoDatas.isEmpty()) {
            videoInfos.clear();
            for (int i = 0; i < videoDatas.size(); i++) {
                VideoDataEntity entity = videoDatas.get(i);
                long start = entity.getTimestamp() * 1000L;
                VideoInfo videoInfo = new VideoInfo(start, start + 61000, entity.getGm_zone());
                videoInfos.add(videoInfo);
            }
        }
        if (eventEntities != null && !eventEntities.isEmpty()) {
            videoEvents.clear();
            for (int i = 0; i < eventEntities.size(); i++) {
                VideoEventEntity entity = eventEntities.get(i);
                long start = entity.getTimestamp() * 1000L;
                VideoEvent videoEvent = new VideoEvent(start, start + 30000L,
                        entity.getGm_zone(), entity.getEvent_type(), entity.getDetail());

                videoEvents.add(videoEvent);
            }

            // Builds today's time of day on the day selected in the portrait view, so filterEvents
            // keeps only that day's events. The timeline still receives the unfiltered
            // videoEvents.
            int[] selectYearMonthDay = playbackView.getSelectYearMonthDay();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));
            calendar.set(Calendar.YEAR, selectYearMonthDay[0]);
            calendar.set(Calendar.MONTH, (selectYearMonthDay[1] - 1));
            calendar.set(Calendar.DAY_OF_MONTH, selectYearMonthDay[2]);
            displayEvents = filterEvents(videoEvents, calendar.getTimeInMillis(), eventTypes);

            updateEventList(displayEvents, scrollToTop);
            filterAdapter.setFilterTypes(eventTypes);

            if (eventTypes == null || eventTypes.isEmpty()) {
                filterRecycler.setVisibility(View.GONE);
            } else {
                filterRecycler.setVisibility(View.VISIBLE);
            }

        } else {
            showEmptyView();
        }

        // Only the visible view receives the new lists; switchPlaybackView copies them to the
        // other view when the orientation changes.
        if (fullScreen) {
            fullPlaybackView.setVideoInfoList(videoInfos, videoEvents, scrollToTop);
        } else {
            playbackView.setVideoInfoList(videoInfos, videoEvents, scrollToTop);
        }
    }

    private void showPlaybackViews() {
        bottomLayout.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * A ViewStub can be inflated only once, so the first call inflates it and later calls only
     * show it again.
     */
    private void showEmptyView() {
        bottomLayout.setVisibility(View.GONE);
        if (emptyView == null) {
            emptyView = ((ViewStub) findViewById(R.id.viewStub)).inflate();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    //开始加载视频
    private void startPlaybackAt(long playTime, float offset, boolean byDrag) {
        // With a live session, both views show loading and the seek command is sent directly;
        // otherwise showLoadingState reconnects first.
        if (connectId >= 0 && sessionId >= 0 && avChannel >= 0) {
            playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
            fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
        } else {
            showLoadingState();
        }
        seeking = true;
        if (paused) {
            paused = false;
        }

        pendingLineUpdate = true;
        loading = true;
        playbackStartMillis = playTime;
        currentPlayMillis = playTime;
        // Once a drag has put the view into FLAG_LOADING_BY_DRAG, later seeks leave that status in
        // place.
        if (playbackView.getViewStatus() != PlaybackStatus.FLAG_LOADING_BY_DRAG) {
            if (byDrag) {
                playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG);
                fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG);
            } else {
                playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS);
                fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS);
            }
        }
        playbackView.updatePlaybackTime(playTime, offset);
        fullPlaybackView.updatePlaybackTime(playTime, offset);
        // Adds the offset as hours, truncated to whole hours by the cast, and is used only for the
        // log line. An offset of 8 adds 28,800,000 ms.
        long startPlayTime = playbackStartMillis + ((long) offset * 60 * 60 * 1000);

        LogUtils2.debugTagged(logTag, "开始加载视频 startPlayTimeMillis:" + startPlayTime + "  >>>>  " + (VideoLineDateUtils.long2StringTime(startPlayTime, "yyyy-MM-dd HH:mm:ss")));
        new Thread(() -> {
            sendSeekCommand(playTime);
        }).start();
        // Submits the receive loops only if needStartThreads is still set; otherwise the loops
        // already running pick up the new stream.
        startDataThreads();
    }

    /**
     * Sends IOCtrl type 800 with the text returned by EncryptUtils for "CHECK_ONLINE" and the
     * camera's IP address. The send result is ignored.
     */
    private void sendCheckOnlineCommand() {
        if (camera != null) {
            String cmdJson = EncryptUtils.INSTANCE.encryptIfEnabled(
                    "CHECK_ONLINE",
                    camera.getIpAddress(),
                    true
            );
            AVAPIs.avSendIOCtrl(
                    avChannel,
                    800,
                    cmdJson.getBytes(),
                    cmdJson.getBytes().length
            );
        }
    }

    private boolean pendingLineUpdate = true;

    /**
     * Reads the 32-byte little-endian info block: frame type at byte 0, a flag at 2, frame number
     * at 6, frame rate at 24, and a two-byte counter at 18. For example, with bytes 18 and 19
     * zero, frame number 150 and frame rate 15, frameOffset is 10, so currentPlayMillis is
     * playbackStartMillis plus 10,000 ms.
     */
    private boolean parseFrameHeader(byte[] header) {
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        buffer.clear();
        boolean result = false;
        frameType = buffer.getShort(0);
        int isI_Frame = buffer.getInt(2);
        short frameNO = buffer.getShort(6);
        int frameRate = buffer.getInt(24);
        byte[] headerOffset = new byte[2];
        System.arraycopy(header, 18, headerOffset, 0, 2);
        // The high byte is weighted by 255 * 32767 and the low byte by 32767, and the frame number
        // is added on top.
        int offsetValue = headerOffset[1] * 255 * 32767 + headerOffset[0] * 32767;
        int frameOffset2 = frameNO;
        offsetValue += frameOffset2;
        // When either the combined value or the frame rate is 0, frameOffset keeps its previous
        // value, which also avoids dividing by zero.
        if (offsetValue != 0 && frameRate != 0) {
            frameOffset = offsetValue / frameRate;
        }

        /*帧数据转换成实时播放的时间*/
        currentPlayMillis = playbackStartMillis + (frameOffset * 1000L);
        // Recording and the pending timeline update each post a message for every frame, so the
        // main thread is told about each decoded frame.
        if (recording) {
            handler.sendEmptyMessage(515);
        }
        LogUtils2.debugTagged("开始加载视频", "getVideoFrameInfo >>> isI_Frame： " + isI_Frame + "  frameNO:" + frameNO);
        if (pendingLineUpdate) {
            handler.sendEmptyMessage(514);
        }
        if (frameType == 80) {
            result = true;
        }
        return result;
    }

    /**
     * Creates a streaming AudioTrack for 16 kHz mono 16-bit PCM with the minimum buffer size the
     * platform reports. It returns true only when it creates the track, and false when one has
     * already been started.
     */
    private boolean startAudioPlayback() {
        if (!audioStarted) {
            int minBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(16000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            audioTrack = new AudioTrack(audioAttributes, audioFormat, minBufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            audioTrack.setVolume(1);
            audioTrack.play();
            audioStarted = true;
            return true;
        }
        return false;
    }

    /**
     * Sends IOCtrl 61441 with the current position in whole seconds, for example 125,500 ms as
     * "125", and a final byte of 1. Like the other senders, it retries only while the result stays
     * -20021, for at most about 2 seconds.
     */
    private void sendPauseCommand() {
        byte[] body = CameraCommands.buildPlaybackCommand((byte) 2, String.valueOf(currentPlayMillis / 1000L), (byte) 0, (byte) speed, (byte) 1);
        int result = AVAPIs.avSendIOCtrl(avChannel, 61441, body, body.length);
        LogUtils2.debugTagged(logTag, "暂停加载视频 ret = " + result);
        long timeoutStart = System.currentTimeMillis();
        while (result == -20021 && System.currentTimeMillis() - timeoutStart <= (long) 2000) {
            result = AVAPIs.avSendIOCtrl(avChannel, 61441, body, body.length);
            LogUtils2.debugTagged(logTag, "暂停加载视频 -20021  ret = " + result);
        }
    }

    /**
     * Builds the same command as sendPauseCommand but with the requested time and a final byte of
     * 0. A -20015 result shows the disconnected status instead of retrying.
     */
    private void sendSeekCommand(long playTime) {
        byte[] body = CameraCommands.buildPlaybackCommand((byte) 2, String.valueOf(playTime / 1000L), (byte) 0, (byte) speed, (byte) 0);
        int result = AVAPIs.avSendIOCtrl(avChannel, 61441, body, body.length);
        LogUtils2.debugTagged(logTag, "开始加载视频 ret = " + result);
        if (result == -20015) {
            handler.sendEmptyMessage(260);
            return;
        }
        long timeoutStart = System.currentTimeMillis();
        while (result == -20021 && System.currentTimeMillis() - timeoutStart <= (long) 2000) {
            result = AVAPIs.avSendIOCtrl(avChannel, 61441, body, body.length);
            LogUtils2.debugTagged(logTag, "开始加载视频 -20021  ret = " + result);
        }
    }

    /**
     * Resends the seek at currentPlayMillis, which picks up a new speed, and has no disconnect
     * handling.
     */
    private void sendSeekRetry() {
        byte[] body = CameraCommands.buildPlaybackCommand((byte) 2, String.valueOf(currentPlayMillis / 1000L), (byte) 0, (byte) speed, (byte) 0);
        int result = AVAPIs.avSendIOCtrl(avChannel, 61441, body, body.length);
        long timeoutStart = System.currentTimeMillis();
        while (result == -20021 && System.currentTimeMillis() - timeoutStart <= (long) 2000) {
            result = AVAPIs.avSendIOCtrl(avChannel, 61441, body, body.length);
        }
    }

    /**
     * firstFrame and stopping are set before the RDT task is submitted, so a second call arriving
     * meanwhile returns at once.
     */
    private void requestFileTransferNow() {
        if (!receivingFile || stopping) return;
        audioChunks.clear();
        firstFrame = true;
        stopping = true;
        taskExecutor.submit(rdtThread);
    }

    /**
     * Resets the loop flags so that a new connection can start all three receive loops, then
     * submits the connect task.
     */
    private void showLoadingState() {
        active = true;
        running = true;
        needStartThreads = true;
        loading = true;
        playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
        taskExecutor.submit(connectThread);

    }

    /**
     * A recording that produced an empty file is deleted, and the toast reports success only when
     * the file size is greater than 0.
     */
    private void stopRecordingFlow() {
        if (recording) {
            RecordingManager.getInstance().stopRecording();
            recording = false;
            playbackView.setStopRecord();
            fullPlaybackView.setStopRecord();
            resetDecoderState();

            com.bridarex.baselib.database.MediaFileDBUtils.INSTANCE.notifyImageChanged(recordPath);

            releaseRecordTimer();
            double videoSize = FileSizeUtil.getFileSize(recordPath, 1);
            if (videoSize <= 0.0) {
                com.blankj.utilcode.util.FileUtils.delete(recordPath);
            }
            ToastUtil.showCenter(context, getString(videoSize > 0.0 ? R.string.toast_record_ok : R.string.toast_record_fail));
        }
    }

    /**
     * Removes the tick task and drops the scheduler, so the next recording creates a fresh one in
     * startRecordTimer.
     */
    private void releaseRecordTimer() {
        if (timer != null) {
            timer.removeTask(timerTask);
            timer = null;
        }
        if (playbackView != null) {
            playbackView.setStopRecord();
        }
        if (fullPlaybackView != null) {
            fullPlaybackView.setStopRecord();
        }
    }

    /**
     * Reads the first four bytes as a little-endian status. 0 and 2 are only logged, 1 shows a
     * toast, 3 posts message 6, and 5 shows the recording status and schedules a new request after
     * 30 seconds.
     */
    private void handleFileResult(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buffer.clear();
        int errorCode = buffer.getInt();
        if (errorCode == 0) {
            LogUtils2.debugTagged(logTag, "FILE FOUND 0");
            return;
        }
        if (errorCode == 1) {
            LogUtils2.debugTagged(logTag, "FILE NOT FOUND 1");
            ToastUtil.showCenter(context, StringUtils.getString(R.string.file_not_found));
            return;
        }
        if (errorCode == 2) {
            LogUtils2.debugTagged(logTag, "END OF FILE 2");
            return;
        }
        if (errorCode == 3) {
            LogUtils2.debugTagged(logTag, "READ ERROR 3");
            handler.sendEmptyMessage(6);
            return;
        }
        if (errorCode == 5) {
            LogUtils2.debugTagged(logTag, "RECORDING 5");
            handler.sendEmptyMessage(5);
            handler.sendEmptyMessageDelayed(7, 30000);
        }
    }

    /**
     * Runs sendSeekRetry off the main thread, because it can retry for up to about 2 seconds.
     */
    private void startIoctrlRequest() {
        new Thread(() -> {
            sendSeekRetry();
        }).start();
    }

    /**
     * The view being shown takes the date, speed, mute state, play status and timeline lists from
     * the view being hidden, so switching orientation keeps the same position.
     */
    private void switchPlaybackView(boolean isFullScreen) {
        if (isFullScreen) {
            playbackView.setVisibility(View.GONE);
            fullPlaybackView.setVisibility(View.VISIBLE);
            fullPlaybackView.setSelectYearMonthDay(playbackView.getSelectYearMonthDay());
            fullPlaybackView.setCurSpeed(playbackView.getCurSpeed());
            fullPlaybackView.setVolumeSelected(isVolumeMute());
            fullPlaybackView.setControlsVisibleAnimated(true, !active, false);
            fullPlaybackView.setPlayStatus(playbackView.getPlayStatus());
            fullPlaybackView.setVideoInfoList(playbackView.getVideoInfoList(), playbackView.getVideoEventList(), false);
        } else {
            playbackView.setVisibility(View.VISIBLE);
            fullPlaybackView.setVisibility(View.GONE);
            playbackView.setSelectYearMonthDay(fullPlaybackView.getSelectYearMonthDay());
            playbackView.setCurSpeed(fullPlaybackView.getCurSpeed());
            playbackView.setVolumeSelected(isVolumeMute());
            playbackView.setControlsVisibleAnimated(true, !active, false);
            playbackView.setPlayStatus(fullPlaybackView.getPlayStatus());
            playbackView.setVideoInfoList(fullPlaybackView.getVideoInfoList(), fullPlaybackView.getVideoEventList(), false);
        }
    }

    /**
     * The three loops share the running flag, so clearing it stops all of them together.
     */
    private void startDataThreads() {
        if (needStartThreads) {
            needStartThreads = false;
            taskExecutor.submit(new Thread(new VideoReceiveTask()));
            taskExecutor.submit(new Thread(new IoctrlReceiveTask()));
            taskExecutor.submit(new Thread(new AudioReceiveTask()));
        }
    }

    /**
     * Marks the transfer as an initial load, so message 513 only refreshes the lists and does not
     * restart playback.
     */
    public void requestFileTransferFromCallback() {
        initialLoad = true;
        requestFileTransferNow();
    }

    /**
     * The file name is derived from the camera's nickname. Recording starts only with external
     * storage mounted; the video and audio loops write frames while recording is true.
     */
    private void startRecordingFlow() {
        if (ScreenUtils.isExternalStorageMounted()) {
            recordPath = com.bridarex.baselib.util.FilePathUtil.createVideoFilePath(context, camera.getDeviceNickname());
            recording = true;
            if (playbackView != null) {
                playbackView.setRecordTime("00:00");
            }

            if (fullPlaybackView != null) {
                fullPlaybackView.setRecordTime("00:00");
            }
            startRecordTimer();
        } else {
            ToastUtil.showCenter(context, context.getResources().getString(R.string.tips_no_sdcard));
        }
    }

    /**
     * Keeps an existing timer and only resets the counter to 0.
     */
    private void startRecordTimer() {
        if (timer == null) {
            timer = new DelayedTaskScheduler(new Handler());
            timer.postTask(timerTask, 1000);
        }
        elapsedSeconds = 0;
    }

    /**
     * Grabbing and saving the bitmap run on a new thread; only the storage check and its toast
     * stay on the calling thread.
     */
    private void takeSnapshot() {
        if (ScreenUtils.isExternalStorageMounted()) {
            new Thread(this::takeSnapshotNow).start();
        } else {
            AppCompatActivity activity = context;
            ToastUtil.showCenter(activity, activity.getResources().getString(R.string.tips_no_sdcard));
        }
    }

    private void takeSnapshotNow() {
        snapshotPath = com.bridarex.baselib.util.FilePathUtil.createPhotoFilePath(context, camera.getDeviceNickname());
        // getBitmap with a size scales the current frame to 1920x1080, whatever size the view is.
        Bitmap bitmap = videoTextureView.getBitmap(1920, 1080);
        if (bitmap != null) {
            com.bridarex.baselib.util.MediaFileNameHelper.saveBitmap(bitmap, snapshotPath);
            AppCompatActivity activity = context;
            ToastUtil.showCenter(activity, activity.getResources().getString(R.string.toast_snapshot_ok));
            com.bridarex.baselib.database.MediaFileDBUtils.INSTANCE.notifyVideoChanged(snapshotPath);
        } else {
            AppCompatActivity activity = context;
            ToastUtil.showCenter(activity, activity.getResources().getString(R.string.tips_snapshot_failed));
        }
    }

    /**
     * The 4-byte command that RdtInitTask writes to the RDT channel to start the file transfer.
     */
    public static byte[] getPlayCommand() {
        return new byte[]{6, 0, 0, 0};
    }

    /**
     * Black status bar with a hidden navigation bar. The decor view is padded by the status bar
     * height, read from the platform inset API on R and later and from WindowInsetsCompat before
     * that.
     */
    @Override
    public void applyImmersionBar() {
        super.applyImmersionBar();
        ImmersionBar.with(this)
                .statusBarColor(R.color.basis_black)
                .statusBarDarkFont(false)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    Insets systemStatus = insets.getInsets(WindowInsets.Type.statusBars());
                    view.setBackgroundColor(getColor(R.color.basis_black));
                    view.setPadding(0, systemStatus.top, 0, 0);
                    return insets;
                }
            });
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> applyInsetsPadding(v, insets));
        }
    }

    private WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        view.setBackgroundColor(getColor(R.color.basis_black));
        view.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
        return insets;
    }

    /**
     * Runs before onPostInit. It reads the user ID, creates the executor that the tasks need, and
     * may finish the activity if the extras are missing.
     */
    @Override
    public void initView_bk() {
        super.initView_bk();
        userUid = SpUtils.getString(context, "USERUID");
        taskExecutor = new TaskExecutor(5, 5, 10000);
        readIntentExtras();
    }

    @Override
    public int getLayoutId() {
        return R.layout.baby_activity_playback;
    }

    /**
     * The views must be found in initPlaybackViews before showLoadingState sets their status, and
     * initFilterList needs the filter list that initPlaybackViews looks up.
     */
    @Override
    public void onPostInit() {
        super.onPostInit();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(this::onPeriodicTick, 1, 1, TimeUnit.MINUTES); // 每分钟执行一次

        initPlaybackViews();
        firstLoad = false;
        showLoadingState();

        playbackHelper = new CloudHelper(this);
        playbackHelper.setListener(this);
        initFilterList();
    }

    /**
     * Runs on the scheduler thread once a minute. It refreshes the file only while the loops run,
     * no restart is pending and no transfer is in flight.
     */
    private void onPeriodicTick() {
        if (!restarting && running && !stopping) {
            requestFileTransferFromCallback();
        }
    }

    @Override
    public void onResumePlayer() {
    }

    @Override
    public void onStopPlayer() {
    }

    @Override
    public void onVolumeInit() {

    }

    /**
     * Sends a pause at the current position and stops any recording. The session is torn down
     * except when restartCount is exactly 2, and onRestart resets the count.
     */
    @Override
    public void onPausePlayer() {
        restartCount++;
        startRestartThread();
        restarting = true;
        stopRecordingFlow();
        if (restartCount != 2) {
            stopAll();
        }
    }

    /**
     * When both permission values are non-zero, the volume icons are left unchanged.
     */
    @Override
    public void onVolumeStateChanged(boolean isInitChecking, int muteState) {
        if (playbackView != null) {
            if (permissionStatus != 0 && babyVoicePermission != 0) {
                return;
            }
            playbackView.setVolumeSelected(isVolumeMute());
        }
        if (fullPlaybackView != null) {
            if (permissionStatus != 0 && babyVoicePermission != 0) {
                return;
            }
            fullPlaybackView.setVolumeSelected(isVolumeMute());
        }
    }

    /**
     * Portrait restores the measured size and the portrait view; landscape shows the full-screen
     * view. The layout params are cast to ConstraintLayout.LayoutParams, so the texture view's
     * parent must be a ConstraintLayout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {       //竖屏
            fullScreen = false;
            switchPlaybackView(false);
            ConstraintLayout.LayoutParams textureParams = (ConstraintLayout.LayoutParams) videoTextureView.getLayoutParams();
            textureParams.height = textureHeight;
            textureParams.width = textureWidth;
            videoTextureView.setLayoutParams(textureParams);
        } else {   //横屏
            fullScreen = true;
            switchPlaybackView(true);
            ConstraintLayout.LayoutParams texturePara = (ConstraintLayout.LayoutParams) videoTextureView.getLayoutParams();
            // The video fills the screen in landscape.
            texturePara.height = ViewGroup.LayoutParams.MATCH_PARENT;
            texturePara.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoTextureView.setLayoutParams(texturePara);
        }
        applyImmersionBar();
    }

    /**
     * In full screen, finish only returns to portrait. Otherwise it stops recording and the
     * session before finishing.
     */
    @Override
    public void finish() {
        if (fullScreen) {
            setPortrait();
        } else {
            finishing = true;
            stopRecordingFlow();
            stopAll();
            super.finish();
        }
    }

    /**
     * Sticky, so a camera posted before this activity registered is still delivered on the main
     * thread; events with other keys or null values are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord event) {
        if (event.getKey().equals("camera")) {
            if (event.getValue() != null) {
                camera = (MyCamera) event.getValue();
                deviceUid = camera.getDeviceNickname();
            }
        }
    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    /**
     * Drops queued handler messages and clears the loop flags so that background loops end, then
     * releases the helper and the decoder.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (playbackView != null) {
            playbackView.dismissPopups();
        }
        if (fullPlaybackView != null) {
            fullPlaybackView.dismissPopups();
        }

        active = false;
        running = false;
        receivingFile = false;

        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }

        if (playbackHelper != null) {
            playbackHelper.release();
        }

        SurfaceVideoDecoder.getInstance().stopDecoder();
    }

    /**
     * Pull-to-refresh starts a new transfer as an initial load, so playback is not restarted.
     */
    @Override
    public void onLoadMore(RefreshLayout arg) {
        requestFileTransferFromCallback();
    }

    private int restartCount = 0;

    /**
     * After a background pause, reconnects and, without an active seek, resumes through
     * pendingSeek. Otherwise, after the first load, it re-seeks to a known position or reconnects
     * when there is none.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        restartCount = 0;
        if (restarting) {
            restarting = false;
            if (!seeking) {
                pendingSeek = true;
            }
            showLoadingState();
        } else if (!firstLoad) {
            if (currentPlayMillis > 0) {
                if (seeking) {
                    startPlaybackAt(currentPlayMillis, 0, true);
                }
            } else {
                showLoadingState();
            }
        }
    }

    /**
     * Closes the session and connection, stops the AV client and RDT, clears the flags and resets
     * the IDs to -1. The executor is shut down as well.
     */
    private void stopAll() {
        playbackView.setLoading(false);
        fullPlaybackView.setLoading(false);
        IOTCAPIs.IOTC_Session_Close(connectId);
        IOTCAPIs.IOTC_Connect_Stop_BySID(connectId);
        AVAPIs.avClientStop(avChannel);
        RDTAPIs.RDT_Destroy(rdtId);
        RDTAPIs.RDT_DeInitialize();
        running = false;
        active = false;
        stopping = false;

        taskExecutor.shutdown();

        avChannel = -1;
        connectId = -1;
        sessionId = -1;
    }

    /**
     * 过滤当天事件类型
     */
    public List<VideoEvent> filterEvents(List<VideoEvent> eventList, long selectTime, List<EventType> types) {
        // Keeps events whose start falls on the same yyyy-MM-dd day as selectTime and, when types
        // is non-empty, whose type is in it. The result is reversed, and selectTime is stored as
        // loadStartTime.
        loadStartTime = selectTime;
        List<VideoEvent> events = new ArrayList<>();
        if (eventList != null && !eventList.isEmpty()) {
            for (int i = 0; i < eventList.size(); i++) {
                String currentSelectTime = VideoLineDateUtils.long2StringTime(selectTime, "yyyy-MM-dd");
                String fenceStartTime = VideoLineDateUtils.long2StringTime(eventList.get(i).getStartTimeMillis(), "yyyy-MM-dd");
                if (types != null && !types.isEmpty()) {
                    // contains relies on EventType equality, so the dialog's or adapter's
                    // instances must compare equal to those stored on the events.
                    if (types.contains(eventList.get(i).getEventType()) && currentSelectTime.equals(fenceStartTime)) {
                        events.add(eventList.get(i));
                    }
                } else {
                    if (currentSelectTime.equals(fenceStartTime)) {
                        events.add(eventList.get(i));
                    }
                }
            }
        }

        Collections.reverse(events);

        return events;
    }
}
