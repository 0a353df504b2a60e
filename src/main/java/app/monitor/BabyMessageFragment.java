/*
 * Shows a monitored baby camera's event messages for one calendar day as two vertical lists kept
 * in step: a timeline column with checkboxes, and an event column with a swipe-to-delete menu.
 * Both columns are backed by the same filtered list. Events are fetched from the server page by
 * page for the chosen date, trimmed by the watch-time rule, filtered by the type picked in a
 * popup, and pushed to both adapters. The camera object arrives through sticky EventBus events,
 * after which a main-thread Handler drives auto refresh, connection polling and repeated device
 * commands. Long-pressing a row enters an edit mode that swaps the activity's bottom bar for a
 * select-all/delete menu.
 */
package app.monitor;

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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.TimeUtils;
import com.google.gson.Gson;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.lxj.xpopup.core.BasePopupView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.babypro.R;
import com.bridarex.babypro.activity.BabyProMainActivity;
import com.bridarex.babypro.activity.BabyProMessageDetailActivity;
import com.bridarex.babypro.activity.BabyProPlayBackActivity;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.CenterTextView;
import com.bridarex.baselib.widget.calendar.CalendarConstraintLayout;
import com.bridarex.device.bean.MessageEventsBean;
import com.bridarex.device.bean.MessageEventsDateBean;
import com.bridarex.device.data.MessageType;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;


import app.adapter4.MessageAdapter;
import app.adapter4.MessageTimelineAdapter;
import app.config.ServerConfig;
import app.reminder.KeyValueEntry;
import app.reminder.KeyValueMarked;
import app.reminder.KeyValueNode;
import app.reminder.KeyValueSlot;
import app.reminder.KeyValueToken;
import app.reminder.LabelHolder;
import app.reminder.UnreadBadge;

import ui.common.SpacingItemDecoration;

import command.CameraCommands;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;


import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;



import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import kotlin.Unit;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
//宝贝消息界面
public class BabyMessageFragment extends BaseDialogFragment implements View.OnClickListener, MessageTimelineAdapter.OnItemCheckedListener, MessageAdapter.OnItemLongClickListener {
    //多指触摸或两个列表交叉滚动时拦截事件
    private BabyProMainActivity.TouchListener activityListener = new BabyProMainActivity.TouchListener() {
        // Gets first look at touch events the host activity dispatches; returning true consumes
        // the event. Gestures with two or more fingers are always swallowed. A getScrollState()
        // other than 0 (RecyclerView's idle state) means that list is still moving. A touch
        // landing on the other list then stops both lists before either can start its own scroll,
        // which keeps the two columns from drifting apart.
        @Override
        public boolean dispatchTouch(MotionEvent event) {
            if (event.getPointerCount() >= 2) {
                return true;
            }
            if (timeLineRecyclerView.getScrollState() != 0 && isTouchInView(visitorsRecyclerView, event.getX(), event.getY())) {
                timeLineRecyclerView.stopScroll();
                visitorsRecyclerView.stopScroll();
                return true;
            }
            if (visitorsRecyclerView.getScrollState() != 0 && isTouchInView(timeLineRecyclerView, event.getX(), event.getY())) {
                visitorsRecyclerView.stopScroll();
                timeLineRecyclerView.stopScroll();
                return true;
            }
            return false;
        }
    };
    /**
     * Rows currently displayed. The same list instance is handed to both adapters, so it is only
     * changed in place (clear, add, remove) and never reassigned, and every removal needs a
     * matching notification on both adapters. It is rebuilt from allEvents by filterEventsByType.
     */
    private final List<MessageEventsBean.DataBean.DataBean1> shownEvents = new ArrayList<>(); //临时集合
    /**
     * Every event loaded for the selected day, across all pages fetched since the last page-1
     * load. The type filter reads from here, so switching type needs no new request.
     */
    private final List<MessageEventsBean.DataBean.DataBean1> allEvents = new ArrayList<>(); //消息集合
    private View rootView;
    private View emptyView;
    private CenterTextView dateTxt;
    private CenterTextView msgTypeTv;
    /**
     * Popup labels in index order ALL, BABY_CRYING, OUT_OF_FENCE, SLEEP_TRACKING. The popup's
     * selected index indexes this array, and the shown label text is later mapped back to a
     * MessageType.
     */
    private String[] typeNames = {};
    private LinearLayout recyclerViewLayout;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView timeLineRecyclerView;
    private SwipeRecyclerView visitorsRecyclerView;
    /**
     * Pixel size from dp_80 passed to the event adapter. The timeline adapter gets this plus
     * itemSpacing, the value also given to the event list's spacing decoration, so both columns
     * advance by the same amount per row.
     */
    private int itemWidth;
    private int itemSpacing;
    private CalendarView calendarView;
    private CalendarLayout calendarLayout;
    private int year;
    private int month;
    private int day;
    private MessageAdapter eventAdapter;
    private MessageTimelineAdapter timeLineAdapter;
    private String deviceId = "";
    private MyCamera camera;
    /**
     * Only 0 enables the swipe delete menu and long-press edit mode. The value comes from the
     * fragment arguments.
     */
    private int permissionStatus;
    private int babyVoicePermission;
    private String settings;
    private String watchTimes;
    /**
     * A value of 1 skips the watch-time trimming in removeOutOfRangeEvents; any other value
     * applies it using watchTimes.
     */
    private int privatePermission = 1;
    private String userUid;
    private BasePopupView typePopup;
    /**
     * Selected day as yyyy-MM-dd, sent with each event request and passed to the detail screen;
     * initData sets it to today.
     */
    private String eventTime = "";
    /**
     * "1" blocks playback with a sleeping toast; updated from the "isSleeping" sticky event.
     */
    private String sleepingState = "0";
    /**
     * Storage card state reported by the device: "1" means no card and "2" a card error, and both
     * block playback in onReviewClick.
     */
    private String sdState = "0";
    private TextView reviewTxt;
    private RelativeLayout menuLayout;
    private TextView selectAllTv;
    private TextView cancelTv;
    private TextView deleteTv;
    private RadioGroup bottomRadioGroup;
    /**
     * Next page to request. It is reset to 1 on refresh and advanced only after a page that still
     * left events outstanding; onItemClick computes its own page number separately.
     */
    private int pageNum = 1;
    private MessageType eventTypeFilter = MessageType.ALL;
    /**
     * Filled by the delete button just before deleteEvents runs; that call's success callback
     * reads it to decide which rows to drop.
     */
    private List<String> selectedEventIds;
    /**
     * Both flags are set and cleared together in setEditMode. editMode makes date and filter
     * changes re-apply the menu, and selectMode stops a long press from re-entering edit mode.
     */
    private boolean editMode; //长按item
    private boolean selectMode; //多选模式开关

