/*
 * Lists one device's baby-camera event clips and plays the chosen clip back from the camera over
 * its session, with a timeline list scrolled in step beside the message list. Pages of events come
 * from the server through loadEvents, land in allEvents, are filtered by private watch times and
 * by type into events, and feed both adapters; tapping a row turns the event name into a clip name
 * and sends a playback command built by CameraCommands. Camera listener callbacks are relayed as
 * messages to a handler on the main looper, which changes the views and the shared playback flags.
 * Frame-info packets are parsed for frame number, total frames and fps, which drive the seek bar
 * or, during a download, the progress popup. The camera object arrives as a sticky EventBus event,
 * and checkCameraState connects with it 200 ms after initView.
 */
package com.bridarex.babypro.activity;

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

import app.adapter4.MessageAdapter;
import app.adapter4.MessageTimelineAdapter;
import command.CameraCommands;
import app.config.AppConstants;
import app.config.ServerConfig;
import ui.common.SpacingItemDecoration;
import app.reminder.KeyValueMarked;
import app.reminder.KeyValueNode;
import app.reminder.KeyValueSlot;
import app.permission.PermissionHelper;
import player.OnControlListener;

import com.DalleNex.IOTC.MyCamera;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.core.BasePopupView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.babypro.R;
import com.bridarex.babypro.widget.msgVideoPlayer.BabyProMessageVideoPlayer;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.bean.MessageEventsBean;
import com.bridarex.device.data.MessageType;
import com.bridarex.device.widget.popupwindow.DeviceVideoDownloadProgressPopupView;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.bridarex.device_share.manager.WatchTimeUtils;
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

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;



import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.blankj.utilcode.util.ScreenUtils;
public class BabyProMessageDetailActivity extends BaseActivity2 implements MessageTimelineAdapter.OnItemCheckedListener, MessageAdapter.OnItemLongClickListener, RecyclerView.OnItemTouchListener {
    /**
     * Rows shown by both lists. Both adapters are built from this list and are handed it again
     * after each load, so every removal here is followed by notifyItemRemoved on both adapters.
     */
    private final List<MessageEventsBean.DataBean.DataBean1> events = new ArrayList<>();
    /**
     * Every event fetched since the last page-1 response. It is cleared only when a page-1
     * response arrives, private-time filtering runs on it, and events is rebuilt from it by
     * filterEventsByType.
     */
    private final List<MessageEventsBean.DataBean.DataBean1> allEvents = new ArrayList<>();
    /**
     * Ids gathered when the delete button is tapped. They are read again in the asynchronous
     * success callback of deleteSelectedEvents to find the rows to drop, so they must still
     * describe the same selection when the response arrives.
     */
    private List<String> selectedEventIds;
    /**
     * Row size in pixels from R.dimen.dp_80. The timeline adapter gets itemWidth + itemSpacing,
     * which is one message row plus the gap SpacingItemDecoration puts after it, so rows at the
     * same index line up for syncScroll.
     */
    private int itemWidth;
    private int itemSpacing;
    private MessageAdapter messageAdapter;
    private RecyclerView timeLineRecyclerView;
    private MessageTimelineAdapter timeLineAdapter;
    /**
     * True while the checkbox menu is shown; a long press enters select mode only while this is
     * false.
     */
    private boolean inSelectMode;
    private TextView selectAllText;
    private TextView deleteText;
    private TitleLayout titleLayout;
    private SmartRefreshLayout refreshLayout;
    private RelativeLayout menuLayout;
    private SwipeRecyclerView messageRecyclerView;
    /**
     * Filled from the intent extras by readIntentExtras; deviceId and eventTime are sent with
     * every list and delete request.
     */
    private String deviceId = "";
    /**
     * Chooses which event types filterEventsByType keeps: the ALL value keeps everything,
     * SLEEP_TRACKING keeps the three sleep types, and any other value needs an exact match.
     */
    private String eventTypeFilter = "";
    private String eventType = "";
    private String eventTime = "";
    /**
     * Clip file name in the form "<base>.mp4", derived from an event name by the rule in
     * onItemClick. The playback commands are built from it, and findEventIndex uses it to find the
     * selected row again after a reload.
     */
    private String eventName = "";
    /**
     * 0 turns on the swipe delete menu and select mode. Together with babyVoicePermission it
     * decides whether sound can be switched off and whether recording starts without audio.
     */
    private int permissionStatus;
    /**
     * Set when playback reaches the end. HANDLE_LIVE_START consumes it once and restarts the
     * player unless the seek bar already sits at its maximum.
     */
    private boolean canSeek = true;
    private BabyProMessageVideoPlayer videoPlayer;
    /**
     * Defaults to 1 when the extra is missing; 0 makes loadEvents drop every event whose time
     * falls inside watchTimes.
     */
    private int privatePermission = 1;
    private String watchTimes;
    private ConstraintLayout offlineLayout;
    private ImageView deviceStateIcon;
    private TextView deviceStateText;
    private ImageView backIcon;
    private TextView backToLiveText;
    private RelativeLayout contentLayout;
    /**
     * Formatted total length of the clip from the latest frame info; shown as the current time
     * when the user drags the seek bar to its end.
     */
    private String currentTimeText;
    /**
     * Last "type" string from the device's JSON messages. startPlaybackDownload closes its popup
     * when this is non-empty and playback has not started.
     */
    private String messageType;
    /**
     * One-shot latch. Each play command sets it to true, and the first video data afterwards
     * clears it and schedules HANDLE_LIVE_START one second later, so that message is posted once
     * per command.
     */
    private boolean videoReady = true;
    /**
     * Mirrors the seek bar progress in frames. It is used to put the position back and resume
     * after a download, or after a download is cancelled.
     */
    private int playProgress;
    /**
     * True once the camera session can take commands. Row taps, the download button and
     * post-delete playback do nothing while it is false.
     */
    private boolean cameraReady;
    /**
     * Set when playback reached its last frames. The next onPlay then starts the clip from second
     * 0, and while it is set receiveFrameInfo and HANDLE_COMMAND_VIEW_RENDER do not resume
     * playback.
     */
    private boolean muted = false;
    /**
     * True from the first playback frame info. The download button needs it, and the device error
     * messages and the recording message clear it.
     */
    private boolean playbackStarted = false;
    /**
     * Chooses which branch onPlay takes. The true branch sends the start command but leaves the
     * player's playing flag unchanged.
     */
    private boolean pausedByUser = false;
    /**
     * Set after a download completes. The next play resumes at playProgress, and while it is set a
     * paused player ignores frame info, so the position saved before the download stays on the
     * seek bar.
     */
    private boolean downloadFinished = false;
    /**
     * Requested phone-audio state, flipped by the audio switch. setSoundOn forces it back to true
     * when both permissions are nonzero.
     */
    private boolean soundOn = true;
    /**
     * Set only in finish(), just before super.finish(), and reset by onResume. onPause tears down
     * the camera listeners and handler messages only while it is true.
     */
    private boolean leaving;
    /**
     * Delivered by receiveCameraObject. It stays null until that sticky event arrives, and most
     * paths that touch the camera check it first.
     */
    private MyCamera camera;
    /**
     * Path of the last snapshot written by takeSnapshot; landscape shows this image while paused.
     */
    private String thumbnailPath;
    /**
     * Set by onRestart after a reconnect. The next HANDLE_VIEW_HIDE then skips the loading
     * spinner, and both that message and HANDLE_COMMAND_VIEW_RENDER clear it.
     */
    private boolean loading;
    /**
     * True from startRecording until stopDownload. While it is set, frame info feeds the progress
     * popup instead of the seek bar.
     */
    private boolean downloading;
    /**
     * Local file for the download, set as a side effect of isFileDownloaded. It is deleted when
     * the download is cancelled.
     */
    private String recordingPath;
    private BasePopupView popupView;
    /**
     * Portrait player height in dp, 16:9 of the screen width in dp. For example, a 360 dp wide
     * screen gives 360 * 9 / 16 = 202 after integer division.
     */
    private int videoHeight;
    /**
     * True after the device reports type "5" and false after the next playback frame info. Only
     * while it is true (and muted is false) does receiveFrameInfo schedule resume attempts.
     */
    private boolean streaming;
    /**
     * Set in initView so that only the first onResume turns sound on through startPendingPlayback.
     */
    private boolean pendingStart;
    /**
     * X of the last ACTION_DOWN on the message list. It is compared on each move to tell a
     * leftward swipe from a long press.
     */
    private int touchDownX = 0;
    /**
     * Created on the first download. Recording start and stop are submitted to it as tasks; the
     * constructor arguments are passed as they stand.
     */
    private TaskExecutor retryHelper;
    private int babyVoicePermission;
    /**
     * Next server page to request. It starts from the intent extra, which reads as 0 when missing,
     * and advances after a response only while fewer events are held than the server's total.
     */
    private int pageNum = 1;
    /**
     * Row of the clip being played. It moves to a neighbouring row when the playing clip is
     * deleted.
     */
    private int selectedIndex;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as the last argument of both recording calls.
     */
    private static final long dayMillis = 24 * 60 * 60 * 1000;

