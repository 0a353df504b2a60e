/*
 * Shows one camera's recorded events as a list beside a matching timeline and plays the selected
 * event's video back from the camera over a StreamClient session. The event list comes from the
 * server page by page into allEventList, is narrowed by type into eventList, and both adapters
 * read that same eventList so row positions line up. Playback is driven by byte commands from
 * CameraCommands, sent on channel 0 for the file in videoFileName. Frame headers and session or
 * IO-control replies arrive in frameCallback and are turned into numbered messages for handler,
 * which runs on the main looper and updates the player and the shared flags (streamReady,
 * downloadable, seekPending, audioEnabled, fullScreen). Deleting, downloading and seek-bar drags
 * all change videoFileName or those flags and then resend a command.
 */
package com.bridarex.babypro2.activity;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.DownloadListener;
import app.camera.stream.EventListener;
import app.camera.stream.StreamClient;
import app.config.ServerConfig;
import app.permission.PermissionHelper;
import app.reminder.KeyValueMarked;
import app.reminder.KeyValueSlot;
import org.greenrobot.eventbus.EventBus;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.ScreenUtils;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.core.BasePopupView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.widget.msgVideoPlayer.BabyPro2MessageVideoPlayer;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.bean.MessageEventsBean;
import com.bridarex.device.data.MessageType;
import com.bridarex.device.widget.popupwindow.DeviceVideoDownloadProgressPopupView;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import app.adapter4.MessageAdapter;
import event.adapter.MessageTimelineAdapter;

import player.VideoControlListener;

import command.CameraCommands;

import ui.common.SpacingItemDecoration;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * The activity is its own timeline check listener, its own long-click listener for message rows,
 * and an item-touch listener on the message list, so row callbacks all come back to methods of
 * this class.
 */
public class BabyPro2MessageDetailActivity extends BaseActivity2 implements MessageTimelineAdapter.OnItemCheckedListener, MessageAdapter.OnItemLongClickListener, RecyclerView.OnItemTouchListener {

    public TitleLayout titleLayout;
    public SmartRefreshLayout refreshLayout;
    public RecyclerView timeLineRecyclerView;
    public SwipeRecyclerView messageRecyclerView;
    public ConstraintLayout offlineLayout;
    public ImageView deviceStateIcon;
    public TextView deviceStateText;
    public TextView backToLiveText;
    public RelativeLayout menuLayout;
    public TextView selectAllText;
    public TextView deleteText;
    public ImageView backStateIcon;
    public RelativeLayout contentLayout;
    public MyCamera camera;
    public StreamClient camSession;
    /**
     * deviceId, eventTypeFilter, eventType and eventTime come from the launching intent.
     * localFilePath is filled by isFileDownloaded and used by startDownload. ioCtrlType holds the
     * last "type" value parsed in receiveIOCtrlData and is read again in showDownloadPopup.
     */
    public String deviceId = "", eventTypeFilter = "", eventType = "", eventTime = "", localFilePath, ioCtrlType, watchTimes;
    /**
     * pageNum is the next server page to request. permissionStatus 0 turns on swipe delete and
     * edit mode. permissionStatus or babyVoicePermission at 0 lets the user mute audio.
     * openPrivatePermission 0 turns on the watch-time filter in loadEventList, and its default of
     * 1 leaves it off.
     */
    public int permissionStatus, babyVoicePermission, pageNum = 1, currentEventIndex, openPrivatePermission = 1;
    public BabyPro2MessageVideoPlayer videoPlayer;
    /**
     * streamReady gates item clicks, the restart in playNextAfterDelete and downloads. It is set
     * by messages 3 and 259 and by initData, and cleared by messages 2 and 8. downloadable becomes
     * true with each playback frame (message 4) and false on messages 256, 257 and 258.
     * audioEnabled is set when a clip reaches its end and blocks the automatic resume paths until
     * message 265 clears it.
     */
    public boolean streamReady, shouldResume = true, audioEnabled = false, downloadable = false, loadingVisible;
    public boolean audioOn = true;
    /**
     * True while the multi-select bar is shown; setItemLongClick checks it so a second long press
     * does not re-run toggleEditMode.
     */
    public boolean editMode;
    /**
     * X position of the last ACTION_DOWN seen by onInterceptTouchEvent, used to detect a leftward
     * swipe.
     */
    public int touchDownX = 0;
    /**
     * Ids gathered by the delete button; the batch delete callback reads this field again after
     * the request returns.
     */
    public List<String> selectedEventIds;
    /**
     * Rows currently shown. Both adapters are built on this list, so index i is the same event in
     * the message list and in the timeline.
     */
    public final List<MessageEventsBean.DataBean.DataBean1> eventList = new ArrayList<>();
    /**
     * Every event loaded so far across pages, before the type filter is applied.
     */
    public final List<MessageEventsBean.DataBean.DataBean1> allEventList = new ArrayList<>();
    /**
     * Pixel size of dp_80. The message adapter gets it as is, and the timeline adapter gets it
     * plus the dp_13 row spacing used by SpacingItemDecoration.
     */
    public int itemMenuWidth;
    public int itemDividerHeight;
    public MessageAdapter messageAdapter;
    public MessageTimelineAdapter timeLineAdapter;
    public BasePopupView popupView;
    public String currentTime;
    public String videoFileName = "";
    /**
     * Set only by the branch of finish() that really closes the activity, and cleared in onResume,
     * so onPause tears playback down only on the way out.
     */
    public boolean finishing;
    /**
     * Set true by message 258 and false by message 4, and it does not follow orientation (the
     * player's own isFullScreen does). While true, downloads are refused, resumePlayback skips the
     * loading message and frameCallback keeps posting resume messages.
     */
    public boolean fullScreen;
    /**
     * Makes startInitialPlayback act once, on the first resume after initView.
     */
    public boolean needsInitialPlay;
    /**
     * Last seek-bar progress in frames; the download path uses it to restart playback at the same
     * point.
     */
    public int seekPosition;
    /**
     * Set true once a download has saved its file. While true, updateIoCallbacks does nothing and
     * message 4 leaves the progress display alone unless the player is playing; play, pause, item
     * clicks and full-screen changes clear it.
     */
    public boolean seekPending = false;

    /**
     * Takes the camera and session from application-wide holders, then reads the intent. pageNum
     * uses getInt without a default, so it is 0 when the extra is absent; with no extras at all
     * every field keeps its initial value.
     */
    private void readIntentExtras() {
        camera = BabyPro2Application.getCamera();
        camSession = BabyPro2Application.getDeviceLink();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getString("deviceId", "");
            eventTypeFilter = bundle.getString("eventTypeFilter", "");
            eventType = bundle.getString("eventType", "");
            eventTime = bundle.getString("eventTime", "");
            pageNum = bundle.getInt("pageNum");
            String eventName = bundle.getString("eventName", "");
            // For example, "events/12345_a.jpg" gives "12345.mp4": the text after the last '/', up
            // to its first '_'. The same derivation is repeated in findEventIndex,
            // playNextAfterDelete and onEventItemClick.
            if (eventName != null && eventName.contains("/") && eventName.contains("_")) {
                videoFileName = eventName.substring(eventName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
            }
            // Both permissions default to 0, which is the value that grants swipe delete and audio
            // muting.
            permissionStatus = bundle.getInt("permissionStatus", 0);
            babyVoicePermission = bundle.getInt("babyVoicePermission", 0);
            // Can be null; it is handed to WatchTimeUtils only when openPrivatePermission is 0.
            watchTimes = bundle.getString("watchTimes");
            openPrivatePermission = bundle.getInt("isOpenPrivatePermission", 1);
        }
    }