    /**
     * Static, so the one-second polling timer, its task and the tick count are shared by every
     * instance of this fragment; stopTimers resets all three.
     */
    private static int tickCount;
    /**
     * X position at finger down and the horizontal drag since then, used to spot a leftward swipe
     * on the event list.
     */
    private int touchStartX = 0;
    private int scrollDx = 0;
    private static Timer refreshTimer;
    private static TimerTask refreshTask;

    //下拉刷新
    private final OnRefreshListener refreshListener = refreshLayout -> onRefresh(refreshLayout);
    //上拉加载
    private final OnLoadMoreListener loadMoreListener = refreshLayout -> onLoadMore(refreshLayout);
    //滚动时关闭侧滑菜单
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Any movement of the event list closes an open swipe menu, so no delete button stays
        // revealed while rows move.
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            SwipeRecyclerView swipeRecyclerView = (SwipeRecyclerView) recyclerView;
            swipeRecyclerView.smoothCloseMenu();
        }
    };

    /**
     * The three values are read back in getContentView; settings is also parsed for watch times in
     * initData.
     */
    public static BabyMessageFragment newInstance(int permissionStatus, int babyVoicePermission, String settings) {
        BabyMessageFragment babyMessageFragment = new BabyMessageFragment();
        Bundle args = new Bundle();
        args.putInt("permissionStatus", permissionStatus);
        args.putInt("babyVoicePermission", babyVoicePermission);
        args.putString("settings", settings);
        babyMessageFragment.setArguments(args);
        return babyMessageFragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getContentView() {
        // The labels must exist before initView2, which shows typeNames[0] as the initial filter
        // label. The inflated root is kept across calls, so a later call rebinds the same views.
        typeNames = new String[]{MessageType.ALL.getEventType(activity), MessageType.BABY_CRYING.getEventType(activity),
                MessageType.OUT_OF_FENCE.getEventType(activity), MessageType.SLEEP_TRACKING.getEventType(activity)};
        if (rootView == null) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.babypro_fragment_message, null);
        }
        initView2(rootView); //初始化控件
        Bundle args = getArguments();
        if (args != null) {
            permissionStatus = args.getInt("permissionStatus");
            babyVoicePermission = args.getInt("babyVoicePermission");
            settings = args.getString("settings");
        }
        return rootView;
    }

    /**
     * Looks up views in the fragment layout and wires the filter label, the date header (which
     * toggles the calendar) and the playback button.
     */
    private void initView2(View rootView) {
        LinearLayout itemLayout = rootView.findViewById(R.id.itemLayout);
        msgTypeTv = rootView.findViewById(R.id.msgType);
        msgTypeTv.setText(typeNames[0]);
        reviewTxt = rootView.findViewById(R.id.reviewTxt);
        dateTxt = rootView.findViewById(R.id.dateTxt);
        bindMessageMenuViews();
        msgTypeTv.setOnClickListener(v -> onTypeClick(itemLayout, v));
        dateTxt.setOnClickListener(v -> onDateClick(v));
        reviewTxt.setOnClickListener(v -> onReviewClick(v));
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerViewLayout = rootView.findViewById(R.id.recyclerViewLayout);
        timeLineRecyclerView = rootView.findViewById(R.id.timeLineRecyclerView);
        visitorsRecyclerView = rootView.findViewById(R.id.visitorsRecyclerView);
        calendarView = rootView.findViewById(R.id.calendarView);
        calendarLayout = rootView.findViewById(R.id.calendarLayout);
        CalendarConstraintLayout visitor_content = rootView.findViewById(R.id.visitor_content);
        ConstraintLayout cl_content = rootView.findViewById(R.id.cl_content);
        visitor_content.setBackgroundColor(activity.getResources().getColor(R.color.color_F7, null));
        cl_content.setBackgroundColor(activity.getResources().getColor(R.color.color_F7, null));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() != null) {
            ((BabyProMainActivity)getActivity()).addTouchListener(this.activityListener);
        }
        initCalendar();
        initRefreshLayout();
        initRecyclerView();
        initTimeLineRecycler();
        syncScrolling(timeLineRecyclerView, visitorsRecyclerView);
    }

    /**
     * The select-all/cancel/delete bar and the bottom radio group live in the host activity's
     * layout, not this fragment's. They are only found while the fragment is attached; otherwise
     * these fields stay null.
     */
    private void bindMessageMenuViews() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            menuLayout = activity.findViewById(R.id.msgMenuLayout);
            selectAllTv = activity.findViewById(R.id.msgAllTv);
            cancelTv = activity.findViewById(R.id.msgCancel);
            deleteTv = activity.findViewById(R.id.msgDelete);
            bottomRadioGroup = activity.findViewById(R.id.main_bottom_rg);
        }
    }

    private void initCalendar() {
        calendarView.setSelectSingleMode();
        //月份改变监听事件
        calendarView.setOnMonthChangeListener(this::onMonthChanged);
        //选择监听事件
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // Only taps (isClick true) reload data; other selection callbacks are ignored.
                if (isClick) {
                    year = calendar.getYear();
                    month = calendar.getMonth();
                    day = calendar.getDay();

                    // Month and day are zero-padded so eventTime matches yyyy-MM-dd; for example,
                    // month 3 and day 7 become "03" and "07".
                    String date_month = String.valueOf(calendar.getMonth());
                    if (date_month.length() == 1) {
                        date_month = "0" + date_month;
                    }
                    String date_day = String.valueOf(calendar.getDay());
                    if (date_day.length() == 1) {
                        date_day = "0" + date_day;
                    }
                    dateTxt.setText(activity.getString(R.string.message_calendar_year_month, String.valueOf(year), date_month));
                    eventTime = calendar.getYear() + "-" + date_month + "-" + date_day;
                    // Reloads page 1 for the new day and refreshes the day markers. In edit mode
                    // the menu is re-applied and the select-all icon recalculated for the new
                    // rows.
                    loadEvents(deviceId, eventTime, true);
                    loadEventDots(deviceId);
                    if (editMode) {
                        setEditMode(true);
                        updateSelectAllUi();
                    }
                }
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {
            }

        });
        //初始化选择时间，和选中的时间，点，天，文本记录；
        year = calendarView.getCurYear();
        month = calendarView.getCurMonth();
        day = calendarView.getCurDay();
        // The header starts at the current month. eventTime itself is set to today in initData,
        // not here.
        String date_month = String.valueOf(calendarView.getCurMonth());
        if (date_month.length() == 1) {
            date_month = "0" + date_month;
        }
        dateTxt.setText(activity.getString(R.string.message_calendar_year_month, String.valueOf(year), date_month));
        calendarView.scrollToCalendar(year, month, day); //同步到日历
    }

    @SuppressLint("WrongConstant")
    private void initRecyclerView() {
        // itemWidth and itemSpacing must be set before initTimeLineRecycler, which runs after this
        // in onViewCreated and sizes timeline rows from both.
        this.itemWidth = getResources().getDimensionPixelSize(R.dimen.dp_80);
        this.itemSpacing = getResources().getDimensionPixelSize(R.dimen.dp_13);
        visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        visitorsRecyclerView.setSwipeMenuCreator((leftMenu, rightMenu, viewType) -> createSwipeMenu(leftMenu, rightMenu, viewType));
        eventAdapter = new MessageAdapter(activity, shownEvents, itemWidth); //添加适配器
        eventAdapter.setCommonOnItemClickListener((view, position, item) -> onItemClick(view, position, item));
        eventAdapter.setCommonOnLongItemClickListener(this);
        visitorsRecyclerView.setOnItemMenuClickListener((menuBridge, position) -> onItemMenuClick(menuBridge, position));
        visitorsRecyclerView.addOnScrollListener(scrollListener);
        visitorsRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            //返回true处理,返回false不处理
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Watches gestures without ever claiming them (it always returns false). A
                // leftward drag past 10 px closes any open menu and detaches the long-click
                // listener, so the swipe is not taken as a long press. For example, down at x=200
                // and a move to x=185 gives -15. Lifting the finger posts message 5, which
                // reattaches the listener.
                int x = (int) e.getX();
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartX = x;
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    scrollDx = x - touchStartX;
                    if (scrollDx < -10) {
                        SwipeRecyclerView swipeRecyclerView = (SwipeRecyclerView) rv;
                        swipeRecyclerView.smoothCloseMenu();
                        eventAdapter.setCommonOnLongItemClickListener(null);
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(5);
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rvHorizontal, @NonNull MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        //RecyclerView线性布局
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.activity);
        //垂直滚动
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        visitorsRecyclerView.setLayoutManager(linearLayoutManager);
        //添加动画
        visitorsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        //添加分割线
        visitorsRecyclerView.addItemDecoration(new SpacingItemDecoration(0, itemSpacing));
        //使用自定义适配器
        visitorsRecyclerView.setAdapter(eventAdapter);
        //添加点击取消事件
        cancelTv.setOnClickListener(this);
        //添加删除事件
        deleteTv.setOnClickListener(this);
        //添加全选事件
        selectAllTv.setOnClickListener(this);
    }

    private void initRefreshLayout() {
        // A pull calls onRefresh (page 1); pulling up at the end calls onLoadMore (next page).
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setEnableLoadMore(true);//启用加载更多
        refreshLayout.setOnLoadMoreListener(loadMoreListener); //设置加载更多监听器
    }

    /**
     * 上拉加载
     */
    private void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Keeps pageNum, so the request fetches the next page and the result is appended; the
        // calendar markers are reloaded too.
        loadEventDots(deviceId);
        loadEvents(deviceId, eventTime, false);
    }

    @SuppressLint("WrongConstant")
    private void initTimeLineRecycler() {
        // Shares shownEvents with the event adapter and uses itemWidth+itemSpacing per row, so the
        // timeline lines up with the spaced event rows.
        timeLineAdapter = new MessageTimelineAdapter(activity, shownEvents, itemWidth+itemSpacing); //添加适配器
        //RecyclerView线性布局
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.activity);
        //垂直滚动
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        timeLineRecyclerView.setLayoutManager(linearLayoutManager);
        //添加动画
        timeLineRecyclerView.setItemAnimator(new DefaultItemAnimator());
        //使用自定义适配器
        timeLineRecyclerView.setAdapter(timeLineAdapter);
        // Checkbox changes come back through onItemChecked to update the select-all icon.
        timeLineAdapter.setCheckedListener(this);
    }

    /**
     * Each row gets one right-side action, a 60dp delete image; taps on it arrive in
     * onItemMenuClick.
     */
    private void createSwipeMenu(@NonNull SwipeMenu leftMenu, @NonNull SwipeMenu rightMenu, int viewType) {
        com.yanzhenjie.recyclerview.SwipeMenuItem deleteItem = new com.yanzhenjie.recyclerview.SwipeMenuItem(activity)
                .setImage(R.drawable.delete_device)
                .setWidth(ScreenUtils.dpToPx(activity, 60.0F));
        rightMenu.addMenuItem(deleteItem);// 把菜单添加到右侧。
    }

    /**
     * Deletes the tapped row on the server, then starts a command chain with the event name.
     * sendRetryMessage with count 3 and immediate true sends message 3 at once. Each handling
     * sends the device command and reschedules with one less. The command therefore goes out three
     * times, at 0, 10 and 20 seconds, unless message 1 or 2 cancels the rest.
     */
    private void onItemMenuClick(@NonNull SwipeMenuBridge menuBridge, int adapterPosition) {
        menuBridge.closeMenu(); //关闭菜单
        String deviceId = String.valueOf(shownEvents.get(adapterPosition).getDeviceId());
        String eventId = String.valueOf(shownEvents.get(adapterPosition).getEventId());
        String eventName = String.valueOf(shownEvents.get(adapterPosition).getEventName());
        deleteBabyEvents(deviceId, eventId, adapterPosition);
        sendRetryMessage(eventName, 3, true);
    }

    private void onDateClick(View view) {
        if (calendarLayout.isExpand()) {
            calendarLayout.shrink();
        } else {
            calendarLayout.expand();
        }
    }

    /**
     * Opens playback only after four checks, each failing with a toast: a camera is present and
     * its getVideoWidth() is 1; sleepingState is not "1"; sdState is neither "1" nor "2". The
     * playback screen receives the permission values and several camera getters under the keys
     * shown.
     */
    public void onReviewClick(View view) {
        if (camera == null || camera.getVideoWidth() != 1) {
            ToastUtil.showCenter(activity, getString(R.string.baby_offline));
            return;
        }
        if (sleepingState.equals("1")) {
            ToastUtil.showCenter(activity, getString(R.string.baby_sleeping));
            return;
        }
        if (TextUtils.equals("1", sdState)) {
            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.playback_no_sdcard));
            return;
        }
        if (TextUtils.equals("2", sdState)) {
            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.sd_exception));
            return;
        }
        Bundle data = new Bundle();
        data.putInt("babyVoicePermission", babyVoicePermission);
        data.putInt("permissionStatus", permissionStatus);
        data.putString("deviceId", camera.getDeviceNickname());
        data.putString("tutkId", camera.getIpAddress());
        data.putString("password", camera.getServerName());
        data.putString("settings", camera.getStoragePath());
        ActivityNavigator.startActivity(getActivity(), BabyProPlayBackActivity.class, data);
    }

    /**
     * Opens the detail screen with the day, the filter and the clicked event. The page number
     * assumes ten rows per page: positions 0 to 9 give page 1, and position 23 gives floor(2.3)+1
     * = 3. The camera is posted as a sticky event first, so a subscriber created by the new screen
     * can still receive it. Edit mode is closed afterward.
     */
    public void onItemClick(View itemView, int position, Object item) {
        if (ClickUtils.isFastClickSlow(itemView, true)) return;
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putString("eventTypeFilter", eventTypeFilter.getEventTypeValue());
        // The bounds check keeps a stale position from throwing; the event type and name are then
        // simply omitted.
        if (position < shownEvents.size()) {
            args.putString("eventType", shownEvents.get(position).getEventType());
            args.putString("eventName", shownEvents.get(position).getEventName());
        }
        args.putString("eventTime", eventTime);
        args.putInt("permissionStatus", permissionStatus);
        args.putInt("babyVoicePermission", babyVoicePermission);
        args.putInt("pageNum", (int) Math.floor((double) position / 10) + 1);
        args.putString("watchTimes", watchTimes);
        args.putInt("isOpenPrivatePermission", privatePermission);
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        ActivityNavigator.start(activity, BabyProMessageDetailActivity.class, args);
        setEditMode(false);
    }

    /**
     * Static because the timer fields are static. Clearing both references lets startTimers create
     * a new pair later.
     */
    private static void stopTimers() {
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

    /**
     * Handles every message on the main looper. 0 sets the playback button's visibility and starts
     * a pull refresh. 1 and 2 cancel pending command repeats. 3 sends one device command and
     * schedules the next. 4 is a connection poll tick. 5 reattaches the long click.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (camera != null) {
                        boolean inVisible = camera.getColorMode() == 0 || TextUtils.equals(camera.getDeviceVersion(), "0");
                        reviewTxt.setVisibility(inVisible ? View.VISIBLE : View.GONE);
                    }
                    // autoRefresh makes the refresh layout call refreshListener, so this reloads
                    // page 1 and the calendar markers.
                    refreshLayout.autoRefresh();
                    break;
                case 1:
                    // Posted when the camera reports type "6" or "7"; removing queued message 3
                    // ends any running command chain.
                    handler.removeMessages(3);
                    break;
                case 2:
                    handler.removeMessages(3);
                    break;
                case 3:
                    String key = (String) msg.obj;
                    // arg1 is the remaining count, and this send uses one. A chain started with 3
                    // runs at counts 3, 2 and 1, then stops when sendRetryMessage receives 0.
                    int arg1 = msg.arg1 - 1;
                    if (key.contains("_")) {
                        // Turns a path such as "dir/abc_1.jpg" into "abc.mp4": the text after the
                        // last '/', up to its first '_'. The result has no '_', so later passes of
                        // the same chain send it unchanged.
                        key = key.substring(key.lastIndexOf("/") + 1).split("_", 2)[0] + ".mp4";
                    }
                    // With no camera the send is skipped, but the chain still advances.
                    byte[] cmdData = CameraCommands.buildCommand((byte) 10, key, (byte) 0, (byte) 1, (byte) 1);
                    if (camera != null) {
                        CameraCommands.sendCommand(camera, cmdData);
                    }
                    sendRetryMessage(key, arg1, false);
                    break;
                case 4:
                    // One tick per second from the static timer. Polling stops once the session
                    // and channel 0 are connected, or after 400 ticks (about 400 seconds). Each
                    // tick also re-applies the swipe setting.
                    tickCount += 1;
                    if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                        stopTimers();
                    }
                    if (visitorsRecyclerView != null) {
                        visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
                    }
                    if (tickCount >= 400) {
                        stopTimers();
                    }
                    break;
                case 5:
                    eventAdapter.setCommonOnLongItemClickListener(BabyMessageFragment.this);
                    break;
            }
            return false;
        }
    };

    //------------------------------------------事件总线---------------------------------------------
    //下拉监听
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // A refresh restarts at page 1 and reloads the markers.
        loadEventDots(deviceId);
        loadEvents(deviceId, eventTime, true);
    }

    /**
     * Callback from parseWatchInfo; it stores the rule that removeOutOfRangeEvents applies. Unit
     * is returned to satisfy the Kotlin function type of the callback.
     */
    private Unit onWatchTimes(Integer isOpenPrivatePermission, String watchTimes) {
        this.privatePermission = isOpenPrivatePermission;
        this.watchTimes = watchTimes;
        return Unit.INSTANCE;
    }

    @Override
    public void onItemChecked(int adapterPosition, boolean isChecked) {
        updateSelectAllUi();
    }

    /**
     * The chosen label is shown, then read back and mapped to a MessageType, so the filter relies
     * on typeNames matching MessageType.getEventType. The list is re-filtered from allEvents
     * without a new request and scrolled to the top.
     */
    private Unit onFilterSelected(Integer selectedIndex) {
        msgTypeTv.setText(typeNames[selectedIndex]);
        typePopup.dismiss();
        eventTypeFilter = parseMessageType(msgTypeTv.getText().toString().trim());
        refreshList(true);
        if (editMode) {
            setEditMode(true);
            updateSelectAllUi();
        }
        return Unit.INSTANCE;
    }

    /**
     * Field initializers run top to bottom, so handlerCallback is already set when it is passed
     * here; placing this field above it would pass null.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * Registered on the camera in receiveCameraObject and removed in onDestroy. Replies are
     * decoded as UTF-8; invalid bytes become U+FFFD, which is stripped before JSON parsing. A
     * reply whose "type" is "6" or "7" posts message 1 or 2 to the main thread. Unparseable
     * replies are only logged.
     */
    private final InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveIOCtrlData(Camera camera, int i, int i2, byte[] bytes) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("receiveIOCtrlData byte data:");
            final Charset charset = StandardCharsets.UTF_8;
            sb2.append(new String(bytes, charset));
            String value = new String(bytes, charset);
            value = value.trim();
            if (value.contains("\ufffd")) {
                value = value.replace("\ufffd", "");
            }
            try {
                JSONObject jsonObject = new JSONObject(value);
                String json = (String) jsonObject.get("type");
                if ("6".equals(json)) {
                    handler.sendEmptyMessage(1);
                } else if ("7".equals(json)) {
                    handler.sendEmptyMessage(2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void receiveChannelInfo(Camera camera, int i, int i2) {
        }
    };

    /**
     * Finds the index of the label currently shown, so the popup opens with it selected; a tap
     * while the popup is showing dismisses it instead.
     */
    private void onTypeClick(LinearLayout itemLayout, View view) {
        int currentIndex = 0;
        for (int i = 0; i < typeNames.length; i++) {
            if (msgTypeTv.getText().toString().equals(typeNames[i])) {
                currentIndex = i;
            }
        }
        if (typePopup == null || !typePopup.isShow()) {
            typePopup = MusicListPopup.show(this.activity, itemLayout, typeNames, currentIndex, integer -> onFilterSelected(integer));
        } else if (typePopup != null) {
            typePopup.dismiss();
        }
    }

    /**
     * refresh true restarts at page 1 and replaces the list; false appends the next page. The
     * request is signed with the device id, the day, the camera's online status (empty when there
     * is no camera) and the page.
     */
    private void loadEvents(String deviceId, String eventTime, boolean refresh) {
        if (refresh) {
            pageNum = 1;
        }
        String url = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0);
        OkHttp3Utils helper = OkHttp3Utils.getInstance();
        String onLine = camera == null ? "" : String.valueOf(camera.getOnlineStatus());
        String message = DeviceRequestParams.signFindDate(deviceId, eventTime, onLine, String.valueOf(pageNum));
        helper.postAsync(url, UrlParamUtil.toDataMap(message), new JsonCallback<MessageEventsBean>() {
            @Override
            public void onError(Call call, IOException e) {
                showEmptyView();
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
            }

            @Override
            public void onSuccess(MessageEventsBean bean) {
                // 500713 sends the user to login, 1 is success, and any other code shows the empty
                // view.
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == bean.getIs_success()) {
                    if (pageNum == 1) {
                        allEvents.clear();//清空
                    }
                    // The page advances only if fewer events were held than the total before this
                    // append, and the page was not empty. With a total of 25 and pages of ten:
                    // 0<25 gives page 2, 10<25 gives page 3, and 20<25 with five items gives page
                    // 4. A further load then returns an empty page, and pageNum stays 4.
                    if (allEvents.size() < bean.getData().getTotal() && !bean.getData().getData().isEmpty()) {
                        pageNum++;
                    }
                    allEvents.addAll(bean.getData().getData());
                    try {
                        // A trimming failure is logged, and the list is still shown.
                        removeOutOfRangeEvents();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshList(refresh);
                } else {
                    showEmptyView();
                }
                // The loading indicators end and the unread badge event is posted for every
                // response, including the login redirect.
                refreshLayout.finishLoadMore();//加载结束
                refreshLayout.finishRefresh();
                postRefreshEvent();
            }
        });
    }

    /**
     * Fetches the days that have events and marks them in the calendar. Each entry must split on
     * "-" into three numeric parts; a malformed entry throws inside this callback. The whole map
     * is passed to setSchemeDate.
     */
    private void loadEventDots(String deviceId) {
        String url = ServerConfig.getServerPath("event/event/getBabyGreenPionts", 0);
        OkHttp3Utils helper = OkHttp3Utils.getInstance();
        String message = DeviceRequestParams.signDeviceTypeOne(deviceId);
        helper.postAsync(url, UrlParamUtil.toDataMap(message), new JsonCallback<MessageEventsDateBean>() {
            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(MessageEventsDateBean bean) {
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == bean.getIs_success()) {
                    List<String> list = bean.getData();
                    Map<String, Calendar> map = new HashMap<>();
                    for (int i = 0; i < list.size(); i++) {
                        String[] date = list.get(i).split("-");
                        int getYear = Integer.parseInt(date[0]);
                        int getMonth = Integer.parseInt(date[1]);
                        int getDay = Integer.parseInt(date[2]);
                        // The map key is the toString of a Calendar built the same way as the
                        // value.
                        String key = buildCalendar(getYear, getMonth, getDay, activity.getResources().getColor(R.color.app_color, null)).toString();
                        Calendar calendar = buildCalendar(getYear, getMonth, getDay, activity.getResources().getColor(R.color.app_color, null));
                        map.put(key, calendar);
                    }
                    calendarView.setSchemeDate(map);
                }
            }
        });
    }

    /**
     * Re-filters allEvents into shownEvents and hands the same list to both adapters. resetBottom
     * true scrolls both columns to the first row; false, used after a load more, scrolls to the
     * last row. Both columns get the same scroll target so they stay aligned.
     */
    private void refreshList(boolean resetBottom) {
        this.filterEventsByType(eventTypeFilter.getEventTypeValue());
        timeLineAdapter.setItems(shownEvents);
        eventAdapter.setMessages(shownEvents);
        if (resetBottom) {
            timeLineRecyclerView.smoothScrollToPosition(0);
            visitorsRecyclerView.smoothScrollToPosition(0);
        } else {
            timeLineRecyclerView.smoothScrollToPosition(!shownEvents.isEmpty() ? shownEvents.size() - 1 : 0);
            visitorsRecyclerView.smoothScrollToPosition(!shownEvents.isEmpty() ? shownEvents.size() - 1 : 0);
        }
        if (!shownEvents.isEmpty()) {
            showList();
        } else {
            showEmptyView();
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateSelectAllUi() {
        if (timeLineAdapter.getCheckedItems().size() > 0) {
            if (timeLineAdapter.getCheckedItems().size() == shownEvents.size()) {
                selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null), null, null, null);
            } else {
                selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null);
            }
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
        } else {
            selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null);
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    private void showList() {
        recyclerViewLayout.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The ViewStub is inflated on first use and replaced by its layout, so later calls only toggle
     * emptyView's visibility.
     */
    private void showEmptyView() {
        recyclerViewLayout.setVisibility(View.GONE);
        if (emptyView == null) {
            ViewStub viewStub = rootView.findViewById(R.id.messageEmptyLayout);
            emptyView = viewStub.inflate();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 发送在线检查命令
     */
    private void checkOnline() {
        // Sends IO control type 800 on channel 0 with the text CHECK_ONLINE, passed through
        // encryptIfEnabled together with the camera's getIpAddress value. It is called one second
        // after a reconnect in receivePushMsgCameraObject and expects camera to be set.
        camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes());
    }

    /**
     * Tests the point against the view's on-screen rectangle, from getLocationOnScreen and its
     * measured size, with edges included; a null view counts as a miss.
     */
    private static boolean isTouchInView(View v, float x, float y) {
        if (v == null) return false;
        final int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        int left = loc[0], top = loc[1];
        int right = left + v.getMeasuredWidth();
        int bottom = top + v.getMeasuredHeight();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    //------------------------------------交互------------------------------------------------------
    private void syncScrolling(final RecyclerView left, final RecyclerView right) {
        /*
           互动监听器
           避免滚动递归调用
         */
        // left 滚动时移动 right
        left.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Forwards movement only while this list is itself dragging or flinging. The
                // scrollBy it issues fires onScrolled on the other list while that list is idle,
                // so the echo is not sent back and the two listeners cannot loop.
                if (recyclerView.getScrollState() != 0) {
                    right.scrollBy(dx, dy);
                }
            }
        });
        // right 滚动时移动 left
        right.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The same rule applies in the other direction.
                if (recyclerView.getScrollState() != 0) {
                    left.scrollBy(dx, dy);
                }
            }
        });
    }

    //------------------------------------任务------------------------------------------------------
    private void sendRetryMessage(String key, int retryCount, boolean immediate) {
        // A count of zero or less sends nothing, which is how a chain ends. The first send can be
        // immediate; repeats wait 10 seconds (10 * 1000 ms).
        if (retryCount > 0) {
            Message message = new Message();
            message.what = 3;
            message.arg1 = retryCount;
            message.obj = key;
            if (immediate) {
                handler.sendMessage(message);
            } else {
                handler.sendMessageDelayed(message, 10 * 1000);
            }
        }
    }

    private void startTimers() {
        // Does nothing while a timer exists, so repeated camera events do not stack timers. The
        // task runs on the Timer's own thread, so it only posts message 4 and leaves view work to
        // the main-thread handler. The first tick comes after one second, then one every second.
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

    private void postRefreshEvent() {
        // A plain post rather than a sticky one, so only subscribers registered at this moment
        // receive it.
        UnreadBadge refresh = new UnreadBadge(true, this.deviceId, 6);
        EventBus.getDefault().post(refresh);
    }

    /**
     * Opening hides the bottom bar, shows the select menu, turns on the timeline checkboxes, and
     * turns off swipe and pull refresh. Closing restores them, with swipe enabled only for
     * permissionStatus 0. Either way an open swipe menu is closed, and the delete colour follows
     * the checked count.
     */
    private void setEditMode(boolean openEditMode) {
        if (openEditMode) {
            selectMode = true;
            editMode = true;
            menuLayout.setVisibility(View.VISIBLE);
            bottomRadioGroup.setVisibility(View.GONE);
            timeLineAdapter.setSelectMode(true);
            visitorsRecyclerView.setSwipeItemMenuEnabled(false);
            refreshLayout.setEnableRefresh(false);
        } else {
            selectMode = false;
            editMode = false;
            menuLayout.setVisibility(View.GONE);
            bottomRadioGroup.setVisibility(View.VISIBLE);
            timeLineAdapter.setSelectMode(false);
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
     * Maps a displayed label back to its type by comparing it with each type's label; text
     * matching none of them gives ALL.
     */
    private MessageType parseMessageType(String type) {
        if (MessageType.ALL.getEventType(activity).equals(type)) {
            return MessageType.ALL;
        } else if (MessageType.BABY_CRYING.getEventType(activity).equals(type)) {
            return MessageType.BABY_CRYING;
        } else if (MessageType.FACE_BOLCK.getEventType(activity).equals(type)) {
            return MessageType.FACE_BOLCK;
        } else if (MessageType.OUT_OF_FENCE.getEventType(activity).equals(type)) {
            return MessageType.OUT_OF_FENCE;
        } else if (MessageType.IN_DANGER.getEventType(activity).equals(type)) {
            return MessageType.IN_DANGER;
        } else if (MessageType.SLEEP_TRACKING.getEventType(activity).equals(type)) {
            return MessageType.SLEEP_TRACKING;
        } else {
            return MessageType.ALL;
        }
    }

    /**
     * Always clears first, so a type matching nothing leaves an empty list. SLEEP_TRACKING is a
     * group covering DEEP_SLEEP, BABYAWAKEN and LIGHT_SLEEP; any other type must equal the event's
     * type exactly. The order from allEvents is kept.
     */
    private void filterEventsByType(String type) {
        shownEvents.clear();
        if (MessageType.ALL.getEventTypeValue().equals(type)) {
            shownEvents.addAll(allEvents);
        } else if (MessageType.SLEEP_TRACKING.getEventTypeValue().equals(type)) {
            for (int i = 0; i < allEvents.size(); i++) {
                if (allEvents.get(i).getEventType().equals(MessageType.DEEP_SLEEP.getEventTypeValue()) || allEvents.get(i).getEventType().equals(MessageType.BABYAWAKEN.getEventTypeValue()) || allEvents.get(i).getEventType().equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
                    shownEvents.add(allEvents.get(i));
                }
            }
        } else {
            for (int i = 0; i < allEvents.size(); i++) {
                if (allEvents.get(i).getEventType().equals(type)) {
                    shownEvents.add(allEvents.get(i));
                }
            }
        }
    }

    /**
     * A marker entry for one day, with the given colour and empty scheme text.
     */
    private static Calendar buildCalendar(int year, int month, int day, int schemeColor) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(schemeColor);
        calendar.setScheme("");
        return calendar;
    }

    //------------------------------------更新部分--------------------------------------------------

    private void removeOutOfRangeEvents() {
        //过滤集合中不是看护范围中的数据
        if (!allEvents.isEmpty() && privatePermission != 1) {
            // Runs only when privatePermission is not 1 and there is data. Each event for which
            // isInWatchTimeAt returns true is removed. i-- steps back so the element that slid
            // into slot i is checked next: removing at i=2 makes the old index 3 the new index 2,
            // and the loop increment returns to 2.
            for (int i = 0; i < allEvents.size(); i++) {
                if (WatchTimeUtils.INSTANCE.isInWatchTimeAt(allEvents.get(i).getEventTime(), watchTimes)) {
                    allEvents.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Paging months only updates the fields and the header; no events load until a day is tapped.
     * The local month string shadows the field, which is assigned before the shadowing.
     */
    private void onMonthChanged(int y, int m) {
        year = y;
        month = m;
        String month = String.valueOf(m);
        if (month.length() == 1) {
            month = "0" + month;
        }
        dateTxt.setText(activity.getString(R.string.message_calendar_year_month, String.valueOf(year), month));
    }

    /**
     * Batch delete for edit mode; eventId is the joined id list. A progress dialog stays up until
     * either callback runs.
     */
    private void deleteEvents(String deviceId, String eventId) {
        showDefaultDialog();
        String url = ServerConfig.getServerPath("event/event/delEventByEventIds", 0);
        OkHttp3Utils helper = OkHttp3Utils.getInstance();
        String message = DeviceRequestParams.signEventQuery(deviceId, eventId);
        helper.postAsync(url, UrlParamUtil.toDataMap(message), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                cancelDialog();
            }

            @Override
            public void onSuccess(BaseBean bean) {
                cancelDialog();
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == bean.getIs_success()) {
                    // For each selected id, scans shownEvents and removes matches through the
                    // iterator, and also from allEvents. The position is looked up before removal,
                    // so it is the index the adapters still show and each notifyItemRemoved
                    // targets that row.
                    for (String s : selectedEventIds) {
                        ListIterator<MessageEventsBean.DataBean.DataBean1> listIter = shownEvents.listIterator();
                        while (listIter.hasNext()) {
                            MessageEventsBean.DataBean.DataBean1 event = listIter.next();
                            int position = shownEvents.indexOf(event);
                            if (TextUtils.equals(s, event.getEventId())) {
                                listIter.remove();
                                allEvents.remove(event);  //同步列表
                                eventAdapter.notifyItemRemoved(position);
                                timeLineAdapter.notifyItemRemoved(position);
                            }
                        }
                    }
                    // The markers are reloaded after the removal, and edit mode is then closed.
                    loadEventDots(BabyMessageFragment.this.deviceId);
                    setEditMode(false);
                } else {
                    ToastUtil.showErrorCode(activity, bean.getIs_success());
                }
            }
        });
    }

    /**
     * Single delete from the swipe menu. The event object is captured now, so the success callback
     * can find the row even if the list has changed by then.
     */
    private void deleteBabyEvents(String deviceId, String eventId, int position) {
        showDefaultDialog();
        final MessageEventsBean.DataBean.DataBean1 event = shownEvents.get(position);
        String url = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0);
        OkHttp3Utils helper = OkHttp3Utils.getInstance();
        String message = DeviceRequestParams.signEventIds(deviceId, eventId);
        helper.postAsync(url, UrlParamUtil.toDataMap(message), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                cancelDialog();
            }

            @Override
            public void onSuccess(BaseBean bean) {
                cancelDialog();
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == bean.getIs_success()) {
                    // This removes the row taken when the swipe menu was tapped, at its current
                    // index.
                    int index = shownEvents.indexOf(event);
                    allEvents.remove(event);
                    // If the row is no longer in shownEvents, only allEvents is touched and no
                    // notification is sent.
                    if (index >= 0) {
                        shownEvents.remove(index);
                        eventAdapter.notifyItemRemoved(index);
                        timeLineAdapter.notifyItemRemoved(index);
                    }
                    loadEventDots(BabyMessageFragment.this.deviceId);
                } else {
                    ToastUtil.showErrorCode(activity, bean.getIs_success());
                }

            }
        });
    }

    /**
     * Removes every queued message, which also ends any command chain and pending refresh. It then
     * detaches the listeners and stops the shared static timer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        visitorsRecyclerView.removeOnScrollListener(scrollListener);
        if(getActivity() != null) {
            ((BabyProMainActivity)getActivity()).removeTouchListener(this.activityListener);
        }
        if (camera != null) {
            camera.TK_unregisterIOTCListener(cameraListener);
        }
        stopTimers();
    }

    //------------------------------------重写部分--------------------------------------------------

    @Override
    public void setItemLongClick(View view) {
        // Ignored while already selecting. Otherwise it enters edit mode only for permissionStatus
        // 0; any other value calls setEditMode(false), which keeps the normal layout.
        if (!selectMode) {
            setEditMode(permissionStatus == 0);
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.msgCancel) {
            setEditMode(false);
        } else if (v.getId() == R.id.msgDelete) {
            // Collects the ids of checked rows by their index in shownEvents and joins them with
            // ScreenUtils.joinWithComma into one parameter. Nothing is sent when no row is
            // checked.
            selectedEventIds = new ArrayList<>();
            for (int i = 0; i < shownEvents.size(); i++) {
                if (timeLineAdapter.getCheckedItems().get(i)) {  //true checkbox 状态
                    selectedEventIds.add(shownEvents.get(i).getEventId());
                }
            }
            if (!selectedEventIds.isEmpty()) {
                deleteEvents(deviceId, ScreenUtils.joinWithComma(selectedEventIds));
            }
        } else if (v.getId() == R.id.msgAllTv) {
            // A toggle: if every shown row is checked, all are cleared; otherwise all are checked.
            if (timeLineAdapter == null || shownEvents.isEmpty()) {
                return;
            }
            if (timeLineAdapter.getCheckedItems().size() == shownEvents.size()) {
                deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red, null));
                timeLineAdapter.selectAll(false);
                selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null);
            } else {
                deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red, null));
                timeLineAdapter.selectAll(true);
                selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null), null, null, null);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws on a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // removeAllStickyEvents clears every sticky event on the default bus, not only the ones
        // this fragment reads, so they are not redelivered when it registers again.
        EventBus.getDefault().removeAllStickyEvents();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // Reloads settings, watch times and the private-permission flag each time the fragment
            // resumes; the results arrive in onSettingsLoaded.
            WatchTimeUtils.INSTANCE.fetchPermission(activity, deviceId, userUid, (settings, watchTimes, privatePermission) -> onSettingsLoaded(settings, watchTimes, privatePermission));
        }
    }

    private Unit onSettingsLoaded(String settings, String watchTimes, Integer privatePermission) {
        this.settings = settings;
        this.watchTimes = watchTimes;
        this.privatePermission = privatePermission;
        return Unit.INSTANCE;
    }

    @Override
    public void initData() {
        super.initData();
        // Starts on today's date in yyyy-MM-dd with the default locale, the same shape built from
        // calendar taps.
        this.eventTime = TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        userUid = String.valueOf(SpUtils.get(activity, "USERUID"));
        // Derives the initial watch times and permission flag from the settings argument; onResume
        // later replaces them.
        WatchTimeUtils.INSTANCE.parseWatchInfo(settings, (isOpenPrivatePermission, watchTimes) -> onWatchTimes(isOpenPrivatePermission, watchTimes));
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveDeviceYSGN(KeyValueSlot event) {
        // KeyValueSlot events also reach receiveDeviceSD_STATE; each method acts only on its own
        // key.
        String sited = event.getKey();
        if (sited.equals("isSleeping")) {
            this.sleepingState = String.valueOf(event.getValue());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveCameraObject(KeyValueMarked messageEvent) {
        //适用于主页 非第一概率获取到摄像头的对象
        if (messageEvent.getValue() instanceof MyCamera) {
            // The first camera is kept: it gets cameraListener and supplies deviceId. Later camera
            // events only start the connection poll when the session or channel 0 is down.
            if (camera == null && messageEvent.getValue() != null) {
                camera = (MyCamera) messageEvent.getValue();
                camera.TK_registerIOTCListener(cameraListener);
                deviceId = camera.getDeviceNickname();
                visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
            } else {
                if (!(camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0))) {
                    startTimers();
                }
            }
        }
        // In every case a refresh follows after 200 ms, and the sticky event is removed so it is
        // not delivered again on the next registration.
        handler.sendEmptyMessageDelayed(0, 200);
        EventBus.getDefault().removeStickyEvent(messageEvent);
    }

    @Override
    public void onHiddenChanged(boolean isFirstLoad) {
        // The flag is Fragment's hidden state. When it is true, the fragment is becoming hidden
        // and the camera is re-posted as a sticky KeyValueEntry; when the fragment is shown again,
        // the swipe setting is re-applied.
        if (isFirstLoad) {
            if (camera != null) {
                EventBus.getDefault().postSticky(new KeyValueEntry("camera", camera));
            }
        } else {
            if (visitorsRecyclerView != null) {
                visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivePushMsgCameraObject(KeyValueToken keyValueEvent) {
        if (keyValueEvent.getValue() instanceof MyCamera) {
            // Acts only when no camera is held yet. If the camera is not connected and the
            // registTutk preference is true, it is reconnected in this order: session timeout 30,
            // its own listeners registered, queued commands cleared, disconnect then connect,
            // channel 0 started and shown, and audio output format requested (type 810). Then the
            // input codec is re-applied when non-negative, suspend is sent, the camera is
            // re-posted, and an online check runs one second later.
            if (camera == null) {
                camera = (MyCamera) keyValueEvent.getValue();
                deviceId = camera.getDeviceNickname();
                if (!camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                    if (SpUtils.getBoolean(activity, "registTutk")) {
                        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                        camera.setFirstFrameReceived(false);
                        camera.TK_registerIOTCListener(camera.iotcListener);
                        camera.TK_registerVideoDataListeners(camera.videoDataListener);
                        camera.TK_removeAllCmd();
                        camera.TK_disconnect(); //断开连接
                        camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
                        camera.TK_start(0);
                        camera.TK_startShow(0, false, false, false);
                        camera.TK_sendIOCtrlToChannel(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
                        int codeId = camera.TK_getAudioInputCodecId(0);
                        if (codeId >= 0) {
                            camera.TK_setAudioInputCodecId(0, codeId);
                        }
                        CameraCommands.sendCommand(camera, "suspend");
                        EventBus.getDefault().postSticky(new KeyValueEntry("camera", camera));
                        handler.postDelayed(() -> checkOnline(), 1000);
                    }
                }
            }
        }
        // Unlike receiveCameraObject, this event is not removed from the sticky store; the refresh
        // follows after 500 ms.
        handler.sendEmptyMessageDelayed(0, 500);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        // The label is a JSON object parsed into BabyTutkInfoBean for its SD_STATE; an empty label
        // leaves sdState unchanged. The sticky event is removed afterward.
        String iOCtrl = labelHolder.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(iOCtrl)) {
            sdState = gson.fromJson(iOCtrl, BabyTutkInfoBean.class).getSD_STATE();
        }
        EventBus.getDefault().removeStickyEvent(labelHolder);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveDeviceSD_STATE(KeyValueSlot messageEvent) {
        // Only the "sd_state" key updates sdState, which onReviewClick reads.
        String installed = messageEvent.getKey();
        if (installed.equals("sd_state")) {
            this.sdState = String.valueOf(messageEvent.getValue());
        }
    }


}
