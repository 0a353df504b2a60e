/*
 * Plays back a recorded event video from a networked camera and lists the device's events beside
 * it, with edit-mode deletion, swipe deletion and download of the clip to local storage. The
 * camera object arrives through a sticky EventBus event, and initView either reuses its live
 * session or connects it. Each playback action builds a command from videoFileName and a seconds
 * offset (seek-bar frames divided by fps) and sends it through CameraCommands. Camera callbacks
 * hand their work to a main-looper Handler as numbered messages, and that Handler updates the
 * player, the layouts and the shared playback flags. Events are fetched from the server and
 * filtered into one list shared by two scroll-linked adapters, and every successful deletion
 * fetches the list again.
 */
package com.landador.obvera.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.core.BasePopupView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.widget.popupwindow.DeviceVideoDownloadProgressPopupView;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.landador.obvera.R;
import com.bridarex.device.data.MessageType;
import com.landador.obvera.bean.MessageEventsBean;
import com.landador.obvera.widget.msgVideoPlayer.MessageVideoPlayer;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.adapter.BabyMessageAdapter;
import app.adapter.BabyMessageTimelineAdapter;

import command.CameraCommands;

import app.config.AppConstants;
import app.config.ServerConfig;

import ui.common.SpacingItemDecoration;

import app.reminder.KeyValueMarked;
import app.reminder.KeyValueRecord;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import com.bridarex.baselib.util.DeviceRequestParams;

import app.permission.PermissionHelper;

import player.OnControlListener;

import com.lxj.xpopup.interfaces.SimpleCallback;

import refresh.LoadMoreListener;


import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

/**
 * Serves as the timeline adapter's check listener, the message adapter's long-click listener and
 * an item-touch listener on the message list, so selection, edit mode and swipe handling all come
 * back into this activity.
 */
public class BabyMessageDetailActivity extends BaseActivity2 implements BabyMessageTimelineAdapter.OnItemCheckedListener, BabyMessageAdapter.OnItemLongClickListener, RecyclerView.OnItemTouchListener {
    private TitleLayout titleLayout;//标题栏布局
    private SmartRefreshLayout refreshLayout;//列表下拉刷新控件
    private SwipeRecyclerView messageRecyclerView;//报警消息内容列表
    private RecyclerView timeLineRecyclerView;//报警消息时间线列表
    private MessageVideoPlayer videoPlayer;
    private BabyMessageAdapter messageAdapter;
    private BabyMessageTimelineAdapter timelineAdapter;
    /**
     * Filtered view of allEvents that both adapters were constructed with. filterEvents clears and
     * refills this same instance rather than replacing it, so the adapters keep seeing it, and
     * every structural change must be followed by adapter notifications.
     */
    private final List<MessageEventsBean.DataBean> events = new ArrayList<>();//报警消息实际数据
    /**
     * Full result of the last successful fetch; its contents are replaced on each fetch and events
     * is rebuilt from it.
     */
    List<MessageEventsBean.DataBean> allEvents = new ArrayList <>();//报警消息数据
    private String deviceId = "";//设备id
    private String eventTypeFilter = "";//消息类型过滤
    private String eventType = "";//消息类型
    private String eventTime = "";//消息发生时间
    /**
     * Name of the clip that every playback, pause, download and release command refers to. It
     * stays "" until parseIntent, an item click or a deletion sets it from an event name.
     */
    private String videoFileName = "";//事件视频文件名
    /**
     * Last "type" string parsed from device control data. It is never cleared, so once set and
     * with no frame info received, showDownloadPopup refuses to start a download.
     */
    private String ctrlType;//设备回传的控制类型
    /**
     * Set when a frame-info message (4) arrives and cleared by the not-found, read-error and
     * processing messages; downloads are only offered while it is true.
     */
    private boolean playbackStarted = false;//已收到回放帧信息
    /**
     * Set when playback reaches the end or after a deleted clip is replaced; onPlay then sends a
     * fresh play command instead of just marking the player as playing.
     */
    private boolean playStopped = false;//播放已停止，需要重新发送播放指令
    private int permissionStatus;//父母权限 0否
    /**
     * Seek-bar position in frames, kept current by the seek-bar listener; commands divide it by
     * fps, so 300 at 25 fps asks for 12 seconds.
     */
    private int seekProgress;//播放进度
    private ConstraintLayout offlineLayout;//设备离线/视频处理中提示布局
    /**
     * Gates item clicks, downloads and the loading spinner; set by the channel, video-data and
     * offline messages.
     */
    private boolean deviceOnline;//设备在线状态：true在线，false离线
    private RelativeLayout contentLayout;//监控内容布局
    private String totalTimeText;// 视频总时长
    private ImageView deviceStateIv;// 设备状态图标
    private ImageView backStateIv;// 全屏返回键
    private TextView deviceStateTv;//设备状态提示
    private int babyVoicePermission; // 语音对讲权限
    private RelativeLayout menuLayout;//底部工具栏
    private TextView allSelectTv;//底部工具栏全选
    private TextView deleteTv;//底部工具栏删除
    /**
     * Built by the delete button and read again in the deleteEvents success callback to find the
     * rows to remove.
     */
    private List<String> deleteIds;//需要删除的ID集合
    /**
     * True while the bottom edit toolbar is showing; a long press only enters edit mode when it is
     * false.
     */
    private boolean menuShown;//底部工具栏显示
    /**
     * X of the last ACTION_DOWN on the message list, compared on ACTION_MOVE to detect a left
     * swipe.
     */
    private int touchDownX = 0;//手指按下时的横坐标
    /**
     * Only assigned in receiveCameraObject; until then no connection, playback or download work
     * happens.
     */
    private MyCamera myCamera;
    private BasePopupView downloadPopup; //文件下载进度弹窗
    /**
     * Created on first use in showDownloadPopup; runs the start and stop recording calls off the
     * main thread.
     */
    private TaskExecutor taskExecutor;

