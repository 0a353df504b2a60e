/*
 * Plays back a remote camera's recordings on a time line and a horizontal event list. A keep-alive
 * query decides whether to connect the StreamClient session. Session callbacks arrive off the main
 * thread and are turned into numbered messages for one main-looper Handler, which updates
 * PlaybackPanel status, the time line and the video view. Recorded-event data arrives in
 * fragments, is saved through VideoEventStore and then re-read to rebuild videoInfos, allEvents
 * and dayEvents. Seeking and pausing send command type 61441, and its send result switches the
 * view between showing frames and paused. A single-thread scheduler drives the heartbeat, the
 * per-minute refresh and background frame capture.
 */
package com.bridarex.chair.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.LogUtils2;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.chair.R;
import com.bridarex.chair.base.ChairApplication;
import com.bridarex.chair.bean.ChairResolutionBean;
import com.bridarex.chair.widget.playback.PlaybackStatus;
import com.bridarex.chair.widget.videoline.VideoEvent;
import com.bridarex.chair.widget.videoline.VideoInfo;
import com.bridarex.chair.widget.videoline.VideoLineBar;
import com.bridarex.chair.widget.videoline.VideoLineDateUtils;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.simtutk.widget.SVideoMonitor;
import com.tutk.IOTC.IOTCAPIs;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;
import app.chair.DeviceApi;
import app.chair.adapter.PlaybackEventAdapter;
import app.playback2.PlaybackCallback;
import app.playback2.PlaybackPanel;
import command.CameraCommands;
import ui.common.SpacingItemDecoration;
import com.chad.library.adapter.base.BaseQuickAdapter;
import videoevent.VideoEvent2;
import videoevent.VideoEventStore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 宝宝椅历史记录播放界面
 */
public class ChairPlaybackActivity extends BaseActivity2{

    public final String tag = getClass().getSimpleName();

    /**
     * Camera being played back, shared with ChairApplication so another screen can reuse the same
     * object. Its IP address, server address and server name feed connect, and its IP address also
     * goes to command encryption.
     */
    public MyCamera camera;

    /**
     * 视频播放器相关
     */
    public StreamClient session;

    /**
     * Parent whose ConstraintSet is rewritten when a resolution JSON reply arrives, so the video
     * view keeps the device's aspect ratio.
     */
    public ConstraintLayout videoPlayerLayout;
    /**
     * 播放器
     */
    public SVideoMonitor videoMonitor;

    /**
     * 半透明背景
     */
    public ImageView playerBackground;

    /**
     * Read from SpUtils under "USERUID" in initData. Used together with deviceUid as the key for
     * saving and querying events in VideoEventStore.
     */
    public String userUid;

    /**
     * Taken from the camera's getDeviceNickname in initData. Used as the device key for DeviceApi
     * keep-alive and for VideoEventStore.
     */
    public String deviceUid;

    /**
     * 界面是否已停止
     */
    public boolean stopped;

    /**
     * 是否处理帧头数据
     */
    public boolean frameReady;

    /**
     * 用于控制等待关键帧和获取帧头数据
     */
    public boolean iFrameReceived = false;

    /**
     * 定义一个ScheduledExecutorService对象
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * 定时刷新事件数据的请求标记
     */
    public boolean pendingFrameRequest = false;

    /**
     * 回放界面时间轴绘制所需
     */
    public RecyclerView eventRecycler;
    /**
     * Created over allEvents, but showEventsInList later replaces its data with the day's subset
     * or with null.
     */
    public PlaybackEventAdapter eventAdapter;
    /**
     * True while the user drags or flings the event list, so onEventSelected does not force-scroll
     * the list under the finger.
     */
    public boolean scrolling;

    /**
     * 播放控制面板
     */
    public PlaybackPanel playbackController;

    /**
     * 判断是否正在加载视频事件数据
     */
    public boolean loadingEvents = false;

    /**
     * 播放模式
     * 1、3 = 播放
     * 2 = 暂停
     */
    public int playMode = 1;

    public final int streamIndex = 1;
    /**
     * 当前时间戳
     */
    public long currentTime = 0L;
    /**
     * 时区偏移（小时）
     */
    public float timeZoneOffset;
    /**
     * Recording file being played. Updated by each frame header that maps to a VideoInfo and by
     * each seek, and sent in every playback command.
     */
    public String fileName;
    /**
     * Seconds into fileName. For example, currentTime 29,800,000 and a file starting at 29,740,000
     * give (60,000 / 1000) = 60.
     */
    public long seekOffset;

    /**
     * 整体保活定时器开始标志
     */
    public volatile boolean running = false;

    /**
     * 退出界面
     */
    public boolean exiting = false;

    /**
     * 指令是否通
     */
    public boolean sessionAlive = false;

