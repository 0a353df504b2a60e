/*
 * Shows one camera's event messages for one day in two side-by-side lists: a timeline with
 * checkboxes and a swipeable event list. Mutual scroll forwarding and a touch hook on the host
 * activity keep the two lists in step. The camera and stream session arrive as sticky EventBus
 * events; they set deviceId and, through handler message 0, trigger a pull-to-refresh that pages
 * events from the server into allEvents. filterEvents then copies the entries matching the chosen
 * type into displayEvents, which both adapters render by position. Deletion goes to the server
 * either in bulk from edit mode or as a single item from the swipe menu, and the swipe path also
 * repeats a device command on a 10-second countdown. The main-looper handler also drives a
 * 15-second heartbeat and a one-second connection poll fed by a Timer.
 */
package app.galrara.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.TimeUtils;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.lxj.xpopup.core.BasePopupView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.activity.BabyPro2MainActivity;
import com.bridarex.babypro2.activity.BabyPro2MessageDetailActivity;
import com.bridarex.babypro2.activity.BabyPro2PlayBackActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.CenterTextView;
import com.bridarex.baselib.widget.calendar.CalendarConstraintLayout;
import com.bridarex.device.bean.MessageEventsBean;
import com.bridarex.device.bean.MessageEventsDateBean;
import com.bridarex.device.data.MessageType;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import app.adapter4.MessageAdapter;
import event.adapter.MessageTimelineAdapter;

import ui.common.SpacingItemDecoration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ServerConfig;
import app.reminder.KeyValueEntry;
import app.reminder.KeyValueMarked;
import app.reminder.KeyValueMarked;
import app.reminder.UnreadBadge;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

import command.CameraCommands;

/**
 * Expects its host to be BabyPro2MainActivity, which it casts to in getContentView and whose views
 * it looks up in bindMenuViews; create it through newInstance so the permission and settings
 * arguments are present.
 */
public class BabyPro2MessageFragment extends BaseDialogFragment implements View.OnClickListener, MessageTimelineAdapter.OnItemCheckedListener, MessageAdapter.OnItemLongClickListener {
    public View rootView;
    public LinearLayout itemLayout;
    public RelativeLayout menuLayout;
    public TextView allTv;
    public TextView cancelTv;
    public TextView deleteTv;
    public RadioGroup bottomRadioGroup;
    public CenterTextView msgTypeTv;
    public CenterTextView dateTv;
    public TextView reviewTxt;
    public View emptyView;
    public CalendarLayout calendarLayout;
    public CalendarView calendarView;
    public SmartRefreshLayout refreshLayout;
    public LinearLayout recyclerViewLayout;
    public SwipeRecyclerView visitorsRecyclerView;
    public RecyclerView timeLineRecyclerView;
    public MessageTimelineAdapter timeLineAdapter;
    public MessageAdapter eventAdapter;
    /**
     * Rows currently shown. Both adapters are told about changes by position, so every removal
     * here is followed by notifications at the same index to both.
     */
    public final List<MessageEventsBean.DataBean.DataBean1> displayEvents = new ArrayList<MessageEventsBean.DataBean.DataBean1>();
    /**
     * Every event loaded so far for eventDate across pages, minus entries dropped by the
     * watch-time filter; displayEvents is rebuilt from it by filterEvents.
     */
    public final List<MessageEventsBean.DataBean.DataBean1> allEvents = new ArrayList<MessageEventsBean.DataBean.DataBean1>();
    /**
     * 权限状态
     */
    public int permissionStatus;
    /**
     * 宝宝声音权限
     */
    public int babyVoicePermission;
    /**
     * Starts at 1, which leaves the watch-time filter in loadEvents off until a watch-info
     * callback stores 0.
     */
    public int privatePermission = 1;
    /**
     * Filled in getContentView; the index order is the order shown in the type popup and passed
     * back to onTypeSelected.
     */
    public String[] typeNames = new String[0];
    /**
     * Year, month and day last selected, or last scrolled to by month change; month and day are
     * zero-padded only when turned into text.
     */
    public int curYear;
    public int curMonth;
    public int curDay;
    /**
     * Set from the camera's nickname when a camera event arrives; sent as the device id in every
     * server request.
     */
    public String deviceId = "";
    /**
     * Day whose events are listed, in yyyy-MM-dd form; today until a calendar day is clicked.
     */
    public String eventDate = "";
    public MessageType messageType = MessageType.ALL;
    /**
     * Next page to request: reset to 1 on refresh, and advanced only while the server reports more
     * events than are already held.
     */
    public int pageNum = 1;

    public MyCamera camera;
    public StreamClient session;
    /**
     * Ids collected when Delete is pressed; the deleteEvents reply reads it to decide which rows
     * to remove.
     */
    public List<String> selectedEventIds;

    /**
     * Pixel sizes read in initRecyclerView; the timeline adapter receives their sum.
     */
    public int dividerWidth;
    public int menuWidth;
    /**
     * editMode and longClickMode are set together by setEditMode; longClickMode stops a long click
     * from re-entering edit mode.
     */
    public boolean editMode = false;
    /**
     * Touch-down x and horizontal drag distance on the event list, used to tell a leftward swipe
     * from a long click.
     */
    public int touchDownX = 0;
    public int scrollDeltaX = 0;
    public boolean longClickMode;
    public String userUid;
    public String settings;
    public String watchTimes;
    /**
     * 定时器，监听session是否连接
     */
    public Timer refreshTimer;
    /**
     * Timer and task are created and cleared as a pair; both being non-null means the connection
     * poll is running.
     */
    public TimerTask refreshTask;
    /**
     * Number of one-second polls since the last stop; the poll gives up at 400.
     */
    public int tickCount;
    /**
     * Type-selection popup, kept so that a second click on the type label dismisses it.
     */
    public BasePopupView popupView;
    public BabyPro2MainActivity mainActivity;