    /**
     * First argument of CameraCommands.buildCommand. GET is used for play, pause and seek, and SET
     * is used only by the HANDLE_PLAYBACK_INFO branch.
     */
    private static final byte PROTOCOL_GET = 1;
    private static final byte PROTOCOL_SET = 10;

    /**
     * Message codes for messageCallback, which dispatches on msg.what alone, so every value must
     * stay distinct.
     */
    private static final int HANDLE_VIEW_HIDE = 1;
    private static final int HANDLE_COMMAND_DISABLE_RENDER = 2;
    private static final int HANDLE_LIVE_START = 3;
    private static final int HANDLE_ONLY_RECEIVED_DATA = 4;
    private static final int HANDLE_COMMAND_DISABLE_PLAY_TIMEMS = 5;
    private static final int HANDLE_COMMAND_CLOSE_TIMEMS = 6;
    private static final int HANDLE_PLAYBACK_INFO = 7;
    private static final int HANDLE_LIVE_ERROR = 8;
    private static final int HANDLE_PLAYBACK_ERROR = 256;
    private static final int HANDLE_PLAYBACK_READ_ERROR = 257;
    private static final int HANDLE_DEVICE_VIDEO = 258;
    private static final int HANDLE_COMMAND_VIEW_RENDER = 259;
    private static final int HANDLE_RESUME_PLAYBACK = 260;
    private static final int HANDLE_COMMAND_CLOSE_SOUND_RETURN = 261;
    private static final int HANDLE_COMMAND_DISABLE_HUD = 262;
    private static final int HANDLE_COMMAND_SWIPE_MEN = 263;
    private static final int HANDLE_COMMAND_CLOSE_LOOP_VIEW = 265;

    /**
     * Lambdas that forward to onLoadMore and onRefresh, giving setupRefresh fixed listener
     * objects.
     */
    private final OnLoadMoreListener loadMoreListener = arg -> onLoadMore(arg);
    private final OnRefreshListener refreshListener = arg -> onRefresh(arg);