    /**
     * 请求跳转视频首帧帧序号标记
     */
    public boolean pendingSeek = false;

    /**
     * 恢复界面后自动播放
     */
    public boolean autoPlaying = false;

    /**
     * Forwards PlaybackPanel UI events into this activity. The panel calls these on the UI side,
     * so they touch dayEvents and the adapter without locking.
     */
    public final PlaybackCallback eventListener = new PlaybackCallback() {
        @Override
        public void onTimeChanged(long timeMillis) {
        }

        @Override
        public void onDateChanged(long dayMillis) {
            // Re-filters the full event list for the newly chosen day, then replaces the list
            // contents. allEvents itself is left unchanged.
            dayEvents = filterEventsByDay(allEvents, dayMillis);
            showEventsInList(dayEvents);
        }

        @Override
        public void onPlayRequested(long timeMillis, String fileName,
                                    long seekOffset, boolean isReconnect, boolean isSeek) {
            // isReconnect is not passed on; only isSeek reaches seekPlayback, where it picks the
            // drag loading status or the normal one.
            seekPlayback(timeMillis, fileName, seekOffset, isSeek);
        }

        @Override
        public void onReconnectRequested() {
            // Goes back through the device keep-alive check, so a reconnect only starts a session
            // when the device reports bindState 1.
            queryDeviceStatus();
        }

        @Override
        public void onEventSelected(VideoEvent event) {
            if (dayEvents != null){
                // indexOf uses VideoEvent.equals. The position in dayEvents matches the adapter
                // row because showEventsInList feeds dayEvents to the adapter.
                int index=dayEvents.indexOf(event);
                eventAdapter.selectIndex(index);
                // Skips auto-scroll while the user is scrolling the list, so the code does not
                // fight the gesture.
                if (!scrolling){
                    eventRecycler.scrollToPosition(index);
                }
            }
        }
    };