    /**
     * Registered with the host activity in onViewCreated and removed in onDetach; returning true
     * consumes the event before it reaches the views.
     */
    public BabyPro2MainActivity.TouchEventListener touchListener = new BabyPro2MainActivity.TouchEventListener() {
        @Override
        public boolean dispatchTouch(MotionEvent ev) {
            if (ev.getPointerCount() >= 2) {//多点触摸拦截
                return true;
            }
            // When the timeline is still scrolling and the new touch lands on the event list, both
            // lists stop and the touch is consumed, so a fling on one list ends as soon as the
            // other is touched.
            if (timeLineRecyclerView.getScrollState() != SwipeRecyclerView.SCROLL_STATE_IDLE) {
                if (isViewTouched(visitorsRecyclerView, ev.getX(), ev.getY())) {
                    timeLineRecyclerView.stopScroll();
                    visitorsRecyclerView.stopScroll();
                    return true;
                }
            }
            // Same rule with the roles reversed.
            if (visitorsRecyclerView.getScrollState() != SwipeRecyclerView.SCROLL_STATE_IDLE) {
                if (isViewTouched(timeLineRecyclerView, ev.getX(), ev.getY())) {
                    visitorsRecyclerView.stopScroll();
                    timeLineRecyclerView.stopScroll();
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Runs on the main looper. The what values are: 0 refreshes and updates the review label, 1
     * and 2 cancel a pending resend, 3 is one resend step, 4 is a poll tick, 5 re-attaches the
     * long-click listener, and 6 is the heartbeat.
     */
    public final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (null != reviewTxt && null != camera) {
                        // reviewTxt becomes visible when the camera reports colour mode 0 or
                        // device version "0", and is hidden otherwise.
                        boolean canPlayBack = !(camera.getColorMode() == 0 || TextUtils.equals(camera.getDeviceVersion(), "0"));
                        reviewTxt.setVisibility(canPlayBack ? View.GONE : View.VISIBLE);
                    }
                    // autoRefresh triggers refreshListener, which reloads page 1 and the calendar
                    // marks.
                    refreshLayout.autoRefresh();
                    break;
                case 1:
                    // Messages 1 and 2 come from ioCtrlListener when the device replies with type
                    // 6 or 7; removing message 3 stops any resend still pending.
                    handler.removeMessages(3);
                    break;
                case 2:
                    handler.removeMessages(3);
                    break;
                case 3:
                    // arg1 counts the sends that remain. Example: onDeleteMenuClick starts at 3,
                    // so the command goes out now with 2 left, again after 10 s with 1 left, and a
                    // third time after 20 s; at 0, showDeleteNotification schedules nothing.
                    String eventName = (String) msg.obj;
                    int eventCount = msg.arg1;
                    eventCount--;
                    String voiceMail = eventName;
                    // Names containing "_" are cut to the text after the last "/", up to its first
                    // "_", plus ".mp4". For example, "dir/abc_1.jpg" gives "abc.mp4". Names
                    // without "_" are sent unchanged.
                    if (eventName.contains("_")) {
                        final int start = eventName.lastIndexOf("/") + 1;
                        voiceMail = eventName.substring(start).split("_", 2)[0] + ".mp4";
                    }
                    // Command byte 10 and the trailing bytes are passed to CameraCommands as they
                    // stand; sendCommand drops the command when there is no session.
                    byte[] cmd = CameraCommands.buildCommand((byte) 10, voiceMail, (byte) 0, (byte) 1, (byte) 1);
                    sendCommand(cmd);
                    showDeleteNotification(eventName, eventCount, false);
                    break;
                case 4:
                    // Posted each second by the refresh timer. Polling stops once channel 0 is
                    // connected, or after 400 ticks (about 400 seconds) if it never connects.
                    tickCount++;
                    if (session.isSessionValid() && session.isChannelConnected(0)) {
                        stopRefreshTimer();
                    }
                    if (null != visitorsRecyclerView) {
                        // Each tick re-applies the rule that swipe deletion is on only when
                        // permissionStatus is 0.
                        visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
                    }
                    if (tickCount >= 100 * 4) {
                        stopRefreshTimer();
                    }
                    break;
                case 5:
                    // Posted on ACTION_UP after a leftward drag detached the long-click listener;
                    // going through the queue makes the re-attach run after the current touch
                    // event has been handled.
                    eventAdapter.setCommonOnLongItemClickListener(BabyPro2MessageFragment.this);
                    break;
                case 6:
                    // Reschedules itself every 15 s, so the heartbeat runs from onResume until
                    // onPause or hiding clears the handler queue.
                    sendHeartbeatCommand();
                    handler.sendEmptyMessageDelayed(6, 15 * 1000);
                    break;
            }
            return true;
        }
    };
    /**
     * Bound to the main looper so that messages from the timer thread and from session callbacks
     * update views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * Added to the session when the fragment is shown or resumed; removed on pause, on hide and
     * before playback opens.
     */
    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient v, int avChannel, int type, byte[] data) {
            // Bytes that are not valid UTF-8 decode to U+FFFD; those characters are stripped so
            // the rest can still parse as JSON.
            String byteData = new String(data, StandardCharsets.UTF_8).trim();
            if (byteData.contains("\uFFFD")) {
                byteData = byteData.replace("\uFFFD", "");
            }
            // Only replies containing "type" are parsed. Type 6 and type 7 each become a handler
            // message so the cancel happens on the main thread; other types are ignored.
            if (!TextUtils.equals("", byteData) && byteData.contains("type")) {
                try {
                    JSONObject jsonObject = new JSONObject(byteData);
                    String typeValue = (String) jsonObject.get("type");
                    if ("6".equals(typeValue)) {
                        handler.sendEmptyMessage(1);
                    } else if ("7".equals(typeValue)) {
                        handler.sendEmptyMessage(2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    @SuppressLint("InflateParams")
    @Override
    public View getContentView() {
        // This order fixes the popup indices used by onTypeSelected and onTypeClick; index 0 is
        // the ALL label, which is shown first.
        typeNames = new String[]{
                MessageType.ALL.getEventType(activity),
                MessageType.BABY_CRYING.getEventType(activity),
                MessageType.OUT_OF_FENCE.getEventType(activity),
                MessageType.SLEEP_TRACKING.getEventType(activity),
                MessageType.FACE_BOLCK.getEventType(activity),
                MessageType.BABY_APPEARS.getEventType(activity)
        };
        mainActivity = (BabyPro2MainActivity) activity;
        // The view is inflated once and reused, so later calls only rebind fields and listeners.
        if (rootView == null) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.babypro2_fragment_message, null);
        }
        itemLayout = rootView.findViewById(R.id.itemLayout);
        msgTypeTv = rootView.findViewById(R.id.msgType);
        msgTypeTv.setText(typeNames[0]);
        dateTv = rootView.findViewById(R.id.dateTxt);
        reviewTxt = rootView.findViewById(R.id.reviewTxt);
        // Looks up the edit menu and bottom bar in the host activity's layout, not in rootView;
        // those fields stay null if the fragment has no activity yet.
        bindMenuViews();

        msgTypeTv.setOnClickListener(view -> {
            onTypeClick(view);
        });
        dateTv.setOnClickListener(view -> {
            onDateClick(view);
        });
        reviewTxt.setOnClickListener(view -> {
            onReviewClick(view);
        });
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerViewLayout = rootView.findViewById(R.id.recyclerViewLayout);
        timeLineRecyclerView = rootView.findViewById(R.id.timeLineRecyclerView);
        visitorsRecyclerView = rootView.findViewById(R.id.visitorsRecyclerView);
        calendarView = rootView.findViewById(R.id.calendarView);
        calendarLayout = rootView.findViewById(R.id.calendarLayout);
        CalendarConstraintLayout onCalendarListener = rootView.findViewById(R.id.visitor_content);
        ConstraintLayout onRecyclerViewListener = rootView.findViewById(R.id.cl_content);
        onCalendarListener.setBackgroundColor(activity.getResources().getColor(R.color.color_F7, null));
        onRecyclerViewListener.setBackgroundColor(activity.getResources().getColor(R.color.color_F7, null));
        // Arguments come from newInstance. Without them, permissionStatus and babyVoicePermission
        // stay 0 and settings stays null.
        Bundle bundle = getArguments();
        if (null != bundle) {
            permissionStatus = bundle.getInt("permissionStatus");
            babyVoicePermission = bundle.getInt("babyVoicePermission");
            settings = bundle.getString("settings");
        }

        return rootView;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void initData() {
        super.initData();
        // The default day is today, in the same yyyy-MM-dd form that a calendar selection builds.
        eventDate = TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd"));
        userUid = String.valueOf(SpUtils.getString(activity, "USERUID"));
        // The callback fills privatePermission and watchTimes, which loadEvents uses to hide
        // events that fall in watch time.
        WatchTimeUtils.INSTANCE.parseWatchInfo(settings, (state, times) -> onWatchTimeCallback(state, times));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Init order matters: initRecyclerView sets menuWidth and dividerWidth before initTimeLine
        // passes their sum to the timeline adapter, and both lists need their adapters before
        // syncScroll links them.
        mainActivity.addTouchListener(touchListener);
        initCalendar();
        initRefresh();
        initRecyclerView();
        initTimeLine();
        syncScroll(timeLineRecyclerView, visitorsRecyclerView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky camera events posted before registration are delivered during register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session is null until a camera event arrives; in that case the first listener
        // registration happens in the subscriber instead.
        if (null != session) {
            session.addStatusListener(ioCtrlListener);
        }
        // Starts the heartbeat loop handled by message 6.
        handler.sendEmptyMessage(6);
        if (null != getActivity()) {
            // Fetches the current watch-time permission for this device and user; the result
            // overwrites settings, watchTimes and privatePermission.
            WatchTimeUtils.INSTANCE.fetchPermission(getActivity(), deviceId, userUid, (settings1, watchTimes1, state1) -> onWatchTimeResult(settings1, watchTimes1, state1));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // On hide, the camera is re-posted as a sticky KeyValueEntry, and all pending handler
        // messages are dropped, including the heartbeat and any resend countdown.
        if (hidden) {
            if (null != session) {
                session.removeStatusListener(ioCtrlListener);
            }
            if (null != camera) {
                EventBus.getDefault().postSticky(new KeyValueEntry("camera", camera));
            }
            handler.removeCallbacksAndMessages(null);
        } else {
            if (null != session) {
                session.addStatusListener(ioCtrlListener);
            }
            if (null != visitorsRecyclerView) {
                visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with addTouchListener in onViewCreated, and stops the poll timer so it no longer
        // posts to the handler.
        mainActivity.removeTouchListener(touchListener);
        stopRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears every pending message, which ends the heartbeat and any resend countdown.
        handler.removeCallbacksAndMessages(null);
        if (null != session) {
            session.removeStatusListener(ioCtrlListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes every sticky event on the bus, not only those this fragment handled.
        EventBus.getDefault().removeAllStickyEvents();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    @SuppressLint("UseCompatLoadingForDrawables")
    public void onClick(View v) {
        // Handles the three edit-menu buttons bound in initRecyclerView.
        if (v.getId() == R.id.msgCancel) {
            setEditMode(false);
        } else if (v.getId() == R.id.msgDelete) {
            // Collects the ids of checked rows by position and keeps the list for the deleteEvents
            // reply; nothing is sent when no row is checked.
            selectedEventIds = new ArrayList<>();
            for (int i = 0; i < displayEvents.size(); i++) {
                if (timeLineAdapter.getCheckedItems().get(i)) {
                    selectedEventIds.add(displayEvents.get(i).getEventId());
                }
            }
            if (!selectedEventIds.isEmpty()) {
                deleteEvents(deviceId, ScreenUtils.joinWithComma(selectedEventIds));
            }
        } else if (v.getId() == R.id.msgAllTv) {
            if (null != timeLineAdapter && !displayEvents.isEmpty()) {
                // Works as a toggle: if every row is checked, all are cleared; otherwise all are
                // checked. The checkbox icon follows the new state.
                if (timeLineAdapter.getCheckedItems().size() == displayEvents.size()) {
                    deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
                    timeLineAdapter.selectAll(false);
                    allTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null);
                } else {
                    deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
                    timeLineAdapter.selectAll(true);
                    allTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null), null, null, null);
                }
            }
        }
    }

    /**
     * Sticky subscriber on the main thread. The first camera sets camera, session, listener and
     * deviceId, and starts the connection poll if channel 0 is not up; later deliveries only
     * restart the poll while disconnected.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveCameraObject(KeyValueMarked car) {
        if (car.getValue() instanceof MyCamera) {
            if (null == camera && null != car.getValue()) {
                camera = (MyCamera) car.getValue();
                session = BabyPro2Application.getStreamClient();
                session.addStatusListener(ioCtrlListener);
                deviceId = camera.getDeviceNickname();
                visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
                if (!(session.isSessionValid() && session.isChannelConnected(0))) {
                    startRefreshTimer();
                }
                // Message 0 refreshes the list 200 ms later; both this branch and the send below
                // queue it, so the first delivery queues two refreshes.
                handler.sendEmptyMessageDelayed(0, 200);
            } else if (!(session.isSessionValid() && session.isChannelConnected(0))) {
                startRefreshTimer();
            }
        }
        handler.sendEmptyMessageDelayed(0, 200);
        // Removing the sticky event keeps it from being delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(car);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivePushMsgCameraObject(KeyValueMarked car) {
        if (car.getValue() instanceof MyCamera) {
            if (null == BabyPro2Application.getStreamClient()) {
                camera = (MyCamera) car.getValue();
                session = new StreamClient();
                BabyPro2Application.setCameraSession(session, camera);
            } else {
                camera = BabyPro2Application.getCamera();
                session = BabyPro2Application.getStreamClient();
            }
            deviceId = camera.getDeviceNickname();
            // Connects only when not already connected and the stored registration flag is true.
            // It then sets a 30-second session keep-alive, adds the listener, connects, starts
            // channel 0 streaming and display, sends control type 810, and checks online state a
            // second later.
            if (!(session.isSessionValid() && session.isChannelConnected(0)) && SpUtils.getBoolean(activity, "registTutk")) {
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                session.addStatusListener(ioCtrlListener);
                session.connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
                session.startStream(0);
                session.startShow(0, false, false, false);
                session.sendIOCtrl(0, 810,
                        AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
                handler.postDelayed(this::checkOnline, 1000);
            }
        }
        EventBus.getDefault().removeStickyEvent(car);
        // The refresh is queued 500 ms later whether or not a connection was started.
        handler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Called by the timeline adapter whenever a checkbox changes.
     */
    @Override
    public void onCheckedChanged(int position, boolean isChecked) {
        updateSelectAllState();
    }

    @Override
    public void setItemLongClick(View view) {
        // A long click enters edit mode only when permissionStatus is 0; otherwise
        // setEditMode(false) just resets the menu. Long clicks are ignored while already in edit
        // mode.
        if (!longClickMode) {
            setEditMode(permissionStatus == 0);
        }
    }

    /**
     * Factory whose keys getContentView reads back.
     */
    public static BabyPro2MessageFragment newInstance(int permissionStatus, int babyVoicePermission, String onShowSettings) {
        BabyPro2MessageFragment fragment = new BabyPro2MessageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putInt("babyVoicePermission", babyVoicePermission);
        bundle.putString("settings", onShowSettings);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void checkOnline() {
        // The text is encrypted with the camera's IP address when encryption is enabled, then sent
        // as control type 0x0320 on channel 0.
        byte[] byteData = EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes();
        session.sendIOCtrl(0, 0x0320, byteData);
    }

    /**
     * Schedules one countdown step (message 3) carrying eventName and the remaining count.
     * isRemove true sends it at once; false waits 10 s. A count of 0 or less ends the countdown.
     */
    private void showDeleteNotification(String eventName, int eventCount, boolean isRemove) {
        if (eventCount > 0) {
            Message msg = new Message();
            msg.what = 3;
            msg.arg1 = eventCount;
            msg.obj = eventName;
            if (!isRemove) {
                handler.sendMessageDelayed(msg, 10 * 1000);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    private void bindMenuViews() {
        // Uses getActivity, so it must run while the fragment is attached.
        AppCompatActivity activity2 = (AppCompatActivity) getActivity();
        if (null != activity2) {
            menuLayout = activity2.findViewById(R.id.msgMenuLayout);
            allTv = activity2.findViewById(R.id.msgAllTv);
            cancelTv = activity2.findViewById(R.id.msgCancel);
            deleteTv = activity2.findViewById(R.id.msgDelete);
            bottomRadioGroup = activity2.findViewById(R.id.main_bottom_rg);
        }
    }

    private void sendHeartbeatCommand() {
        if (null != session) {
            // Uses the same control type and encryption as checkOnline, with a fixed heartbeat
            // text.
            byte[] byteData = EncryptUtils.INSTANCE.encryptIfEnabled("HEART_TUTK", camera.getIpAddress(), true).getBytes();
            session.sendIOCtrl(0, 0x0320, byteData);
        }
    }

    /**
     * Compares the event's x and y with the view's on-screen box, built from getLocationOnScreen
     * plus the measured size; edges count as inside, and a null view never matches.
     */
    private boolean isViewTouched(View view, float x, float y) {
        if (view == null) {
            return false;
        }
        // 计算视图的绝对坐标
        // 获取被触摸的视图的绝对坐标位置
        int[] touchedLocation = new int[2];
        view.getLocationOnScreen(touchedLocation);
        // 计算被触摸的视图的四个角坐标
        int touchedLeft = touchedLocation[0];
        int touchedTop = touchedLocation[1];
        int touchedLight = touchedLeft + view.getMeasuredWidth();
        int touchedBottom = touchedTop + view.getMeasuredHeight();
        // 判断触摸事件是否落在被触摸的视图的区域内
        return y >= touchedTop && y <= touchedBottom && x >= touchedLeft && x <= touchedLight;
    }

    private void initCalendar() {
        calendarView.setSelectSingleMode();
        calendarView.setOnMonthChangeListener(this::onMonthChanged);
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // Only user clicks reload; selections made in code, such as scrollToCalendar, are
                // ignored.
                if (isClick) {
                    curYear = calendar.getYear();
                    curMonth = calendar.getMonth();
                    curDay = calendar.getDay();
                    // Month and day are zero-padded to two digits: month 3 becomes "03" and day 12
                    // stays "12", which gives eventDate in yyyy-MM-dd form.
                    String month = String.valueOf(curMonth);
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    String day = String.valueOf(curDay);
                    if (day.length() == 1) {
                        day = "0" + day;
                    }
                    dateTv.setText(getString(R.string.message_calendar_year_month, String.valueOf(curYear), month));
                    eventDate = calendar.getYear() + "-" + month + "-" + day;
                    // Reloads page 1 for the new day and refreshes the marked days.
                    loadEvents(deviceId, eventDate, true);
                    loadGreenPoints(deviceId);
                    // Re-applying edit mode resets the delete colour and the menu for the new
                    // rows.
                    if (editMode) {
                        setEditMode(true);
                        updateSelectAllState();
                    }
                }
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });
        // The initial header shows the current year and month, and the calendar scrolls to today
        // without triggering a reload.
        curYear = calendarView.getCurYear();
        curMonth = calendarView.getCurMonth();
        curDay = calendarView.getCurDay();
        String month = String.valueOf(curMonth);
        if (month.length() == 1) {
            month = "0" + month;
        }
        dateTv.setText(getString(R.string.message_calendar_year_month, String.valueOf(curYear), month));
        calendarView.scrollToCalendar(curYear, curMonth, curDay);
    }

    private void initRecyclerView() {
        // Both sizes are needed before initTimeLine runs.
        dividerWidth = getResources().getDimensionPixelSize(R.dimen.dp_13);
        menuWidth = getResources().getDimensionPixelSize(R.dimen.dp_80);
        // The swipe delete menu exists only when permissionStatus is 0.
        visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        SwipeMenuCreator swipeMenuCreator = (swipeLeftMenu, swipeRightMenu, position) -> {
            createSwipeMenu(swipeLeftMenu, swipeRightMenu, position);
        };
        eventAdapter = new MessageAdapter(activity, displayEvents, menuWidth);
        eventAdapter.setCommonOnItemClickListener((itemView, posit, model) -> {
            onEventItemClick(itemView, posit, model);
        });
        // Attached here, and detached during a leftward drag by the touch listener below.
        eventAdapter.setCommonOnLongItemClickListener(BabyPro2MessageFragment.this);
        visitorsRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        visitorsRecyclerView.setOnItemMenuClickListener((menuBridge, adapterPosition) -> {
            onDeleteMenuClick(menuBridge, adapterPosition);
        });
        visitorsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ((SwipeRecyclerView) recyclerView).smoothCloseMenu();
            }
        });
        visitorsRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, MotionEvent e) {
                final int x = (int) e.getX();
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // 点击时，记录手指按下的位置的X坐标
                    touchDownX = x;
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    scrollDeltaX = x - touchDownX;
                    if (scrollDeltaX < -10) {
                        ((SwipeRecyclerView) recyclerView).smoothCloseMenu();
                        eventAdapter.setCommonOnLongItemClickListener(null);
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(5);
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView recyclerView, MotionEvent e) {

            }
        });
        // Vertical list with dividerWidth spacing between rows; the edit-menu buttons route to
        // onClick.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        visitorsRecyclerView.setLayoutManager(layoutManager);
        visitorsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        visitorsRecyclerView.addItemDecoration(new SpacingItemDecoration(0, dividerWidth));
        visitorsRecyclerView.setAdapter(eventAdapter);
        cancelTv.setOnClickListener(this);
        deleteTv.setOnClickListener(this);
        allTv.setOnClickListener(this);
    }

    private void onEventItemClick(View itemView, int posit, Object model) {
        // Repeated fast clicks are ignored.
        if (ClickUtils.isFastClickSlow(itemView, true)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("eventTypeFilter", messageType.getEventTypeValue());
        // Type and name are added only while the position still exists in displayEvents.
        if (posit < displayEvents.size()) {
            bundle.putString("eventType", displayEvents.get(posit).getEventType());
            bundle.putString("eventName", displayEvents.get(posit).getEventName());
        }
        bundle.putString("eventTime", eventDate);
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putInt("babyVoicePermission", babyVoicePermission);
        // Page the detail screen opens on, counting ten events per page: position 23 gives
        // floor(2.3) + 1 = 3, and position 9 gives 1.
        bundle.putInt("pageNum", (int) Math.floor(posit / 10.0f) + 1);
        bundle.putString("watchTimes", watchTimes);
        bundle.putInt("isOpenPrivatePermission", privatePermission);
        ActivityNavigator.startActivity(activity, BabyPro2MessageDetailActivity.class, bundle);
        // Leaves edit mode after opening the details.
        setEditMode(false);
    }

    private void createSwipeMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
        // Every row gets the same single right-side delete item, 60 dp wide; the position argument
        // is not used.
        SwipeMenuItem deleteItem = new SwipeMenuItem(activity)
                .setImage(getResources().getDrawableForDensity(R.drawable.delete_device, 0, null))
                .setWidth(ScreenUtils.dpToPx(activity, 60.0F));
        swipeRightMenu.addMenuItem(deleteItem);// 添加菜单到右侧。
    }

    private void onDeleteMenuClick(SwipeMenuBridge menuBridge, int adapterPosition) {
        // The values are read from displayEvents by adapter position before any change to the
        // list.
        menuBridge.closeMenu();
        String deviceId = String.valueOf(displayEvents.get(adapterPosition).getDeviceId());
        String eventId = String.valueOf(displayEvents.get(adapterPosition).getEventId());
        String eventName = String.valueOf(displayEvents.get(adapterPosition).getEventName());
        deleteBabyEvent(deviceId, eventId, adapterPosition);
        // Starts the three-send countdown right away, independent of the server reply; a device
        // answer of type 6 or 7 cancels the remaining sends.
        showDeleteNotification(eventName, 3, true);
    }

    private void initRefresh() {
        // Pull-down reloads page 1; load-more asks for pageNum as it stands.
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);
    }

    private void initTimeLine() {
        //设置adapter
        timeLineAdapter = new MessageTimelineAdapter(activity, displayEvents, menuWidth + dividerWidth);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        timeLineRecyclerView.setLayoutManager(layoutManager);
        timeLineRecyclerView.setItemAnimator(new DefaultItemAnimator());
        timeLineRecyclerView.setAdapter(timeLineAdapter);
        timeLineAdapter.setOnItemCheckedListener(BabyPro2MessageFragment.this);
    }

    /**
     * Each list forwards its dx and dy to the other only while it is itself scrolling. scrollBy
     * leaves the receiving list idle, so the forwarded movement is not sent back again.
     */
    private void syncScroll(RecyclerView firstRecyclerView, RecyclerView secondRecyclerView) {
        firstRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    secondRecyclerView.scrollBy(dx, dy);
                }
            }
        });
        secondRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    firstRecyclerView.scrollBy(dx, dy);
                }
            }
        });
    }

    /**
     * true shows the activity's delete menu, hides the bottom tabs, shows the timeline checkboxes
     * and disables swipe and pull-down. false reverses this and re-enables swipe only when
     * permissionStatus is 0. Both paths close any swipe menu and set the delete colour from
     * whether any row is checked.
     */
    private void setEditMode(boolean mode) {
        if (mode) {
            longClickMode = true;
            editMode = true;
            menuLayout.setVisibility(View.VISIBLE);
            bottomRadioGroup.setVisibility(View.GONE);
            timeLineAdapter.setEditMode(true);
            visitorsRecyclerView.setSwipeItemMenuEnabled(false);
            refreshLayout.setEnableRefresh(false);
        } else {
            longClickMode = false;
            editMode = false;
            menuLayout.setVisibility(View.GONE);
            bottomRadioGroup.setVisibility(View.VISIBLE);
            timeLineAdapter.setEditMode(false);
            refreshLayout.setEnableRefresh(true);
            visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        }
        visitorsRecyclerView.smoothCloseMenu();
        if (timeLineAdapter.getCheckedItems().size() > 0) {
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
        } else {
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    /**
     * Called from the popup with the chosen index; returns Unit for the Kotlin callback.
     */
    private Unit onTypeSelected(Integer position) {
        msgTypeTv.setText(typeNames[position]);
        popupView.dismiss();
        // The type is recovered from the label text, so the labels must stay distinct.
        messageType = parseMessageType(msgTypeTv.getText().toString().trim());
        // Filters the already loaded events locally, without a network call, and scrolls both
        // lists to the top.
        refreshList(true);
        if (editMode) {
            setEditMode(true);
            updateSelectAllState();
        }
        return Unit.INSTANCE;
    }

    /**
     * Matches a localized label against each type's label; IN_DANGER is also recognized, and any
     * unmatched text falls back to ALL.
     */
    private MessageType parseMessageType(String text) {
        if (MessageType.ALL.getEventType(activity).equals(text)) {
            return MessageType.ALL;
        } else if (MessageType.BABY_CRYING.getEventType(activity).equals(text)) {
            return MessageType.BABY_CRYING;
        } else if (MessageType.FACE_BOLCK.getEventType(activity).equals(text)) {
            return MessageType.FACE_BOLCK;
        } else if (MessageType.OUT_OF_FENCE.getEventType(activity).equals(text)) {
            return MessageType.OUT_OF_FENCE;
        } else if (MessageType.IN_DANGER.getEventType(activity).equals(text)) {
            return MessageType.IN_DANGER;
        } else if (MessageType.SLEEP_TRACKING.getEventType(activity).equals(text)) {
            return MessageType.SLEEP_TRACKING;
        } else if (MessageType.BABY_APPEARS.getEventType(activity).equals(text)) {
            return MessageType.BABY_APPEARS;
        }
        return MessageType.ALL;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateSelectAllState() {
        if (timeLineAdapter.getCheckedItems().size() > 0) {
            if (timeLineAdapter.getCheckedItems().size() == displayEvents.size()) {
                allTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null), null, null, null);
            } else {
                allTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null);
            }
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
        } else {
            allTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null);
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    /**
     * Changing the month only updates the header; events reload only when a day is clicked.
     */
    private void onMonthChanged(int year, int month) {
        curYear = year;
        curMonth = month;
        String monthStr = String.valueOf(curMonth);
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        dateTv.setText(activity.getString(R.string.message_calendar_year_month, String.valueOf(curYear), monthStr));
    }

    private void onTypeClick(View view) {
        // Finds the index of the current label so the popup opens with it selected; a repeat click
        // closes an open popup instead.
        int selectedIndex = 0;
        for (int i = 0; i < typeNames.length; i++) {
            if (msgTypeTv.getText().toString().equals(typeNames[i]))
                selectedIndex = i;
        }
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
        } else {
            popupView = MusicListPopup.show(activity, itemLayout, typeNames, selectedIndex, index -> {
                return onTypeSelected(index);
            });
        }
    }

    private void onDateClick(View view) {
        // Toggles the calendar between expanded and shrunk.
        if (calendarLayout.isExpand()) {
            calendarLayout.shrink();
        } else {
            calendarLayout.expand();
        }
    }

    /**
     * Each check stops with a toast, in this order: a present camera whose video width is not 1;
     * then, only when basis info exists, YSGN equal to 1, a missing session or channel 0 down, and
     * SD_STATE 1 or 2.
     */
    private void onReviewClick(View view) {
        if (null != camera && !(camera.getVideoWidth() == 1)) {
            ToastUtil.show(activity, getString(R.string.baby_offline));
            return;
        }

        Baby2BasisInfoBean baby2BasisInfoBean = BabyPro2Application.getBasisInfo();

        if (null != baby2BasisInfoBean) {
            if (baby2BasisInfoBean.getYSGN().equals("1")) {
                ToastUtil.show(activity, getString(R.string.baby_sleeping));
                return;
            }

            if (null == session || !session.isSessionValid() || !session.isChannelConnected(0)) {
                ToastUtil.showDefault(activity, getString(R.string.camera_connet));
                return;
            }

            if (TextUtils.equals("1", baby2BasisInfoBean.getSD_STATE())) {
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.playback_no_sdcard));
                return;
            }

            if (TextUtils.equals("2", baby2BasisInfoBean.getSD_STATE())) {
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.sd_exception));
                return;
            }
        }

        if (null != session) {
            // The listener is detached before playback opens; onResume adds it back.
            session.removeStatusListener(ioCtrlListener);
        }
        ActivityNavigator.openActivity(mainActivity, BabyPro2PlayBackActivity.class, null);
    }

    /**
     * Bound in initRefresh; these lambdas only forward to onDeviceRefresh and onDeviceLoadMore.
     */
    public final OnRefreshListener refreshListener = arg -> {
        onDeviceRefresh(arg);
    };

    public final OnLoadMoreListener loadMoreListener = arg -> {
        onDeviceLoadMore(arg);
    };

    /**
     * Rebuilds displayEvents for the current type and hands it to both adapters. isSeek true
     * scrolls both lists to the top; false, used after load-more, scrolls to the last row. An
     * empty result swaps in the empty view.
     */
    private void refreshList(boolean isSeek) {
        filterEvents(messageType.getEventTypeValue());
        timeLineAdapter.setItems(displayEvents);
        eventAdapter.setMessages(displayEvents);
        if (isSeek) {
            timeLineRecyclerView.smoothScrollToPosition(0);
            visitorsRecyclerView.smoothScrollToPosition(0);
        } else {
            timeLineRecyclerView.smoothScrollToPosition(displayEvents.isEmpty() ? 0 : displayEvents.size() - 1);
            visitorsRecyclerView.smoothScrollToPosition(displayEvents.isEmpty() ? 0 : displayEvents.size() - 1);
        }
        if (!displayEvents.isEmpty()) {
            showListView();
        } else {
            showEmptyView();
        }
    }

    private void onDeviceRefresh(@NonNull RefreshLayout args) {
        // Both reloads also refresh the calendar marks.
        loadGreenPoints(deviceId);
        loadEvents(deviceId, eventDate, true);
    }

    private void onDeviceLoadMore(@NonNull RefreshLayout args) {
        loadGreenPoints(deviceId);
        loadEvents(deviceId, eventDate, false);
    }

    private void loadEvents(String deviceId, String eventTime, boolean isRefresh) {
        // A refresh restarts at page 1, which also makes the reply clear allEvents.
        if (isRefresh) {
            pageNum = 1;
        }
        String url = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0);
        // The request is signed with the device id, the day, the camera's online status (empty
        // when there is no camera) and the page.
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(DeviceRequestParams.signFindDate(
                deviceId, eventTime, camera == null ? "" : String.valueOf(camera.getOnlineStatus()), String.valueOf(pageNum))), new JsonCallback<MessageEventsBean>() {
            @Override
            public void onError(Call call, IOException e) {
                showEmptyView();
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
            }

            @Override
            public void onSuccess(MessageEventsBean events) {
                // 500713 sends the user to login, 1 means success, and any other value shows the
                // empty view.
                if (500713 == events.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == events.getIs_success()) {
                    if (pageNum == 1) {
                        allEvents.clear();
                    }
                    // pageNum advances only while the events held before this page are fewer than
                    // the total and the page is non-empty. Example with a total of 25 and pages of
                    // 10: holding 0, 10 and 20 moves pageNum to 2, 3 and 4; with 25 held it stays
                    // at 4.
                    if (allEvents.size() < events.getData().getTotal() && !events.getData().getData().isEmpty()) {
                        pageNum++;
                    }
                    allEvents.addAll(events.getData().getData());
                    // When privatePermission is 0, events whose time falls in the watch times are
                    // dropped; i-- re-checks the element that moved into the removed slot.
                    if (!allEvents.isEmpty() && privatePermission == 0) {
                        for (int i = 0; i < allEvents.size(); i++) {
                            if (WatchTimeUtils.INSTANCE.isInWatchTimeAt(allEvents.get(i).getEventTime(), watchTimes)) {
                                allEvents.remove(i);
                                i--; // 因为列表大小已更改，所以需要调整索引
                            }
                        }
                    }
                    // isSeek follows isRefresh, so a refresh jumps to the top and a load-more
                    // jumps to the bottom.
                    refreshList(isRefresh);
                } else {
                    showEmptyView();
                }
                // Both finish calls run on success here and on error above, so the refresh header
                // and footer stop either way.
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
                // Posted after every reply that reaches onSuccess, whatever its code.
                postRefreshEvent();
            }
        });
    }

    /**
     * Marks each day the server lists as having events; a network error is ignored and leaves the
     * old marks.
     */
    private void loadGreenPoints(String deviceId) {
        String parameter = DeviceRequestParams.signDeviceTypeOne(deviceId);
        String url = ServerConfig.getServerPath("event/event/getBabyGreenPionts", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(parameter), new JsonCallback<MessageEventsDateBean>() {
            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(MessageEventsDateBean event) {
                if (500713 == event.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == event.getIs_success()) {
                    List<String> days = event.getData();
                    Map<String, Calendar> calendarMap = new HashMap<>();
                    for (int i = 0; i < days.size(); i++) {
                        // Each entry is split on "-" into year, month and day, and the parts are
                        // parsed as integers for one marked Calendar keyed by its toString.
                        String[] parts = days.get(i).split("-");
                        int year = Integer.parseInt(parts[0]);
                        int month = Integer.parseInt(parts[1]);
                        int day = Integer.parseInt(parts[2]);
                        calendarMap.put(createCalendar(year, month, day, activity.getResources().getColor(R.color.app_color, null)).toString(),
                                createCalendar(year, month, day, activity.getResources().getColor(R.color.app_color, null)));
                    }
                    calendarView.setSchemeDate(calendarMap);
                }
            }
        });
    }

    /**
     * Builds one marked day; the scheme colour is used for that day alone, and the scheme text is
     * empty.
     */
    private Calendar createCalendar(int year, int month, int day, int color) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme("");
        return calendar;
    }

    private void deleteEvents(final String deviceId, String eventIds) {
        // The dialog is cancelled on every reply and on a network error.
        showDefaultDialog();
        String parameter = DeviceRequestParams.signEventQuery(deviceId, eventIds);
        String url = ServerConfig.getServerPath("event/event/delEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(parameter), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException ex) {
                cancelDialog();
            }

            @Override
            public void onSuccess(BaseBean base) {
                cancelDialog();
                if (500713 == base.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == base.getIs_success()) {
                    // Walks displayEvents and removes rows whose id was selected. Each index is
                    // taken just before its removal, so it is the row's current position and
                    // matches what the adapters show after earlier removals.
                    Iterator<MessageEventsBean.DataBean.DataBean1> iterator = displayEvents.listIterator();
                    while (iterator.hasNext()) {
                        MessageEventsBean.DataBean.DataBean1 item = iterator.next();
                        int index = displayEvents.indexOf(item);
                        if (selectedEventIds.contains(item.getEventId())) {
                            iterator.remove();
                            allEvents.remove(item);
                            eventAdapter.notifyItemRemoved(index);
                            timeLineAdapter.notifyItemRemoved(index);
                        }
                    }
                    // Afterwards the calendar marks reload and edit mode ends.
                    loadGreenPoints(BabyPro2MessageFragment.this.deviceId);
                    setEditMode(false);
                } else {
                    // Other codes show an error toast and leave the list unchanged.
                    ToastUtil.showErrorCode(activity, base.getIs_success());
                }
            }
        });
    }

    /**
     * position was captured when the swipe menu was clicked. Its event is taken now, and its
     * current index in displayEvents is looked up when the reply arrives.
     */
    private void deleteBabyEvent(String deviceId, String eventIds, final int position) {
        showDefaultDialog();
        // The event object is captured now, so the reply can find it even if the list was
        // refiltered in the meantime.
        final MessageEventsBean.DataBean.DataBean1 item = displayEvents.get(position);
        String parameter = DeviceRequestParams.signEventIds(deviceId, eventIds);
        String url = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(parameter), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException ex) {
                cancelDialog();
            }

            @Override
            public void onSuccess(BaseBean base) {
                cancelDialog();
                if (500713 == base.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == base.getIs_success()) {
                    // indexOf returns -1 when the row is no longer shown, for example after a type
                    // change; in that case only allEvents is updated.
                    int index = displayEvents.indexOf(item);
                    allEvents.remove(item);
                    if (index >= 0) {
                        displayEvents.remove(index);
                        eventAdapter.notifyItemRemoved(index);
                        timeLineAdapter.notifyItemRemoved(index);
                    }
                    loadGreenPoints(BabyPro2MessageFragment.this.deviceId);
                } else {
                    ToastUtil.showErrorCode(activity, base.getIs_success());
                }
            }
        });
    }

    private void postRefreshEvent() {
        // Tells UnreadBadge subscribers to refresh for this device; true and 6 are passed as they
        // stand.
        UnreadBadge accountInfoBean = new UnreadBadge(true, deviceId, 6);
        EventBus.getDefault().post(accountInfoBean);
    }

    /**
     * Always starts from an empty displayEvents. The sleep-tracking filter accepts the deep sleep,
     * awake and light sleep types rather than its own type value; every other filter needs an
     * exact type match.
     */
    private void filterEvents(String typeFilter) {
        displayEvents.clear();
        if (MessageType.ALL.getEventTypeValue().equals(typeFilter)) {
            displayEvents.addAll(allEvents);
        } else if (MessageType.SLEEP_TRACKING.getEventTypeValue().equals(typeFilter)) {
            // "睡眠日志"过滤。检查事件类型是否为深度睡眠、苏醒或浅睡眠
            for (int i = 0; i < allEvents.size(); i++) {
                if (allEvents.get(i).getEventType().equals(MessageType.DEEP_SLEEP.getEventTypeValue()) ||
                        allEvents.get(i).getEventType().equals(MessageType.BABYAWAKEN.getEventTypeValue()) ||
                        allEvents.get(i).getEventType().equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
                    displayEvents.add(allEvents.get(i));
                }
            }
        } else {
            // 对于其他事件类型，根据过滤条件进行过滤。
            for (int i = 0; i < allEvents.size(); i++) {
                if (allEvents.get(i).getEventType().equals(typeFilter)) {
                    displayEvents.add(allEvents.get(i));
                }
            }
        }
    }

    /**
     * emptyView is null until showEmptyView first runs.
     */
    private void showListView() {
        recyclerViewLayout.setVisibility(View.VISIBLE);
        if (null != emptyView) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The empty layout is a ViewStub inflated on first use; later calls only make it visible.
     */
    private void showEmptyView() {
        recyclerViewLayout.setVisibility(View.GONE);
        if (null == emptyView) {
            emptyView = ((ViewStub) rootView.findViewById(R.id.messageEmptyLayout)).inflate();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Result of fetchPermission in onResume; stores the settings, the watch times and the
     * private-permission flag that loadEvents reads.
     */
    private Unit onWatchTimeResult(String settings1, String state, Integer state1) {
        this.settings = settings1;
        this.watchTimes = state;
        this.privatePermission = state1;
        return Unit.INSTANCE;
    }

    /**
     * Result of parsing the settings argument in initData; fills the same two fields that
     * loadEvents reads.
     */
    private Unit onWatchTimeCallback(Integer value, String watchTimes1) {

        this.privatePermission = value;
        this.watchTimes = watchTimes1;
        return Unit.INSTANCE;
    }

    /**
     * Sends a built command as control type 61441 on channel 0; does nothing without a session.
     */
    private void sendCommand(byte[] cmd) {
        if (null != session) {
            session.sendIOCtrl(0, 61441, cmd);
        }
    }

    // 每秒检查一次session连接状态
    private void startRefreshTimer() {
        // The null checks stop a second start from creating another timer. The task runs on the
        // timer's own thread, so it only posts message 4 to the main handler, first after 1 s and
        // then every 1 s.
        if (refreshTimer == null && refreshTask == null) {
            refreshTimer = new Timer();
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 4;
                    handler.sendMessage(message);
                }
            };
            refreshTimer.scheduleAtFixedRate(refreshTask, 1000, 1000);
        }
    }

    private void stopRefreshTimer() {
        // Resetting tickCount lets the next start count a fresh 400 ticks; cancelling and clearing
        // both fields lets startRefreshTimer create a new pair.
        tickCount = 0;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

}