    /**
     * Closes any open swipe menu as soon as the message list moves. It is attached only to
     * messageRecyclerView, which makes the cast valid, and it is removed in onPause when leaving.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView v, int x, int y) {
            super.onScrolled(v, x, y);
            ((SwipeRecyclerView) v).smoothCloseMenu();
        }
    };

    private final OnControlListener controlListener = new OnControlListener() {
        @Override
        public void onFullScreen(boolean full) {
            // Rotates the screen, then clears downloadFinished so the next play starts from the
            // seek bar position rather than from the saved download position.
            if (full) {
                setLandscape();
            } else {
                setPortrait();
            }
            downloadFinished = false;
            initImmersionBar();
        }

        @Override
        public void onPlay() {
            if (camera == null) return;
            // Picks the start second. After a download it uses playProgress; after the clip
            // reached its end (muted) it uses second 0; otherwise it uses the seek bar position
            // divided by fps, so 300 frames at 15 fps sends 20.
            if (pausedByUser) {
                pausedByUser = false;
                if (downloadFinished) {
                    downloadFinished = false;
                    byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (playProgress / videoPlayer.getFps()), (byte) 0x01, (byte) 0x00);
                    CameraCommands.sendCommand(camera, i);
                } else if (muted) {
                    byte[] j = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) 0, (byte) 0x01, (byte) 0x00);
                    CameraCommands.sendCommand(camera, j);
                    muted = false;
                } else {
                    byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 0x01, (byte) 0x00);
                    CameraCommands.sendCommand(camera, i);
                }
                // Re-arms the latch so the next video data schedules HANDLE_LIVE_START.
                videoReady = true;
            } else {
                if (downloadFinished) {
                    downloadFinished = false;
                    byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (playProgress / videoPlayer.getFps()), (byte) 0x01, (byte) 0x00);
                    CameraCommands.sendCommand(camera, i);
                } else {
                    byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 0x01, (byte) 0x00);
                    CameraCommands.sendCommand(camera, i);
                }

                videoReady = true;
                // Only the branch for a pause that was not flagged marks the player as playing
                // here.
                videoPlayer.setVideoPlaying(true);
            }

            // Re-applies the current sound choice, because pausing stops the sound to the phone.
            setSoundOn(soundOn);

            handler.sendEmptyMessage(HANDLE_VIEW_HIDE);

            // Registered again because stopDownload unregisters the frame-info listener.
            camera.TK_registerFrameInfoListener(frameInfoListener);
        }

        @Override
        public void onPause() {
            downloadFinished = false;
            // Pause command for the current second: the same form as the play command but with a
            // final byte of 1.
            byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 1);
            if (camera != null) {
                CameraCommands.sendCommand(camera, i);
                videoPlayer.setVideoPlaying(false);
                camera.TK_stopSoundToPhone(0);
            }
        }

        @Override
        public void onDownload() {

        }

        @Override
        public void onAudioSwitch() {
            // Flips the wish, then applies it. When both permissions are nonzero, setSoundOn keeps
            // soundOn true, so the second icon update shows sound on even after the user asked for
            // mute.
            soundOn = !soundOn;
            setSoundOn(soundOn);
            setPlayerPlaying(soundOn);
        }
    };

    /**
     * Runs on the main looper and makes every view change driven by camera callbacks. It returns
     * false, so the Handler's own handleMessage also runs.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            if (what == HANDLE_VIEW_HIDE) {
                // The download icon stays disabled while the player loads; HANDLE_LIVE_START
                // enables it again.
                titleLayout.getRightImageView().setEnabled(false);
                offlineLayout.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);

                // After a reconnect in onRestart, this skips the spinner once and then clears the
                // flag.
                if (!loading)
                    videoPlayer.startLoading();
                loading = false;
            } else if (what == HANDLE_COMMAND_VIEW_RENDER) {
                // Posted for channel result code 2. It re-registers the three listeners, sends
                // "suspend", and resumes at the current second only if the seek bar has moved, no
                // reconnect is pending, and the clip has not ended.
                if (camera != null) {
                    camera.TK_registerFrameInfoListener(frameInfoListener);
                    camera.TK_registerIOTCListener(iotcListener);
                    camera.TK_registerVideoDataListeners(videoDataListener);
                    CameraCommands.sendCommand(camera, "suspend");

                    if (videoPlayer.getSeekBar().getProgress() > 0 && !loading && !muted) {
                        byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 0);
                        CameraCommands.sendCommand(camera, i);

                        setSoundOn(soundOn);
                        videoPlayer.setVideoPlaying(true);
                    }
                }
                loading = false;
                videoReady = true;
                cameraReady = true;
            } else if (what == HANDLE_COMMAND_DISABLE_RENDER) {
                // Posted for channel result codes 6 and 11; commands are blocked until the camera
                // becomes ready again.
                cameraReady = false;
                videoPlayer.showLoadFailed();
                videoPlayer.setVideoPlaying(false);
            } else if (what == HANDLE_LIVE_ERROR) {
                // Posted for channel result code 8; shows the same offline panel that
                // checkCameraState shows.
                offlineLayout.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                cameraReady = false;
                deviceStateIcon.setImageResource(R.drawable.device_offline);
                deviceStateText.setText(getResources().getString(R.string.baby_offline));
                videoPlayer.setVideoPlaying(false);
            } else if (what == HANDLE_LIVE_START) {
                // First video data after a play command ends here, one second after it arrived, so
                // the download icon becomes usable again.
                titleLayout.getRightImageView().setEnabled(true);
                videoPlayer.showPlayback();

                if (playbackStarted) {
                    offlineLayout.setVisibility(View.GONE);
                    videoPlayer.setVisibility(View.VISIBLE);
                }
                cameraReady = true;
                // canSeek is consumed once here. When the seek bar sits at its maximum, the player
                // stays paused.
                if (canSeek) {
                    canSeek = false;
                    if (videoPlayer.getSeekBar().getProgress() != videoPlayer.getSeekBar().getMax())
                        videoPlayer.setVideoPlaying(true);
                }

            } else if (what == HANDLE_ONLY_RECEIVED_DATA) {
                // Frame info that parseFrameInfo accepted as playback. Receiving it means the
                // device is no longer recording, so streaming is cleared and the player is shown.
                streaming = false;
                offlineLayout.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                backIcon.setVisibility(View.GONE);

                // The keys must match the ones parseFrameInfo puts into the bundle; only fps,
                // frameNO and totalFrm affect the screen.
                Bundle bundle = msg.getData();
                int codec_id = bundle.getInt("codec_id");
                int flags = bundle.getInt("flags");
                int cam_index = bundle.getInt("cam_index");
                int onlineNum = bundle.getInt("onlineNum");
                int alarm_flag = bundle.getInt("alarm_flag");
                int reserve1 = bundle.getInt("reserve1");
                int reserve2 = bundle.getInt("reserve2");
                int timestamp = bundle.getInt("timestamp");

                int resolution = bundle.getInt("resolution");
                int fps = bundle.getInt("fps");
                int frameNO = bundle.getInt("frameNO");
                int totalFrm = bundle.getInt("totalFrm");

                // Integer division happens before scaling. For example, 452 frames at 15 fps gives
                // 30, then 30000 ms, so partial seconds are dropped.
                currentTimeText = com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(totalFrm / fps * 1000L);
                playbackStarted = true;

                // Within two frames of the end counts as finished; with 300 total frames, frame
                // 298 stops audio, pauses, and sets muted so the next play restarts from second 0.
                if (frameNO + 2 >= totalFrm) {
                    camera.TK_stopSoundToPhone(0);
                    videoPlayer.setVideoPlaying(false);
                    canSeek = true;
                    pausedByUser = true;
                    muted = true;
                }

                // While downloading, the frame number is saved under "downBefore" and the popup
                // shows progress. Within five frames of the end, for example frame 295 of 300, the
                // download stops and the file is kept.
                if (downloading) {
                    SpUtils.putInt(mActivity, "downBefore", frameNO);
                    videoPlayer.setVideoPlaying(false);

                    updateDownloadProgress(frameNO, totalFrm);
                    if (frameNO + 5 >= totalFrm) {
                        stopDownload(false);
                    }
                } else if (!downloadFinished || videoPlayer.isVideoPlaying()) {
                    // The seek bar follows the device unless a download just finished and the
                    // player is still paused.
                    videoPlayer.setFps(fps);
                    videoPlayer.setPlayProgress(frameNO);
                    videoPlayer.setMaxPlayProgress(totalFrm);
                    videoPlayer.setCurTime(com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(frameNO / fps * 1000L));
                    videoPlayer.setTotalTime(com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(totalFrm / fps * 1000L));
                }
            } else if (what == HANDLE_PLAYBACK_ERROR) {
                // Device type "1". The player shows a failure and playbackStarted is cleared,
                // which blocks downloads until playback works again.
                ToastUtil.showDefault(mActivity, getResources().getString(R.string.playback_video_file_not_found));
                videoPlayer.showLoadFailed();
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setVideoPlaying(false);
                playbackStarted = false;
            } else if (what == HANDLE_PLAYBACK_READ_ERROR) {
                ToastUtil.showDefault(mActivity, getResources().getString(R.string.playback_video_read_error));
                videoPlayer.showLoadFailed();
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setVideoPlaying(false);
                playbackStarted = false;
            } else if (what == HANDLE_DEVICE_VIDEO) {
                // Device type "5". A panel with a back-to-live button replaces the player, and
                // streaming lets receiveFrameInfo schedule resume attempts.
                streaming = true;
                offlineLayout.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                deviceStateIcon.setImageResource(R.drawable.camera_video_processing);
                deviceStateText.setText(getResources().getString(R.string.baby_video_recording));
                backToLiveText.setVisibility(View.VISIBLE);
                playbackStarted = false;
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setVideoPlaying(false);
                // The back icon is shown only in full screen, where the title bar is hidden.
                if (videoPlayer.isFullScreen())
                    backIcon.setVisibility(View.VISIBLE);
                else backIcon.setVisibility(View.GONE);
            } else if (what == HANDLE_COMMAND_DISABLE_PLAY_TIMEMS || what == HANDLE_COMMAND_CLOSE_TIMEMS) {
                // Device types "6" and "7" cancel any queued HANDLE_PLAYBACK_INFO repeat.
                handler.removeMessages(HANDLE_PLAYBACK_INFO);
            } else if (what == HANDLE_PLAYBACK_INFO) {
                // Carries a clip name in obj and a countdown in arg1, and sends a SET command for
                // that clip. Starting from 3, it sends at 0 s, 10 s and 20 s; the fourth requeue
                // has count 0, which sendPlayMessage drops.
                String eventName = (String) msg.obj;
                int progress = msg.arg1 - 1;

                byte[] j = CameraCommands.buildCommand(PROTOCOL_SET, eventName, (byte) 0, (byte) 0x01, (byte) 0x01);
                if (camera != null) {
                    CameraCommands.sendCommand(camera, j);
                }
                sendPlayMessage(eventName, progress, false);
            } else if (what == HANDLE_RESUME_PLAYBACK) {
                // Queued by receiveFrameInfo while the device records, and cancelled when decoded
                // frame data arrives.
                resumePlayback();
            } else if (what == HANDLE_COMMAND_SWIPE_MEN) {
                // Puts back the long-click listener after a touch ends, undoing its removal in
                // onInterceptTouchEvent. It is queued, so it runs after the current touch
                // dispatch.
                messageAdapter.setCommonOnLongItemClickListener(BabyProMessageDetailActivity.this);
            } else if (what == HANDLE_COMMAND_CLOSE_LOOP_VIEW) {
                // Sent 300 ms after a seek drag ends, carrying the prebuilt play command for the
                // chosen second. It also clears muted so frame handling resumes normally.
                byte[] bytes = msg.getData().getByteArray("bytes");
                CameraCommands.sendCommand(camera, bytes);
                videoReady = true;
                videoPlayer.setVideoPlaying(true);
                setSoundOn(soundOn);
                handler.sendEmptyMessage(HANDLE_VIEW_HIDE);
                muted = false;
            }
            return false;
        }
    };

    /**
     * Instance fields are initialised in textual order, so messageCallback is already set when
     * this handler is built; declaring the handler above it would pass null.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);

    private final InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

            // Maps channel result codes to messages; any code not listed here is ignored.
            if (resultCode == 6 || resultCode == 11) {
                handler.sendEmptyMessage(HANDLE_COMMAND_DISABLE_RENDER);
            } else if (resultCode == 8) {
                handler.sendEmptyMessage(HANDLE_LIVE_ERROR);
            } else if (resultCode == 1 || resultCode == 3) {
                handler.sendEmptyMessage(HANDLE_VIEW_HIDE);
            } else if (resultCode == 2) {
                handler.sendEmptyMessage(HANDLE_COMMAND_VIEW_RENDER);
            }
        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
            // Frame info with a nonzero rate, or arriving before the player has started, removes
            // any queued HANDLE_COMMAND_DISABLE_HUD.
            if (frameRate != 0 || !videoPlayer.isStarted())
                handler.removeMessages(HANDLE_COMMAND_DISABLE_HUD);

            // Nothing is scheduled after the clip has ended or while the device is not recording.
            if (muted || !streaming) {
                return;
            }
            // The resume runs only if one full second passes without decoded frame data, because
            // receiveFrameDataForMediaCodec removes it.
            handler.sendEmptyMessageDelayed(HANDLE_RESUME_PLAYBACK, 1000);
            handler.sendEmptyMessageDelayed(HANDLE_COMMAND_CLOSE_SOUND_RETURN, 3000);
        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, int frameRate, int frameDataSize, boolean canReconnect) {

        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buffer, int frameDataSize, int typeCodec, byte[] information, boolean canReconnect, int playBackInfoSize) {
            handler.removeMessages(HANDLE_RESUME_PLAYBACK);
            handler.removeMessages(HANDLE_COMMAND_DISABLE_HUD);
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            // The payload is decoded as UTF-8 and trimmed, and replacement characters from invalid
            // bytes are stripped before JSON parsing. An empty result is ignored.
            String content = new String(data, StandardCharsets.UTF_8).trim();
            if (content.contains("\uFFFD")) {
                content = content.replace("\uFFFD", "");
            }
            if (TextUtils.isEmpty(content)) return;
            // Malformed JSON, a missing "type" or a non-string "type" throws here and is only
            // printed. Types other than 1, 3, 5, 6 and 7 are only stored in messageType.
            try {
                JSONObject object = new JSONObject(content);
                messageType = (String) object.get("type");
                switch (messageType) {
                    case "1":
                        handler.sendEmptyMessage(HANDLE_PLAYBACK_ERROR);
                        break;
                    case "3":
                        handler.sendEmptyMessage(HANDLE_PLAYBACK_READ_ERROR);
                        break;
                    case "5":
                        handler.sendEmptyMessage(HANDLE_DEVICE_VIDEO);
                        break;
                    case "6":
                        handler.sendEmptyMessage(HANDLE_COMMAND_DISABLE_PLAY_TIMEMS);
                        break;
                    case "7":
                        handler.sendEmptyMessage(HANDLE_COMMAND_CLOSE_TIMEMS);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
        @Override
        public void onReceiveVideoData(Camera camera, int avChannel, byte[] videoBuffer, byte[] videoInfo, long timestamp, boolean canReconnect) {
            // Only the first video data after a play command posts HANDLE_LIVE_START; later data
            // finds the latch already cleared.
            if (videoReady) {
                videoReady = false;
                handler.sendEmptyMessageDelayed(HANDLE_LIVE_START, 1000);
            }
        }

        @Override
        public void onRecvVideoFrame(Camera camera, int avChannel, int frameIndex, long frameTimestamp, boolean isKeyFrame, byte[] frameData) {

        }

        @Override
        public void onRecvAudioData(Camera camera, int avChannel, int audioFormat, long audioTime, byte[] audioData) {

        }
    };

    private final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener = new InterfaceCtrl.SimpleIRegisterFrameInfoListener() {
        @Override
        public void frameDataInfo(int avChannelIndex, byte[] dataBuffer) {
            super.frameDataInfo(avChannelIndex, dataBuffer);

            // The raw frame-info buffer goes straight to parseFrameInfo, which posts a message
            // only for playback frames.
            parseFrameInfo(dataBuffer);
        }
    };

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onItemChecked(int realPos, boolean isChecked) {
        // The select-all icon appears checked only when every visible row is checked, and the
        // delete text turns strong red once any row is checked.
        if (timeLineAdapter.getCheckedItems().size() == events.size()) {
            selectAllText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null),
                    null, null, null);
        } else {
            selectAllText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null),
                    null, null, null);
        }
        if (timeLineAdapter.getCheckedItems().size() > 0) {
            deleteText.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
        } else {
            deleteText.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.babypro_activity_message_detail;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean isFull) {

    }

    @Override
    public void initView() {
        super.initView();
        // The hardware volume keys control the music stream, which carries the clip's audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Extras are read first because the title, the swipe menu and the player permissions set
        // up below depend on them.
        readIntentExtras();

        menuLayout = findViewById(R.id.msgMenuLayout);
        selectAllText = findViewById(R.id.msgAllTv);
        TextView cancelText = findViewById(R.id.msgCancel);
        deleteText = findViewById(R.id.msgDelete);

        refreshLayout = findViewById(R.id.refreshLayout);
        timeLineRecyclerView = findViewById(R.id.timeLineRecyclerView);
        messageRecyclerView = findViewById(R.id.messageRecyclerView);
        offlineLayout = findViewById(R.id.cl_baby_off);
        deviceStateIcon = findViewById(R.id.iv_device_state);
        deviceStateText = findViewById(R.id.tv_device_state);
        backIcon = findViewById(R.id.iv_back_state);
        backToLiveText = findViewById(R.id.backToLive);
        videoPlayer = findViewById(R.id.baby_pro_videoPlayer);
        contentLayout = findViewById(R.id.cl_content);
        RelativeLayout rl_content = findViewById(R.id.rl_content);

        videoPlayer.setOnControlListener(controlListener);
        videoPlayer.setPermissionStatus(permissionStatus, babyVoicePermission);
        videoPlayer.getSeekBar().setOnSeekBarChangeListener(seekBarListener);

        // The content box gets the full screen width in pixels and a height converted from the dp
        // value.
        videoHeight = com.bridarex.baselib.util.ScreenUtils.getScreenWidthDp(mActivity) * 9 / 16;

        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        layoutParams.height = com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, videoHeight);

        pendingStart = true;
        setupTitle();
        setupRefresh();
        setupMessageList();
        setupTimeLine();
        // Run after both lists have adapters; scrolling either list then moves the other by the
        // same amount.
        syncScroll(timeLineRecyclerView, messageRecyclerView);

        selectAllText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        backToLiveText.setOnClickListener(this);

        if (mActivity != null)
            rl_content.setBackgroundColor(mActivity.getResources().getColor(R.color.color_F7, null));
        // The camera may still be null after 200 ms, in which case checkCameraState returns and no
        // connection is made.
        handler.postDelayed(() -> checkCameraState(), 200);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Runs only when the "registTutk" preference is set. If the session or channel 0 has
        // dropped, it repeats the connect sequence from connectCamera and sets loading so the next
        // spinner is skipped.
        if (camera != null && SpUtils.getBoolean(this, "registTutk")) {
            if (!camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
                camera.TK_start(0);
                camera.TK_startShow(0, false, false, false);
                CameraCommands.sendCommand(camera, "suspend");
                loading = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        leaving = false;
        // A Handler created without a looper binds to the main thread's looper here, so the sound
        // start runs one second after each resume; pendingStart limits it to the first.
        new Handler().postDelayed(() -> startPendingPlayback(), 1000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initImmersionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Teardown runs only when the activity is finishing. Moving to the background keeps the
        // camera listeners, and onSessionReady pauses instead.
        if (leaving) {
            if (downloading) {
                stopDownload(true);
            }
            messageRecyclerView.removeOnScrollListener(scrollListener);
            unregisterCamera();
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Pauses the clip on the device, stops audio and discards an unfinished download, when the app
     * goes to the background (BaseApplication's background callback, BaseActivity2.onSessionReady).
     */
    @Override
    public void onSessionReady() {
        byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 1, (byte) 1);
        if (camera != null) {
            CameraCommands.sendCommand(camera, i);
            videoPlayer.setVideoPlaying(false);
            camera.TK_stopSoundToPhone(0);
        }
        if (downloading) {
            stopDownload(true);
        }
    }

    @Override
    public void finish() {
        // Back in full screen only returns to portrait, and back with the download popup open
        // cancels the download. Only otherwise is leaving set, so onPause tears down.
        if (videoPlayer != null && videoPlayer.isFullScreen()) {
            setPortrait();
        } else {
            if (popupView != null && popupView.isShow()) {
                popupView.dismiss();
                stopDownload(true);
            } else {
                leaving = true;
                super.finish();
            }
        }
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        // Black status bar with light text, and the navigation bar hidden.
        ImmersionBar.with(this)
                .statusBarColor(R.color.basis_black)
                .statusBarDarkFont(false)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .init();

        // On API 30 and later, platform insets pad the decor view by the status-bar height so the
        // content starts below the black bar; older releases use the WindowInsetsCompat path in
        // applyWindowInsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets systemBars = insets.getInsets(WindowInsets.Type.statusBars());
                    int statusBarHeight = systemBars.top;
                    v.setBackgroundColor(getColor(R.color.basis_black));
                    v.setPadding(0, statusBarHeight, 0, 0);
                    return insets;
                }
            });
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) ->
                    applyWindowInsets(v, insets)
            );
        }
    }

    @Override
    public void setLandscape() {
        super.setLandscape();
        // The content box fills the screen; the title and the lists are hidden so only the player
        // shows.
        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        contentLayout.setLayoutParams(layoutParams);
        videoPlayer.setFullScreen(true);
        videoPlayer.setTitle(getEventMessageFor(eventType));
        if (streaming) {
            backIcon.setVisibility(View.VISIBLE);
        } else {
            backIcon.setVisibility(View.GONE);
        }
        titleLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // Portrait restores a 50 dp top margin in setPortrait.
        contentParams.topMargin = 0;
        contentLayout.setLayoutParams(contentParams);
        // while paused, show a snapshot of the current frame instead of the live view
        if (!videoPlayer.isVideoPlaying()) {
            takeSnapshot();
            videoPlayer.getSnapIv().setVisibility(View.VISIBLE);
            videoPlayer.getVideoPlayView().setVisibility(View.GONE);
            GlideImageLoader.loadImageSimple(this, thumbnailPath, videoPlayer.getSnapIv());
        }
    }

    @Override
    public void setPortrait() {
        super.setPortrait();
        // Restores the 16:9 box from videoHeight and the live view that landscape may have
        // replaced with a snapshot.
        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        layoutParams.height = com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, videoHeight);
        contentLayout.setLayoutParams(layoutParams);
        videoPlayer.setFullScreen(false);
        titleLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.GONE);
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        contentParams.topMargin = com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, 50.0F);
        contentLayout.setLayoutParams(contentParams);
        videoPlayer.getSnapIv().setVisibility(View.GONE);
        videoPlayer.getVideoPlayView().setVisibility(View.VISIBLE);
    }

    private void takeSnapshot() {
        // Writes photoRootDir/<USERUID>/<nickname>/thumbnail.png, replacing the previous snapshot.
        // Nothing is written without mounted external storage or a camera.
        if (com.bridarex.baselib.util.ScreenUtils.isExternalStorageMounted() && camera != null) {
            String separator = File.separator;
            String dir = AppConstants.photoRootDir + separator + SpUtils.getString(this, "USERUID") + separator + camera.getDeviceNickname();
            com.blankj.utilcode.util.FileUtils.createOrExistsDir(dir);
            String path = thumbnailPath = dir + separator + "thumbnail.png";
            try {
                camera.TK_setSnapshotByCurrentBitmap(0, path, Long.MAX_VALUE, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch with two or more pointers is consumed, which keeps pinch gestures out of both
        // lists.
        if (event.getPointerCount() >= 2) return true;
        // A touch on one list while the other is still flinging stops both lists and is consumed,
        // so it does not become a tap.
        if (timeLineRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && isTouchInView(messageRecyclerView, event.getX(), event.getY())) {
            timeLineRecyclerView.stopScroll();
            messageRecyclerView.stopScroll();
        } else if (messageRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && isTouchInView(timeLineRecyclerView, event.getX(), event.getY())) {
            messageRecyclerView.stopScroll();
            timeLineRecyclerView.stopScroll();
        } else {
            return super.dispatchTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes through the same order as finish: leave full screen, else cancel an open
        // download, else finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (videoPlayer != null && videoPlayer.isFullScreen())
                setPortrait();
            else if (popupView != null && popupView.isShow()) {
                popupView.dismiss();
                stopDownload(true);
            } else
                finish();
            return true;
        } else return super.onKeyUp(keyCode, event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveCameraObject(KeyValueNode event) {
        // Sticky delivery hands over a camera posted before this screen registered. The event is
        // removed afterwards, whether or not it held a MyCamera.
        if (event.getValue() instanceof MyCamera) {
            camera = (MyCamera) event.getValue();
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // Same padding as the API 30 path, using the compat top inset.
        int statusBarHeight = insets.getSystemWindowInsetTop();
        v.setBackgroundColor(getColor(R.color.basis_black));
        v.setPadding(0, statusBarHeight, 0, 0);
        return insets;
    }

    private void syncScroll(RecyclerView recyclerView1, RecyclerView recyclerView2) {
        recyclerView1.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only a list that is itself scrolling is mirrored. The list moved by scrollBy
                // stays idle, which keeps the copied movement from bouncing back.
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView2.scrollBy(dx, dy);
                }
            }
        });
        recyclerView2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView1.scrollBy(dx, dy);
                }
            }
        });
    }

    private void setupMessageList() {
        itemWidth = getResources().getDimensionPixelSize(R.dimen.dp_80);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.dp_13);

        // Swipe delete is offered only when permissionStatus is 0; applySelectModeUi restores this
        // rule when select mode ends.
        messageRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        com.yanzhenjie.recyclerview.SwipeMenuCreator mSwipeMenuCreator = (menu, menu1, viewType) -> createSwipeMenu(menu, menu1, viewType);
        messageAdapter = new MessageAdapter(mActivity, events, itemWidth);
        // A tap plays the row. A long press can open select mode, and a swipe opens the delete
        // menu.
        messageAdapter.setCommonOnItemClickListener((holder, position, obj) -> onItemClick(holder, position, obj));
        messageAdapter.setCommonOnLongItemClickListener(this);
        messageRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        messageRecyclerView.setOnItemMenuClickListener((d, adapterPosition) -> onSwipeMenuClick(d, adapterPosition));
        messageRecyclerView.addOnScrollListener(scrollListener);
        messageRecyclerView.addOnItemTouchListener(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messageRecyclerView.setLayoutManager(mLayoutManager);
        messageRecyclerView.setItemAnimator(new DefaultItemAnimator());
        messageRecyclerView.addItemDecoration(new SpacingItemDecoration(0, itemSpacing));
        messageRecyclerView.setAdapter(messageAdapter);
    }

    private void createSwipeMenu(com.yanzhenjie.recyclerview.SwipeMenu leftMenu, com.yanzhenjie.recyclerview.SwipeMenu rightMenu, int position) {
        // One 60 dp delete item on the right, whatever the view type.
        com.yanzhenjie.recyclerview.SwipeMenuItem deleteItem = new com.yanzhenjie.recyclerview.SwipeMenuItem(mActivity)
                .setImage(getResources().getDrawableForDensity(R.drawable.delete_device, 0, null))
                .setWidth(com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, 60.0F));
        rightMenu.addMenuItem(deleteItem);
    }

    private void onItemClick(View view, int position, Object obj) {
        // Taps do nothing until the camera exists and is ready.
        if (camera != null && cameraReady) {
            if (events != null && !events.isEmpty()) {
                downloadFinished = false;
                if (position < events.size()) {
                    String mEventName = events.get(position).getEventName();
                    // Name rule used throughout: take the text after the last "/" up to its first
                    // "_" (all of it when it has none) and add ".mp4", so "rec/clip12_a.jpg" gives
                    // "clip12.mp4".
                    eventName = mEventName.substring(mEventName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                    eventType = events.get(position).getEventType();
                }
                // Both adapters mark the row even when position is out of range; in that case the
                // previous clip name and type are kept.
                messageAdapter.setPlayingPosition(position);
                timeLineAdapter.setSelectedPosition(position);
                titleLayout.setMiddleText(getEventMessageFor(eventType));
                selectedIndex = position;

                // Start of the clip: second 0 with the play form of the command.
                byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) 0, (byte) 0x01, (byte) 0x00);
                CameraCommands.sendCommand(camera, i);
                videoReady = true;
                setSoundOn(soundOn);
                handler.sendEmptyMessage(HANDLE_VIEW_HIDE);
                videoPlayer.setVideoPlaying(true);
                pausedByUser = false;
                camera.TK_registerFrameInfoListener(frameInfoListener);
            }
        }
    }

    private void onSwipeMenuClick(com.yanzhenjie.recyclerview.SwipeMenuBridge menuBridge, int position) {
        menuBridge.closeMenu();
        String deviceId = String.valueOf(events.get(position).getDeviceId());
        String eventId = String.valueOf(events.get(position).getEventId());
        String mEventName = String.valueOf(events.get(position).getEventName());
        // Only event names containing both "/" and "_" can be deleted from the swipe menu; other
        // rows are left untouched.
        if (mEventName.contains("/") && mEventName.contains("_")) {
            deleteEvent(mEventName, deviceId, eventId, position);
        }
    }

    private void deleteEvent(String mEventName, String deviceId, String eventId, int position) {
        showLoading("");
        // Signed request body for one event id; the endpoint path is resolved through
        // ServerConfig.
        String json = DeviceRequestParams.signEventIds(deviceId, eventId);
        String app_update_url = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(app_update_url, UrlParamUtil.toDataMap(json), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();
            }

            @Override
            public void onSuccess(BaseBean model) {
                dismissLoading();
                if (model == null) {
                    ToastUtil.showCenter(BabyProMessageDetailActivity.this, getResources().getString(R.string.failed_to_get_data));
                } else if (500713 == model.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == model.getIs_success()) {
                    // Runs while the deleted row is still in events, so its count and neighbour
                    // indexes are taken before removal.
                    afterEventDeleted(mEventName, position);

                    if (events.size() > position) {
                        events.remove(position);
                        messageAdapter.notifyItemRemoved(position);
                        timeLineAdapter.notifyItemRemoved(position);
                        messageAdapter.notifyItemRangeChanged(position, events.size());
                        timeLineAdapter.notifyItemRangeChanged(position, events.size());
                    }
                    // A full reload follows the local removal, so the lists end up matching the
                    // server.
                    loadEvents(BabyProMessageDetailActivity.this.deviceId, eventTime, true);

                    // Sticky marker for other screens, posted after every successful delete.
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", null, false));
                } else {
                    ToastUtil.showErrorCode(mActivity, model.getIs_success());
                }
            }
        });
    }

    private void afterEventDeleted(String mEventName, int position) {
        // Tells the camera about the deleted clip three times, 10 s apart, through
        // HANDLE_PLAYBACK_INFO.
        String event_name = mEventName.substring(mEventName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
        sendPlayMessage(event_name, 3, true);

        // When the deleted row was the only one, the screen closes.
        if (events.size() <= 1) {
            finish();
            return;
        }

        if (event_name.equals(eventName)) {
            // A deleted playing row hands over to the next row, or to the previous one when it was
            // last. With five rows, deleting row 2 plays old row 3, and deleting row 4 plays row
            // 3.
            if (position != events.size() - 1) {
                selectedIndex = position + 1;
            } else {
                selectedIndex = position - 1;
            }

            downloadFinished = false;

            if (selectedIndex < events.size()) {
                String mEventName2 = events.get(selectedIndex).getEventName();
                eventName = mEventName2.substring(mEventName2.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                eventType = events.get(selectedIndex).getEventType();
            }

            messageAdapter.setPlayingPosition(selectedIndex);
            timeLineAdapter.setSelectedPosition(selectedIndex);
            titleLayout.setMiddleText(getEventMessageFor(eventType));

            // Playback of the neighbour starts only when the camera is ready; otherwise only the
            // selection and the title change.
            if (camera != null && cameraReady) {
                byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) 0, (byte) 0x01, (byte) 0x00);
                CameraCommands.sendCommand(camera, i);
                videoReady = true;
                setSoundOn(soundOn);
                videoPlayer.setVideoPlaying(true);
                handler.sendEmptyMessage(HANDLE_VIEW_HIDE);
                pausedByUser = true;
            }
        }
    }

    private void setupTimeLine() {
        // Row height is a message row plus its spacing, so matching indexes line up.
        timeLineAdapter = new MessageTimelineAdapter(mActivity, events, itemWidth + itemSpacing);
        LinearLayoutManager mlayoutManager = new LinearLayoutManager(mActivity);
        mlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        timeLineRecyclerView.setLayoutManager(mlayoutManager);
        timeLineRecyclerView.setItemAnimator(new DefaultItemAnimator());
        timeLineRecyclerView.setAdapter(timeLineAdapter);
        timeLineAdapter.setCheckedListener(this);
    }

    private void loadEvents(String deviceId, String eventTime, boolean isRefresh) {
        // A refresh restarts at page 1 only when events are already held; the first automatic
        // refresh uses the page from the intent.
        if (isRefresh) {
            if (!allEvents.isEmpty())
                pageNum = 1;
        }
        // The camera's online status is sent as text, or as an empty string before the camera
        // arrives.
        String json = DeviceRequestParams.signFindDate(deviceId, eventTime, camera == null ? "" : String.valueOf(camera.getOnlineStatus()), String.valueOf(pageNum));
        String app_update_url = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0);
        OkHttp3Utils.getInstance().postAsync(app_update_url, UrlParamUtil.toDataMap(json), new JsonCallback<MessageEventsBean>() {
            @Override
            public void onError(Call call, IOException e) {
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
            }

            @Override
            public void onSuccess(MessageEventsBean model) {
                dismissLoading();
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
                if (model == null) {
                    ToastUtil.showCenter(BabyProMessageDetailActivity.this, getResources().getString(R.string.failed_to_get_data));
                } else if (500713 == model.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == model.getIs_success()) {
                    // Only a page-1 response replaces the held events; later pages are appended.
                    if (pageNum == 1)
                        allEvents.clear();

                    // The check uses the count held before this page is added. With a total of 25
                    // and 20 held, the page number still advances when the last 5 arrive.
                    if (allEvents.size() < model.getData().getTotal())
                        pageNum = pageNum + 1;

                    allEvents.addAll(model.getData().getData());
                    if (!allEvents.isEmpty()) {
                        // With privatePermission 0, events inside the private watchTimes are removed. i--
                        // re-checks the index that the removal shifted a new element into.
                        if (privatePermission == 0) {
                            for (int i = 0; i < allEvents.size(); i++) {
                                boolean isErr = WatchTimeUtils.INSTANCE.isInWatchTimeAt(allEvents.get(i).getEventTime(), watchTimes);
                                if (isErr) {
                                    allEvents.remove(i);
                                    i--;
                                }
                            }
                        }
                    }
                    // The lists are rebuilt after every successful response, even when the page
                    // was empty.
                    refreshEventList(isRefresh);
                }
            }
        });
    }

    private void setupTitle() {
        titleLayout = findViewById(R.id.titleLayout);
        // Title text is the event type's display message, or empty for an unknown type.
        titleLayout.setMiddleText(getEventMessageFor(eventType));
        titleLayout.setOnLeftViewClickListener((obj) -> onLeftClick(obj));
        titleLayout.setOnRightViewClickListener((obj) -> onRightClick(obj));
    }

    private void onLeftClick(View obj) {
        finish();
    }

    private void onDownloadConfirmed(boolean isGranted) {
        // Nothing happens when storage permission is refused.
        if (!isGranted) return;
        startPlaybackDownload();
    }

    private void startPlaybackDownload() {
        if (retryHelper == null) {
            retryHelper = new TaskExecutor(2, 3, 10000);
        }

        // Tapping while the popup is showing dismisses it; otherwise the progress popup opens, and
        // cancelling it goes to onPopupCancel.
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
        } else
            popupView = MusicListPopup.show(mActivity, () -> onPopupCancel(), new SimpleCallback() {
                @Override
                public void onShow(BasePopupView popupView) {
                    super.onShow(popupView);
                }

                @Override
                public boolean onBackPressed(BasePopupView popupView) {
                    // Back on the popup cancels a running download and deletes the partial file.
                    if (downloading)
                        stopDownload(true);
                    return super.onBackPressed(popupView);
                }
            });

        // If the device has reported a type and playback never started, the popup is closed and
        // nothing is recorded.
        if (messageType != null && !messageType.isEmpty() && !playbackStarted) {
            popupView.dismiss();
            return;
        }
        byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) 0, (byte) 1, (byte) 0);
        if (i.length <= 0 || camera == null) {
            if (popupView != null && popupView.isShow()) {
                popupView.dismiss();
            }
        } else {
            // Playback restarts from second 0 with phone audio. The view is detached from the
            // camera while the stream is recorded.
            videoReady = true;
            CameraCommands.sendCommand(camera, i);
            camera.TK_startSoundToPhone(0, false);
            videoPlayer.getVideoPlayView().TK_deattachCamera();
            videoPlayer.setVideoPlaying(false);
            videoPlayer.setPlayProgress(playProgress);
            startRecording();
        }
    }

    private void onRightClick(View obj) {
        if (com.bridarex.baselib.util.ScreenUtils.isExternalStorageMounted()) {
            // Checking for the file also sets recordingPath, which startRecording needs, so this
            // check must run before a download starts.
            if (isFileDownloaded()) {
                ToastUtil.showDefault(mActivity, getResources().getString(R.string.file_downloaded));
            } else {
                // A download needs a ready camera, the device not recording, and playback already
                // started.
                if (cameraReady && !streaming)
                    if (playbackStarted)
                        PermissionHelper.requestStorage(this, isGranted -> onDownloadConfirmed(isGranted));
            }
        }
    }

    private boolean isFileDownloaded() {
        if (camera != null) {
            String[] outMediaPath = new String[1];
            // createMediaFile writes the path into the one-element array and reports whether the
            // file already exists.
            boolean exists = FilePathUtil.createMediaFile(this, camera.getDeviceNickname(), eventName, outMediaPath);
            recordingPath = outMediaPath[0];

            return exists;
        }
        return false;
    }

    private void refreshEventList(boolean isRefresh) {
        filterEventsByType(eventTypeFilter);
        // An empty result leaves the adapters showing their previous rows.
        if (events == null || events.isEmpty()) return;
        timeLineAdapter.setItems(events);
        messageAdapter.setMessages(events);
        int index = findEventIndex(eventName);
        // When the current clip is not in the new list, the first row is clicked instead, which
        // starts playing it.
        if (index == -1) {
            messageAdapter.performItemClick(0);
        } else {
            messageAdapter.setPlayingPosition(index);
            timeLineAdapter.setSelectedPosition(index);
            // A refresh scrolls to the selected row after 500 ms; loading more scrolls both lists
            // to the last row.
            if (isRefresh) {
                handler.postDelayed(() -> scrollListsTo(index), 500);
            } else {
                messageRecyclerView.scrollToPosition(events.size() - 1);
                timeLineRecyclerView.scrollToPosition(events.size() - 1);
            }
        }
    }

    private void scrollListsTo(int index) {
        messageRecyclerView.scrollToPosition(index);
        timeLineRecyclerView.scrollToPosition(index);
    }

    private void startRecording() {
        // True only when both permissions are nonzero; startRecordingFile then tries recording
        // without audio first.
        boolean msgError = permissionStatus != 0 && babyVoicePermission != 0;

        downloading = true;

        retryHelper.submit(() -> {
            startRecordingFile(msgError);
        });

        // During a download, channel results and device messages stop driving the screen, while
        // frame info keeps feeding the progress popup.
        camera.TK_unregisterIOTCListener(iotcListener);
        camera.TK_registerFrameInfoListener(frameInfoListener);
    }

    private void stopDownload(boolean deleteDownloadedFile) {
        // A no-op unless a download is running; the listener changes made by startRecording are
        // reversed first.
        if (downloading) {
            camera.TK_registerIOTCListener(iotcListener);
            camera.TK_unRegisterFrameInfoListener();
            retryHelper.submit(() -> {
                stopRecordingFile();
            });

            if (popupView != null && popupView.isShow()) {
                popupView.dismiss();
            }

            // Attaches the view again so the live picture returns after recording.
            videoPlayer.getVideoPlayView().TK_attachCamera(camera, 0);

            // On cancel, the device is sent a play and then a pause at the saved second, and the
            // partial file is deleted. On completion the media store is told about the file and
            // downloadFinished is set.
            if (deleteDownloadedFile && camera != null) {
                videoPlayer.setPlayProgress(playProgress);

                byte[] j = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (playProgress / videoPlayer.getFps()), (byte) 1, (byte) 0);
                CameraCommands.sendCommand(camera, j);

                byte[] h = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (playProgress / videoPlayer.getFps()), (byte) 1, (byte) 1);
                CameraCommands.sendCommand(camera, h);

                videoPlayer.setVideoPlaying(false);

                com.blankj.utilcode.util.FileUtils.delete(recordingPath);
            } else {
                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.file_download_success_to_library));
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setPlayProgress(playProgress);
                MediaFileDBUtils.notifyImageChanged(recordingPath);
                downloadFinished = true;
            }
            // Cleared on both paths, so a second call does nothing.
            downloading = false;
            pausedByUser = false;
        }
    }

    private boolean isTouchInView(View view, float x, float y) {
        // A null view never matches.
        if (view == null) return false;

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        int viewRight = viewX + view.getMeasuredWidth();
        int viewBottom = viewY + view.getMeasuredHeight();

        // Edges are inclusive. The view's screen position is compared with the event's
        // coordinates.
        return (y >= viewY && y <= viewBottom && x >= viewX && x <= viewRight);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int msgAllTv = R.id.msgAllTv;
        if (v.getId() == msgAllTv) {
            if (timeLineAdapter != null) {
                // Toggles the selection: if not every row is checked all become checked, otherwise
                // all are cleared, and the icon follows.
                if (timeLineAdapter.getCheckedItems().size() != events.size()) {
                    deleteText.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
                    timeLineAdapter.selectAll(true);
                    selectAllText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null),
                            null, null, null);
                } else {
                    deleteText.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
                    timeLineAdapter.selectAll(false);
                    selectAllText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null),
                            null, null, null);
                }
            }
        } else if (v.getId() == R.id.msgCancel) {
            // Leaves select mode and restores refresh and the swipe menu.
            applySelectModeUi(false);
        } else if (v.getId() == R.id.iv_back_state) {
            if (videoPlayer.isFullScreen()) {
                setPortrait();
            } else {
                backIcon.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.msgDelete) {
            selectedEventIds = new ArrayList<>();
            // Checked flags are looked up by row index, so they must line up with events.
            for (int i = 0; i < events.size(); i++) {
                if (timeLineAdapter.getCheckedItems().get(i))
                    selectedEventIds.add(events.get(i).getEventId());
            }
            // Nothing is sent when no row is checked. The ids are joined with commas into one
            // request.
            if (!selectedEventIds.isEmpty())
                deleteSelectedEvents(deviceId, com.bridarex.baselib.util.ScreenUtils.joinWithComma(selectedEventIds));
        } else if (v.getId() == R.id.backToLive) {
            // Closes this screen and posts a sticky "BackToLive" slot for whoever shows live video
            // next.
            finish();
            EventBus.getDefault().postSticky(new KeyValueSlot("BackToLive", null));
        }
    }

    private void applySelectModeUi(boolean mSelect) {
        if (mSelect) {
            inSelectMode = true;
            menuLayout.setVisibility(View.VISIBLE);
            timeLineAdapter.setSelectMode(true);
            // Swipe delete and pull-to-refresh are off while picking rows, so the rows cannot
            // shift during selection.
            messageRecyclerView.setSwipeItemMenuEnabled(false);
            refreshLayout.setEnableRefresh(false);
        } else {
            inSelectMode = false;
            menuLayout.setVisibility(View.GONE);
            timeLineAdapter.setSelectMode(false);
            refreshLayout.setEnableRefresh(true);
            messageRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        }
        messageRecyclerView.smoothCloseMenu();
        if (timeLineAdapter.getCheckedItems().size() > 0) {
            deleteText.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
        } else {
            deleteText.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    public final void deleteSelectedEvents(String deviceId, String eventIds) {
        showLoading("");
        // Signed body with the device id and the comma-joined ids.
        String json = DeviceRequestParams.signEventQuery(deviceId, eventIds);
        String app_update_url = ServerConfig.getServerPath("event/event/delEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(app_update_url, UrlParamUtil.toDataMap(json), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();
            }

            @Override
            public void onSuccess(BaseBean model) {
                dismissLoading();
                if (model == null) {
                    ToastUtil.showCenter(BabyProMessageDetailActivity.this, getResources().getString(R.string.failed_to_get_data));
                } else if (500713 == model.getIs_success()) {
                    Router.jumpToLogin(BabyProMessageDetailActivity.this, true, true);
                } else if (1 == model.getIs_success()) {
                    // For each deleted id, matching rows are handled and removed. ii-- rechecks
                    // the index that the removal shifted the next row into.
                    for (int i = 0; i < selectedEventIds.size(); i++) {
                        for (int ii = 0; ii < events.size(); ii++) {
                            if (selectedEventIds.get(i).equals(events.get(ii).getEventId())) {
                                // Runs before the row is removed, like the single delete, so
                                // neighbour selection sees the old indexes.
                                afterEventDeleted(events.get(ii).getEventName(), ii);
                                events.remove(ii);
                                messageAdapter.notifyItemRemoved(ii);
                                timeLineAdapter.notifyItemRemoved(ii);
                                ii--;
                            }
                        }
                    }

                    applySelectModeUi(false);
                    loadEvents(BabyProMessageDetailActivity.this.deviceId, eventTime, true);

                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", null, false));
                } else {
                    ToastUtil.showErrorCode(BabyProMessageDetailActivity.this, model.getIs_success());
                }
            }
        });
    }

    private void onRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout args) {
        // Refresh restarts paging as loadEvents allows, and load-more requests the next page.
        loadEvents(deviceId, eventTime, true);
    }

    private void onLoadMore(com.scwang.smart.refresh.layout.api.RefreshLayout args) {
        loadEvents(deviceId, eventTime, false);
    }

    private void setupRefresh() {
        // autoRefresh triggers the first loadEvents through the refresh listener.
        refreshLayout.autoRefresh();
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId", "");
            eventTypeFilter = bundle.getString("eventTypeFilter", "");
            eventType = bundle.getString("eventType", "");
            eventTime = bundle.getString("eventTime", "");
            // A missing pageNum reads as 0.
            pageNum = bundle.getInt("pageNum");

            String mEventName = bundle.getString("eventName", "");
            // A name without both "/" and "_" leaves eventName empty, so the first row gets
            // clicked after loading; "dir/abc_1.jpg" gives "abc.mp4".
            if (mEventName != null && mEventName.contains("/") && mEventName.contains("_")) {
                eventName = mEventName.substring(mEventName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
            }

            permissionStatus = bundle.getInt("permissionStatus", 0);
            babyVoicePermission = bundle.getInt("babyVoicePermission", 0);
            watchTimes = bundle.getString("watchTimes");
            // Defaults to 1, which keeps private-time events.
            privatePermission = bundle.getInt("isOpenPrivatePermission", 1);
        }
    }

    public final void connectCamera(boolean isReady) {
        // Does nothing without a camera or when the "registTutk" preference is unset.
        if (camera != null && SpUtils.getBoolean(BabyProMessageDetailActivity.this, "registTutk")) {
            camera.TK_registerIOTCListener(iotcListener);
            camera.TK_registerVideoDataListeners(videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            // When not already connected, it opens the session with a 30 s alive timeout, starts
            // channel 0 and the show, then sends "suspend".
            if (!isReady) {
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
                camera.TK_start(0);
                camera.TK_startShow(0, false, false, false);
                CameraCommands.sendCommand(camera, "suspend");
            }
            // Plays the selected clip from second 0 and attaches the view to channel 0.
            byte[] j = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) 0, (byte) 0x01, (byte) 0x00);
            CameraCommands.sendCommand(camera, j);
            videoReady = true;
            videoPlayer.getVideoPlayView().TK_attachCamera(camera, 0);
            setSoundOn(soundOn);

            // Asks the device for its audio output format on channel 0.
            byte[] OutPutBuf = AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0);
            camera.TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, OutPutBuf);

            handler.sendEmptyMessage(HANDLE_VIEW_HIDE);
        }
    }

    public final void unregisterCamera() {
        if (camera != null) {
            // Pause form of the command at second 0. The listeners, sound and view are then
            // released, and the seek bar is reset.
            byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) 0, (byte) 0x01, (byte) 0x01);
            videoReady = true;
            CameraCommands.sendCommand(camera, i);

            camera.TK_unregisterIOTCListener(iotcListener);
            camera.TK_unregisterVideoDataListeners(videoDataListener);
            camera.TK_unRegisterFrameInfoListener();
            camera.TK_stopSoundToPhone(0);
            videoPlayer.getVideoPlayView().TK_deattachCamera();
            videoPlayer.setVideoPlaying(false);
            videoPlayer.setPlayProgress(0);
        }
    }

    private void checkCameraState() {
        // Without the sticky camera, nothing connects.
        if (camera == null)
            return;
        // If already connected, the connect sequence is skipped. Otherwise a connect is tried
        // unless the channel result code is 8 or the video width is 0, in which case the offline panel is shown.
        if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
            cameraReady = true;
            // Already connected: "suspend" goes out before connectCamera skips the connect
            // sequence.
            CameraCommands.sendCommand(camera, "suspend");
            connectCamera(true);
        } else if (8 != camera.getChannelResultCode() && camera.getVideoWidth() != 0) {
            connectCamera(false);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            cameraReady = false;
            deviceStateIcon.setImageResource(R.drawable.device_offline);
            deviceStateText.setText(getResources().getString(R.string.baby_offline));
            videoPlayer.setVideoPlaying(false);
        }
    }

    private int findEventIndex(String name) {
        for (int i = 0; i < events.size(); i++) {
            // Uses the same name rule as onItemClick, skips names lacking "/" or "_", and returns
            // the first match or -1.
            if (events.get(i).getEventName().contains("/") && events.get(i).getEventName().contains("_")) {
                String mEventName = events.get(i).getEventName().substring(events.get(i).getEventName().lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                if (mEventName.equals(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private String getEventMessageFor(String eventType) {
        String eventMessageFor;
        if (MessageType.ALL.getEventTypeValue().equals(eventType)) {
            eventMessageFor = MessageType.ALL.getEventMessage(mActivity);
        } else if (MessageType.BABY_CRYING.getEventTypeValue().equals(eventType)) {
            eventMessageFor = MessageType.BABY_CRYING.getEventMessage(mActivity);
        } else if (MessageType.FACE_BOLCK.getEventTypeValue().equals(eventType)) {
            eventMessageFor = MessageType.FACE_BOLCK.getEventMessage(mActivity);
        } else if (MessageType.OUT_OF_FENCE.getEventTypeValue().equals(eventType)) {
            eventMessageFor = MessageType.OUT_OF_FENCE.getEventMessage(mActivity);
        } else if (MessageType.IN_DANGER.getEventTypeValue().equals(eventType)) {
            eventMessageFor = MessageType.IN_DANGER.getEventMessage(mActivity);
        } else if (MessageType.DEEP_SLEEP.getEventTypeValue().equals(eventType)) {
            eventMessageFor = MessageType.DEEP_SLEEP.getEventMessage(mActivity);
        } else if (MessageType.LIGHT_SLEEP.getEventTypeValue().equals(eventType)) {
            eventMessageFor = MessageType.LIGHT_SLEEP.getEventMessage(mActivity);
        } else if (MessageType.BABYAWAKEN.getEventTypeValue().equals(eventType)) {
            eventMessageFor = MessageType.BABYAWAKEN.getEventMessage(mActivity);
        } else {
            // Types not listed, or null, give an empty title.
            eventMessageFor = "";
        }
        return eventMessageFor;
    }

    private void onPopupCancel() {
        stopDownload(true);
    }

    private void filterEventsByType(String eventTypeFilter) {
        // Rebuilt from allEvents on every call, so it never keeps rows of an earlier filter.
        events.clear();
        if (MessageType.ALL.getEventTypeValue().equals(eventTypeFilter)) {
            events.addAll(allEvents);
        } else if (MessageType.SLEEP_TRACKING.getEventTypeValue().equals(eventTypeFilter)) {
            for (MessageEventsBean.DataBean.DataBean1 allEvent : allEvents) {
                if (allEvent.getEventType().equals(MessageType.DEEP_SLEEP.getEventTypeValue()) ||
                        allEvent.getEventType().equals(MessageType.BABYAWAKEN.getEventTypeValue()) ||
                        allEvent.getEventType().equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
                    events.add(allEvent);
                }
            }
        } else {
            for (int i = 0; i < allEvents.size(); i++) {
                if (allEvents.get(i).getEventType().equals(eventTypeFilter)) {
                    events.add(allEvents.get(i));
                }
            }
        }
    }

    private void startPendingPlayback() {
        // pendingStart makes this run once per activity instance.
        if (pendingStart) {
            setSoundOn(true);
            setPlayerPlaying(true);
            pendingStart = false;
        }
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is stored in frames whether the change came from the user or from
            // setPlayProgress.
            playProgress = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Starting a drag pauses the device at the current second and stops audio.
            byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (seekBar.getProgress() / videoPlayer.getFps()), (byte) 0x01, (byte) 0x01);
            if (camera != null) {
                CameraCommands.sendCommand(camera, i);
                videoPlayer.setVideoPlaying(false);
                camera.TK_stopSoundToPhone(0);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (camera == null)
                return;

            // Releasing short of the end resumes 300 ms later through
            // HANDLE_COMMAND_CLOSE_LOOP_VIEW with the chosen second, for example 450 frames at 15
            // fps gives second 30.
            if (seekBar.getProgress() != seekBar.getMax()) {
                byte[] i = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) (seekBar.getProgress() / videoPlayer.getFps()), (byte) 0x01, (byte) 0x00);
                Bundle bundle = new Bundle();
                bundle.putByteArray("bytes", i);
                Message message = handler.obtainMessage();
                message.what = HANDLE_COMMAND_CLOSE_LOOP_VIEW;
                message.setData(bundle);
                handler.sendMessageDelayed(message, 300);

            } else {
                // Releasing at the end counts as finished, the same as reaching the last frames
                // during playback.
                camera.TK_stopSoundToPhone(0);
                videoPlayer.setVideoPlaying(false);
                canSeek = true;
                pausedByUser = true;
                muted = true;
                if (!TextUtils.isEmpty(currentTimeText))
                    videoPlayer.setCurTime(currentTimeText);
                videoPlayer.setVideoPlaying(false);
            }
        }
    };

    private void setPlayerPlaying(boolean enable) {
        // Only the voice icon changes; the audio itself is set by setSoundOn.
        if (videoPlayer != null)
            videoPlayer.setVoiceIcon(enable);
    }

    private void resumePlayback() {
        if (camera != null) {
            downloadFinished = false;
            // Sends "suspend", then restarts the current clip from second 0. The player is shown
            // only when the device is not recording.
            CameraCommands.sendCommand(camera, "suspend");

            byte[] j = CameraCommands.buildCommand(PROTOCOL_GET, eventName, (byte) 0, (byte) 0x01, (byte) 0x00);
            CameraCommands.sendCommand(camera, j);
            videoReady = true;
            setSoundOn(soundOn);

            if (!streaming)
                handler.sendEmptyMessage(HANDLE_VIEW_HIDE);
            videoPlayer.setVideoPlaying(true);
            pausedByUser = false;
        }
    }

    private void stopRecordingFile() {
        try {
            // Failures are printed and otherwise ignored.
            camera.TK_stopRecording(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecordingFile(boolean msgError) {
        // falls back to recording with audio when recording without audio does not start
        if (msgError && camera.TK_startRecordingWithoutAudio(recordingPath, true, 0, dayMillis)) {
            camera.TK_setCameraListener(null);
            camera.setThumbnailPath(recordingPath, mActivity);
        } else if (camera.TK_startRecordingForChannel(recordingPath, true, 0, dayMillis)) {
            camera.TK_setCameraListener(null);
            camera.setThumbnailPath(recordingPath, mActivity);
        }
    }

    private void sendPlayMessage(String mEventName, int index, boolean b) {
        // A count of zero or less ends the repeat chain.
        if (index <= 0) return;
        Message msg = new Message();
        msg.what = HANDLE_PLAYBACK_INFO;
        msg.arg1 = index;
        msg.obj = mEventName;
        // The first send is immediate; repeats wait 10 s.
        if (b) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, 10000);
        }
    }

    public void setSoundOn(boolean soundOn) {
        // The request is honoured when either permission is 0; otherwise soundOn stays true. The
        // call itself uses the argument, so the device is still told the requested value.
        boolean msgError = permissionStatus == 0 || babyVoicePermission == 0;

        if (camera != null) {
            if (msgError) {
                this.soundOn = soundOn;
            } else
                this.soundOn = true;
            camera.TK_startSoundToPhone(0, !soundOn);
            setPlayerPlaying(soundOn);
        }
    }

    public final void parseFrameInfo(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian reads. The buffer position goes 0, 2, 4, 8, 12, 16, 20, 22.
        byteBuffer.clear();

        // little-endian frame header; single bytes are read from the array without moving the buffer
        short codec_id = byteBuffer.getShort();
        int flags = data[2];
        int cam_index = data[3];
        int onlineNum = data[4];
        int alarm_flag = data[5];
        int reserve1 = data[6];
        int reserve2 = data[7];
        short reserve3 = byteBuffer.getShort();
        int time = byteBuffer.getInt();
        int reserve5 = byteBuffer.getInt();
        int timestamp = byteBuffer.getInt();

        int isplayback = data[16];
        int resolution = data[17];
        int fps = data[18];
        int endFrame = data[19];

        // Skips bytes 16 to 19, which were read one at a time above, so frameNO comes from bytes
        // 20–21 and totalFrm from bytes 22–23.
        byteBuffer.getInt();

        short frameNO = byteBuffer.getShort();
        short totalFrm = byteBuffer.getShort();

        // Only packets with byte 16 equal to 1 reach the handler. A buffer shorter than 24 bytes
        // throws BufferUnderflowException before this point.
        if (isplayback == 1) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("codec_id", codec_id);
            bundle.putInt("flags", flags);
            bundle.putInt("cam_index", cam_index);
            bundle.putInt("onlineNum", onlineNum);
            bundle.putInt("alarm_flag", alarm_flag);
            bundle.putInt("reserve1", reserve1);
            bundle.putInt("reserve2", reserve2);
            bundle.putInt("timestamp", timestamp);

            bundle.putInt("isplayback", isplayback);
            bundle.putInt("resolution", resolution);
            bundle.putInt("fps", fps);
            bundle.putInt("endFrame", endFrame);
            bundle.putInt("frameNO", frameNO);
            bundle.putInt("totalFrm", totalFrm);

            message.setData(bundle);
            message.what = HANDLE_ONLY_RECEIVED_DATA;
            handler.sendMessage(message);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returns false on every path, so the list keeps handling its own touches.
        int x = (int) e.getX();
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = x;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // A leftward move of more than 10 px, for example from x 300 to 285, removes the
            // long-click listener so a swipe does not open select mode.
            if (x - touchDownX < -10) {
                messageAdapter.setCommonOnLongItemClickListener(null);
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            handler.sendEmptyMessage(HANDLE_COMMAND_SWIPE_MEN);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void setItemLongClick(View view) {
        // With permissionStatus 0 a long press opens select mode; any other value calls
        // applySelectModeUi(false), which keeps select mode closed.
        if (!inSelectMode)
            applySelectModeUi(permissionStatus == 0);
    }

    private void updateDownloadProgress(int curFram, int totalFram) {
        // Updates the popup only while downloading and only when it is the progress popup type.
        if (downloading && popupView != null && popupView.isShow() && popupView instanceof DeviceVideoDownloadProgressPopupView) {
            MusicListPopup.updateProgress((DeviceVideoDownloadProgressPopupView) popupView, curFram, totalFram);
        }
    }
}