    /**
     * 接收到的录像数据分片
     */
    public final List<byte[]> videoBuffers = new ArrayList<>();
    /**
     * Byte total of the fragments now in videoBuffers. Compared with the dataLen announced in each
     * fragment header.
     */
    public int receivedBytes;
    /**
     * Receives session events on the stream client's threads. Every UI effect is posted to handler
     * as a message rather than done here; only receiveSessionInfo sends commands directly.
     */
    public final CameraDataCallback frameCallback = new CameraDataCallback() {
        /**
         * 帧头信息回调，更新当前播放时间
         */
        @Override
        public void receiveFrameInfo(StreamClient session, int channel, int avChannelId, boolean isIFrame, boolean isLock,
                                     boolean mark,int index, byte[] frameInfo) {
            // Header times are ignored between a seek or pause request and a successful send
            // result (message 769), so stale frames do not move the time line.
            if (!frameReady) {
                return;
            }
            // At least 16 bytes are needed because the timestamp is a little-endian int at bytes
            // 12 to 15.
            if (frameInfo == null || frameInfo.length < 16) {
                return;
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(frameInfo).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.clear();
            // 时间戳 index 单位s
            int timeStamp = byteBuffer.getInt(12);
            // 录像返回的时间戳是s，而当前时间是ms
            currentTime = timeStamp * 1000L + ((long) (timeZoneOffset * 60 * 60 * 1000));
            VideoInfo videoInfo;
            // videoInfos is rebuilt by loadEvents on the main thread, so lookup and rebuild lock
            // the same list.
            synchronized (videoInfos) {
                videoInfo = VideoLineDateUtils.getVideoInfoBySelectedTime(currentTime, videoInfos);
            }
            if (videoInfo != null) {
                fileName = videoInfo.getFileName();
                seekOffset = (currentTime - videoInfo.getStartTimeMillis()) / 1000;
            }

            // A zero or negative timestamp still updates currentTime but posts nothing, so the
            // time line is not redrawn.
            if (timeStamp > 0) {
                Bundle data = new Bundle();
                data.putBoolean("isIFrame", isIFrame);
                Message msg = new Message();
                msg.what = 514;
                msg.setData(data);
                handler.sendMessage(msg);
            }

        }


        /**
         * 收到IO指令数据回调
         */
        @Override
        public void receiveIOCtrlData(StreamClient session, int channel, int avIOCtrlMsgType, byte[] data) {
            // The payload is decoded as UTF-8 and trimmed. U+FFFD characters, which the decoder
            // puts in place of invalid bytes, are removed so a JSON check can still pass on padded
            // buffers.
            String string = new String(data, StandardCharsets.UTF_8).trim();
            string = string.replace("\uFFFD","");
            if (JsonUtil.isJsonString(string)) {
                Message message = new Message();
                message.what = 770;
                Bundle bundle = new Bundle();
                bundle.putString("IOCtrlData",string);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        /**
         * 当session状态收到变化
         */
        @Override
        public void receiveSessionInfo(StreamClient session, int channel) {
            // The channel argument is read as a session status code here. Each value not listed is
            // ignored.
            switch (channel) {
                case -20015:
                    handler.sendEmptyMessage(4);
                    break;
                case 2:
                    // 连接成功
                    sendEncryptedCommand("CHECK");
                    sendKeepAliveNow();

                    if(ChairPlaybackActivity.this.session!=null){
                        ChairPlaybackActivity.this.session.startSoundToPhone(0,false);
                    }
                    break;
            }
        }

        // 接收录像資料
        @Override
        public void receiveVideoData(StreamClient session, int channel, byte[] frameInfo, byte[] videoBuffer, int videoBufSize) {
            super.receiveVideoData(session, channel, frameInfo, videoBuffer, videoBufSize);

            // Only buffers whose size is exactly 512 are handled as event-data fragments; every
            // other size is left to the superclass.
            if (videoBufSize == 512) {
                // The header must hold 24 bytes because the last field read is a short at bytes 22
                // and 23.
                if (frameInfo == null || frameInfo.length < 24 || videoBuffer == null) {
                    return;
                }
                ByteBuffer byteBuffer = ByteBuffer.wrap(frameInfo).order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.clear();
                int codeID = byteBuffer.getShort(0);
                // dataLen is the total size of the whole transfer and pkgLen is this fragment's
                // size, both little-endian.
                int dataLen = byteBuffer.getInt(8);
                int sendTime = byteBuffer.getInt(12);
                int index = byteBuffer.getShort(20);
                int pkgLen = byteBuffer.getShort(22);

                if (dataLen == 0) {
                    // 没有录像数据
                    handler.sendEmptyMessage(257);
                } else {
                    // 收集数据分片，收集完毕后交给 VideoEventStore 保存
                    if (dataLen < 0 || pkgLen < 0 || pkgLen > videoBuffer.length) {
                        return;
                    }
                    // The sum is done in long so a large count cannot wrap. If a fragment would
                    // overshoot the total, everything collected is thrown away; for example, with
                    // dataLen 1000 and 800 already held, a 300-byte fragment resets the count to
                    // 0.
                    if ((long) receivedBytes + pkgLen > dataLen) {
                        receivedBytes = 0;
                        videoBuffers.clear();
                        return;
                    }
                    // Each fragment is copied, because videoBuffer may be reused by the caller for
                    // the next fragment.
                    byte[] segment = new byte[pkgLen];
                    System.arraycopy(videoBuffer, 0, segment, 0, pkgLen);
                    videoBuffers.add(segment);
                    receivedBytes += pkgLen;
                    // The chunks are saved only when the byte count matches exactly. They and the
                    // count are cleared in success and in onError, so the next transfer starts clean.
                    if (receivedBytes == dataLen) {
                        // With fragments of 400, 400 and 200 for a dataLen of 1000, the third
                        // brings receivedBytes to 1000 and triggers the write. Success posts 513,
                        // which reloads events from the store.
                        VideoEventStore.writeReceivedFile(videoBuffers, userUid, deviceUid, new VideoEventStore.WriteCallback() {
                            @Override
                            public void success() {
                                handler.sendEmptyMessage(513);
                                receivedBytes = 0;
                                videoBuffers.clear();
                            }

                            @Override
                            public void onError() {
                                receivedBytes = 0;
                                videoBuffers.clear();
                            }
                        });
                    }
                }
            }

        }

        /**
         * 回放指令发送结果
         */
        @Override
        public void sendIOCtrlCallback(StreamClient session, int channel, int avIOCtrlMsgType, byte[] sMsgData, int sigData, boolean status) {
            // Only the result for command type 61441 is forwarded, as message 769 carrying the
            // send status. seekPlayback and requestPlayback both send that type.
            super.sendIOCtrlCallback(session, channel, avIOCtrlMsgType, sMsgData, sigData, status);
            if(avIOCtrlMsgType==61441){
                Message message=new Message();
                message.what=769;
                Bundle bundle=new Bundle();
                bundle.putBoolean("SendIOCtrl",status);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

    };

    /**
     * 记录播放时间队列
     */
    public final List<VideoInfo> videoInfos = new ArrayList<>();

    /**
     * 播放控制面板事件队列
     */
    public final List<VideoEvent> allEvents = new ArrayList<>();

    /**
     * 播放控制面板最终展示的事件队列
     */
    public List<VideoEvent> dayEvents = new ArrayList<>();

    /**
     * Closes the floating window before opening this screen. The camera is passed as a parcelable,
     * which initData uses only when ChairApplication holds no camera.
     */
    public static void launch(Context context, MyCamera camera) {
        //关闭悬浮窗
        FloatWindowReceiver.getInstance().closeWindow();
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        ActivityNavigator.start(context, ChairPlaybackActivity.class, bundle);
    }

    private void queryDeviceStatus() {
        // connectIfOnline receives the device's bind state from the keep-alive reply.
        DeviceApi.sendKeepAlive(context, deviceUid, this::connectIfOnline);
    }

    public final void connectIfOnline(int bindState) {
        // Only bindState 1 counts as online. Every other value shows the offline status and leaves
        // the session untouched.
        if (1 == bindState) {
            // 在线
            connectSession();
        } else {
            playbackController.updateStatus(PlaybackStatus.FLAG_OFFLINE);
        }
    }

    /**
     * 会话可用时发送心跳
     */
    public final void sendHeartbeat() {
        // sessionAlive is set at the end of connectSession and cleared in releaseSession, so
        // heartbeats stop after teardown.
        if (sessionAlive) {
            sendEncryptedCommand("HEART_TUTK");
        }
    }

    /**
     * 加密并发送指令数据
     *
     * @param command 指令
     */
    public final void sendEncryptedCommand(String command) {
        if (camera == null)
            return;
        // encryptIfEnabled is given the camera's IP address and true. An empty or null result
        // means nothing is sent.
        String encryptedcommand = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true);

        if (session != null && !TextUtils.isEmpty(encryptedcommand)) {
            // Encrypted text commands use type 800 on channel 0, and the bytes use the platform
            // default charset.
            session.sendIOCtrlToChannel(0, 800, encryptedcommand.getBytes());
        }
    }

    /*
     * 定时刷新事件数据
     */
    private void periodicKeepAlive() {
        // Runs every minute on the scheduler thread. It is skipped after onSessionReady marks the
        // screen stopped, before connectSession sets running, and while loadingEvents is set.
        if (stopped || !running || loadingEvents) {
            return;
        }
        // The flag tells the later 513 handling to reload events without redrawing the time line,
        // then it is cleared there or by message 7.
        pendingFrameRequest = true;
        sendKeepAliveNow();
    }

    /*
     * 释放视频会话
     */
    private void releaseSession() {
        // The monitor is detached before the session is torn down so it stops drawing from a
        // closing stream.
        if (videoMonitor != null) {
            videoMonitor.detachCamera();
        }
        if (session != null) {
            // The listener is removed first so no callbacks are posted during teardown. Audio both
            // ways, display, streams and the connection are then stopped in that order.
            session.removeStatusListener(frameCallback);
            session.stopSoundToDevice(0);
            session.stopSoundToPhone(0);
            session.stopAllShow();
            session.stopAll();
            session.disconnect();
        }
        sessionAlive = false;
    }

    /**
     * 发送回放控制指令，回调后进入暂停状态
     */
    private void requestPlayback() {
        // Same steps as seekPlayback's stop sequence, but the last command byte is 1 instead of 0.
        // playMode 2 makes the 769 send result show the paused state instead of resuming frames.
        playbackController.updateStatus(PlaybackStatus.FLAG_LOADING);
        frameReady = false;
        session.startSoundToPhone(0,false);
        session.stopShow(0);
        videoMonitor.detachCamera();
        byte[] commandBytes = CameraCommands.buildPlaybackCommand((byte) 2,
                fileName, (int) seekOffset, (byte) 1, (byte) 1);
        session.sendIOCtrlToChannel(0, 61441, commandBytes);
        playMode = 2;
    }

    public final void releaseAll() {
        releaseSession();
        // shutdown stops new runs of the three scheduled tasks; a run already in progress can
        // finish.
        if (!scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        // Clears the shared session and camera so a later launch creates a fresh StreamClient in
        // initData.
        ChairApplication.setSessionAndCamera(null, null);
    }

    /**
     * Runs every 50 ms on the scheduler thread, sharing that thread with the heartbeat and refresh
     * tasks, so a slow blur delays them.
     */
    private void captureVideoFrame() {
        if (videoMonitor == null)
            return;
        if (playerBackground == null)
            return;
        if (videoMonitor.isSurfaceReady() && playerBackground != null) {
            if (!exiting) {
                // 截取当前帧，处理后作为背景显示
                Bitmap bitmap = videoMonitor.getBitmap();
                if (bitmap == null) {
                    return;
                }
                // blankj fastBlur scales the frame to half size and blurs with radius 10. The
                // result is posted as message 768 because the ImageView may only be set on the
                // main thread.
                Bitmap bitmap1 = ImageUtils.fastBlur(bitmap, 0.5f, 10);
                if (bitmap1 == null) {
                    return;
                }
                Message msg = new Message();
                msg.what = 768;
                msg.obj = bitmap1;
                handler.sendMessage(msg);
            }
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.chair_activity_playback;
    }

    @Override
    public void initData() {
        super.initData();
        // 从本地存储获取当前用户的唯一标识
        userUid = SpUtils.getString(this, "USERUID");
        Bundle extras = getIntent().getExtras();
        // Prefers the session and camera already held by ChairApplication; otherwise it takes the
        // intent extra and a new StreamClient. It then stores both back so other screens share
        // them.
        if ((camera = ChairApplication.getCamera()) == null) {
            camera = extras.getParcelable("camera");
        }
        if ((session = ChairApplication.getSession()) == null) {
            session = new StreamClient();
        }
        ChairApplication.setSessionAndCamera(session, camera);
        deviceUid = camera.getDeviceNickname();

        // 定时发送心跳、刷新事件数据和截屏
        scheduler.scheduleAtFixedRate(this::sendHeartbeat, 1, 5, TimeUnit.SECONDS);
        // Each task first runs one unit after scheduling: the heartbeat after 1 s then every 5 s,
        // the refresh after 1 min then each minute.
        scheduler.scheduleAtFixedRate(this::periodicKeepAlive, 1, 1, TimeUnit.MINUTES);
        // 定时抓取视频帧
        scheduler.scheduleAtFixedRate(this::captureVideoFrame, 1, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarColor(R.color.basis_black)
                .statusBarDarkFont(false).navigationBarColor(R.color.basis_black).navigationBarDarkIcon(false).init();
    }

    @Override
    public void initView() {
        super.initView();

        LinearLayout dateHeadLayout = findViewById(R.id.title_layout_calendar);
        ImageView dateArrowIcon = findViewById(R.id.title_iv_calendar_arrow);
        TextView dateTitleText = findViewById(R.id.title_tv_calendar);
        RelativeLayout footerLayout = findViewById(R.id.proLoadingLayout);
        ConstraintLayout statusMaskView = findViewById(R.id.viewStatusLayout);
        ConstraintLayout videoContainer = findViewById(R.id.video_window);
        VideoLineBar videoLineBar = findViewById(R.id.videoLineBar);
        eventRecycler = findViewById(R.id.rv_video_event);

        // 播放控制面板
        playbackController = new PlaybackPanel(this,
                eventListener);
        // The panel wires its date header, time line and footer views before bindViews runs.
        // Playback methods need playbackController, videoMonitor and eventAdapter, so initView
        // must finish before any of them is called.
        playbackController.initDateBar(dateHeadLayout, dateArrowIcon, dateTitleText);
        playbackController.bindVideoLineBar(videoLineBar);
        playbackController.initViews(footerLayout, statusMaskView, videoContainer);
        bindViews();
        setupEventList();

        setClickViews(R.id.title_iv_back, R.id.title_layout_calendar);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.title_iv_back) {
            onBackPressed();
        } else if (id == R.id.title_layout_calendar) {
            playbackController.showCalendar();
        }
    }

    /**
     * 发送回放控制指令并标记界面已停止
     */
    @Override
    public void onSessionReady() {
        // Sends the pause-style playback command, then sets stopped so onResume reconnects and the
        // periodic refresh is skipped meanwhile.
        requestPlayback();
        stopped = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // exiting stops frame captures and blurred-background updates and suppresses the
        // no-records status from message 1.
        exiting = true;
        ActivityNavigator.finish(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages, including the 500 ms delayed resume posted from message 514, so
        // nothing touches views after destroy.
        handler.removeCallbacksAndMessages(null);
        playbackController.dismissCalendar();
        playbackController.cancelProgress();
        handler.removeCallbacksAndMessages(null);
        // Clearing running stops the per-minute refresh and message 7 from sending more requests.
        running = false;
        // Teardown runs on a new thread so the disconnect and stop calls stay off the main thread.
        new Thread(this::releaseAll).start();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back after onSessionReady: when no seek is pending, autoPlaying makes the next
        // event load jump back to currentTime. The device is then queried again to reconnect.
        if (stopped) {
            stopped = false;
            // 没有待跳转的播放时，恢复后自动播放
            if (!pendingSeek) {
                autoPlaying = true;
            }
            queryDeviceStatus();
        } else {
            // currentTime stays 0 until a frame header or seek sets it, so a first resume starts
            // the full connect path. A pending seek instead re-checks the device and replays the
            // seek.
            if (currentTime <= 0) {
                queryDeviceStatus();
            } else if (pendingSeek) {
                // onResume时还有待跳转的指令未执行
                DeviceApi.sendKeepAlive(context, deviceUid, this::resumeAfterReconnect);
            }
        }
    }

    public final void resumeAfterReconnect(int bindState) {
        if (1 == bindState) {
            // Seeks again to the saved position with the drag status. Any other bindState shows
            // offline.
            seekPlayback(currentTime, fileName, seekOffset, true);
        } else {
            playbackController.updateStatus(PlaybackStatus.FLAG_OFFLINE);
        }
    }

    /**
     * Runs on the main looper and always returns false. While the panel shows no SD card, every
     * message is ignored, including frame updates and blurred backgrounds.
     */
    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (PlaybackStatus.FLAG_NO_SD_CARD == playbackController.getStatus()) {
                return false;
            }
            switch (msg.what) {
                case 1:
                    if (!exiting) {
                        playbackController.updateStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    }
                    break;
                case 2:
                    playbackController.updateStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    break;
                case 3:
                    playbackController.updateStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    break;
                case 5:
                    playbackController.updateStatus(PlaybackStatus.FLAG_RECORDING);
                    break;
                case 7:
                    // Clears the refresh flag and, while the session is running, sends another 512
                    // request at once.
                    pendingFrameRequest = false;
                    if (running) {
                        sendKeepAliveNow();
                    }
                    break;
                case 257:
                    // 没有录像数据
                    playbackController.updateStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    // After marking no records, a playback command with the pause byte is sent at
                    // the current fileName and seekOffset.
                    requestPlayback();
                    break;
                case 258:
                    // 没有SD卡
                    playbackController.updateStatus(PlaybackStatus.FLAG_NO_SD_CARD);
                    break;
                case 259:
                    // 设备离线
                    playbackController.updateStatus(PlaybackStatus.FLAG_OFFLINE);
                    break;
                case 260:
                    // 设备连接错误
                    playbackController.updateStatus(PlaybackStatus.FLAG_DISCONNECTED);
                    break;
                case 513:
                    // 数据库查询
                    loadingEvents = false;
                    List<VideoEvent2> queryResult = VideoEventStore.getInstance().queryEvents(userUid, deviceUid);
                    // Branch order matters. A periodic refresh reloads without redrawing the time
                    // line. A pending seek after a known time redraws it. A resume with
                    // autoPlaying reloads, then seeks back to where playback stood. Any other case
                    // redraws.
                    if (pendingFrameRequest) {
                        loadEvents(queryResult, false);
                        pendingFrameRequest = false;
                    } else if (currentTime > 0 && pendingSeek) {
                        loadEvents(queryResult, true);
                    } else if (autoPlaying) {
                        // 自动播放时，跳转到当前时间
                        loadEvents(queryResult, false);
                        seekPlayback(currentTime, fileName, seekOffset, true);
                    } else {
                        loadEvents(queryResult, true);
                    }
                    LogUtils2.debugTagged("删除", "删除之前,事件总数 = "+queryResult.size());
                    break;
                case 514:
                    // 成功收到录像数据帧头信息，通知渲染时间轴等
                    boolean isIFrame = msg.getData().getBoolean("isIFrame");
                    // 在接收到第一个关键帧时更新播放状态
                    if (isIFrame && iFrameReceived) {
                        iFrameReceived = false;
                        playbackController.updateStatus(PlaybackStatus.FLAG_SUCCESSFUL);
                    }

                    // 更新时间轴+事件高亮
                    playbackController.setPlaybackTarget(currentTime, fileName, seekOffset, 1);

                    // 自动播放时，500ms 后重新发送回放控制指令并显示暂停状态
                    if (autoPlaying) {
                        autoPlaying = false;
                        handler.postDelayed(() -> {
                            resumePlayback();
                            playbackController.updateStatus(PlaybackStatus.FLAG_PAUSE);
                        }, 500);
                    }
                    break;
                case 768:
                    // Returning here skips the bitmap; any blur already produced is dropped.
                    if ((playerBackground == null) || exiting) {
                        return false;
                    }
                    Bitmap bitmap = (Bitmap) msg.obj;
                    playerBackground.setImageBitmap(bitmap);
                    break;
                case 769:
                    // 发送命令Msg = 61441，根据回调status切换播放模式
                    if (msg.getData().getBoolean("SendIOCtrl")) {
                        // After a seek (playMode 1), a successful send reattaches the monitor,
                        // starts display and phone audio, and lets frame headers update the time
                        // line. After requestPlayback (playMode 2), frames stay ignored and the
                        // status shows paused. A failed send changes nothing.
                        if (playMode == 3 || playMode == 1) {
                            videoMonitor.detachCamera();
                            videoMonitor.attachCamera(session, 0);
                            session.startShow(0, false, false, false);
                            session.startSoundToPhone(0,true);
                            frameReady = true;
                            playbackController.updateStatus(PlaybackStatus.FLAG_SUCCESSFUL);
                        } else if (playMode == 2) {
                            frameReady = false;
                            playbackController.updateStatus(PlaybackStatus.FLAG_PAUSE);
                        }
                    }
                    break;
                case 770:
                    //需要考虑没有配置,
                    String s = msg.getData().getString("IOCtrlData");
                    if (JsonUtil.isJsonString(s)) {
                        // Only replies containing a main resolution key resize the player. For
                        // example, width "1920" and height "1080" give the ratio string
                        // "W,1920:1080" for the video view.
                        if (s.contains("resolution_main_width") || s.contains("resolution_main_height")) {
                            ChairResolutionBean resolutionBean=GsonUtils.fromJson(s, ChairResolutionBean.class);
                            ConstraintSet constraintSet=new ConstraintSet();
                            constraintSet.clone(videoPlayerLayout);
                            constraintSet.setDimensionRatio(R.id.video_player,"W,"+resolutionBean.getMainWidth()+":"+resolutionBean.getMainHeight());
                            constraintSet.applyTo(videoPlayerLayout);
                            // The width and height are each applied to the monitor only when
                            // present; parseInt throws if the text is not a number.
                            if (!TextUtils.isEmpty(resolutionBean.getMainWidth())) {
                                videoMonitor.setVideoWidth(Integer.parseInt(resolutionBean.getMainWidth()));
                            }
                            if (!TextUtils.isEmpty(resolutionBean.getMainHeight())) {
                                videoMonitor.setVideoHeight(Integer.parseInt(resolutionBean.getMainHeight()));
                            }
                        }
                    }
                default:
                    break;
            }
            return false;
        }

    };
    public final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);

    public final void connectSession() {
        if (camera != null && session != null) {
            running = true;
            iFrameReceived = true;
            playbackController.updateStatus(PlaybackStatus.FLAG_LOADING);
            // The alive timeout is set globally before connecting. The listener is added before
            // connect so the status-2 callback that sends the check command is not missed.
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            session.addStatusListener(frameCallback);
            session.connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            session.startStream(0);
            session.startShow(0, false, false, false);
            session.startSoundToPhone(0,false);
            if (videoMonitor != null) {
                videoMonitor.detachCamera();
                videoMonitor.attachCamera(session, 0);
            }
            // Set right after the connect calls return, without waiting for the status-2 callback,
            // so heartbeats start on the next 5 s tick.
            sessionAlive = true;
        }
    }

    public final void seekPlayback(long startTime, String videoFileName, long offset, boolean byDrag) {
        // A start time of 0 or less is ignored, which covers clicks before any events or time are
        // known.
        if (startTime <= 0) {
            return;
        }
        // A drag-loading status is kept as it is, so a normal seek during a drag does not replace
        // it.
        if (playbackController.getStatus() != PlaybackStatus.FLAG_LOADING_BY_DRAG) {
            if (byDrag) {
                playbackController.updateStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG);
            } else {
                playbackController.updateStatus(PlaybackStatus.FLAG_LOADING);
            }
        }
        // pendingSeek stays true until resumePlayback, so onResume and message 513 treat the seek
        // as still pending.
        pendingSeek = true;
        iFrameReceived = true;
        frameReady = false;
        session.startSoundToPhone(0,false);
        session.stopShow(0);
        videoMonitor.detachCamera();
        // 为渲染准备信息
        fileName = videoFileName;
        seekOffset = offset;
        currentTime = startTime;
        playbackController.setPlaybackTarget(currentTime, fileName, seekOffset, 1);

        // The offset is cut to int seconds for the command; the last byte 0 marks a play request,
        // against 1 in requestPlayback.
        int seekSeconds = (int) seekOffset;
        // 开始文件回传
        byte[] commandBytes = CameraCommands.buildPlaybackCommand((byte) 2,
                fileName, seekSeconds, (byte) 1, (byte) 0);
        session.sendIOCtrlToChannel(0, 61441, commandBytes);
        playMode = 1;
    }

    /**
     * Both times are formatted as yyyy-MM-dd strings and compared. For example, an event at 23:59
     * on the chosen day matches, while one at 00:00 the next day does not. Null or empty input
     * gives an empty list.
     */
    public final List<VideoEvent> filterEventsByDay(List<VideoEvent> allEvents, long dayMillis) {
        List<VideoEvent> list = new ArrayList<>();
        if (allEvents != null && allEvents.size() > 0) {
            for (int i = 0; i < allEvents.size(); i++) {
                // The selected-day string does not depend on i but is rebuilt on each pass.
                String selectTime = VideoLineDateUtils.long2StringTime(dayMillis, "yyyy-MM-dd");
                String queryTime = VideoLineDateUtils.long2StringTime(allEvents.get(i).getStartTimeMillis(), "yyyy-MM-dd");
                if (selectTime.equals(queryTime)) {
                    list.add(allEvents.get(i));
                }
            }
        }
        return list;
    }

    public final void loadEvents(List<VideoEvent2> queryResult, boolean updateTimeline) {
        if (queryResult != null && queryResult.size() > 0) {
            // The time-zone offset in hours comes from the first stored event and is applied to
            // every later frame timestamp.
            timeZoneOffset = queryResult.get(0).getGmZone();
            // The rebuild holds the same lock as the frame-header lookup, so the callback thread
            // never sees a half-filled list.
            synchronized (videoInfos) {
            if (videoInfos != null) videoInfos.clear();
            if (allEvents != null) allEvents.clear();
            for (int i = 0; i < queryResult.size(); i++) {
                VideoEvent2 item = queryResult.get(i);
                VideoInfo videoInfo = new VideoInfo(item);
                if (videoInfos != null) videoInfos.add(videoInfo);

                // 记录事件配置
                if (item.getEatStart() > 0 && item.getEatEnd() > 0) {
                    VideoEvent eventInfo = new VideoEvent(item);
                    if (allEvents != null) allEvents.add(eventInfo);
                }
            }
            }

            // 选中的日期
            int[] dates = playbackController.getDate();
            // Builds the panel's chosen day from its year, 1-based month and day array. Month 3
            // becomes Calendar.MONTH 2, and the hour comes from the current time.
            Calendar that = Calendar.getInstance();
            that.setTime(new Date(System.currentTimeMillis()));
            that.set(Calendar.YEAR, dates[0]);
            that.set(Calendar.MONTH, dates[1] - 1);
            that.set(Calendar.DAY_OF_MONTH, dates[2]);
            long selectedTime = that.getTimeInMillis();
            dayEvents = filterEventsByDay(allEvents, selectedTime);
            showEventsInList(dayEvents);
        }
        // 更新时间轴
        playbackController.setVideoData(videoInfos, allEvents, updateTimeline);
    }

    /**
     * An empty or null list clears the adapter by passing null.
     */
    public final void showEventsInList(List<VideoEvent> events) {
        if (events != null && events.size() > 0) {
            eventAdapter.setNewData(events);
        } else {
            eventAdapter.setNewData(null);
        }
    }

    /**
     * Clears the pending seek before sending the pause-style command, so a later resume does not
     * replay the old seek.
     */
    private void resumePlayback() {
        pendingSeek = false;
        requestPlayback();
    }

    /**
     * 绑定 findViewById 视频播放器根容器和视频显示视图
     */
    private void bindViews() {
        videoPlayerLayout = findViewById(R.id.videoPlayerLayout);
        videoMonitor = findViewById(R.id.video_player);
        playerBackground = findViewById(R.id.video_player_bg);
    }

    /**
     * 设置事件列表配置
     */
    public final void setupEventList() {
        // The event list runs horizontally. The 8, 17 and 27 dp values are converted to pixels and
        // handed to SpacingItemDecoration.
        eventRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        int spLine8 = ScreenUtils.dpToPx(context, 8f);
        int spLeft8 = ScreenUtils.dpToPx(context, 17f);
        int spRight8 = ScreenUtils.dpToPx(context, 27f);
        eventRecycler.addItemDecoration(new SpacingItemDecoration(spLine8, spLine8, spLeft8, spRight8, spLeft8, spRight8, false));
        eventAdapter = new PlaybackEventAdapter(context, allEvents);
        eventAdapter.setOnItemClickListener(this::onEventClicked);
        eventRecycler.setAdapter(eventAdapter);
        // Any scroll movement sets scrolling, and it is cleared only once the list comes to rest.
        eventRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolling = true;
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                }
            }
        });
    }

    /**
     * 点击事件列表项，跳转到该事件播放
     */
    public final void onEventClicked(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes the adapter's current data, which is the day-filtered list set by
        // showEventsInList.
        VideoEvent item = eventAdapter.getData().get(position);
        // 跳转视频播放
        seekPlayback(item.getStartTimeMillis(), item.getFileName(), item.getTimeOffset(), false);
        ToastUtil.showTop(this, StringUtils.getString(R.string.baby_playback_select_tips));
    }

    /**
     * 向设备通道0发送512指令
     */
    public final void sendKeepAliveNow() {
        // The field is read once into a local, so the null check and the send use the same
        // reference even if releaseSession runs on another thread.
        StreamClient streamClient = session;
        if (streamClient != null) {
            // Sends command type 512 with one zero byte on channel 0. It is sent on connect, by
            // the per-minute refresh and by message 7.
            streamClient.sendIOCtrlToChannel(0, 512, new byte[]{0});
        }
    }
}