    /*** 进度条进度改变事件 **/
    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Stores every progress change, user-made or not, so seekProgress follows both dragging
        // and the positions the frame-info messages set.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            seekProgress = progress;
        }

        // Dragging starts by sending a command at the current offset with a final argument of 1,
        // the same form onPause sends, then marks the player idle and stops phone audio.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            byte[] result0 = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (seekBar.getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 1);
            if (myCamera != null) {
                CameraCommands.sendCommand(myCamera, result0);
                videoPlayer.setVideoPlaying(false);
                myCamera.TK_stopSoundToPhone(0);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (myCamera == null) {
                return;
            }
            // A drop short of the end builds a play command for the new offset (progress 300 at 25
            // fps gives 12) and posts it as message 265 after 300 ms, where the handler sends it
            // and resumes the player.
            if (seekBar.getProgress() != seekBar.getMax()) {
                byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (seekBar.getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 0);
                Bundle bundle = new Bundle();
                bundle.putByteArray("bytes", result);
                Message message = handler.obtainMessage();
                message.what = 265;
                message.setData(bundle);
                handler.sendMessageDelayed(message, 300);
            } else {
                myCamera.TK_stopSoundToPhone(0);
                videoPlayer.setVideoPlaying(false);
                replayPending = true;
                playStopped = true;
                playbackEnded = true;
                if (!TextUtils.isEmpty(totalTimeText)) {
                    videoPlayer.setCurTime(totalTimeText);
                }
                videoPlayer.setProgressTimerEnabled(false);
            }

        }

    };
    /**
     * Receives player control events; each play or pause sends a command for videoFileName and
     * keeps the playback flags in step with the player.
     */
    private final OnControlListener controlListener = new OnControlListener() {


        // The toggled value goes through applyAudioState, which forces audioEnabled back to true
        // when both permission values are non-zero, though the camera and icon still follow the
        // toggled value.
        @Override
        public void onAudioSwitch() {
            audioEnabled = !audioEnabled;
            applyAudioState(audioEnabled);
            updatePlayerSound(audioEnabled);
        }

        // Clearing resumeAtSavedProgress lets frame-info messages update the seek bar again, and
        // the immersion bar is reapplied for the new orientation.
        @Override
        public void onFullScreen(boolean isFullScreen) {
            if (isFullScreen) {
                setLandscape();
            } else {
                setPortrait();
            }
            resumeAtSavedProgress = false;
            initImmersionBar();
        }

        // Chooses the start offset in order: the saved seekProgress after a download, offset 0
        // after playback ended (only when playStopped is set), otherwise the current seek-bar
        // position. Every branch sets awaitingVideo so the next video packet posts message 3.
        @Override
        public void onPlay() {
            if (myCamera != null) {
                if (!playStopped) {
                    if (resumeAtSavedProgress) {
                        resumeAtSavedProgress = false;
                        byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (seekProgress / videoPlayer.getFps()), (byte) 1, (byte) 0);
                        CameraCommands.sendCommand(myCamera, result);
                    } else {
                        byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 0);
                        CameraCommands.sendCommand(myCamera, result);
                    }
                    awaitingVideo = true;
                    videoPlayer.setVideoPlaying(true);
                } else {
                    playStopped = false;
                    if (resumeAtSavedProgress) {
                        resumeAtSavedProgress = false;
                        byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (seekProgress / videoPlayer.getFps()), (byte) 1, (byte) 0);
                        CameraCommands.sendCommand(myCamera, result);
                    } else if (playbackEnded) {
                        byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) 0, (byte) 1, (byte) 0);
                        CameraCommands.sendCommand(myCamera, result);
                        playbackEnded = false;
                    } else {
                        byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 0);
                        CameraCommands.sendCommand(myCamera, result);
                    }
                    awaitingVideo = true;
                }
                applyAudioState(audioEnabled);
                // Message 1 swaps the offline layout for the player and starts the loading
                // indicator; the frame listener is registered again because finishDownload
                // unregisters it.
                handler.sendEmptyMessage(1);
                myCamera.TK_registerFrameInfoListener(frameInfoListener);
            }
        }

        public void onStop() {

        }

        // Pauses at the current seek-bar offset using the final argument 1, and clears
        // resumeAtSavedProgress so later frame info updates the seek bar.
        @Override
        public void onPause() {
            resumeAtSavedProgress = false;
            byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 1);
            if (myCamera != null) {
                CameraCommands.sendCommand(myCamera, result);
                videoPlayer.setVideoPlaying(false);
                myCamera.TK_stopSoundToPhone(0);
            }
        }
    };
    /**
     * Index into events of the selected clip, set by parseIntent, item clicks and deletions.
     */
    private int currentPosition;
    /**
     * Set by onRestart when it reconnects; messages 1 and 259 clear it, and while set they skip
     * the loading indicator and the automatic resume at the current position.
     */
    private boolean reconnecting;
    /**
     * Bridges the refresh layout to onRefresh; initRefreshLayout registers it through a method
     * reference.
     */
    private final LoadMoreListener refreshListener = refreshEventArg -> onRefresh(refreshEventArg);
    /**
     * Closes any open swipe menu as soon as the message list scrolls.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            SwipeRecyclerView swipeRecyclerView = (SwipeRecyclerView) recyclerView;
            swipeRecyclerView.smoothCloseMenu();
        }
    };
    /**
     * Player height in dp: screen width in dp times 9/16 with integer division, so a 360 dp wide
     * screen gives 202.
     */
    private int playerHeight;//播放区域高度
    /**
     * Set once in initView and cleared by enableInitialSound, so audio is forced on only at the
     * first resume.
     */
    private boolean pendingInitialSound;//首次恢复时开启声音
    /**
     * One-shot latch: commands set it, and the first video packet afterwards clears it and posts
     * message 3, so each command produces a single load-finished update.
     */
    private boolean awaitingVideo = true;//等待视频数据
    /**
     * When message 3 finds it set, it clears it and marks the player as playing unless the seek
     * bar sits at its maximum.
     */
    private boolean replayPending = true;//视频数据到达后恢复播放状态
    private boolean playbackEnded = false;//播放已结束
    private boolean videoProcessing;//视频文件处理中
    private String snapshotPath;//全屏截屏地址
    private boolean audioEnabled = true;//音频播放状态
    private String downloadPath;//播放下载地址

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as the duration argument to both recording
     * calls; the product fits in an int.
     */
    private static final long RECORD_MAX_DURATION = 24 * 60 * 60 * 1000; // 一天的毫秒数
    private int itemHeight, itemSpacing;
    /**
     * Set after a successful download; while true, frame info only updates the seek bar when the
     * player is playing, and the next play resumes from seekProgress.
     */
    private boolean resumeAtSavedProgress = false;// 从保存的进度继续播放
    /**
     * All UI updates triggered by camera callbacks run here on the main thread; returning false
     * lets the Handler's own handleMessage run as well.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Shows the player; the loading indicator starts only when the device is online and
            // this is not a reconnect after onRestart.
            if (msg.what == 1) {//开始播放
                offlineLayout.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                if (!reconnecting && deviceOnline){
                    videoPlayer.startLoading();
                }
                reconnecting = false;
            } else if (msg.what == 259) {//通道连接成功
                if (myCamera != null) {
                    myCamera.TK_registerFrameInfoListener(frameInfoListener);
                    myCamera.TK_registerIOTCListener(iotcListener);
                    myCamera.TK_registerVideoDataListeners(videoDataListener);
                    CameraCommands.sendCommand(myCamera, "suspend");
                    if (videoPlayer.getSeekBar().getProgress() > 0 && !reconnecting) {
                        byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 0);
                        CameraCommands.sendCommand(myCamera, result);
                        applyAudioState(audioEnabled);
                    }

                }
                reconnecting = false;
                awaitingVideo = true;
                deviceOnline = true;
            } else if (msg.what == 2) {//连接失败
                deviceOnline = false;
                videoPlayer.showLoadFail();
                videoPlayer.setProgressTimerEnabled(false);
            } else if (msg.what == 8) {//设备不在线
                offlineLayout.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                deviceOnline = false;
                deviceStateIv.setImageResource(R.drawable.device_offline);
                deviceStateTv.setText(getResources().getString(R.string.baby_offline));
                videoPlayer.setProgressTimerEnabled(false);
            } else if (msg.what == 3) {//收到视频数据
                videoPlayer.onLoadFinished();
                if (playbackStarted) {
                    offlineLayout.setVisibility(View.GONE);
                    videoPlayer.setVisibility(View.VISIBLE);
                }
                deviceOnline = true;
                if (replayPending) {
                    replayPending = false;
                    if (videoPlayer.getSeekBar().getProgress() != videoPlayer.getSeekBar().getMax()) {
                        videoPlayer.setVideoPlaying(true);
                    }
                }
            } else if (msg.what == 4) {//设备推送录像视频帧信息
                videoProcessing = false;
                offlineLayout.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                backStateIv.setVisibility(View.GONE);
                int codec_id = msg.getData().getInt("codec_id");
                int flags = msg.getData().getInt("flags");
                int cam_index = msg.getData().getInt("cam_index");
                int onlineNum = msg.getData().getInt("onlineNum");
                int alarm_flag = msg.getData().getInt("alarm_flag");
                int reserve1 = msg.getData().getInt("reserve1");
                int reserve2 = msg.getData().getInt("reserve2");
                int timestamp = msg.getData().getInt("timestamp");
                int resolution = msg.getData().getInt("resolution");
                int fps = msg.getData().getInt("fps");
                int frameNO = msg.getData().getInt("frameNO");
                int totalFrm = msg.getData().getInt("totalFrm");
                // Integer division runs before the multiply: 251 frames at 25 fps gives 10, so
                // 10000 ms.
                long totalTime = totalFrm / fps * 1000L;
                totalTimeText = com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(totalTime);
                playbackStarted = true;
                // Treats the last two frames as the end: 248 of 250 stops audio and sets the flags
                // that make the next play start from 0.
                if (frameNO + 2 >= totalFrm) {
                    if (myCamera != null) {
                        myCamera.TK_stopSoundToPhone(0);
                    }
                    videoPlayer.setVideoPlaying(false);
                    replayPending = true;
                    playStopped = true;
                    playbackEnded = true;
                }
                //下载
                if (downloading) {
                    // During a download, the frame number is saved under "downBefore", the popup
                    // shows progress, and the download finishes once within five frames of the end
                    // (245 of 250).
                    SpUtils.putInt(mActivity, "downBefore", frameNO);
                    videoPlayer.setVideoPlaying(false);
                    onDownloadProgress(frameNO, totalFrm);
                    if (frameNO + 5 >= totalFrm) {
                        finishDownload(false);
                    }
                } else if (!resumeAtSavedProgress) {
                    videoPlayer.setFps(fps);
                    videoPlayer.setPlayProgress(frameNO);
                    videoPlayer.setMaxPlayProgress(totalFrm);
                    videoPlayer.setCurTime(com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(frameNO / fps * 1000L));
                    videoPlayer.setTotalTime(com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(totalTime));
                } else if (videoPlayer.isVideoPlaying()) {
                    videoPlayer.setFps(fps);
                    videoPlayer.setPlayProgress(frameNO);
                    videoPlayer.setMaxPlayProgress(totalFrm);
                    videoPlayer.setCurTime(com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(frameNO / fps * 1000L));
                    videoPlayer.setTotalTime(com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(totalTime));
                }
            } else if (msg.what == 256) {//录像视频文件不存在
                playbackStarted = false;
                ToastUtil.show(mActivity, getResources().getString(R.string.playback_video_file_not_found));
                videoPlayer.showLoadFail();
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setProgressTimerEnabled(false);
            } else if (msg.what == 257) {//录像视频读取失败
                playbackStarted = false;
                ToastUtil.show(mActivity, getResources().getString(R.string.playback_video_read_error));
                videoPlayer.showLoadFail();
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setProgressTimerEnabled(false);
            } else if (msg.what == 258) {//录像视频文件处理中
                videoProcessing = true;
                offlineLayout.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                deviceStateIv.setImageResource(R.drawable.camera_video_processing);
                deviceStateTv.setText(getResources().getString(R.string.baby_video_processing));
                playbackStarted = false;
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setProgressTimerEnabled(false);
                if (videoPlayer.isFullScreen()) {
                    backStateIv.setVisibility(View.VISIBLE);
                } else {
                    backStateIv.setVisibility(View.GONE);
                }
            } else if (msg.what == 5 || msg.what == 6) {
                //通知结束，删除倒序计时
                handler.removeMessages(7);
            } else if (msg.what == 7) {//向设备发送事件文件指令，倒计时重发
                // Countdown step: sends a command of kind 10 for the file in msg.obj, then
                // reschedules itself ten seconds later with one second fewer. Starting at 3 sends
                // at 0 s, 10 s and 20 s and then stops; messages 5 and 6 remove every pending
                // step.
                String actionName = (String) msg.obj;
                int second = msg.arg1 - 1;
                byte[] result = CameraCommands.buildCommand((byte) 10, actionName, (byte) 0, (byte) 1, (byte) 1);
                if (myCamera != null) {
                    CameraCommands.sendCommand(myCamera, result);
                }
                scheduleCountdown(actionName, second, false);
            } else if (msg.what == 260) {//重新开始播放

                // Posted by receiveFrameInfo while the clip is processing; a decoded frame
                // arriving first removes it.
                restartPlayback();

            } else if (msg.what == 263) {//恢复长按事件

                // Restores the long-press listener that onInterceptTouchEvent removes during a
                // left swipe.
                messageAdapter.setCommonOnLongItemClickListener(BabyMessageDetailActivity.this);

            } else if (msg.what == 265) { // 视频拖动重新播放

                // Sends the play command built in onStopTrackingTouch; playbackEnded is cleared
                // because the user chose a position before the end.
                Bundle bundle = msg.getData();
                byte[] send = bundle.getByteArray("bytes");
                CameraCommands.sendCommand(myCamera, send);
                awaitingVideo = true;
                videoPlayer.setVideoPlaying(true);
                applyAudioState(audioEnabled);
                handler.sendEmptyMessage(1);
                playbackEnded = false;
            }
            return false;
        }
    });
    private final InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            // Maps channel result codes to handler messages: 6 or 11 post 2, 8 posts 8, 1 or 3
            // post 1, 2 posts 259, and any other code is ignored.
            if (resultCode == 6 || resultCode == 11) {
                handler.sendEmptyMessage(2);
            } else if (resultCode == 8) {
                handler.sendEmptyMessage(8);
            } else if (resultCode == 1 || resultCode == 3) {
                handler.sendEmptyMessage(1);
            } else if (resultCode == 2) {
                handler.sendEmptyMessage(259);
            }
        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, int frameSize, int timeStamp, boolean isIFrame) {

        }

        // A decoded frame removes pending 260 and 262 messages, so a queued restart is cancelled
        // once video is actually flowing.
        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] avFrame, int nReserve1, int nReserve2, byte[] buff, boolean isIFrame, int timeStamp) {
            handler.removeMessages(260);
            handler.removeMessages(262);
        }

        // Each callback while the clip is processing and not ended queues a restart (260) one
        // second later and a 261 three seconds later; repeated callbacks queue repeated messages.
        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {
            if (frameRate != 0 || !videoPlayer.isLoading()) {
                handler.removeMessages(262);
            }
            if (!playbackEnded && videoProcessing) {
                handler.sendEmptyMessageDelayed(260, 1000);
                handler.sendEmptyMessageDelayed(261, 3000);
            }
        }

        // Reads control data as UTF-8, trims it and strips replacement characters before parsing
        // it as JSON.
        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            String totaStr = new String(data, StandardCharsets.UTF_8).trim();
            if (totaStr.contains("\uFFFD")) {
                totaStr = totaStr.replace("\uFFFD", "");
            }
            if (!TextUtils.isEmpty(totaStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(totaStr);
                    // A missing or non-string "type" throws inside the try and is only printed,
                    // leaving ctrlType unchanged.
                    ctrlType = (String) jsonObject.get("type");

                    // "1" posts 256, "3" posts 257, "5" posts 258, "6" posts 5 and "7" posts 6;
                    // other types only update ctrlType.
                    switch (ctrlType) {
                        case "1":
                            handler.sendEmptyMessage(256);
                            break;
                        case "7":
                            handler.sendEmptyMessage(6);
                            break;
                        case "5":
                            handler.sendEmptyMessage(258);
                            break;
                        case "6":
                            handler.sendEmptyMessage(5);
                            break;
                        case "3":
                            handler.sendEmptyMessage(257);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Of the video callbacks only onReceiveVideoData acts, releasing the awaitingVideo latch.
     */
    private final InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
        @Override
        public void onRecvVideoFrame(Camera camera, int avChannel, int flags, long timeStamp, boolean isIFrame, byte[] videoData) {

        }

        // The one-second delay before message 3 gives decoding time to start before loading ends
        // and a pending replay begins.
        @Override
        public void onReceiveVideoData(Camera camera, int avChannel, byte[] naluData, byte[] data, long timeStamp, boolean isIFrame) {
            if (awaitingVideo) {
                awaitingVideo = false;
                handler.sendEmptyMessageDelayed(3, 1000);
            }
        }

        @Override
        public void onRecvAudioData(Camera camera, int avChannel, int pcmSize, long timeStamp, byte[] audioData) {
        }


    };
    /**
     * Forwards raw frame-info bytes to parseFrameInfo; registered while playing and during
     * downloads, unregistered when a download ends.
     */
    private final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener = new InterfaceCtrl.SimpleIRegisterFrameInfoListener() {

        @Override
        public void frameDataInfo(int index, byte[] data) {
            super.frameDataInfo(index, data);
            parseFrameInfo(data);

        }

    };
    /**
     * True from startDownload until finishDownload; while set, frame info drives the progress
     * popup instead of the player.
     */
    private boolean downloading = false;

    /**
     * Pauses at the current offset, stops phone audio and cancels an active download, deleting its
     * partial file.
     */
    @Override
    public void onSessionReady() {
        byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 1);
        if (myCamera != null) {
            CameraCommands.sendCommand(myCamera, result);
            videoPlayer.setVideoPlaying(false);
            myCamera.TK_stopSoundToPhone(0);
        }
        if (downloading) {
            finishDownload(true);
        }
    }

    /**
     * Undoes startDownload: restores the channel listener, stops recording on the executor, closes
     * the popup and reattaches the player view. Calling it when no download runs does nothing.
     */
    private void finishDownload(boolean cancelled) {
        if (downloading) {
            myCamera.TK_registerIOTCListener(iotcListener);
            myCamera.TK_unRegisterFrameInfoListener();
            taskExecutor.submit(this::stopRecording);
            if (downloadPopup != null && downloadPopup.isShow()) {
                downloadPopup.dismiss();
            }
            videoPlayer.getVideoPlayView().TK_attachCamera(myCamera, 0);
            // On cancel the device is sent a play and then a pause at the saved offset so it rests
            // where the user was, and the partial file is deleted.
            if (cancelled && myCamera != null) {
                videoPlayer.setPlayProgress(seekProgress);
                byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (seekProgress / videoPlayer.getFps()), (byte) 1, (byte) 0);
                CameraCommands.sendCommand(myCamera, result);
                byte[] result1 = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) (seekProgress / videoPlayer.getFps()), (byte) 1, (byte) 1);
                CameraCommands.sendCommand(myCamera, result1);
                videoPlayer.setVideoPlaying(false);
                FileUtils.delete(downloadPath);
            } else {
                ToastUtil.show(mActivity, mActivity.getResources().getString(R.string.file_download_success_to_library));
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setPlayProgress(seekProgress);
                MediaFileDBUtils.notifyImageChanged(downloadPath);
                resumeAtSavedProgress = true;
            }
            downloading = false;
            playStopped = false;
        }

    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.baby_activity_message_detail;
    }

    /**
     * On API 30 and later the platform insets listener is used, on older versions
     * applyStatusBarInset; both paint the decor view black and pad it by the status-bar height.
     */
    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarColor(R.color.basis_black).statusBarDarkFont(false).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets statusBars = insets.getInsets(WindowInsets.Type.statusBars());
                    v.setBackgroundColor(getColor(R.color.basis_black));
                    v.setPadding(0, statusBars.top, 0, 0);
                    return insets;
                }
            });
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> applyStatusBarInset(v, insets));
        }
    }

    /**
     * Handles the edit toolbar's select-all, cancel and delete buttons and the full-screen back
     * button.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.msgAllTv) {
            if (timelineAdapter != null) {
                // Select-all toggles: when every row is checked it unchecks all, otherwise it
                // checks all.
                if (timelineAdapter.getCheckedItems().size() == events.size()) {
                    deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
                    timelineAdapter.selectAll(false);
                    allSelectTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null);
                } else {
                    deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
                    timelineAdapter.selectAll(true);
                    allSelectTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null), null, null, null);
                }
            }
        } else if (v.getId() == R.id.msgCancel) {
            switchEditMode(false);
        } else if (v.getId() == R.id.iv_back_state) {
            // In full screen the back button leaves full screen; otherwise it only hides itself.
            if (videoPlayer.isFullScreen()) {
                setPortrait();
            } else {
                backStateIv.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.msgDelete) {//点击底部工具栏删除按钮：设备Id、事件ID集合
            // Collects the event ids of checked rows by position; with none checked no request is
            // sent.
            deleteIds = new ArrayList<>();
            for (int i = 0; i < events.size(); i++) {
                if (timelineAdapter.getCheckedItems().get(i)) {
                    deleteIds.add(events.get(i).getEventId());//添加需要删除的数据ID
                }
            }
            if (!deleteIds.isEmpty()) {
                String ids = com.bridarex.baselib.util.ScreenUtils.joinWithComma(deleteIds);
                deleteEvents(deviceId, ids);
            }

        }
    }

    /**
     * Deletes several events in one server request; 500713 sends the user to login, 1 removes the
     * rows, any other code shows an error toast.
     */
    private void deleteEvents(String deviceId, String deleteEventIds) {
        showLoading();
        String paramsJson = DeviceRequestParams.signEventQuery(deviceId, deleteEventIds);
        String url = ServerConfig.getServerPath("event/event/delEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(paramsJson), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean baseBean) {
                hideLoading();
                if (500713 == baseBean.getIs_success()) {
                    Router.jumpToLogin(BabyMessageDetailActivity.this, true, true);
                } else if (1 == baseBean.getIs_success()) {//删除成功
                    // For each deleted id, matching rows are removed from events with both
                    // adapters notified; eid-- re-checks the index the next row shifted into.
                    for (int id = 0; id < deleteIds.size(); id++) {
                        for (int eid = 0; eid < events.size(); eid++) {
                            if (deleteIds.get(id).equals(events.get(eid).getEventId())) {
                                // onEventRemoved runs before the removal, while the row is still
                                // in events, and it may finish the screen when only one row is
                                // left.
                                onEventRemoved(events.get(eid).getEventName(), eid);
                                events.remove(eid);
                                messageAdapter.notifyItemRemoved(eid);
                                timelineAdapter.notifyItemRemoved(eid);
                                eid--;
                            }
                        }
                    }
                    switchEditMode(false);
                    // The list is fetched again after local removal, and the sticky KeyValueMarked
                    // event is posted for subscribers of "camera".
                    fetchBabyEvents(deviceId, eventTime);
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", null, false));
                } else {
                    ToastUtil.showErrorCode(BabyMessageDetailActivity.this, baseBean.getIs_success());
                }

            }
        });
    }

    /**
     * Pre-API-30 form of the insets handling in initImmersionBar, using the compat top
     * system-window inset.
     */
    private WindowInsetsCompat applyStatusBarInset(View v, WindowInsetsCompat insets) {
        v.setBackgroundColor(getColor(R.color.basis_black));
        v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
        return insets;
    }

    /**
     * Binds views, sizes the player to 16:9 of the screen width, sets up both lists, then starts
     * or resumes camera playback according to the session state.
     */
    @Override
    public void initView() {
        super.initView();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        parseIntent();
        menuLayout = findViewById(R.id.msgMenuLayout);
        allSelectTv = findViewById(R.id.msgAllTv);//底部工具栏全选
        TextView msgCancel = findViewById(R.id.msgCancel);//底部工具栏取消按钮
        deleteTv = findViewById(R.id.msgDelete);//底部工具栏删除按钮
        refreshLayout = findViewById(R.id.refreshLayout);
        timeLineRecyclerView = findViewById(R.id.timeLineRecyclerView);
        messageRecyclerView = findViewById(R.id.messageRecyclerView);
        offlineLayout = findViewById(R.id.cl_baby_off);
        deviceStateIv = findViewById(R.id.iv_device_state);
        deviceStateTv = findViewById(R.id.tv_device_state);
        backStateIv = findViewById(R.id.iv_back_state);
        videoPlayer = findViewById(R.id.videoPlayer);
        contentLayout = findViewById(R.id.cl_content);
        RelativeLayout rl_content = findViewById(R.id.rl_content);
        videoPlayer.setOnControlListener(controlListener);
        videoPlayer.setPermissionStatus(permissionStatus, babyVoicePermission);
        videoPlayer.getSeekBar().setOnSeekBarChangeListener(seekBarChangeListener);
        // The height is kept in dp and converted to px here and again in setPortrait.
        playerHeight = com.bridarex.baselib.util.ScreenUtils.getScreenWidthDp(mActivity) * 9 / 16;
        ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
        lp.width = ScreenUtils.getScreenWidth();
        lp.height = com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, playerHeight);
        pendingInitialSound = true;
        initTitle();
        initRefreshLayout();
        initMessageList();
        initTimeLineList();
        linkScroll(timeLineRecyclerView, messageRecyclerView);//滑动时联动
        allSelectTv.setOnClickListener(this);
        msgCancel.setOnClickListener(this);
        deleteTv.setOnClickListener(this);
        backStateIv.setOnClickListener(this);
        if (mActivity != null) {
            rl_content.setBackgroundColor(mActivity.getResources().getColor(R.color.color_F7, null));
        }
        // A connected session is reused after "suspend"; result code 8 or a zero video width shows
        // the offline layout; any other state starts a new connection.
        if (myCamera != null) {
            if (myCamera.TK_isSessionConnected() && myCamera.TK_isChannelConnected(0)) {
                deviceOnline = true;
                CameraCommands.sendCommand(myCamera, "suspend");
                connectAndPlay(true);
            } else if (8 == myCamera.getChannelResultCode() || myCamera.getVideoWidth() == 0) {
                offlineLayout.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                deviceOnline = false;
                deviceStateIv.setImageResource(R.drawable.device_offline);
                deviceStateTv.setText(getResources().getString(R.string.baby_offline));
                videoPlayer.setProgressTimerEnabled(false);
            } else {
                connectAndPlay(false);
            }
        }
    }

    /**
     * Registers the three listeners and, when not connected, opens the session with a 30-second
     * alive timeout before sending "suspend". It then plays videoFileName from offset 0 and
     * attaches the view.
     */
    private void connectAndPlay(boolean connected) {
        if (myCamera != null) {
            // Without the "registTutk" flag in preferences nothing is registered or connected.
            if (!SpUtils.getBoolean(this, "registTutk")) return;
            myCamera.TK_registerIOTCListener(iotcListener);
            myCamera.TK_registerVideoDataListeners(videoDataListener);
            myCamera.TK_registerFrameInfoListener(frameInfoListener);
            if (!connected) {
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                myCamera.TK_connect(myCamera.getIpAddress(), myCamera.getServerAddress(), myCamera.getServerName());
                myCamera.TK_start(0);
                myCamera.TK_startShow(0, false, false, false);
                CameraCommands.sendCommand(myCamera, "suspend");
            }
            byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) 0, (byte) 1, (byte) 0);
            CameraCommands.sendCommand(myCamera, result);
            awaitingVideo = true;
            videoPlayer.getVideoPlayView().TK_attachCamera(myCamera, 0);
            applyAudioState(audioEnabled);
            // Sends I/O control 810 with the audio output format request for channel 0.
            myCamera.TK_sendIOCtrlToChannel(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Reads the screen's arguments; missing keys leave deviceId, type, time and file name as "",
     * and permission values default to 0.
     */
    private void parseIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId", "");
            eventTypeFilter = bundle.getString("eventTypeFilter", "");
            eventType = bundle.getString("eventType", "");
            eventTime = bundle.getString("eventTime", "");
            currentPosition = bundle.getInt("currentPosition");
            String cutName = bundle.getString("eventName", "");
            if (cutName != null) {
                // Derives the file name from the segment after the last "/", up to its first "_":
                // "rec/cam01/clip42_7.jpg" becomes "clip42.mp4". If either character is missing,
                // videoFileName stays "".
                if (cutName.contains("/") && cutName.contains("_")) {
                    videoFileName = cutName.substring(cutName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                }
            }
            permissionStatus = bundle.getInt("permissionStatus", 0);
            babyVoicePermission = bundle.getInt("babyVoicePermission", 0);
        }
    }

    /**
     * Scrolls both lists to the same index so the timeline stays level with the messages.
     */
    public final void scrollListsTo(int index) {
        messageRecyclerView.scrollToPosition(index);
        timeLineRecyclerView.scrollToPosition(index);
    }

    private void onEventRemoved(String eventName, int removedIndex) {
        // Same derivation as parseIntent, without the contains() guard: a name without "_" after
        // its last "/" gives that whole last segment plus ".mp4".
        String removedFile = eventName.substring(eventName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
        // Sends the removal command for the deleted file three times, ten seconds apart, unless
        // message 5 or 6 stops it.
        scheduleCountdown(removedFile, 3, true);
        // Checked before the row is removed, so a size of 1 means the deleted row was the only
        // one.
        if (events.size() <= 1) {
            finish();
            return;
        }
        if (removedFile.equals(videoFileName)) {
            // The list still holds the deleted row, so removedIndex + 1 names the following event;
            // only when the last row is deleted does the previous one (removedIndex - 1) take its
            // place, e.g. with five rows, deleting 4 selects 3.
            if (removedIndex != events.size() - 1) {
                currentPosition = removedIndex + 1;
            } else {
                currentPosition = removedIndex - 1;
            }
            resumeAtSavedProgress = false;
            if (currentPosition < events.size()) {
                String cutName = events.get(currentPosition).getEventName();
                videoFileName = cutName.substring(cutName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                eventType = events.get(currentPosition).getEventType();
            }
            messageAdapter.setSelectedPosition(currentPosition);
            timelineAdapter.setSelectedPosition(currentPosition);
            titleLayout.setMiddleText(getEventTitle(eventType));
            // When online, the replacement clip starts from 0 at once; playStopped makes the next
            // play reissue the command.
            if (myCamera != null && deviceOnline) {
                byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) 0, (byte) 1, (byte) 0);
                CameraCommands.sendCommand(myCamera, result);
                awaitingVideo = true;
                applyAudioState(audioEnabled);
                videoPlayer.setVideoPlaying(true);
                handler.sendEmptyMessage(1);
                playStopped = true;
            }
        }
    }

    /**
     * 发送事件文件指令，立即或延迟10秒
     */
    private void scheduleCountdown(String action, int second, boolean isNow) {
        // Nothing is scheduled for a count of 0 or less, which ends the countdown; only the first
        // step can run immediately.
        if (second > 0) {
            Message message = new Message();
            message.what = 7;
            message.arg1 = second;
            message.obj = action;
            if (isNow) {
                handler.sendMessage(message);
            } else {
                handler.sendMessageDelayed(message, 10 * 1000);
            }
        }
    }

    /**
     * Replays videoFileName from 0; while the clip is still processing, message 1 is held back so
     * the processing layout stays visible.
     */
    private void restartPlayback() {
        if (myCamera != null) {
            resumeAtSavedProgress = false;
            byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) 0, (byte) 1, (byte) 0);
            CameraCommands.sendCommand(myCamera, result);
            awaitingVideo = true;
            applyAudioState(audioEnabled);
            if (!videoProcessing) {
                handler.sendEmptyMessage(1);
            }
            videoPlayer.setVideoPlaying(true);
            playStopped = false;
        }
    }

    /**
     * Maps the event type to its display text through MessageType; unknown types give "".
     */
    private String getEventTitle(String type) {
        String typeStr = "";
        if (MessageType.ALL.getEventTypeValue().equals(type)) {
            typeStr = MessageType.ALL.getEventMessage(mActivity);
        } else if (MessageType.BABY_CRYING.getEventTypeValue().equals(type)) {
            typeStr = MessageType.BABY_CRYING.getEventMessage(mActivity);
        } else if (MessageType.FACE_BOLCK.getEventTypeValue().equals(type)) {
            typeStr = MessageType.FACE_BOLCK.getEventMessage(mActivity);
        } else if (MessageType.OUT_OF_FENCE.getEventTypeValue().equals(type)) {
            typeStr = MessageType.OUT_OF_FENCE.getEventMessage(mActivity);
        } else if (MessageType.IN_DANGER.getEventTypeValue().equals(type)) {
            typeStr = MessageType.IN_DANGER.getEventMessage(mActivity);
        } else if (MessageType.DEEP_SLEEP.getEventTypeValue().equals(type)) {
            typeStr = MessageType.DEEP_SLEEP.getEventMessage(mActivity);
        } else if (MessageType.LIGHT_SLEEP.getEventTypeValue().equals(type)) {
            typeStr = MessageType.LIGHT_SLEEP.getEventMessage(mActivity);
        } else if (MessageType.BABYAWAKEN.getEventTypeValue().equals(type)) {
            typeStr = MessageType.BABYAWAKEN.getEventMessage(mActivity);
        }
        return typeStr;
    }

    /**
     * Starts a refresh, which fetches events through refreshListener; load-more stays disabled
     * because each fetch returns the whole list.
     */
    private void initRefreshLayout() {
        refreshLayout.autoRefresh();
        refreshLayout.setOnRefreshListener(refreshListener::onLoadMore);
        refreshLayout.setEnableLoadMore(false);
    }

    /**
     * Left button finishes, right button starts the download flow, middle text is the event type's
     * title.
     */
    private void initTitle() {
        titleLayout = findViewById(R.id.titleLayout);
        titleLayout.setMiddleText(getEventTitle(eventType));
        titleLayout.setOnLeftViewClickListener(this::onTitleLeftClick);
        titleLayout.setOnRightViewClickListener(this::onDownloadClick);
    }

    private void onTitleLeftClick(View titleLayout) {
        finish();
    }

    /**
     * A denied storage permission leaves everything unchanged.
     */
    private void onPermissionResult(boolean isOk) {
        if (!isOk) return;
        showDownloadPopup();
    }

    /**
     * If the popup is already showing it is dismissed; otherwise a new one is shown whose back
     * press cancels an active download.
     */
    private void showDownloadPopup() {
        if (taskExecutor == null) {
            taskExecutor = new TaskExecutor(2, 3, 10000L);
        }
        if (downloadPopup != null && downloadPopup.isShow()) {
            downloadPopup.dismiss();
        } else {
            downloadPopup = MusicListPopup.show(mActivity, () -> cancelDownload(), new SimpleCallback() {

                @Override
                public boolean onBackPressed(BasePopupView popupView) {
                    if (downloading) {
                        finishDownload(true);
                    }
                    return super.onBackPressed(popupView);
                }

                @Override
                public void onDismiss(BasePopupView popupView) {
                    super.onDismiss(popupView);
                }
            });
        }
        // A device-reported type with no frame info yet means nothing is playable, so the popup is
        // closed again and no download starts.
        if (ctrlType != null && !ctrlType.isEmpty() && !playbackStarted) {
            downloadPopup.dismiss();
        } else {
            byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) 0, (byte) 1, (byte) 0);
            // The download replays the clip from 0 with audio on and the view detached, so the
            // recording captures the full stream from the start.
            if (result.length > 0 && myCamera != null) {
                awaitingVideo = true;
                CameraCommands.sendCommand(myCamera, result);
                myCamera.TK_startSoundToPhone(0, false);
                videoPlayer.getVideoPlayView().TK_deattachCamera();
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setPlayProgress(seekProgress);
                startDownload();
            } else {
                if (downloadPopup != null && downloadPopup.isShow()) {
                    downloadPopup.dismiss();
                }
            }
        }
    }

    /**
     * Cancel action of the download popup; it deletes the partial file.
     */
    public final void cancelDownload() {
        finishDownload(true);
    }

    /**
     * Each list forwards its scroll deltas to the other only while its own scroll state is not
     * idle; the follower scrolled by scrollBy stays idle and does not echo the scroll back.
     */
    private void linkScroll(final RecyclerView onlyHeightRecyclerView, final RecyclerView recyclerView) {
        onlyHeightRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView scrolledView, int dx, int dy) {
                super.onScrolled(scrolledView, dx, dy);
                if (scrolledView.getScrollState() != 0) {
                    recyclerView.scrollBy(dx, dy);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView scrolledView, int dx, int dy) {
                super.onScrolled(scrolledView, dx, dy);
                if (scrolledView.getScrollState() != 0) {
                    onlyHeightRecyclerView.scrollBy(dx, dy);
                }
            }
        });
    }

    /**
     * Tests the point against the view's on-screen bounds, edges included; a null view gives
     * false.
     */
    private boolean isTouchInView(View view, float rawX, float rawY) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int viewWidth = view.getMeasuredWidth();
        int viewHeight = view.getMeasuredHeight();
        boolean isIn;
        if (rawY >= y && rawY <= y + viewHeight && rawX >= x && rawX <= x + viewWidth) {
            isIn = true;
        } else {
            isIn = false;
        }
        return isIn;
    }

    /**
     * Pull-to-refresh fetches the events of the same device and time.
     */
    private void onRefresh(RefreshLayout refreshEventArg) {
        fetchBabyEvents(deviceId, eventTime);
    }

    /**
     * Fetches the day's events for the device; the camera's own device id is sent when the camera
     * is known, otherwise "".
     */
    public final void fetchBabyEvents(String deviceId, String eventTime) {
        String userUid = String.valueOf(SpUtils.getString(mActivity, "USERUID"));
        String paramsJson = DeviceRequestParams.signFindDate(deviceId, eventTime, myCamera == null ? "" : String.valueOf(myCamera.getDeviceId()), "1");
        String url = ServerConfig.getServerPath("event/event/getBabyEventsByDeviceId", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(paramsJson), new JsonCallback<MessageEventsBean>() {
            @Override
            public void onError(Call call, IOException e) {
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onSuccess(MessageEventsBean pageBaseBean) {
                // Loading is hidden here because the delete requests show it and then call this
                // fetch.
                hideLoading();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                if (pageBaseBean == null) {
                    ToastUtil.showDefault(BabyMessageDetailActivity.this, getResources().getString(R.string.failed_to_get_data));
                } else {
                    if (500713 == pageBaseBean.getIs_success()) {
                        Router.jumpToLogin(mActivity, true, true);
                    } else if (1 == pageBaseBean.getIs_success()) {
                        // On code 1 the contents are copied into the existing list and the views
                        // are rebuilt; other codes besides 500713 change nothing.
                        if (allEvents != null) {
                            allEvents.clear();
                            allEvents.addAll(pageBaseBean.getData());
                        } else {
                            allEvents = pageBaseBean.getData();
                        }
                        refreshEventList();
                    }

                }

            }
        });
    }

    /**
     * Rebuilds events from allEvents, reselects the row holding the current clip, and scrolls
     * there after 500 ms so the lists have laid out their new data.
     */
    public final void refreshEventList() {
        filterEvents(eventTypeFilter);
        if (events != null && !events.isEmpty()) {
            timelineAdapter.setData(events);
            messageAdapter.setData(events);
            int firstIndex = findEventPosition(videoFileName);//找到当前视频文件第一次匹配的位置
            messageAdapter.setSelectedPosition(firstIndex);
            timelineAdapter.setSelectedPosition(firstIndex);
            // An empty filtered list leaves the adapters and the selection as they were.
            new Handler().postDelayed(() -> {
                scrollListsTo(firstIndex);
            }, 500);
        }
    }

    /**
     * Returns the first event whose derived file name equals fileName, using the same derivation
     * as parseIntent; with no match it returns 0, selecting the first row.
     */
    private int findEventPosition(String fileName) {
        int location = 0;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getEventName().contains("/") && events.get(i).getEventName().contains("_")) {
                String str = events.get(i).getEventName().substring(events.get(i).getEventName().lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                if (str.equals(fileName)) {
                    location = i;
                    break;
                }
            }
        }
        return location;
    }

    /**
     * ALL copies every event, SLEEP_TRACKING keeps both deep- and light-sleep events, and any
     * other value keeps exact type matches.
     */
    private void filterEvents(String msgType) {
        events.clear();
        if (MessageType.ALL.getEventTypeValue().equals(msgType)) {
            events.addAll(allEvents);
        } else {
            if (MessageType.SLEEP_TRACKING.getEventTypeValue().equals(msgType)) {
                for (int i = 0; i < allEvents.size(); i++) {
                    if (allEvents.get(i).getEventType().equals(MessageType.DEEP_SLEEP.getEventTypeValue()) || allEvents.get(i).getEventType().equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
                        events.add(allEvents.get(i));
                    }
                }
            } else {
                for (int i = 0; i < allEvents.size(); i++) {
                    if (allEvents.get(i).getEventType().equals(msgType)) {
                        events.add(allEvents.get(i));
                    }
                }
            }
        }
    }

    /**
     * Swipe-to-delete is enabled only when permissionStatus is 0; long presses and row clicks
     * route back to this activity.
     */
    private void initMessageList() {
        itemHeight = getResources().getDimensionPixelSize(R.dimen.dp_80);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.dp_13);
        messageRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        SwipeMenuCreator mCreator = (leftMenu, rightMenu, viewType) -> buildSwipeMenu(leftMenu, rightMenu, viewType);
        messageAdapter = new BabyMessageAdapter(mActivity, events, itemHeight);
        messageAdapter.setCommonOnItemClickListener((view, position, data) -> onItemClick(view, position, data));
        messageAdapter.setCommonOnLongItemClickListener(this);
        messageRecyclerView.setSwipeMenuCreator(mCreator);
        messageRecyclerView.setOnItemMenuClickListener((menuBridge, position) -> onDeleteMenuClick(menuBridge, position));
        messageRecyclerView.addOnScrollListener(scrollListener);
        messageRecyclerView.addOnItemTouchListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        messageRecyclerView.setLayoutManager(layoutManager);
        messageRecyclerView.setItemAnimator(new DefaultItemAnimator());
        messageRecyclerView.addItemDecoration(new SpacingItemDecoration(0, itemSpacing));
        messageRecyclerView.setAdapter(messageAdapter);

    }

    /**
     * Adds one 60 dp delete item to the right swipe menu of every row.
     */
    public final void buildSwipeMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(mActivity).setImage(getResources().getDrawableForDensity(R.drawable.delete_device, 0, null)).setWidth(com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, 60.0F));
        rightMenu.addMenuItem(deleteItem);
    }

    /**
     * Timeline rows use itemHeight + itemSpacing so each matches a message row plus its spacing
     * decoration, keeping the linked scrolling aligned.
     */
    private void initTimeLineList() {
        timelineAdapter = new BabyMessageTimelineAdapter(mActivity, events, itemHeight + itemSpacing);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        timeLineRecyclerView.setLayoutManager(layoutManager);
        timeLineRecyclerView.setItemAnimator(new DefaultItemAnimator());
        timeLineRecyclerView.setAdapter(timelineAdapter);
        timelineAdapter.setOnItemCheckedListener(this);
    }

    /**
     * Only acts when a camera is set and the device is online; it selects the row, retitles the
     * screen and plays that clip from 0.
     */
    public final void onItemClick(View view, int adapterPosition, Object data) {
        if (myCamera != null && deviceOnline) {
            if (events == null || events.isEmpty()) {
                return;
            }
            resumeAtSavedProgress = false;
            if (adapterPosition < events.size()) {
                String cutName = events.get(adapterPosition).getEventName();
                videoFileName = cutName.substring(cutName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                eventType = events.get(adapterPosition).getEventType();
            }
            messageAdapter.setSelectedPosition(adapterPosition);
            timelineAdapter.setSelectedPosition(adapterPosition);
            titleLayout.setMiddleText(getEventTitle(eventType));
            currentPosition = adapterPosition;
            byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) 0, (byte) 1, (byte) 0);
            CameraCommands.sendCommand(myCamera, result);
            awaitingVideo = true;
            applyAudioState(audioEnabled);
            handler.sendEmptyMessage(1);
            videoPlayer.setVideoPlaying(true);
            playStopped = false;
            myCamera.TK_registerFrameInfoListener(frameInfoListener);
        }
    }

    /**
     * Deletes only events whose names contain both "/" and "_", the same names a file name can be
     * derived from.
     */
    public final void onDeleteMenuClick(SwipeMenuBridge swipeMenuBridge, int position) {
        swipeMenuBridge.closeMenu();
        String deviceId = String.valueOf(events.get(position).getDeviceId());
        String eventId = String.valueOf(events.get(position).getEventId());
        String eventName = String.valueOf(events.get(position).getEventName());
        if (eventName.contains("/") && eventName.contains("_")) {
            deleteEvent(eventName, deviceId, eventId, position);
        }
    }

    /**
     * Deletes one event on the server; on success onEventRemoved runs before the row is removed,
     * then the list is fetched again.
     */
    private void deleteEvent(String eventName, String deviceId, String eventId, int position) {
        showLoading();
        String paramsJson = DeviceRequestParams.signEventIds(deviceId, eventId);
        String url = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(paramsJson), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean baseBean) {
                hideLoading();
                if (baseBean == null) {
                    ToastUtil.showDefault(BabyMessageDetailActivity.this, getResources().getString(R.string.failed_to_get_data));
                } else {
                    if (500713 == baseBean.getIs_success()) {
                        Router.jumpToLogin(mActivity, true, true);
                    } else if (1 == baseBean.getIs_success()) {//删除成功
                        onEventRemoved(eventName, position);
                        if (events.size() > position) {
                            events.remove(position);
                            messageAdapter.notifyItemRemoved(position);
                            timelineAdapter.notifyItemRemoved(position);
                            // The range change rebinds the rows after the removed one so they pick
                            // up their new positions.
                            messageAdapter.notifyItemRangeChanged(position, events.size());
                            timelineAdapter.notifyItemRangeChanged(position, events.size());
                        }
                        fetchBabyEvents(BabyMessageDetailActivity.this.deviceId, eventTime);
                        EventBus.getDefault().postSticky(new KeyValueMarked("camera", null, false));
                    } else {
                        ToastUtil.showErrorCode(mActivity, baseBean.getIs_success());
                    }

                }

            }
        });
    }

    /**
     * Watches touches without consuming them: a move more than 10 px left of the down point (200
     * to 185 gives -15) removes the long-press listener, and lifting the finger restores it
     * through message 263, so a swipe does not also start edit mode.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        int mCurrentX = (int) motionEvent.getX();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {//手指按下
            touchDownX = mCurrentX;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {//手指移动
            int move = mCurrentX - touchDownX;
            if (move < -10) {//向左滑动，移除长按事件
                messageAdapter.setCommonOnLongItemClickListener(null);
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {//手指松开
            handler.sendEmptyMessage(263);
        }
        return false;
    }

    /**
     * Debounced; an already downloaded clip only shows a toast, and a new download needs the
     * device online, the clip not processing and frame info received.
     */
    private void onDownloadClick(View view) {
        if (!ClickUtils.isClickAllowed()) {
            return;
        }
        if (isVideoDownloaded()) {
            ToastUtil.show(mActivity, getResources().getString(R.string.file_downloaded));
        } else {
            if (deviceOnline && !videoProcessing && playbackStarted) {
                PermissionHelper.requestStorage(this, (allow) -> onPermissionResult(allow));
            }
        }
    }

    /**
     * FilePathUtil reports whether the clip's file already exists and writes its path into the
     * holder; downloadPath is set here and later used for recording and deletion, so this must run
     * before a download.
     */
    private boolean isVideoDownloaded() {
        if (myCamera != null) {
            String[] pathHod = new String[1];
            boolean isDownload = FilePathUtil.createMediaFile(this, myCamera.getDeviceNickname(), videoFileName, pathHod);
            downloadPath = pathHod[0];
            return isDownload;
        }
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Touches with two or more pointers are consumed and dropped. A touch landing on one list
     * while the other still scrolls stops both and is consumed, so the linked lists cannot be
     * dragged apart.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getPointerCount() >= 2) {
            return true;
        }
        if (timeLineRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && isTouchInView(messageRecyclerView, e.getX(), e.getY())) {
            timeLineRecyclerView.stopScroll();
            messageRecyclerView.stopScroll();
            return true;
        }
        if (messageRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && isTouchInView(timeLineRecyclerView, e.getX(), e.getY())) {
            messageRecyclerView.stopScroll();
            timeLineRecyclerView.stopScroll();
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    /**
     * While in full screen, finish() only leaves full screen. While downloadPopup.isShow() is true, it
     * cancels the download instead. Callers such as onEventRemoved therefore may not close the
     * screen on the first call.
     */
    @Override
    public void finish() {
        if (videoPlayer != null && videoPlayer.isFullScreen()) {
            setPortrait();
        } else if (downloadPopup != null && downloadPopup.isShow()) {
            downloadPopup.dismiss();
            finishDownload(true);
        } else {
            super.finish();
        }
    }

    /**
     * Back release follows the same order as finish: leave full screen, else cancel the download,
     * else finish.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (videoPlayer != null && videoPlayer.isFullScreen()) {
                setPortrait();
            } else if (downloadPopup != null && downloadPopup.isShow()) {
                downloadPopup.dismiss();
                finishDownload(true);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * When returning with a dropped session or channel, reconnects as connectAndPlay does and
     * marks the reconnect so messages 1 and 259 skip the spinner and the auto-resume.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (myCamera != null && SpUtils.getBoolean(this, "registTutk") && (!myCamera.TK_isSessionConnected() || !myCamera.TK_isChannelConnected(0))) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            myCamera.TK_connect(myCamera.getIpAddress(), myCamera.getServerAddress(), myCamera.getServerName());
            myCamera.TK_start(0);
            myCamera.TK_startShow(0, false, false, false);
            CameraCommands.sendCommand(myCamera, "suspend");
            reconnecting = true;
        }
    }

    /**
     * The one-second delay applies the initial sound after the screen has resumed; the flag keeps
     * it to the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        new Handler().postDelayed(() -> enableInitialSound(), 1000);
    }

    /**
     * Turns audio on once, after which the user's audio toggle decides.
     */
    public final void enableInitialSound() {
        if (pendingInitialSound) {
            applyAudioState(true);
            updatePlayerSound(true);
            pendingInitialSound = false;
        }
    }

    /**
     * Expands the player to fill the screen, hides the title and lists, and shows the back button
     * only while the clip is processing.
     */
    @Override
    public void setLandscape() {
        super.setLandscape();
        ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        contentLayout.setLayoutParams(lp);
        videoPlayer.setFullScreen(true);
        videoPlayer.setTitle(getEventTitle(eventType));
        if (videoProcessing) {
            backStateIv.setVisibility(View.VISIBLE);
        } else {
            backStateIv.setVisibility(View.GONE);
        }
        titleLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        params.topMargin = 0;
        contentLayout.setLayoutParams(params);
        // When paused, a snapshot of the current frame replaces the live view so full screen shows
        // a still picture.
        if (!videoPlayer.isVideoPlaying()) {
            takeSnapshot();
            videoPlayer.getSnapIv().setVisibility(View.VISIBLE);
            videoPlayer.getVideoPlayView().setVisibility(View.GONE);
            GlideImageLoader.loadImageSimple(this, snapshotPath, videoPlayer.getSnapIv());
        }
    }

    /**
     * Debounced through ClickUtils; writes thumbnail.png under the photo root, the user id and the
     * device nickname, overwriting the previous one, and errors are only printed.
     */
    private void takeSnapshot() {
        if (ClickUtils.isClickAllowed() && myCamera != null) {
            String pathRoot = AppConstants.photoRootDir + File.separator + SpUtils.getString(this, "USERUID") + File.separator + myCamera.getDeviceNickname();
            FileUtils.createOrExistsDir(pathRoot);
            snapshotPath = pathRoot + File.separator + "thumbnail.png";
            try {
                myCamera.TK_setSnapshotByCurrentBitmap(0, snapshotPath, Long.MAX_VALUE, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the 16:9 player under a 50 dp top margin, shows the title and lists, and swaps the
     * snapshot back for the live view.
     */
    @Override
    public void setPortrait() {
        super.setPortrait();
        ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
        lp.width = ScreenUtils.getScreenWidth();
        lp.height = com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, playerHeight);
        contentLayout.setLayoutParams(lp);
        videoPlayer.setFullScreen(false);
        titleLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        backStateIv.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        params.topMargin = com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, 50.0F);
        contentLayout.setLayoutParams(params);
        videoPlayer.getSnapIv().setVisibility(View.GONE);
        videoPlayer.getVideoPlayView().setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies the status-bar handling after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initImmersionBar();
    }

    /**
     * Only the player's audio icon changes; the camera's sound is set in applyAudioState.
     */
    private void updatePlayerSound(boolean enable) {
        if (videoPlayer != null) {
            videoPlayer.setAudioIcon(enable);
        }
    }

    /**
     * Cancels an active download, sends a final pause and releases the camera, then drops queued
     * handler messages so no countdown, restart or replay step runs after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloading) {
            finishDownload(true);
        }
        messageRecyclerView.removeOnScrollListener(scrollListener);
        releaseCamera();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends a command at offset 0 with final argument 1, unregisters all three listeners, stops
     * audio and resets the player.
     */
    private void releaseCamera() {
        if (myCamera != null) {
            byte[] result = CameraCommands.buildCommand((byte) 1, videoFileName, (byte) 0, (byte) 1, (byte) 1);
            awaitingVideo = true;
            CameraCommands.sendCommand(myCamera, result);
            myCamera.TK_unregisterIOTCListener(iotcListener);
            myCamera.TK_unregisterVideoDataListeners(videoDataListener);
            myCamera.TK_unRegisterFrameInfoListener();
            myCamera.TK_stopSoundToPhone(0);
            videoPlayer.getVideoPlayView().TK_deattachCamera();
            videoPlayer.setVideoPlaying(false);
            videoPlayer.setPlayProgress(0);
        }
    }

    /**
     * Enters edit mode only when permissionStatus is 0; otherwise the call just keeps the toolbar
     * hidden.
     */
    @Override
    public void setItemLongClick(View view) {
        if (!menuShown) {
            switchEditMode(permissionStatus == 0);
        }
    }

    /**
     * Edit mode turns off swipe menus and pull-to-refresh; leaving it restores refresh and swipe
     * only for permissionStatus 0. The delete button turns red when the adapter reports any
     * checked items.
     */
    private void switchEditMode(boolean isShow) {
        if (isShow) {
            menuShown = true;
            menuLayout.setVisibility(View.VISIBLE);
            timelineAdapter.setEditMode(true);
            messageRecyclerView.setSwipeItemMenuEnabled(false);
            refreshLayout.setEnableRefresh(false);
        } else {
            menuShown = false;
            menuLayout.setVisibility(View.GONE);
            timelineAdapter.setEditMode(false);
            refreshLayout.setEnableRefresh(true);
            messageRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        }
        messageRecyclerView.smoothCloseMenu();
        if (timelineAdapter.getCheckedItems().size() > 0) {
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
        } else {
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    /**
     * Each check change refreshes the select-all icon and the delete button colour.
     */
    @Override
    public void onItemChecked(int position, boolean isChecked) {
        updateSelectState();
    }

    /**
     * The select-all box shows checked only when the checked count equals the number of events.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateSelectState() {
        if (timelineAdapter.getCheckedItems().size() == events.size()) {
            allSelectTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null), null, null, null);
        } else {
            allSelectTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null);
        }
        if (timelineAdapter.getCheckedItems().size() > 0) {
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
        } else {
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    /**
     * Sticky events reach this screen even when posted before it subscribed; the event is removed
     * afterwards so it is not delivered again, and values that are not a MyCamera are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveCameraObject(KeyValueRecord mKeyValue) {
        if (mKeyValue.getValue() instanceof MyCamera) {
            myCamera = (MyCamera) mKeyValue.getValue();
        }
        EventBus.getDefault().removeStickyEvent(mKeyValue);
    }

    /**
     * When both permission values are non-zero, audioEnabled is kept true whatever enable is; the
     * camera call and the icon still follow enable. Nothing happens while no camera is set.
     */
    public void applyAudioState(boolean enable) {
        boolean permission = permissionStatus != 0 && babyVoicePermission != 0;
        if (myCamera != null) {
            if (permission) {
                audioEnabled = true;
            } else {
                audioEnabled = enable;
            }
            myCamera.TK_startSoundToPhone(0, !enable);
            updatePlayerSound(enable);
        }
    }

    /**
     * Recording runs on the executor; the channel listener is removed so channel results do not
     * change the UI during the download, while frame info keeps driving the progress.
     */
    private void startDownload() {
        boolean withoutAudio = permissionStatus != 0 && babyVoicePermission != 0;
        downloading = true;
        taskExecutor.submit(() -> startRecording(withoutAudio));
        myCamera.TK_unregisterIOTCListener(iotcListener);
        myCamera.TK_registerFrameInfoListener(frameInfoListener);
    }

    /**
     * When withoutAudio is true but the audio-less start fails, the normal channel recording is
     * tried instead; on success the camera listener is cleared and the thumbnail path set.
     */
    public final void startRecording(boolean withoutAudio) {
        if (withoutAudio && myCamera.TK_startRecordingWithoutAudio(downloadPath, true, 0, RECORD_MAX_DURATION)) {
            myCamera.TK_setCameraListener(null);
            myCamera.setThumbnailPath(downloadPath, mActivity);
        } else {
            if (myCamera.TK_startRecordingForChannel(downloadPath, true, 0, RECORD_MAX_DURATION)) {
                myCamera.TK_setCameraListener(null);
                myCamera.setThumbnailPath(downloadPath, mActivity);
            }
        }
    }

    /**
     * Runs on the executor; any exception from the camera is printed and ignored.
     */
    public final void stopRecording() {
        try {
            myCamera.TK_stopRecording(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The popup is updated only while a download runs and it is showing as a
     * DeviceVideoDownloadProgressPopupView.
     */
    private void onDownloadProgress(int progress, int total) {
        if (downloading && downloadPopup != null && downloadPopup.isShow() && downloadPopup instanceof DeviceVideoDownloadProgressPopupView) {
            MusicListPopup.updateProgress((DeviceVideoDownloadProgressPopupView) downloadPopup, progress, total);
        }
    }

    /**
     * Reads a little-endian frame header and posts message 4 when byte 16 equals 1.
     */
    private void parseFrameInfo(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.clear();
        short tag = byteBuffer.getShort();
        byte frame_num = bytes[2];
        byte frame_no = bytes[3];
        byte time_code = bytes[4];
        byte encode_type = bytes[5];
        byte act_type = bytes[6];
        byte sub_pkt_frm_no = bytes[7];
        // Reading bytes by index does not move the buffer position, so the relative reads continue
        // from offset 2: pkt_size takes bytes 2-3, the two int reads 4-7 and 8-11, time_stamp ends
        // with 12-15, timestamp 16-19, frameNO 20-21 and totaFrm 22-23.
        short pkt_size = byteBuffer.getShort();
        int pkt_seq_no = byteBuffer.getInt();
        int time_stamp = byteBuffer.getInt();
        time_stamp = byteBuffer.getInt();
        byte isplayback = bytes[16];
        byte resolution = bytes[17];
        byte fps = bytes[18];
        byte endFrame = bytes[19];
        int timestamp = byteBuffer.getInt();
        short frameNO = byteBuffer.getShort();
        short totaFrm = byteBuffer.getShort();
        // The Bundle keys are the names the handler reads, so message 4 finds fps, frameNO and
        // totalFrm under "fps", "frameNO" and "totalFrm".
        if (isplayback == 1) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("codec_id", tag);
            bundle.putInt("flags", frame_num);
            bundle.putInt("cam_index", frame_no);
            bundle.putInt("onlineNum", time_code);
            bundle.putInt("alarm_flag", encode_type);
            bundle.putInt("reserve1", act_type);
            bundle.putInt("reserve2", sub_pkt_frm_no);
            bundle.putInt("timestamp", time_stamp);
            bundle.putInt("isplayback", isplayback);
            bundle.putInt("resolution", resolution);
            bundle.putInt("fps", fps);
            bundle.putInt("endFrame", endFrame);
            bundle.putInt("frameNO", frameNO);
            bundle.putInt("totalFrm", totaFrm);
            msg.setData(bundle);
            msg.what = 4;
            handler.sendMessage(msg);
        }
    }

}