    @Override
    public void initView() {
        super.initView();
        // Makes the hardware volume keys change the media stream that carries the camera audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        readIntentExtras();
        menuLayout = (RelativeLayout) findViewById(R.id.msgMenuLayout);
        selectAllText = (TextView) findViewById(R.id.msgAllTv);
        TextView cancelTextView = (TextView) findViewById(R.id.msgCancel);
        deleteText = (TextView) findViewById(R.id.msgDelete);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        timeLineRecyclerView = (RecyclerView) findViewById(R.id.timeLineRecyclerView);
        messageRecyclerView = (SwipeRecyclerView) findViewById(R.id.messageRecyclerView);
        offlineLayout = (ConstraintLayout) findViewById(R.id.cl_baby_off);
        deviceStateIcon = (ImageView) findViewById(R.id.iv_device_state);
        deviceStateText = (TextView) findViewById(R.id.tv_device_state);
        backToLiveText = (TextView) findViewById(R.id.backToLive);
        backStateIcon = (ImageView) findViewById(R.id.iv_back_state);
        videoPlayer = (BabyPro2MessageVideoPlayer) findViewById(R.id.baby_pro_videoPlayer);
        contentLayout = (RelativeLayout) findViewById(R.id.cl_content);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.rl_content);
        videoPlayer.setOnControlListener(videoControlListener);
        videoPlayer.setPermissionStatus(permissionStatus, babyVoicePermission);
        videoPlayer.getSeekBar().setOnSeekBarChangeListener(seekBarListener);
        needsInitialPlay = true;
        initTitleLayout();
        initRefreshLayout();
        initMessageRecyclerView();
        initTimeLine();
        // Called only after both lists have layout managers and adapters, so the mirrored scrollBy
        // calls have something to move.
        syncScroll(timeLineRecyclerView, messageRecyclerView);
        selectAllText.setOnClickListener(this);
        cancelTextView.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        backStateIcon.setOnClickListener(this);
        backToLiveText.setOnClickListener(this);
        // mActivity comes from the base class and is checked for null before its resources are
        // used.
        AppCompatActivity activity = mActivity;
        if (activity != null) {
            container.setBackgroundColor(activity.getResources().getColor(R.color.color_F7, null));
        }
    }

    /**
     * The left title button goes through finish(), and the right one is the download button that
     * handler messages 1 and 3 disable and enable.
     */
    private void initTitleLayout() {
        titleLayout = findViewById(R.id.titleLayout);
        titleLayout.setMiddleText(getEventTypeMessage(eventType));
        titleLayout.setOnLeftViewClickListener(this::onBackClick);
        titleLayout.setOnRightViewClickListener(this::onDownloadClick);
    }

    /**
     * The first page of events is loaded through the refresh listener (createTime true). Load-more
     * requests the next page with createTime false, which makes applyEventFilter scroll to the
     * last row.
     */
    private void initRefreshLayout() {
        refreshLayout.autoRefresh();
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);
    }

    /**
     * Swipe delete is offered only when permissionStatus is 0, and toggleEditMode later restores
     * it by the same rule.
     */
    private void initMessageRecyclerView() {
        itemMenuWidth = getResources().getDimensionPixelSize(R.dimen.dp_80);
        itemDividerHeight = getResources().getDimensionPixelSize(R.dimen.dp_13);

        messageRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        com.yanzhenjie.recyclerview.SwipeMenuCreator mSwipeMenuCreator = this::createSwipeMenu;
        messageAdapter = new MessageAdapter(mActivity, eventList, itemMenuWidth);
        messageAdapter.setCommonOnItemClickListener(this::onEventItemClick);
        messageAdapter.setCommonOnLongItemClickListener(this);
        messageRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        messageRecyclerView.setOnItemMenuClickListener(this::onDeleteMenuClick);
        messageRecyclerView.addOnScrollListener(scrollListener);
        // The activity watches raw touches on this list to tell a swipe from a long press.
        messageRecyclerView.addOnItemTouchListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        messageRecyclerView.setLayoutManager(layoutManager);
        messageRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        messageRecyclerView.addItemDecoration(new SpacingItemDecoration(0, itemDividerHeight));
        messageRecyclerView.setAdapter(messageAdapter);
    }

    /**
     * Each row gets a single right-side delete item, 60 dp wide and showing only an icon.
     */
    public final void createSwipeMenu(com.yanzhenjie.recyclerview.SwipeMenu leftMenu, com.yanzhenjie.recyclerview.SwipeMenu rightMenu, int position) {
        com.yanzhenjie.recyclerview.SwipeMenuItem deleteItem = new com.yanzhenjie.recyclerview.SwipeMenuItem(mActivity)
                .setImage(getResources().getDrawableForDensity(R.drawable.delete_device, 0, null))
                .setWidth(com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, 60.0F));
        rightMenu.addMenuItem(deleteItem);
    }

    /**
     * The event's fields are read before the async delete, so the request carries this row's ids
     * even if the list changes. Rows whose event name lacks '/' or '_' are not deleted, because
     * playNextAfterDelete derives the video file name from those characters. The local deviceId
     * comes from the row, not from the field.
     */
    public final void onDeleteMenuClick(com.yanzhenjie.recyclerview.SwipeMenuBridge menuBridge, int position) {
        menuBridge.closeMenu();
        String deviceId = String.valueOf(eventList.get(position).getDeviceId());
        String eventId = String.valueOf(eventList.get(position).getEventId());
        String eventName = String.valueOf(eventList.get(position).getEventName());
        if (eventName.contains("/") && eventName.contains("_")) {
            deleteBabyEvent(eventName, deviceId, eventId, position);
        }
    }

    /**
     * The timeline shares eventList with the message adapter and reports checkbox changes to
     * onCheckedChanged.
     */
    private void initTimeLine() {
        timeLineAdapter = new MessageTimelineAdapter(mActivity, eventList, itemMenuWidth + itemDividerHeight);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        timeLineRecyclerView.setLayoutManager(layoutManager);
        timeLineRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        timeLineRecyclerView.setAdapter(timeLineAdapter);
        timeLineAdapter.setOnItemCheckedListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.babypro2_activity_message_detail;
    }

    @Override
    public void initData() {
        super.initData();
        if (camSession != null) {
            if (camSession.isConnected() && camSession.isChannelConnected(0)) {
                streamReady = true;
                startStream(true);
            } else {
                if (camera.getVideoWidth() == 0) {
                    offlineLayout.setVisibility(View.VISIBLE);
                    videoPlayer.setVisibility(View.GONE);
                    streamReady = false;
                    deviceStateIcon.setImageResource(R.drawable.device_offline);
                    deviceStateText.setText(getResources().getString(R.string.baby_offline));
                    videoPlayer.updateProgressTimer(false);
                } else {
                    startStream(false);
                }
            }
        }
    }

    /**
     * isOn true means the session is already up and only the callback, command and view are
     * attached. false reconnects with the camera's address details and starts stream and display
     * on channel 0 first. In both cases a play command for videoFileName at offset 0 follows,
     * audio is restored, IOCTRL 810 asks for the audio output format, and message 1 shows the
     * loading state.
     */
    private void startStream(boolean isOn) {
        if (camSession != null) {
            camSession.registerCallback(frameCallback);
            if (!isOn) {
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                camSession.connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
                camSession.startStream(0);
                camSession.startShow(0, false, false, false);
            }
            // In this file the third argument is the start offset in seconds. Play requests end in
            // 0x00, while pause and stop requests (onSessionReady, stopPlayback, the pause
            // callbacks) end in 0x01.
            byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) 0x00, (byte) 0x01, (byte) 0x00);
            sendControlCommand(commands);
            videoPlayer.getVideoPlayView().attachCamera(camSession, 0, true);
            setAudioState(audioOn);
            camSession.sendIOCtrlToChannel(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onSessionReady() {
        // Pauses at the current point. The seek bar counts frames, so the offset in seconds is
        // progress / fps; for example, progress 150 at 15 fps gives offset 10.
        byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 0x01, (byte) 0x01);
        if (camSession != null) {
            sendControlCommand(commands);
            videoPlayer.setVideoPlaying(false);
            camSession.stopSoundToPhone(0);
        }
        // Puts frameCallback back and stops any event download still running.
        updateIoCallbacks(true);
    }

    /**
     * Undoes the callback swap made by startDownload: frameCallback is registered again and
     * ioCtrlCallback removed. reset true stops the event download and false stops recording. The
     * whole step is skipped while seekPending is true or the session is null.
     */
    private void updateIoCallbacks(boolean reset) {
        if (!seekPending && camSession != null) {
            camSession.registerCallback(frameCallback);
            camSession.unregisterEventListener(ioCtrlCallback);
            if (reset) {
                camSession.stopDownloadEvent(0);
            } else {
                camSession.stopRecording(0);
            }
        }
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this)
                .statusBarColor(R.color.basis_black)
                .statusBarDarkFont(false)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .init();
        // API 30 and above read status-bar insets from the platform WindowInsets types; older
        // versions go through the compat listener below.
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
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), this::applyStatusBarInsets);
        }
    }

    /**
     * Same padding rule as the API 30 branch, using the top system-window inset as the status-bar
     * height.
     */
    private WindowInsetsCompat applyStatusBarInsets(View view, WindowInsetsCompat insets) {
        view.setBackgroundColor(getColor(R.color.basis_black));
        int statusBarHeight = insets.getSystemWindowInsetTop();
        view.setPadding(0, statusBarHeight, 0, 0);
        return insets;
    }

    /**
     * Compares a point with the view's on-screen rectangle, edges included; a null view counts as
     * not hit.
     */
    private boolean isTouchInside(View view, float x, float y) {
        if (view == null) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0], top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left && x <= right;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();
        if (pointerCount >= 2) {
            return true;
        }
        if (timeLineRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && isTouchInside(messageRecyclerView, ev.getX(), ev.getY())) {
            timeLineRecyclerView.stopScroll();
            messageRecyclerView.stopScroll();
            return true;
        }
        if (messageRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && isTouchInside(timeLineRecyclerView, ev.getX(), ev.getY())) {
            messageRecyclerView.stopScroll();
            timeLineRecyclerView.stopScroll();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        int x = (int) e.getX();
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = x;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            final int divider = 10;
            if (x - touchDownX < -divider) {
                messageAdapter.setCommonOnLongItemClickListener(null);
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            handler.sendEmptyMessage(263);
        }
        return false;
    }

    /**
     * ALL copies every loaded event, and SLEEP_TRACKING gathers the deep-sleep, light-sleep and
     * awaken types. Any other value keeps events whose type string matches exactly, so an unknown
     * filter yields an empty list.
     */
    private void filterEvents(String eventType) {
        eventList.clear();
        if (MessageType.ALL.getEventTypeValue().equals(eventType)) {
            eventList.addAll(allEventList);
        } else if (MessageType.SLEEP_TRACKING.getEventTypeValue().equals(eventType)) {
            for (MessageEventsBean.DataBean.DataBean1 dataBean : allEventList) {
                if (dataBean.getEventType().equals(MessageType.DEEP_SLEEP.getEventTypeValue())
                        || dataBean.getEventType().equals(MessageType.BABYAWAKEN.getEventTypeValue())
                        || dataBean.getEventType().equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
                    eventList.add(dataBean);
                }
            }
        } else {
            for (int i = 0; i < allEventList.size(); i++) {
                if (allEventList.get(i).getEventType().equals(eventType)) {
                    eventList.add(allEventList.get(i));
                }
            }
        }
    }

    /**
     * Scrolls both lists to the same index so the highlighted row and its timeline mark line up.
     */
    public final void scrollBoth(int first) {
        messageRecyclerView.scrollToPosition(first);
        timeLineRecyclerView.scrollToPosition(first);
    }

    /**
     * Returns the first row whose name gives the same "<id>.mp4" as videoName, or -1. Rows whose
     * name lacks '/' or '_' are skipped.
     */
    private int findEventIndex(String videoName) {
        for (int i = 0; i < eventList.size(); i++) {
            if (eventList.get(i).getEventName().contains("/") && eventList.get(i).getEventName().contains("_")) {
                String videoOfficialName = eventList.get(i).getEventName().substring(eventList.get(i).getEventName().lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                if (videoOfficialName.equals(videoName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * With an empty result it returns before touching the adapters, which keep showing what they
     * showed before. When the playing video is not among the rows, row 0 is highlighted, the
     * timeline selection is left alone and nothing scrolls. Otherwise a refresh (defaultFirst
     * true) scrolls to the playing row after 500 ms, and load-more jumps to the last row.
     */
    private void applyEventFilter(boolean defaultFirst) {
        filterEvents(eventTypeFilter);
        if (eventList == null || eventList.isEmpty()) {
            return;
        }
        timeLineAdapter.setItems(eventList);
        messageAdapter.setMessages(eventList);
        int selectedIndex = findEventIndex(videoFileName);
        if (selectedIndex == -1) {
            messageAdapter.setPlayingPosition(0);
            return;
        }
        messageAdapter.setPlayingPosition(selectedIndex);
        timeLineAdapter.setSelectedPosition(selectedIndex);
        if (defaultFirst) {
            handler.postDelayed(() -> scrollBoth(selectedIndex), 500);
        } else {
            messageRecyclerView.scrollToPosition(eventList.size() - 1);
            timeLineRecyclerView.scrollToPosition(eventList.size() - 1);
        }
    }

    @Override
    public void onCheckedChanged(int position, boolean isChecked) {
        updateSelectAllIcon();
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void setItemLongClick(View itemView) {
        if (!editMode) {
            toggleEditMode(permissionStatus == 0);
        }
    }

    /**
     * Each list mirrors its scroll delta onto the other, but only while it is dragging or settling
     * itself. The check means a view only forwards movement it makes under the user's finger or
     * fling, not movement handed to it by scrollBy from the other list.
     */
    private void syncScroll(RecyclerView view1, RecyclerView view2) {
        view1.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    view2.scrollBy(dx, dy);
                }
            }
        });
        view2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    view1.scrollBy(dx, dy);
                }
            }
        });
    }

    /**
     * Turns audio on and sets the audio icon once, one second after the first resume.
     */
    public final void startInitialPlayback() {
        if (needsInitialPlay) {
            setAudioState(true);
            setPlayerEnabled(true);
            needsInitialPlay = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        finishing = false;
        BabyPro2Application.setCurrentActivity(this);
        handler.sendEmptyMessage(264);
        new Handler().postDelayed(this::startInitialPlayback, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (finishing) {
            messageRecyclerView.removeOnScrollListener(scrollListener);
            handler.removeCallbacksAndMessages(null);
            stopPlayback();
        }
    }

    /**
     * Sends a pause command for the current file, detaches the frame callback and the view, stops
     * audio and resets progress to 0, then sends four more IOCTRL types, each with an 8-byte zero
     * payload. A null session skips all of it.
     */
    private void stopPlayback() {
        if (camSession == null) {
            return;
        }
        byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) 0x00, (byte) 0x01, (byte) 0x01);
        sendControlCommand(commands);
        camSession.unregisterCallback(frameCallback);
        camSession.stopSoundToPhone(0);
        videoPlayer.getVideoPlayView().detachCamera();
        videoPlayer.setVideoPlaying(false);
        videoPlayer.setPlayProgress(0);
        camSession.sendIOCtrlToChannel(0, 767, new byte[8]);
        camSession.sendIOCtrlToChannel(0, 769, new byte[8]);
        camSession.sendIOCtrlToChannel(0, 511, new byte[8]);
        camSession.sendIOCtrlToChannel(0, 768, new byte[8]);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.msgAllTv) {
            // If every row is already checked (the checked count equals the row count), everything
            // is cleared; otherwise everything is checked.
            if (timeLineAdapter != null) {
                if (timeLineAdapter.getCheckedItems().size() == eventList.size()) {
                    deleteText.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
                    timeLineAdapter.selectAll(false);
                    selectAllText.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(R.drawable.simcam_setting_new_checkbox_nonchecked), null, null, null);
                } else {
                    deleteText.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
                    timeLineAdapter.selectAll(true);
                    selectAllText.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(R.drawable.simcam_setting_new_checkbox_checked), null, null, null);
                }
            }
        } else if (id == R.id.msgCancel) {
            toggleEditMode(false);
        } else if (id == R.id.iv_back_state) {
            // In full screen the back icon returns to portrait; otherwise it only hides itself.
            if (videoPlayer.isFullScreen()) {
                setPortrait();
            } else {
                backStateIcon.setVisibility(View.GONE);
            }
        } else if (id == R.id.msgDelete) {
            // The checked rows' event ids go to the server in one comma-joined request; with
            // nothing checked no request is made.
            selectedEventIds = new ArrayList<>();
            for (int i = 0; i < eventList.size(); i++) {
                if (timeLineAdapter.getCheckedItems().get(i)) {
                    selectedEventIds.add(eventList.get(i).getEventId());
                }
            }
            if (!selectedEventIds.isEmpty()) {
                deleteEvents(deviceId, com.bridarex.baselib.util.ScreenUtils.joinWithComma(selectedEventIds));
            }
        } else if (id == R.id.backToLive) {
            // The event is posted sticky, so a subscriber that registers after this activity
            // closes still receives "BackToLive".
            finish();
            EventBus.getDefault().postSticky(new KeyValueSlot("BackToLive", null));
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (videoPlayer != null && videoPlayer.isFullScreen()) {
                setPortrait();
            } else if (popupView != null && popupView.isShow()) {
                popupView.dismiss();
                updateIoCallbacks(true);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void finish() {
        if (videoPlayer != null && videoPlayer.isFullScreen()) {
            setPortrait();
        } else if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
            updateIoCallbacks(true);
        } else {
            finishing = true;
            super.finish();
        }
    }

    /**
     * Users with either permission at 0 can set audioOn freely; for everyone else audioOn is
     * forced back to true. The requested state is still passed to the session (inverted as the
     * second argument) and to the icon. Nothing happens without a session.
     */
    public void setAudioState(boolean state) {
        boolean canPlay = babyVoicePermission == 0 || permissionStatus == 0;
        if (camSession != null) {
            if (canPlay) {
                audioOn = state;
            } else {
                audioOn = true;
            }
            camSession.startSoundToPhone(0, !state);
            setPlayerEnabled(state);
        }
    }

    /**
     * Only updates the player's audio icon; playback itself is not touched.
     */
    private void setPlayerEnabled(boolean enabled) {
        if (videoPlayer != null) {
            videoPlayer.setAudioIcon(enabled);
        }
    }

    /**
     * Posts message 7, which sends a name-check command and schedules the next one 10 seconds
     * later with one less count. For example, countDown 3 sends now with arg1 3, then again at 10
     * s and 20 s, and stops once the count reaches 0. Messages 5 and 6 cancel any pending check.
     */
    private void scheduleVideoNameCheck(String videoName, int countDown, boolean immediate) {
        if (countDown > 0) {
            Message message = new Message();
            message.what = 7;
            message.arg1 = countDown;
            message.obj = videoName;
            if (immediate) {
                handler.sendMessage(message);
            } else {
                long checkDelay = 10 * 1000;
                handler.sendMessageDelayed(message, checkDelay);
            }
        }
    }

    /**
     * Entering edit mode shows the action bar and timeline checkboxes and turns off swipe delete
     * and pull-to-refresh, since a refresh would rebuild the list under the selection. Leaving
     * restores both, with swipe delete again tied to permissionStatus. Either way an open swipe
     * menu is closed.
     */
    private void toggleEditMode(boolean edit) {
        if (edit) {
            editMode = true;
            menuLayout.setVisibility(View.VISIBLE);
            timeLineAdapter.setEditMode(true);
            messageRecyclerView.setSwipeItemMenuEnabled(false);
            refreshLayout.setEnableRefresh(false);
        } else {
            editMode = false;
            menuLayout.setVisibility(View.GONE);
            timeLineAdapter.setEditMode(false);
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

    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateSelectAllIcon() {
        if (timeLineAdapter.getCheckedItems().size() == eventList.size()) {
            selectAllText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null), null, null, null);
        } else {
            selectAllText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null);
        }
        if (timeLineAdapter.getCheckedItems().size() > 0) {
            deleteText.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
        } else {
            deleteText.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    /**
     * Maps one event type value to its display name. Values without a branch, including the
     * SLEEP_TRACKING group, give an empty title.
     */
    private String getEventTypeMessage(String eventType) {
        String titleContent = "";
        if (MessageType.ALL.getEventTypeValue().equals(eventType)) {
            titleContent = MessageType.ALL.getEventMessage(mActivity);
        } else if (MessageType.BABY_CRYING.getEventTypeValue().equals(eventType)) {
            titleContent = MessageType.BABY_CRYING.getEventMessage(mActivity);
        } else if (MessageType.FACE_BOLCK.getEventTypeValue().equals(eventType)) {
            titleContent = MessageType.FACE_BOLCK.getEventMessage(mActivity);
        } else if (MessageType.OUT_OF_FENCE.getEventTypeValue().equals(eventType)) {
            titleContent = MessageType.OUT_OF_FENCE.getEventMessage(mActivity);
        } else if (MessageType.IN_DANGER.getEventTypeValue().equals(eventType)) {
            titleContent = MessageType.IN_DANGER.getEventMessage(mActivity);
        } else if (MessageType.DEEP_SLEEP.getEventTypeValue().equals(eventType)) {
            titleContent = MessageType.DEEP_SLEEP.getEventMessage(mActivity);
        } else if (MessageType.LIGHT_SLEEP.getEventTypeValue().equals(eventType)) {
            titleContent = MessageType.LIGHT_SLEEP.getEventMessage(mActivity);
        } else if (MessageType.BABYAWAKEN.getEventTypeValue().equals(eventType)) {
            titleContent = MessageType.BABYAWAKEN.getEventMessage(mActivity);
        } else if (MessageType.BABY_APPEARS.getEventTypeValue().equals(eventType)) {
            titleContent = MessageType.BABY_APPEARS.getEventMessage(mActivity);
        }
        return titleContent;
    }

    /**
     * Every CameraCommands buffer in this screen goes out here as IOCTRL type 61441 on channel 0;
     * with no session the command is dropped.
     */
    public final void sendControlCommand(byte[] commands) {
        if (camSession != null) {
            camSession.sendIOCtrlToChannel(0, 61441, commands);
        }
    }

    public final void onBackClick(View view) {
        finish();
    }

    /**
     * Clicks pass a debounce check, then a saved copy of the file is reported instead of
     * downloaded again. A new download also needs the stream ready, the recording state
     * (fullScreen flag) off and at least one playback frame received (downloadable); otherwise the
     * click does nothing.
     */
    public final void onDownloadClick(View view) {
        if (!ClickUtils.isClickAllowed()) {
            return;
        }
        if (isFileDownloaded()) {
            ToastUtil.showDefault(mActivity, getResources().getString(R.string.file_downloaded));
            return;
        }
        if (streamReady && !fullScreen) {
            if (downloadable) {
                PermissionHelper.requestStorage(this, this::onDownloadConfirmed);
            }
        }
    }

    /**
     * Opens the download popup only once storage permission has been granted.
     */
    public final void onDownloadConfirmed(boolean granted) {
        if (!granted) {
            return;
        }
        showDownloadPopup();
    }

    @Override
    public void setLandscape() {
        super.setLandscape();
        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        contentLayout.setLayoutParams(layoutParams);
        videoPlayer.setFullScreen(true);
        videoPlayer.setTitle(getEventTypeMessage(eventType));
        if (fullScreen) {
            backStateIcon.setVisibility(View.VISIBLE);
        } else {
            backStateIcon.setVisibility(View.GONE);
        }
        titleLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        params.topMargin = 0;
        contentLayout.setLayoutParams(params);
        if (!videoPlayer.isVideoPlaying()) {
            videoPlayer.getSnapIv().setVisibility(View.VISIBLE);
            GlideImageLoader.loadImageSimple(this, videoPlayer.getVideoPlayView().getBitmap(), videoPlayer.getSnapIv());
        }
    }

    @Override
    public void setPortrait() {
        super.setPortrait();
        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        int width = Math.min(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
        int height = width * 9 / 16;
        layoutParams.width = width;
        layoutParams.height = height;
        contentLayout.setLayoutParams(layoutParams);
        videoPlayer.setFullScreen(false);
        if (!videoPlayer.isVideoPlaying()) {
            videoPlayer.getSnapIv().setVisibility(View.VISIBLE);
            GlideImageLoader.loadImageSimple(this, videoPlayer.getVideoPlayView().getBitmap(), videoPlayer.getSnapIv());
        }
        titleLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        backStateIcon.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        params.topToBottom = R.id.titleLayout;
        contentLayout.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initImmersionBar();
    }

    /**
     * createTime true makes loadEventList restart from page 1 and scroll to the playing row.
     */
    public final void onRefreshList(com.scwang.smart.refresh.layout.api.RefreshLayout arg) {
        loadEventList(deviceId, eventTime, true);
    }

    private void onLoadMore(com.scwang.smart.refresh.layout.api.RefreshLayout arg) {
        loadEventList(deviceId, eventTime, false);
    }

    /**
     * Asks FilePathUtil for the media file path of this camera's nickname and video name, storing
     * the path in localFilePath as a side effect; the boolean result is reported as "already
     * downloaded". It must run before startDownload, which writes to that path. Without a camera
     * it returns false and leaves localFilePath unchanged.
     */
    private boolean isFileDownloaded() {
        if (camera != null) {
            String[] outPaths = new String[1];
            boolean result = FilePathUtil.createMediaFile(this, camera.getDeviceNickname(), videoFileName, outPaths);
            localFilePath = outPaths[0];
            return result;
        }
        return false;
    }

    /**
     * Replaces frameCallback with ioCtrlCallback, so while downloading frame headers reach
     * onFrameReceived instead of the player's message 4. The event is saved at 1920x1080 to
     * localFilePath, with sound only when babyVoicePermission is 0. updateIoCallbacks reverses
     * this swap.
     */
    private void startDownload() {
        boolean enableSound = babyVoicePermission == 0;
        camSession.unregisterCallback(frameCallback);
        camSession.registerEventListener(ioCtrlCallback);
        camSession.startDownloadEvent(0, localFilePath, 1920, 1080, enableSound, new DownloadListener() {
            @Override
            public void onStart() {
                // Once the download starts, two commands are sent at the saved seek offset, first
                // ending 0x00 and then 0x01, and the player is shown as paused at seekPosition.
                videoPlayer.setPlayProgress(seekPosition);
                byte[] command = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) (seekPosition / videoPlayer.getFps()), (byte) 0x01, (byte) 0x00);
                sendControlCommand(command);
                byte[] playCommands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) (seekPosition / videoPlayer.getFps()), (byte) 0x01, (byte) 0x01);
                sendControlCommand(playCommands);
                videoPlayer.setVideoPlaying(false);
            }

            @Override
            public void onPause() {
                // A paused download closes the progress popup.
                if (popupView != null && popupView.isShow()) {
                    popupView.dismiss();
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onFileSaved(String fileName) {
                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.file_download_success_to_library));
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setPlayProgress(seekPosition);
                // The new file is announced to the media scanner and the media database so
                // galleries list it. seekPending then blocks updateIoCallbacks until the user
                // plays again.
                com.blankj.utilcode.util.FileUtils.notifySystemToScan(localFilePath);
                MediaFileDBUtils.notifyImageChanged(localFilePath);
                seekPending = true;
            }
        });
    }

    /**
     * The first call shows the popup and a second call closes it; either way the code below runs.
     * A cancel (back or the popup's own callback) calls updateIoCallbacks(true), which stops the
     * download and reattaches frameCallback.
     */
    private void showDownloadPopup() {
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
        } else {
            popupView = MusicListPopup.show(mActivity, this::resetAudioAfterPopup, new com.lxj.xpopup.interfaces.SimpleCallback() {
                @Override
                public boolean onBackPressed(BasePopupView popupView) {
                    updateIoCallbacks(true);
                    return super.onBackPressed(popupView);
                }

                @Override
                public void onDismiss(BasePopupView popupView) {
                    super.onDismiss(popupView);
                }
            });
        }
        // A stored IO-control type while downloads are not allowed closes the popup without
        // downloading. Otherwise the view is detached, a command ending 0x64, 0x00 is sent for the
        // current file, and startDownload begins.
        if (ioCtrlType != null && !ioCtrlType.isEmpty() && !downloadable) {
            popupView.dismiss();
        } else {
            byte[] command = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) 0x00, (byte) 0x64, (byte) 0x00);
            if (command.length > 0 && camSession != null) {
                videoPlayer.getVideoPlayView().detachCamera();
                videoPlayer.setVideoPlaying(false);
                videoPlayer.setPlayProgress(seekPosition);
                sendControlCommand(command);
                startDownload();
            } else {
                if (popupView != null && popupView.isShow()) {
                    popupView.dismiss();
                }
            }
        }
    }

    /**
     * Only a progress-type popup is updated. Status 1 shows downloadCount as progress and any
     * other status shows totalCount; for example, total 200 and count 50 give 50 with status 1 and
     * 200 with status 2.
     */
    public final void showDownloadProgress(int totalCount, int downloadCount, int downloadStatus) {
        if (popupView != null && popupView.isShow() && popupView instanceof DeviceVideoDownloadProgressPopupView) {
            int progress = downloadStatus == 1 ? downloadCount : totalCount;
            MusicListPopup.updateProgress((DeviceVideoDownloadProgressPopupView) popupView, progress, downloadCount);
        }
    }

    /**
     * Called when the popup closes; stops the download and restores normal frame delivery.
     */
    public final void resetAudioAfterPopup() {
        updateIoCallbacks(true);
    }

    /**
     * Result 500713 sends the user to login, 1 means deleted, and any other code is shown as an
     * error. The request error path only hides the loading dialog.
     */
    private void deleteEvents(String deviceId, String selectedEventIds) {
        showLoadingDialog();
        String reqParam = DeviceRequestParams.signEventQuery(deviceId, selectedEventIds);
        final String url = ServerConfig.getServerPath("event/event/delEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(reqParam), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(BaseBean object) {
                dismissLoadingDialog();
                if (500713 == object.getIs_success()) {
                    Router.jumpToLogin(BabyPro2MessageDetailActivity.this, true, true);
                } else if (1 == object.getIs_success()) {
                    // playNextAfterDelete runs before each removal so it still sees the deleted
                    // row at index j. j-- rescans the same index after the list shifts, so
                    // adjacent selected rows are all removed.
                    List<String> eventIds = BabyPro2MessageDetailActivity.this.selectedEventIds;
                    for (int i = 0; i < eventIds.size(); i++) {
                        for (int j = 0; j < eventList.size(); j++) {
                            if (eventIds.get(i).equals(eventList.get(j).getEventId())) {
                                playNextAfterDelete(eventList.get(j).getEventName(), j);
                                eventList.remove(j);
                                messageAdapter.notifyItemRemoved(j);
                                timeLineAdapter.notifyItemRemoved(j);
                                j--;
                            }
                        }
                    }
                    // Leaves edit mode and reloads from page 1 so the list matches the server. The
                    // sticky "camera" event tells other screens the event data changed.
                    toggleEditMode(false);
                    loadEventList(BabyPro2MessageDetailActivity.this.deviceId, eventTime, true);
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", null, false));
                } else {
                    ToastUtil.showErrorCode(BabyPro2MessageDetailActivity.this, object.getIs_success());
                }
            }
        });
    }

    /**
     * Single-row delete from the swipe menu, sent to a different endpoint than the batch delete. A
     * null body shows a load-failure toast.
     */
    private void deleteBabyEvent(String eventName, String deviceId, String eventId, int position) {
        showLoadingDialog();
        String reqParam = DeviceRequestParams.signEventIds(deviceId, eventId);
        final String url = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(reqParam), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(BaseBean object) {
                dismissLoadingDialog();
                if (object == null) {
                    String failedToGetData = getResources().getString(R.string.failed_to_get_data);
                    ToastUtil.showDefault(BabyPro2MessageDetailActivity.this, failedToGetData);
                    return;
                }
                if (500713 == object.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == object.getIs_success()) {
                    playNextAfterDelete(eventName, position);
                    // The size check guards against the list having shrunk while the request was
                    // in flight. Rows after the removed one are rebound because their positions
                    // moved.
                    if (eventList.size() > position) {
                        eventList.remove(position);
                        messageAdapter.notifyItemRemoved(position);
                        timeLineAdapter.notifyItemRemoved(position);
                        messageAdapter.notifyItemRangeChanged(position, eventList.size());
                        timeLineAdapter.notifyItemRangeChanged(position, eventList.size());
                    }
                    loadEventList(BabyPro2MessageDetailActivity.this.deviceId, eventTime, true);
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", null, false));
                } else {
                    ToastUtil.showErrorCode(mActivity, object.getIs_success());
                }
            }
        });
    }

    /**
     * Schedules three name checks (0x0A commands) for the deleted file. Removing the last
     * remaining row closes the screen. When the deleted file is the one playing, the next row is
     * chosen, or the previous one if it was last: with five rows, deleting index 4 picks 3 and
     * deleting index 2 picks 3. Indices refer to the list before the caller removes the row.
     */
    private void playNextAfterDelete(String eventName, int position) {
        String videoName = eventName.substring(eventName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
        scheduleVideoNameCheck(videoName, 3, true);
        if (eventList.size() <= 1) {
            finish();
            return;
        }
        if (videoName.equals(videoFileName)) {
            if (position != eventList.size() - 1) {
                currentEventIndex = position + 1;
            } else {
                currentEventIndex = position - 1;
            }
            seekPending = false;
            if (currentEventIndex < eventList.size()) {
                String eventName1 = eventList.get(currentEventIndex).getEventName();
                videoFileName = eventName1.substring(eventName1.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                eventType = eventList.get(currentEventIndex).getEventType();
            }
            messageAdapter.setPlayingPosition(currentEventIndex);
            timeLineAdapter.setSelectedPosition(currentEventIndex);
            titleLayout.setMiddleText(getEventTypeMessage(eventType));
            // When the stream is ready, the chosen event starts from offset 0 with the loading
            // state; otherwise only the highlight and title change.
            if (streamReady) {
                byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) 0x00, (byte) 0x01, (byte) 0x00);
                sendControlCommand(commands);
                setAudioState(audioOn);
                videoPlayer.setVideoPlaying(true);
                handler.sendEmptyMessage(1);
                videoPlayer.getVideoPlayView().attachCamera(camSession, 0, true);
            }
        }
    }

    /**
     * The "HEART_TUTK" text is passed through EncryptUtils with the camera's IP address and sent
     * as IOCTRL type 800. handler message 264 calls this every 15 seconds.
     */
    public final void sendHeartbeat() {
        if (this.camSession != null) {
            String heartbeat = EncryptUtils.INSTANCE.encryptIfEnabled("HEART_TUTK", this.camera.getIpAddress(), true);
            byte[] data = heartbeat.getBytes();
            this.camSession.sendIOCtrlToChannel(0, 800, data);
        }
    }

    /**
     * A refresh with data already loaded starts again at page 1; the very first refresh uses
     * pageNum from the intent. The request carries the camera's online status, or an empty string
     * without a camera.
     */
    private void loadEventList(final String deviceId, final String time, final boolean createTime) {
        if (createTime && !allEventList.isEmpty()) {
            pageNum = 1;
        }
        String state = camera == null ? "" : String.valueOf(camera.getOnlineStatus());
        String reqParam = DeviceRequestParams.signFindDate(deviceId, time, state, String.valueOf(pageNum));
        final String url = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(reqParam), new JsonCallback<MessageEventsBean>() {
            @Override
            public void onError(Call call, IOException e) {
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
            }

            @Override
            public void onSuccess(MessageEventsBean object) {
                dismissLoadingDialog();
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
                if (object == null) {
                    String failedToGetData = getResources().getString(R.string.failed_to_get_data);
                    ToastUtil.showDefault(BabyPro2MessageDetailActivity.this, failedToGetData);
                    return;
                }
                if (500713 == object.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == object.getIs_success()) {
                    // Page 1 replaces the list. pageNum moves on only while fewer than the
                    // server's total are held, counted before this page is added; for example,
                    // total 25 in pages of 10 gives pageNum 2, 3, then 4 after holding 20, so one
                    // more load-more asks for page 4.
                    if (pageNum == 1) {
                        allEventList.clear();
                    }
                    if (allEventList.size() < object.getData().getTotal()) {
                        pageNum = pageNum + 1;
                    }
                    allEventList.addAll(object.getData().getData());
                    // With the privacy option on (openPrivatePermission 0), events whose time
                    // falls inside the watch times are dropped; i-- keeps the index on the element
                    // that slid into place.
                    if (!allEventList.isEmpty() && openPrivatePermission == 0) {
                        for (int i = 0; i < allEventList.size(); i++) {
                            if (WatchTimeUtils.INSTANCE.isInWatchTimeAt(allEventList.get(i).getEventTime(), watchTimes)) {
                                allEventList.remove(i);
                                i--;
                            }
                        }
                    }
                    applyEventFilter(createTime);
                }
            }
        });
    }

    /**
     * The view is attached even when the stream is down, but nothing else happens then or when the
     * list is empty. Otherwise the row's "<id>.mp4" becomes videoFileName, both lists highlight
     * it, and playback restarts from offset 0 with the loading state shown. A position past the
     * end still moves the highlight but keeps the old file name.
     */
    public final void onEventItemClick(View view, int position, Object o) {
        videoPlayer.getVideoPlayView().attachCamera(camSession, 0, true);
        if (!streamReady) {
            return;
        }
        if (eventList == null || eventList.isEmpty()) {
            return;
        }
        seekPending = false;
        if (position < eventList.size()) {
            String eventName = eventList.get(position).getEventName();
            videoFileName = eventName.substring(eventName.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
            eventType = eventList.get(position).getEventType();
        }
        messageAdapter.setPlayingPosition(position);
        timeLineAdapter.setSelectedPosition(position);
        titleLayout.setMiddleText(getEventTypeMessage(eventType));
        currentEventIndex = position;
        if (!videoPlayer.getVideoPlayView().isCameraAttached()) {
            videoPlayer.getVideoPlayView().attachCamera(camSession, 0, true);
        }
        byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        sendControlCommand(commands);
        setAudioState(audioOn);
        handler.sendEmptyMessage(1);
        videoPlayer.setVideoPlaying(true);
    }

    /**
     * Player button callbacks: audio, play, full screen and pause each resend a command through
     * sendControlCommand.
     */
    public final VideoControlListener videoControlListener = new VideoControlListener() {
        @Override
        public void onAudioToggle() {
            // For users without mute permission setAudioState turns audioOn back to true, but the
            // icon still shows the flipped value.
            audioOn = !audioOn;
            setAudioState(audioOn);
            setPlayerEnabled(audioOn);
        }

        @Override
        public void onPlayClick() {
            videoPlayer.getSnapIv().setVisibility(View.GONE);
            videoPlayer.setVideoPlaying(true);
            videoPlayer.getVideoPlayView().attachCamera(camSession, 0, true);
            int progress = videoPlayer.getSeekBar().getProgress();
            if (progress == videoPlayer.getSeekBar().getMax()) {
                progress = 0;
            }
            byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) (progress / videoPlayer.getFps()), (byte) 0x01, (byte) 0x00);
            sendControlCommand(commands);
            setAudioState(audioOn);
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onSnapClick() {
        }

        @Override
        public void onFullScreenChange(boolean isFullScreen) {
            if (isFullScreen) {
                setLandscape();
            } else {
                setPortrait();
            }
            seekPending = false;
            initImmersionBar();
        }

        @Override
        public void onPause() {
            seekPending = false;
            byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 0x01, (byte) 0x01);
            if (camSession != null) {
                sendControlCommand(commands);
                videoPlayer.setVideoPlaying(false);
                camSession.stopSoundToPhone(0);
                videoPlayer.getVideoPlayView().detachCamera();
            }
        }
    };

    /**
     * Registered as ioCtrlCallback only while downloading. btParam must hold at least 20 bytes;
     * byte 19 is the same end flag that frameCallback reads. The work is handed to
     * PlayProgressRunnable on the UI thread.
     */
    public final void onFrameReceived(int nSessionIndex, int nReceivedFrameCount, byte[] btParam) {
        byte bEndFrame = btParam[19];
        runOnUiThread(new PlayProgressRunnable(this, nSessionIndex, nReceivedFrameCount, bEndFrame));
    }

    /**
     * Restarts the current file from offset 0. It is reached through message 260, and the loading
     * state is skipped while the recording flag is on.
     */
    private void resumePlayback() {
        if (camSession != null) {
            seekPending = false;
            byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) 0x00, (byte) 0x01, (byte) 0x00);
            sendControlCommand(commands);
            setAudioState(audioOn);
            if (!fullScreen) {
                handler.sendEmptyMessage(1);
            }
            videoPlayer.setVideoPlaying(true);
        }
    }

    /**
     * Method references to this activity; they are passed to the refresh layout in
     * initRefreshLayout.
     */
    public final com.scwang.smart.refresh.layout.listener.OnRefreshListener refreshListener = this::onRefreshList;
    public final com.scwang.smart.refresh.layout.listener.OnLoadMoreListener loadMoreListener = this::onLoadMore;

    /**
     * Static accessors give code outside this class that holds an activity reference access to the
     * player, the seek flag, callback restore and download progress.
     */
    public static BabyPro2MessageVideoPlayer getVideoPlayer(BabyPro2MessageDetailActivity activity) {
        return activity.videoPlayer;
    }

    public static boolean isSeekPending(BabyPro2MessageDetailActivity activity) {
        return activity.seekPending;
    }

    public static void updateIoCallbacksFrom(BabyPro2MessageDetailActivity activity, boolean reset) {
        activity.updateIoCallbacks(reset);
    }

    public static void showDownloadProgressFrom(BabyPro2MessageDetailActivity activity, int totalCount, int downloadCount, int downloadStatus) {
        activity.showDownloadProgress(totalCount, downloadCount, downloadStatus);
    }

    /**
     * Every state change from stream callbacks runs here on the main thread. The message numbers
     * are internal codes posted by frameCallback, the seek bar, the timers and the delete flow.
     */
    public final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Loading: disables the download button, shows the player and its spinner unless
                // loadingVisible is set, then clears that flag.
                case 1:
                    titleLayout.getRightImageView().setEnabled(false);
                    offlineLayout.setVisibility(View.GONE);
                    videoPlayer.setVisibility(View.VISIBLE);
                    if (!loadingVisible) {
                        videoPlayer.showLoading();
                    }
                    loadingVisible = false;
                    break;
                // Session errors 6 and 11 arrive here; the stream counts as down until a later
                // ready message.
                case 2:
                    streamReady = false;
                    videoPlayer.showLoadFailed();
                    videoPlayer.updateProgressTimer(false);
                    break;
                // Sent by the first end-frame while the spinner shows. shouldResume allows one
                // automatic resume, skipped when the seek bar is already at its end.
                case 3:
                    titleLayout.getRightImageView().setEnabled(true);
                    videoPlayer.showVideoReady();
                    if (downloadable) {
                        offlineLayout.setVisibility(View.GONE);
                        videoPlayer.setVisibility(View.VISIBLE);
                    }
                    streamReady = true;
                    if (shouldResume) {
                        shouldResume = false;
                        if (videoPlayer.getSeekBar().getProgress() != videoPlayer.getSeekBar().getMax()) {
                            videoPlayer.setVideoPlaying(true);
                        }
                    }
                    break;
                // Playback frame header. Only fps, endFrame, frameNO and totalFrm are used. Any
                // playback frame also clears the recording flag and allows downloads.
                case 4:
                    fullScreen = false;
                    offlineLayout.setVisibility(View.GONE);
                    videoPlayer.setVisibility(View.VISIBLE);
                    backStateIcon.setVisibility(View.GONE);
                    Bundle bundle = msg.getData();
                    bundle.getInt("codec_id");
                    bundle.getInt("flags");
                    bundle.getInt("cam_index");
                    bundle.getInt("onlineNum");
                    bundle.getInt("alarm_flag");
                    bundle.getInt("reserve1");
                    bundle.getInt("reserve2");
                    bundle.getInt("timestamp");
                    bundle.getInt("isplayback");
                    bundle.getInt("resolution");
                    int fps = msg.getData().getInt("fps");
                    int endFrame = bundle.getInt("endFrame");
                    int frameNO = msg.getData().getInt("frameNO");
                    int totalFrm = msg.getData().getInt("totalFrm");
                    // Integer seconds times 1000: 450 frames at 15 fps give 30000 ms, and 455
                    // frames also give 30000 because the division truncates first.
                    long longTime = totalFrm / fps * 1000L;
                    currentTime = com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(longTime);
                    downloadable = true;
                    // At the last frame audio stops, progress is pinned to the maximum and the
                    // view detached. shouldResume and audioEnabled are set so the next ready
                    // message can resume and the automatic restarts (messages 259 and 260) hold
                    // off.
                    if (endFrame == 1) {
                        camSession.stopSoundToPhone(0);
                        videoPlayer.setVideoPlaying(false);
                        shouldResume = true;
                        audioEnabled = true;
                        videoPlayer.setPlayProgress(videoPlayer.getSeekBar().getMax());
                        videoPlayer.getVideoPlayView().detachCamera();
                    }
                    // While a saved download has seekPending set, the display is frozen unless the
                    // player is actually playing.
                    if (!seekPending || videoPlayer.isVideoPlaying()) {
                        videoPlayer.setFps(fps);
                        videoPlayer.setPlayProgress(frameNO);
                        int dTime = frameNO / fps * 1000;
                        videoPlayer.setMaxPlayProgress(totalFrm);
                        videoPlayer.setCurTime(com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(dTime));
                        videoPlayer.setTotalTime(com.bridarex.baselib.util.ScreenUtils.formatDurationMillis(longTime));
                    }
                    break;
                // Sent on touch-up by onInterceptTouchEvent to put back the long-click listener a
                // swipe removed.
                case 263:
                    messageAdapter.setCommonOnLongItemClickListener(BabyPro2MessageDetailActivity.this);
                    break;
                // IO-control types 6 and 7 end the repeated name checks by removing pending
                // message 7.
                case 5:
                case 6:
                    handler.removeMessages(7);
                    break;
                // Session code 8: shows the offline panel, the same state initData uses for a
                // camera with no video data.
                case 8:
                    offlineLayout.setVisibility(View.VISIBLE);
                    videoPlayer.setVisibility(View.GONE);
                    streamReady = false;
                    deviceStateIcon.setImageResource(R.drawable.device_offline);
                    deviceStateText.setText(getResources().getString(R.string.baby_offline));
                    videoPlayer.updateProgressTimer(false);
                    break;
                // One name check: sends the 0x0A command for the stored name with arg1 reduced by
                // one, and schedules the next check while the count stays above zero.
                case 7:
                    String videoName = (String) msg.obj;
                    int count = msg.arg1;
                    count -= 1;
                    byte[] cmd = CameraCommands.buildCommand((byte) 0x0A, videoName, (byte) 0x00, (byte) 0x01, (byte) 0x01);
                    sendControlCommand(cmd);
                    scheduleVideoNameCheck(videoName, count, false);
                    break;
                // IO-control type 1: the file cannot be found on the camera, so downloads are
                // blocked and playback stops.
                case 256:
                    downloadable = false;
                    ToastUtil.showDefault(BabyPro2MessageDetailActivity.this, getResources().getString(R.string.playback_video_file_not_found));
                    videoPlayer.showLoadFailed();
                    videoPlayer.setVideoPlaying(false);
                    videoPlayer.updateProgressTimer(false);
                    break;
                // IO-control type 3: the camera could not read the file; handled like message 256
                // with a different toast.
                case 257:
                    downloadable = false;
                    ToastUtil.showDefault(BabyPro2MessageDetailActivity.this, getResources().getString(R.string.playback_video_read_error));
                    videoPlayer.showLoadFailed();
                    videoPlayer.setVideoPlaying(false);
                    videoPlayer.updateProgressTimer(false);
                    break;
                // IO-control type 5: the camera is recording, so the player is replaced by a
                // processing panel with a link back to live. The fullScreen flag set here blocks
                // downloads until a playback frame clears it.
                case 258:
                    fullScreen = true;
                    offlineLayout.setVisibility(View.VISIBLE);
                    videoPlayer.setVisibility(View.GONE);
                    deviceStateIcon.setImageResource(R.drawable.camera_video_processing);
                    deviceStateText.setText(getResources().getString(R.string.baby_video_recording));
                    backToLiveText.setVisibility(View.VISIBLE);
                    downloadable = false;
                    videoPlayer.setVideoPlaying(false);
                    videoPlayer.updateProgressTimer(false);
                    if (videoPlayer.isFullScreen()) {
                        backStateIcon.setVisibility(View.VISIBLE);
                    } else {
                        backStateIcon.setVisibility(View.GONE);
                    }
                    break;
                // Session code 2: resumes at the current offset only if progress is past 0, no
                // spinner flag is set and the clip has not ended.
                case 259:
                    if (camSession != null && videoPlayer.getSeekBar().getProgress() > 0 && !loadingVisible && !audioEnabled) {
                        byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) (videoPlayer.getSeekBar().getProgress() / videoPlayer.getFps()), (byte) 0x01, (byte) 0x00);
                        sendControlCommand(commands);
                        setAudioState(audioOn);
                        videoPlayer.setVideoPlaying(true);
                    }
                    loadingVisible = false;
                    streamReady = true;
                    break;
                // Posted from frameCallback one second after a frame arrives in the recording
                // state without an ended clip.
                case 260:
                    resumePlayback();
                    break;
                case 261:
                    System.out.println("Empty");
                    break;
                // Re-posts itself every 15 s for a heartbeat; onPause clears it only when
                // finishing.
                case 264:
                    sendHeartbeat();
                    handler.sendEmptyMessageDelayed(264, 15000);
                    break;
                // Delivered 300 ms after a seek drag ends: sends the prepared play command,
                // reattaches the view and clears audioEnabled so the end-of-clip state no longer
                // blocks resumes.
                case 265:
                    Bundle bundle1 = msg.getData();
                    byte[] bytes = bundle1.getByteArray("bytes");
                    sendControlCommand(bytes);
                    videoPlayer.getVideoPlayView().attachCamera(camSession, 0, true);
                    videoPlayer.setVideoPlaying(true);
                    setAudioState(audioOn);
                    audioEnabled = false;
                    break;
            }
            return true;
        }
    };
    /**
     * Declared after handlerCallback because fields initialise in order; placed earlier, the
     * Handler would be built with a null callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
    /**
     * Session callbacks do no UI work directly; they post numbered messages to handler, which runs
     * them on the main looper.
     */
    public final CameraDataCallback frameCallback = new CameraDataCallback() {
        @Override
        public void receiveFrameInfo(StreamClient camSession, int channelId, int bitRate, boolean stopped, boolean endFrame, boolean playback, int frmNo, byte[] data) {
            // The session's own end-frame flag only triggers message 3 while the spinner is up.
            if (endFrame) {
                if (videoPlayer.isLoading()) {
                    handler.sendEmptyMessage(3);
                }
            }
            // Each frame in the recording state without an ended clip queues a resume at 1 s and
            // message 261 at 3 s.
            if (!audioEnabled && fullScreen) {
                handler.sendEmptyMessageDelayed(260, 1000);
                handler.sendEmptyMessageDelayed(261, 3000);
            }
            // The header is little-endian: 0-1 codec, bytes 2-7 read one by one, 12-15 timestamp,
            // 16 playback flag, 17 resolution, 18 fps, 19 end flag, 20-21 frame number, 22-23
            // total frames. The skipped getShort and getInt calls only move the position past
            // fields read by index, so data must hold at least 24 bytes.
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer).clear();
            short codec_id = buffer.getShort(); //编码类型
            byte flags = data[2];
            byte cam_index = data[3];

            byte onlineNum = data[4];
            byte alarm_flag = data[5];
            byte reserve1 = data[6];
            byte reserve2 = data[7];

            buffer.getShort();
            buffer.getInt();
            buffer.getInt();
            int timestamp = buffer.getInt();
            byte isplayback = data[16];
            byte resolution = data[17];
            byte fps = data[18];
            byte endFlag = data[19];
            buffer.getInt();
            short frameNO = buffer.getShort();
            short totalFrm = buffer.getShort();

            // Only playback frames reach message 4, and the Bundle copies every header field under
            // the key names message 4 reads.
            if (isplayback == 1) {
                Message msg = new Message();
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
                bundle.putInt("endFrame", endFlag);
                bundle.putInt("frameNO", frameNO);
                bundle.putInt("totalFrm", totalFrm);
                msg.setData(bundle);
                msg.what = 4;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveIOCtrlData(StreamClient camSession, int avChannel, int avIOCtrlMsgType, byte[] data) {
            String strData = new String(data, StandardCharsets.UTF_8).trim();
            if (strData.contains("\uFFFD")) {
                strData = strData.replace("\uFFFD", "");
            }
            new StringBuilder().append("receiveIOCtrlData byte data:").append(strData);
            if (!TextUtils.isEmpty(strData) && strData.contains("type")) {
                try {
                    JSONObject json = new JSONObject(strData);
                    ioCtrlType = (String) json.get("type");
                    switch (ioCtrlType) {
                        case "1":
                            handler.sendEmptyMessage(256);
                            break;
                        case "3":
                            handler.sendEmptyMessage(257);
                            break;
                        case "5":
                            handler.sendEmptyMessage(258);
                            break;
                        case "6":
                            handler.sendEmptyMessage(5);
                            break;
                        case "7":
                            handler.sendEmptyMessage(6);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient camSession, int errorCode) {
            if (errorCode == 6 || errorCode == 11) {
                handler.sendEmptyMessage(2);
            } else if (errorCode == 8) {
                handler.sendEmptyMessage(8);
            } else if (errorCode == 1 || errorCode == 3) {
                handler.sendEmptyMessage(1);
            } else if (errorCode == 2) {
                handler.sendEmptyMessage(259);
            }
        }
    };
    /**
     * Registered in place of frameCallback by startDownload and removed again by
     * updateIoCallbacks.
     */
    public final EventListener ioCtrlCallback = this::onFrameReceived;

    /**
     * Any scroll of the message list closes an open swipe menu, so a delete button never stays out
     * over a row that scrolled under it.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            SwipeRecyclerView swipeRecyclerView = (SwipeRecyclerView) recyclerView;
            swipeRecyclerView.smoothCloseMenu();
        }
    };

    /**
     * Seek progress is measured in frames and converted to seconds with the player's fps before
     * going into a command.
     */
    public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Tracks every change, including ones set by setPlayProgress, so seekPosition follows
            // playback as well as drags.
            seekPosition = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            int position = seekBar.getProgress();
            byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) (position / videoPlayer.getFps()), (byte) 0x01, (byte) 0x01);
            if (camSession != null) {
                sendControlCommand(commands);
                videoPlayer.setVideoPlaying(false);
                camSession.stopSoundToPhone(0);
                videoPlayer.getVideoPlayView().detachCamera();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (camSession != null) {
                if (seekBar.getProgress() == seekBar.getMax()) {
                    camSession.stopSoundToPhone(0);
                    videoPlayer.setVideoPlaying(false);
                    shouldResume = true;
                    audioEnabled = true;
                    if (!TextUtils.isEmpty(currentTime)) {
                        videoPlayer.setCurTime(currentTime);
                    }
                    videoPlayer.updateProgressTimer(false);
                } else {
                    byte[] commands = CameraCommands.buildCommand((byte) 0x01, videoFileName, (byte) (seekBar.getProgress() / videoPlayer.getFps()), (byte) 0x01, (byte) 0x00);
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("bytes", commands);
                    Message msg = handler.obtainMessage();
                    msg.what = 265;
                    msg.setData(bundle);
                    handler.sendMessageDelayed(msg, 300);
                }
            }
        }
    };
}
