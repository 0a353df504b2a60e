/*
 * Shows one day of baby-monitor events from the server in two row-aligned lists: a timeline with
 * checkboxes and a card list with swipe delete. A calendar above them marks the days that have
 * events. Calendar clicks and pull-to-refresh call loadEvents, which refills allEvents;
 * filterEvents then copies the chosen type into eventList, the single list both adapters share.
 * For that reason every removal must touch both lists and notify both adapters at the same index.
 * A Handler serialises timer ticks, refresh triggers and camera delete-command resends, while
 * sticky EventBus events supply the camera the other methods read.
 */
package app.baby;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.TimeUtils;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.lxj.xpopup.core.BasePopupView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.bridarex.baselib.base.BaseFragment;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.widget.calendar.CalendarConstraintLayout;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.landador.obvera.R;
import com.landador.obvera.activity.BabyMainActivity;
import com.landador.obvera.activity.BabyMessageDetailActivity;
import com.bridarex.device.data.MessageType;
import com.landador.obvera.bean.MessageEventsBean;
import com.bridarex.device.bean.MessageEventsDateBean;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.adapter.BabyMessageAdapter;
import app.adapter.BabyMessageTimelineAdapter;


import com.bridarex.baselib.util.DeviceRequestParams;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;


import app.reminder.KeyValueEntry;
import app.reminder.KeyValueMarked;
import app.reminder.KeyValueToken;
import app.reminder.KeyValueRecord;
import app.reminder.UnreadBadge;

import command.CameraCommands;

import app.config.ServerConfig;

import ui.common.SpacingItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

import kotlin.Unit;

public class BabyMessageFragment extends BaseFragment implements View.OnClickListener, BabyMessageTimelineAdapter.OnItemCheckedListener, BabyMessageAdapter.OnItemLongClickListener {

    /**
     * Created in initView and bound to the thread that runs it; every message code it handles is
     * listed in MessageHandler, and timer ticks, swipe touches and IOTC replies all reach the
     * fragment through it.
     */
    public BabyMessageFragment.MessageHandler handler;

    /**
     * Writes the static tick counter shared by every instance; MessageHandler uses it to count
     * timer ticks toward the 400-tick limit.
     */
    public static void setTickCount(int aTickCount) {
        tickCount = aTickCount;
    }

    /**
     * Read from the arguments in initView and passed on unchanged to the detail screen when a card
     * is opened.
     */
    public int babyVoicePermission;
    /**
     * The host activity, cast in initView; onViewCreated and onDetach use it to add and remove
     * touchListener, so initView has to run first.
     */
    public BabyMainActivity mainActivity;
    /**
     * Bottom menu layout
     */
    public RelativeLayout menuLayout;
    /**
     * select all view
     */
    public TextView selectAllTv;
    /**
     * cancel edit-mode view
     */
    public TextView cancelTv;
    /**
     * delete selected items view
     */
    public TextView deleteTv;
    /**
     * 底部切换界面 RadioGroup
     */
    public RadioGroup bottomRadioGroup;
    /**
     * selected item ids
     */
    public List<String> selectedEventIds;
    /**
     * is edit mode now?
     */
    public boolean isEditMode;
    /**
     * multi-select mode flag
     */
    public boolean isMultiSelect;
    /**
     * Calendar layout
     */
    public CalendarConstraintLayout calendarContent;
    /**
     * Given the same background colour as the calendar area in initView.
     */
    public ConstraintLayout contentLayout;

    /**
     * Stays null until hideEmpty first inflates it from its ViewStub; showContent checks for null
     * because content can be shown before any empty state ever was.
     */
    public View emptyView;
    public View errorView;
    public RelativeLayout titleLayout;
    /**
     * button to popup event-type select menu
     */
    public TextView typeTv;
    public SmartRefreshLayout refreshLayout;
    public LinearLayout recyclerViewLayout;
    public RecyclerView timeLineRecyclerView;
    public SwipeRecyclerView visitorsRecyclerView;
    /**
     * header RenewTips text
     */
    public TextView renewalReminderTv;
    /**
     * tool layout of calendar, contains month navigation buttons
     */
    public RelativeLayout monthControlLayout;
    public TextView yearMonthTv;
    public ImageView lastMonthBtn;
    public ImageView nextMonthBtn;
    public CalendarView calendarView;
    /**
     * current camera
     */
    public MyCamera camera;
    /**
     * width for right side delete button layout
     */
    public int menuWidth;
    /**
     * distance between event item
     */
    public int itemSpacing;
    /**
     * selected year
     */
    public int curYear;
    /**
     * selected month
     */
    public int curMonth;
    /**
     * selected day
     */
    public int curDay;
    /**
     * the event list for present
     */
    public final List<MessageEventsBean.DataBean> eventList = new ArrayList<>();
    /**
     * user role permission
     */
    public int permissionStatus;
    /**
     * Set to true only after receivePushMsgCameraObject has run its full reconnect sequence.
     */
    public boolean cameraReconnected;
    /**
     * The event-type popup; showTypePopup keeps it so a second tap on the type label dismisses it
     * instead of opening another.
     */
    public BasePopupView popupView;
    /**
     * timeLine adapter
     */
    public BabyMessageTimelineAdapter timeLineAdapter;
    /**
     * cards layout adapter
     */
    public BabyMessageAdapter eventAdapter;
    /**
     * The unfiltered events of the selected day. loadEvents refills it in place, so eventList can
     * be rebuilt from it by a type change without a new request; deletes remove from both lists.
     */
    public List<MessageEventsBean.DataBean> allEvents = new ArrayList<>();
    /**
     * all event type names
     */
    public String[] typeNames = new String[0];
    // device id of the current camera
    public String deviceId = "";
    // which day's event request
    public String eventDate = "";
    // current selected event type
    public MessageType messageType = MessageType.ALL;

    /**
     * Static, so one polling timer exists for all instances; startTimer creates it only when both
     * it and timerTask are null, and cancelTimers sets both back to null.
     */
    public static Timer timer;
    /**
     * Counts one-second ticks since the timer started; cancelTimers resets it to 0, and at 400 the
     * handler stops the timer, which bounds polling to about 400 seconds.
     */
    public static int tickCount;//用于计时器

    /**
     * Public entry to cancelTimers, so the static handler class can stop the shared timer and
     * reset the count.
     */
    public static void stopTimers() {
        cancelTimers();
    }

    /**
     * Preferred way to create the fragment: initView reads both values back from these argument
     * keys, and getArguments would be null for an instance built with the bare constructor.
     */
    public static BabyMessageFragment newInstance(int permission, int voicePermission) {
        BabyMessageFragment fragment = new BabyMessageFragment();
        Bundle args = new Bundle();
        args.putInt("permissionStatus", permission);
        args.putInt("babyVoicePermission", voicePermission);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps a localised type label, as shown in typeTv, back to its MessageType by comparing
     * against each type's getEventType text for the current activity; any label that matches none
     * falls back to ALL, so an unknown label shows every event.
     */
    public final MessageType parseMessageType(String eventType) {

        if (MessageType.ALL.getEventType(activity).equals(eventType)) {
            return MessageType.ALL;
        } else if (MessageType.BABY_CRYING.getEventType(activity).equals(eventType)) {
            return MessageType.BABY_CRYING;
        } else if (MessageType.FACE_BOLCK.getEventType(activity).equals(eventType)) {
            return MessageType.FACE_BOLCK;
        } else if (MessageType.OUT_OF_FENCE.getEventType(activity).equals(eventType)) {
            return MessageType.OUT_OF_FENCE;
        } else if (MessageType.IN_DANGER.getEventType(activity).equals(eventType)) {
            return MessageType.IN_DANGER;
        } else if (MessageType.SLEEP_TRACKING.getEventType(activity).equals(eventType)) {
            return MessageType.SLEEP_TRACKING;
        } else if (MessageType.BABYAWAKEN.getEventType(activity).equals(eventType)) {
            return MessageType.BABYAWAKEN;
        }
        return MessageType.ALL;
    }

    /**
     * The calendar scrolls with animation, and its month-change listener then updates the header
     * through onMonthChanged.
     */
    private void onLastMonthClick(View v) {
        calendarView.scrollToPre(true);
    }

    public final void onNextMonthClick(View v) {
        calendarView.scrollToNext(true);
    }

    /**
     * Called by the calendar after any month scroll, arrow button or swipe; it moves curYear and
     * curMonth but leaves curDay and eventDate alone, so the loaded list stays on the last clicked
     * day.
     */
    public final void onMonthChanged(int iYearNew, int iMonthNew) {
        curYear = iYearNew;
        curMonth = iMonthNew;
        // Pads single-digit months so the header always shows two digits, e.g. month 3 becomes
        // "03" while 11 stays "11".
        String month = String.valueOf(iMonthNew);
        if (month.length() == 1) {
            month = "0" + month;
        }
        // change date show
        yearMonthTv.setText(getString(R.string.message_calendar_year_month, String.valueOf(curYear), month));
    }

    /**
     * Asks the server which days of the device have events and marks each one on the calendar in
     * the app colour. On a network error the existing marks are left untouched.
     */
    private void loadGreenPoints(String deviceId) {
        String requestParams = DeviceRequestParams.signDeviceTypeOne(deviceId);
        String url = ServerConfig.getServerPath("event/event/getBabyGreenPionts", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(requestParams), new JsonCallback<MessageEventsDateBean>() {
            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(MessageEventsDateBean messageEventsDateBean) {
                // A result code of 500713 sends the user to the login screen and skips the
                // marking; any other code besides 1 is ignored silently.
                if (500713 == messageEventsDateBean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                    return;
                }
                if (1 == messageEventsDateBean.getIs_success()) {
                    List<String> strList = messageEventsDateBean.getData();
                    Map<String, Calendar> map = new HashMap<>();
                    Calendar bd;
                    for (int i = 0; i < strList.size(); i++) {
                        String dateStr = strList.get(i);
                        // Each entry is expected to be year, month and day joined by "-", with
                        // three numeric parts; a part that is not a number makes parseInt throw
                        // NumberFormatException.
                        String[] dates = dateStr.split("-");
                        int year = Integer.parseInt(dates[0]);
                        int month = Integer.parseInt(dates[1]);
                        int day = Integer.parseInt(dates[2]);
                        bd = createScheme(year, month, day,
                                activity.getResources().getColor(R.color.app_color), "");
                        // The map is keyed by the Calendar's string form, so two entries for the
                        // same day collapse into one mark.
                        map.put(bd.toString(), createScheme(year, month, day,
                                activity.getResources().getColor(R.color.app_color), ""));
                    }
                    // Replaces every previous mark, so a day that lost its last event loses its
                    // mark after a reload.
                    calendarView.setSchemeDate(map);
                }
            }
        });
    }

    /**
     * Builds the calendar-library day object that setSchemeDate needs to draw a mark with the
     * given colour and label text.
     */
    private Calendar createScheme(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        return calendar;
    }

    @Override
    public void onItemChecked(int position, boolean isChecked) {
        updateSelectState();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.renewalReminder) {
            // the renewal reminder has no click action here
        } else if (view.getId() == R.id.msgCancel) {
            setEditMode(false);
        } else if (view.getId() == R.id.msgDelete) {
            // delete item
            selectedEventIds = new ArrayList<>();
            // Walks eventList by row index because the timeline's checked state is indexed by the
            // same positions as eventList.
            for (int i = 0; i < eventList.size(); i++) {
                if (timeLineAdapter.getCheckedItems().get(i)) {
                    selectedEventIds.add(eventList.get(i).getEventId());
                }
            }
            // Nothing is sent when no row is checked; otherwise the ids go to the server as one
            // comma-joined string.
            if (selectedEventIds.size() > 0) {
                deleteEvents(deviceId, ScreenUtils.joinWithComma(selectedEventIds));
            }
        } else if (view.getId() == R.id.msgAllTv) {
            // select all event items
            if ((timeLineAdapter != null) && eventList.size() > 0) {
                // Toggles by count: when the checked count equals the number of rows everything is
                // cleared, otherwise every row is checked, so a partial selection becomes a full
                // one on the first tap.
                if (timeLineAdapter.getCheckedItems().size() == eventList.size()) {
                    // cancel select if all selected
                    deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red));
                    timeLineAdapter.selectAll(false);
                    selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.simcam_setting_new_checkbox_nonchecked), null, null, null);
                } else {
                    // select all
                    deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red));
                    timeLineAdapter.selectAll(true);
                    selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.simcam_setting_new_checkbox_checked), null, null, null);
                }
            }
        }
    }

    /**
     * request the device's event list of the given day
     * if request success, save the events in allEvents and show the filtered list
     * if request failed, show the empty layout
     */
    public final void loadEvents(String deviceId, String eventTime, String orderType) {
        // userId is read here but not included in the request parameters.
        String userId = String.valueOf(SpUtils.get(activity, "USERUID"));
        String geteventByDevicesurl = ServerConfig.getServerPath("event/event/getBabyEventsByDeviceId", 0);
        OkHttp3Utils okHttp3Utils = OkHttp3Utils.getInstance();
        // The camera nickname is sent when a camera is known, and an empty string otherwise.
        String requestParams = DeviceRequestParams.signFindDate(deviceId, eventTime, camera == null ? "" : String.valueOf(camera.getDeviceNickname()), "1");
        okHttp3Utils.postAsync(geteventByDevicesurl, UrlParamUtil.toDataMap(requestParams), new JsonCallback<MessageEventsBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideEmpty();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onSuccess(MessageEventsBean messageBean) {
                // Code 500713 opens login, code 1 loads the list, and any other code shows the
                // empty layout. In every case the refresh indicators are stopped.
                if (500713 == messageBean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == messageBean.getIs_success()) {
                    // Refilling the existing list in place keeps the same object that filterEvents
                    // reads from.
                    if (allEvents != null) {
                        allEvents.clear();
                        allEvents.addAll(messageBean.getData());
                    } else {
                        allEvents = messageBean.getData();
                    }
                    refreshEvents();
                } else {
                    hideEmpty();
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // Runs only on the success path, after the list has been handled; a network error
                // skips it.
                requestCameraStatus();
            }
        });
    }

    /**
     * delete all selected event items
     */
    private void deleteEvents(String deviceId, String eventIds) {
        // The loading dialog is hidden on both error and success, so no path leaves it showing.
        activity.showLoading();
        String requestParams = DeviceRequestParams.signEventQuery(deviceId, eventIds);
        String url = ServerConfig.getServerPath("event/event/delEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(requestParams), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                activity.hideLoading();
            }
            @Override
            public void onSuccess(BaseBean baseEntity) {
                activity.hideLoading();
                if (500713 == baseEntity.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                    return;
                }
                if (1 == baseEntity.getIs_success()) {
                    // Compares each selected id with every visible row. Matching rows are removed
                    // from allEvents and eventList, and both adapters are notified at the same
                    // index to keep the two lists row-aligned.
                    for (int j = 0; j < selectedEventIds.size(); j++) {
                        for (int i = 0; i < eventList.size(); i++) {
                            if (selectedEventIds.get(j).equals(eventList.get(i).getEventId())) {
                                allEvents.remove(eventList.get(i));
                                eventList.remove(i);
                                eventAdapter.notifyItemRemoved(i);
                                timeLineAdapter.notifyItemRemoved(i);
                            }
                        }
                    }
                    // The deleted events may have been the last ones of the day, so the calendar
                    // marks are reloaded; edit mode is then left, which also restores refresh and
                    // the bottom bar.
                    loadGreenPoints(BabyMessageFragment.this.deviceId);
                    setEditMode(false);
                } else {
                    ToastUtil.showErrorCode(activity, baseEntity.getIs_success());
                }
            }
        });
    }

    private void deleteBabyEvent(String eventName, String deviceId, String eventId, int position) {
        activity.showLoading();
        // The row object is captured before the request because the list may be filtered or
        // reloaded while the request is in flight.
        final MessageEventsBean.DataBean event = eventList.get(position);
        String requestParams = DeviceRequestParams.signEventIds(deviceId, eventId);
        String url = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(requestParams), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                activity.hideLoading();
            }
            @Override
            public void onSuccess(BaseBean baseEntity) {
                activity.hideLoading();
                if (500713 == baseEntity.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                    return;
                }
                // The event is removed from both allEvents and eventList, so a later filter does
                // not bring it back. It was taken when the swipe menu was tapped, and both
                // adapters are notified at its current index to keep the two lists row-aligned.
                if (1 == baseEntity.getIs_success()) {
                    int index = eventList.indexOf(event);
                    allEvents.remove(event);
                    if (index >= 0) {
                        eventList.remove(index);
                        eventAdapter.notifyItemRemoved(index);
                        timeLineAdapter.notifyItemRemoved(index);
                    }
                    loadGreenPoints(BabyMessageFragment.this.deviceId);
                } else {
                    ToastUtil.showErrorCode(activity, baseEntity.getIs_success());
                }
            }
        });
    }

    public static TimerTask timerTask;

    /**
     * Starts polling only if no timer exists yet, so repeated camera events cannot stack timers.
     * The first tick comes after one second and then one per second, each posted to the handler as
     * code 4.
     */
    private void startTimer() {
        if (timer == null && timerTask == null) {
            // set a timer repeat every second to check camera online
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            };
            timer.scheduleAtFixedRate(timerTask, 1000L, 1000L);
        }
    }

    /**
     * Cancels both the Timer and its task and clears the static references, so the next startTimer
     * creates fresh ones; the tick count restarts at 0.
     */
    private static void cancelTimers() {
        tickCount = 0;
        if (BabyMessageFragment.timer != null) {
            BabyMessageFragment.timer.cancel();
            BabyMessageFragment.timer = null;
        }
        if (BabyMessageFragment.timerTask != null) {
            BabyMessageFragment.timerTask.cancel();
            BabyMessageFragment.timerTask = null;
        }
    }


    /**
     * X of the last ACTION_DOWN in the card list; the touch listener measures the horizontal drag
     * from here.
     */
    public int swipeStartX = 0;
    /**
     * Signed horizontal drag of the current gesture; negative values mean a drag to the left.
     */
    public int swipeOffsetX = 0;

    @SuppressLint("WrongConstant")
    private void initEventList() {
        // The card adapter gets 80dp as the width kept for the swipe delete area, and 13dp is the
        // vertical gap between cards.
        menuWidth = getResources().getDimensionPixelSize(R.dimen.dp_80); // width of the delete button
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.dp_13);
        // Only users with permission status 0 can swipe a card open to delete it.
        visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        /**
         * define swipe list menu
         */
        SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
            // create right side delete button menu
            SwipeMenuItem deleteItem = new SwipeMenuItem(activity)
                    .setImage(getResources().getDrawable(R.drawable.delete_device))
                    .setWidth(ScreenUtils.dpToPx(activity, 60.0F));
            //add delete menu to swipe list menu
            rightMenu.addMenuItem(deleteItem);
        };
        // adapter for swiped card
        eventAdapter = new BabyMessageAdapter(activity, eventList, menuWidth);
        // Card taps open the detail screen through onEventItemClick.
        eventAdapter.setCommonOnItemClickListener((view, position, data) -> {
            onEventItemClick(view, position, data);
        });
        // The fragment itself handles long presses, which enter edit mode through
        // setItemLongClick; the touch listener below removes and restores this listener.
        eventAdapter.setCommonOnLongItemClickListener(this);
        visitorsRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);

        /**
         * delete menu item click callback
         */
        visitorsRecyclerView.setOnItemMenuClickListener((menuBridge, position) -> {
            // The position is the card's index in eventList, which onEventMenuClick reads
            // directly.
            onEventMenuClick(menuBridge, position);
        });
        /**
         * scroll callback
         */
        visitorsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Any scroll closes an open swipe menu, so a menu never stays open on a card that has
            // moved.
            @Override
            public void onScrolled(RecyclerView rcView, int dx, int dy) {
                super.onScrolled(rcView, dx, dy);
                ((SwipeRecyclerView) rcView).smoothCloseMenu();
            }
        });

        visitorsRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // track the horizontal drag, long click is disabled while swiping left
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rcView, MotionEvent e) {
                // Example: a touch down at x 200 that moves to x 185 gives an offset of -15, which
                // is below -10. That closes any open menu and removes the long-click listener, so
                // the swipe cannot also start edit mode.
                int x = (int) e.getX();
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    swipeStartX = x;
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    swipeOffsetX = x - swipeStartX;
                    if (swipeOffsetX < -10) {
                        ((SwipeRecyclerView) rcView).smoothCloseMenu();
                        eventAdapter.setCommonOnLongItemClickListener(null);
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    // On lift, message 5 puts the long-click listener back for the next gesture.
                    handler.sendEmptyMessage(5);
                }
                // Always false, so the list still receives every touch and swiping and clicks work
                // normally.
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public void onTouchEvent(RecyclerView rcView, MotionEvent e) {

            }
        });


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        visitorsRecyclerView.setLayoutManager(linearLayoutManager);
        visitorsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        visitorsRecyclerView.addItemDecoration(new SpacingItemDecoration(0, itemSpacing));
        visitorsRecyclerView.setAdapter(eventAdapter);

        cancelTv.setOnClickListener(this);
        deleteTv.setOnClickListener(this);
        selectAllTv.setOnClickListener(this);
    }

    @SuppressLint("WrongConstant")
    private void initTimeLine() {
        // timeLine adapter
        timeLineAdapter = new BabyMessageTimelineAdapter(activity, eventList, menuWidth + itemSpacing);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        timeLineRecyclerView.setLayoutManager(linearLayoutManager);
        timeLineRecyclerView.setItemAnimator(new DefaultItemAnimator());
        timeLineRecyclerView.setAdapter(timeLineAdapter);
        // Checkbox changes come back to onItemChecked.
        timeLineAdapter.setOnItemCheckedListener(this);
    }

    /**
     * get data for current page on request from server
     */
    private void onRefreshRequested(RefreshLayout event) {
        // A pull-to-refresh reloads both the calendar marks and the events of the currently
        // selected day.
        loadGreenPoints(deviceId);
        loadEvents(deviceId, eventDate, "");
    }

    private void initCalendar() {
        // The bare-constructor path and the calendar listeners are wired here, so initCalendar has
        // to run after the view fields are found in initView.
        lastMonthBtn.setOnClickListener(this::onLastMonthClick);
        nextMonthBtn.setOnClickListener(this::onNextMonthClick);
        calendarView.setSelectSingleMode();
        calendarView.setOnMonthChangeListener(this::onMonthChanged);
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // Only taps by the user reload; selections made from code, such as the scroll to
                // today below, do not fire a request.
                if (isClick) {
                    curYear = calendar.getYear();
                    curMonth = calendar.getMonth();
                    curDay = calendar.getDay();
                    String month = String.valueOf(curMonth);
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    String day = String.valueOf(curDay);
                    if (day.length() == 1) {
                        day = "0" + day;
                    }
                    // change date show
                    yearMonthTv.setText(activity.getString(R.string.message_calendar_year_month, String.valueOf(curYear), month));
                    // Builds the request date with zero-padded month and day, the same yyyy-MM-dd
                    // form initData uses for today.
                    eventDate = calendar.getYear() + "-" + month + "-" + day;
                    loadEvents(deviceId, eventDate, "");
                    loadGreenPoints(deviceId);
                    // In edit mode the edit state and the select-all and delete look are
                    // re-applied for the newly chosen day.
                    if (isEditMode) {
                        setEditMode(true);
                        updateSelectState();
                    }
                }
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });
        //Show current year & month on the head
        curYear = calendarView.getCurYear();
        curMonth = calendarView.getCurMonth();
        curDay = calendarView.getCurDay();
        String month = String.valueOf(curMonth);
        if (month.length() == 1) {
            month = "0" + month;
        }
        yearMonthTv.setText(activity.getString(R.string.message_calendar_year_month, String.valueOf(curYear), month));
        calendarView.scrollToCalendar(curYear, curMonth, curDay);
    }

    private void initRefresh() {
        refreshLayout.setOnRefreshListener(refreshListener);
        // Only pull-down refresh is used; loading more pages is turned off.
        refreshLayout.setEnableLoadMore(false);
    }

    /**
     * Entering edit mode shows the host activity's delete menu in place of the bottom tab bar, and
     * blocks swipe delete and pull-to-refresh so neither competes with checkbox selection. Leaving
     * restores all three, with swipe allowed only for permission status 0.
     */
    private void setEditMode(boolean isEdit) {
        if (isEdit) {
            // add check box when swipe card into edit-mode
            isMultiSelect = true;
            isEditMode = true;
            menuLayout.setVisibility(View.VISIBLE);
            bottomRadioGroup.setVisibility(View.GONE);
            timeLineAdapter.setEditMode(true);
            visitorsRecyclerView.setSwipeItemMenuEnabled(false);
            refreshLayout.setEnableRefresh(false);
        } else {
            // hide check box when exit edit-mode status
            isMultiSelect = false;
            isEditMode = false;
            menuLayout.setVisibility(View.GONE);
            bottomRadioGroup.setVisibility(View.VISIBLE);
            timeLineAdapter.setEditMode(false);
            refreshLayout.setEnableRefresh(true);
            visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
        }
        // An open swipe menu is closed in both directions so no card stays shifted under the
        // checkboxes.
        visitorsRecyclerView.smoothCloseMenu();
        // The delete button colour follows whether any row is checked at the moment of the switch.
        if (timeLineAdapter.getCheckedItems().size() > 0) {
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red));
        } else {
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red));
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateSelectState() {
        if (timeLineAdapter.getCheckedItems().size() > 0) {
            // all items checked
            if (timeLineAdapter.getCheckedItems().size() == eventList.size()) {
                selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.simcam_setting_new_checkbox_checked), null, null, null);
            } else {
                selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.simcam_setting_new_checkbox_nonchecked), null, null, null);
            }
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_red));
        } else {
            selectAllTv.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.simcam_setting_new_checkbox_nonchecked), null, null, null);
            deleteTv.setTextColor(getResources().getColor(R.color.pic_delete_shadow_red));
        }
    }

    /**
     * asks the camera to delete the event video, the request is resent until count runs out
     */
    private void sendDeleteNotification(String eventName, int count, boolean immediately) {
        // Example from onEventMenuClick with count 3: one command is sent at once, then after 10
        // and 20 seconds, as each handled message calls back here with count minus one until it
        // reaches 0. A firmware reply removes the pending resends earlier.
        if (count > 0) {
            Message msg = new Message();
            msg.what = 3;
            msg.arg1 = count;
            msg.obj = eventName;
            if (immediately) {
                handler.sendMessage(msg);
            } else {
                handler.sendMessageDelayed(msg, 10000L);

            }
            new StringBuilder().append("通知固件删除事件视频：count = ").append(count).append("eventName = ").append(eventName);

        }
    }

    private void requestCameraStatus() {
        // Posts an UnreadBadge for the current device on the default EventBus after each
        // successful event load.
        UnreadBadge e = new UnreadBadge(true, deviceId, 6);
        EventBus.getDefault().post(e);
    }

    /**
     * Keeps the timeline and the card list at the same scroll offset by forwarding each list's
     * scroll deltas to the other. The state check forwards only while the source list itself is
     * scrolling, so the other list's forwarded scrollBy is not echoed back.
     */
    private void syncScrolling(final RecyclerView rcM, final RecyclerView rcS) {
        rcM.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    rcS.scrollBy(dx, dy);
                }
            }
        });
        rcS.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    rcM.scrollBy(dx, dy);
                }
            }
        });

    }

    /**
     * Read by MessageHandler to count timer ticks toward the 400-tick limit.
     */
    public static int getTickCount() {
        return tickCount;
    }

    private void onEventItemClick(View view, int position, Object item) {
        // A second tap in quick succession is ignored so the detail screen does not open twice.
        if (ClickUtils.isFastClickSlow(view, true)) return;
        //events card click callback
        Bundle info = new Bundle();
        info.putString("deviceId", deviceId);
        info.putString("eventTypeFilter", messageType.getEventTypeValue());
        // The event type and name are added only when the position is still inside eventList; the
        // rest of the bundle is always sent.
        if (position < eventList.size()) {
            info.putString("eventType", eventList.get(position).getEventType());
            info.putString("eventName", eventList.get(position).getEventName());
        }
        info.putString("eventTime", eventDate);
        info.putInt("permissionStatus", permissionStatus);
        info.putInt("babyVoicePermission", babyVoicePermission);
        info.putInt("currentPosition", position);

        // The camera goes out as a sticky event before the activity starts, so the detail screen
        // can pick it up once it subscribes.
        EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
        ActivityNavigator.startActivity(activity, BabyMessageDetailActivity.class, info);
        setEditMode(false);
    }

    /**
     * on delete event from card list
     *
     * @param bridge    swipe list menu
     * @param adapterPosition current card in list
     */
    private void onEventMenuClick(SwipeMenuBridge bridge, int adapterPosition) {
        // The direction and position read from the bridge are not used; the adapter position is
        // what selects the row.
        bridge.closeMenu();
        bridge.getDirection();
        bridge.getPosition();
        String deviceId = String.valueOf(eventList.get(adapterPosition).getDeviceId());
        String eventId = String.valueOf(eventList.get(adapterPosition).getEventId());
        String eventName = String.valueOf(eventList.get(adapterPosition).getEventName());
        // The server delete and the camera notification start together; the camera is told to
        // remove the video whether or not the server call succeeds.
        deleteBabyEvent(eventName, deviceId, eventId, adapterPosition);
        sendDeleteNotification(eventName, 3, true);
    }

    /**
     * 判断某个坐标是否落在View上。
     */
    private boolean isPointInView(View v, float x, float y) {
        // A null view never contains the point. Edges count as inside, since the comparisons are
        // inclusive, and the rectangle uses the measured size at its on-screen position.
        if (v == null) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + v.getMeasuredWidth();
        int bottom = top + v.getMeasuredHeight();
        if (y >= top && y <= bottom && x >= left && x <= right) {
            return true;
        }
        return false;
    }

    /**
     * Touch listener
     */
    public BabyMainActivity.TouchListener touchListener = new BabyMainActivity.TouchListener() {
        @Override
        public void onTouch(MotionEvent ev) {
            // Multi-touch gestures are ignored.
            if (ev.getPointerCount() >= 2) {
                return;
            }
            // Listen to and synchronize the slipping position of list timeLineRecyclerView and visitorsRecyclerView
            int timeLineRecyclerViewState = timeLineRecyclerView.getScrollState();
            // When one list is still flinging and a new touch lands on the other list, both are
            // stopped. This keeps a fling on one list from fighting a drag on the other, which
            // would break their alignment.
            if (timeLineRecyclerViewState != RecyclerView.SCROLL_STATE_IDLE && isPointInView(visitorsRecyclerView, ev.getX(), ev.getY())) {
                // special handling is required
                timeLineRecyclerView.stopScroll();
                visitorsRecyclerView.stopScroll();
                return;
            }
            int visitorsRecyclerViewState = visitorsRecyclerView.getScrollState();
            if (visitorsRecyclerViewState != RecyclerView.SCROLL_STATE_IDLE && isPointInView(timeLineRecyclerView, ev.getX(), ev.getY())) {
                // special handling is required
                visitorsRecyclerView.stopScroll();
                timeLineRecyclerView.stopScroll();
            }
        }
    };


    /**
     * show content layout
     */
    private void showContent() {
        recyclerViewLayout.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * hide content layout, status = empty
     */
    private void hideEmpty() {
        recyclerViewLayout.setVisibility(View.GONE);

        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (emptyView == null) {
            // The empty layout is inflated on first use. An inflated ViewStub is visible at once,
            // so only later calls need to set visibility.
            emptyView = ((ViewStub) rootView.findViewById(R.id.messageEmptyLayout)).inflate();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When hidden, the camera is republished as a sticky event for whichever screen comes
        // next.
        if (hidden) {
            if (camera != null) {
                EventBus.getDefault().postSticky(new KeyValueEntry("camera", camera));
            }
        } else {
            if (visitorsRecyclerView != null) {
                // When shown again, the swipe permission is re-applied in case edit mode or
                // another screen changed it.
                visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
            }
        }
    }

    /**
     * filter event list by event type
     */
    private void filterEvents(String eventType) {
        // The list is cleared in place, never replaced, because both adapters hold this same list
        // object.
        if (eventList != null) {
            eventList.clear();
        }
        // ALL copies every event, SLEEP_TRACKING gathers both deep-sleep and light-sleep events,
        // and any other type keeps only exact type matches.
        if (MessageType.ALL.getEventTypeValue().equals(eventType)) {
            eventList.addAll(allEvents);
        } else if (MessageType.SLEEP_TRACKING.getEventTypeValue().equals(eventType)) {
            for (int i = 0; i < allEvents.size(); i++) {
                if (allEvents.get(i).getEventType().equals(MessageType.DEEP_SLEEP.getEventTypeValue())
                        || allEvents.get(i).getEventType().equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
                    eventList.add(allEvents.get(i));
                }
            }
        } else {
            for (int i = 0; i < allEvents.size(); i++) {
                if (allEvents.get(i).getEventType().equals(eventType)) {
                    eventList.add(allEvents.get(i));
                }
            }
        }
    }

    private void refreshEvents() {
        // Filtering uses the type value, not the localised label, and runs locally over allEvents
        // without a network request.
        filterEvents(messageType.getEventTypeValue());
        timeLineAdapter.setData(eventList);
        eventAdapter.setData(eventList);

        // Both lists return to the top together so their rows stay aligned after the data changes.
        timeLineRecyclerView.smoothScrollToPosition(0);
        visitorsRecyclerView.smoothScrollToPosition(0);
        if (eventList != null && eventList.size() > 0) {
            showContent();
        } else {
            hideEmpty();
        }
    }

    private void showTypePopup(View v) {
        int position = 0;
        // Finds the index of the current label to pre-select it in the popup; if nothing matches,
        // index 0 (ALL) is used.
        String selectKey = typeTv.getText().toString();
        for (int i = 0; i < typeNames.length; i++) {
            if (selectKey.equals(typeNames[i])) {
                position = i;
            }
        }

        // Tapping the label while the popup is open closes it instead of opening a second one.
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
        } else {
            popupView = MusicListPopup.show(activity, titleLayout, typeNames, position,
                    this::onTypeSelected);

        }
    }

    /**
     * Returns Unit because the popup takes a Kotlin function as its callback. The label set here
     * is parsed back into messageType, so the shown text and the filter always agree.
     */
    private Unit onTypeSelected(Integer index) {
        typeTv.setText(typeNames[index]);
        popupView.dismiss();
        messageType = parseMessageType(typeTv.getText().toString().trim());
        refreshEvents();
        if (isEditMode) {
            setEditMode(true);
            updateSelectState();
        }
        return Unit.INSTANCE;
    }

    public final InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

        @Override
        public void receiveChannelInfo(Camera camera, int i, int i1) {

        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            try {
                new StringBuilder().append("receiveIOCtrlData byte data:").append(new String(data, StandardCharsets.UTF_8));
                // The bytes are decoded as UTF-8, every replacement character is removed and the
                // text is trimmed before parsing. A reply that ends up empty is dropped.
                String json = new String(data, StandardCharsets.UTF_8).trim();
                if (json.contains("\uFFFD")) {
                    json = json.replace("\uFFFD","");
                }
                if (json == null || "".equals(json)){
                    return;
                }
                JSONObject jsonObject = new JSONObject(json);

                // A missing key makes get throw JSONException, which the catch below handles, so
                // such a reply does not stop the resends.
                String type = (String) jsonObject.get("type");
                String fileName = (String) jsonObject.get("filename");
                String duration = (String) jsonObject.get("duration");

                // This callback runs outside the fragment's control, so the stop is passed to the
                // handler, which clears the pending code-3 resends on its own thread.
                if ("6".equals(type)) {
                    // firmware answered, stop resending the delete notification
                    handler.sendEmptyMessage(1);
                } else if ("7".equals(type)) {
                    // firmware answered, stop resending the delete notification
                    handler.sendEmptyMessage(2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveCameraObject(KeyValueMarked event) {
        // The first camera delivered is kept: its IOTC listener is registered and its device id
        // adopted. A later delivery while the camera is not connected on session and channel 0
        // starts the connection-polling timer instead.
        if ((event.getValue() instanceof MyCamera)) {
            if (camera == null && event.getValue() != null) {
                camera = (MyCamera) event.getValue();
                camera.TK_registerIOTCListener(iotcListener);
                deviceId = camera.getDeviceId();
                visitorsRecyclerView.setSwipeItemMenuEnabled(permissionStatus == 0);
            } else if (!camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                startTimer();
            }

        }
        // A list refresh follows 200ms later even when the event value is not a camera. The sticky
        // event is then removed so the same camera is not delivered again on the next register.
        handler.sendEmptyMessageDelayed(0, 200L);
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivePushMsgCameraObject(KeyValueToken event) {
        // Only the first camera is taken. The full reconnect sequence runs only when both session
        // and channel 0 are down and the "registTutk" preference is true.
        if ((event.getValue() instanceof MyCamera) && camera == null) {
            camera = (MyCamera) event.getValue();
            deviceId = camera.getDeviceId();

            if (!camera.TK_isSessionConnected() && !camera.TK_isChannelConnected(0) && SpUtils.getBoolean(activity, "registTutk")) {
                //setTutkStatus
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                camera.setFirstFrameReceived(false);
                //registerTutk
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                camera.TK_removeAllCmd();
                camera.TK_disconnect();

                camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
                camera.TK_start(0);
                camera.TK_startShow(0, false, false, false);
                // Requests the audio output format on channel 0 with IO control type 810, then
                // copies a non-negative audio input codec id back to the channel.
                camera.TK_sendIOCtrlToChannel(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
                int aduioInputCodecId = camera.TK_getAudioInputCodecId(0);
                if (aduioInputCodecId >= 0) {
                    camera.TK_setAudioInputCodecId(0, aduioInputCodecId);
                }
                CameraCommands.sendCommand(camera, "suspend");
                // After the reconnect the camera is republished as a sticky event so other screens
                // get the connected instance.
                EventBus.getDefault().postSticky(new KeyValueEntry("camera", camera));
                cameraReconnected = true;
            }
        }
        // The refresh runs 500ms later whether or not a camera was taken.
        handler.sendEmptyMessageDelayed(0, 500L);

    }

    @Override
    public int getLayoutId() {
        return R.layout.baby_fragment_message;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void initView() {
        // The popup offers these five types, with ALL first so index 0 is the default label set
        // below.
        typeNames = new String[]{
                MessageType.ALL.getEventType(activity),
                MessageType.BABY_CRYING.getEventType(activity),
                MessageType.OUT_OF_FENCE.getEventType(activity),
                MessageType.SLEEP_TRACKING.getEventType(activity),
                MessageType.BABYAWAKEN.getEventType(activity)
        };

        mainActivity = (BabyMainActivity) activity;

        // Inflates the layout here only if the base class has not already provided a root view.
        if (rootView == null) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.baby_fragment_message, null);
        }

        titleLayout = rootView.findViewById(R.id.titleLayout);
        typeTv = rootView.findViewById(R.id.msgType);
        typeTv.setText(typeNames[0]);
        // These views come from the host activity's layout, not the fragment's, so they are looked
        // up after the fragment is attached.
        initMenuViews();
        typeTv.setOnClickListener(this::showTypePopup);
        renewalReminderTv = rootView.findViewById(R.id.renewalReminder);
        renewalReminderTv.setVisibility(View.GONE);
        renewalReminderTv.setOnClickListener(this);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerViewLayout = rootView.findViewById(R.id.recyclerViewLayout);
        timeLineRecyclerView = rootView.findViewById(R.id.timeLineRecyclerView);
        visitorsRecyclerView = rootView.findViewById(R.id.visitorsRecyclerView);

        monthControlLayout = rootView.findViewById(R.id.monthControlLayout);
        yearMonthTv = rootView.findViewById(R.id.textYearMonth);
        lastMonthBtn = rootView.findViewById(R.id.toLastMonth);
        nextMonthBtn = rootView.findViewById(R.id.toNextMonth);
        calendarView = rootView.findViewById(R.id.calendarView);
        calendarContent = rootView.findViewById(R.id.visitor_content);
        contentLayout = rootView.findViewById(R.id.cl_content);
        calendarContent.setBackgroundColor(activity.getResources().getColor(R.color.color_F7));
        contentLayout.setBackgroundColor(activity.getResources().getColor(R.color.color_F7));

        Bundle b = getArguments();
        permissionStatus = b.getInt("permissionStatus");
        babyVoicePermission = b.getInt("babyVoicePermission");
        // The handler is created last; timer ticks, EventBus callbacks and touch handling all post
        // to it, so they depend on initView having run.
        handler = new MessageHandler(this);
    }

    private void initMenuViews() {
        // Returns early with all five fields left null when the fragment is not attached.
        AppCompatActivity app = (AppCompatActivity) getActivity();
        if (app != null) {
            menuLayout = app.findViewById(R.id.msgMenuLayout);
            selectAllTv = app.findViewById(R.id.msgAllTv);
            cancelTv = app.findViewById(R.id.msgCancel);
            deleteTv = app.findViewById(R.id.msgDelete);
            bottomRadioGroup = app.findViewById(R.id.main_bottom_rg);
        }
    }

    @Override
    public void initData() {
        super.initData();
        // The first load uses today's date in the same yyyy-MM-dd form that calendar clicks
        // produce.
        eventDate = TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.addTouchListener(touchListener);
        initCalendar();
        initRefresh();
        // Must run before initTimeLine, because it sets menuWidth and itemSpacing, which the
        // timeline adapter needs.
        initEventList();
        initTimeLine();
        // Scroll sync is added last, once both lists have their adapters.
        syncScrolling(timeLineRecyclerView, visitorsRecyclerView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here delivers any sticky camera events posted while the fragment was
        // stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The IOTC listener is removed from the camera so the camera stops calling into this
        // fragment.
        mainActivity.removeTouchListener(touchListener);
        if (camera != null) {
            camera.TK_unregisterIOTCListener(iotcListener);
        }

        // The timers are static, so this also stops a timer that another instance of this fragment
        // started. Queued messages (resends, posts, ticks) are dropped, as none may reach a fragment
        // that is gone.
        cancelTimers();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This clears every sticky event on the default bus, not only the ones this fragment
        // posted.
        EventBus.getDefault().removeAllStickyEvents();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * refreshListener is final and has no initializer, so it is set here with a method reference
     * bound to this instance.
     */
    public BabyMessageFragment() {
        refreshListener = this::onRefreshRequested;
    }

    @Override
    public void setItemLongClick(View view) {
        // Only a long press outside multi-select acts. Users with a permission status other than 0
        // get setEditMode(false), which leaves them in normal mode.
        if (!isMultiSelect) {
            //normal mode switch to edit-mode
            setEditMode(permissionStatus == 0);
        }
    }

    /**
     * Runs the fragment's deferred work by message code. Code 0 starts an auto refresh, 1 and 2
     * cancel pending delete resends, 3 sends a delete command, 4 is a timer tick, and 5 restores
     * long clicks. A weak reference is held so queued messages do not keep a removed fragment in
     * memory.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<BabyMessageFragment> fragmentRef;

        public MessageHandler(BabyMessageFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BabyMessageFragment fragment = fragmentRef.get();
            if (msg.what == 0) {
                fragment.refreshLayout.autoRefresh();

            } else if (msg.what == 1) {
                // Drops every queued code-3 message, which ends the delete-command resends.
                removeMessages(3);

            } else if (msg.what == 2) {
                removeMessages(3);

            } else if (msg.what == 3) {
                String eventName = (String) msg.obj;
                // arg1 holds the number of sends left, including this one; the next scheduled
                // message gets one fewer.
                int count = msg.arg1 - 1;

                // the camera expects the video file name
                String fileName = eventName;
                // Only names with an underscore are rewritten. The part after the last "/", up to
                // its first "_", gets ".mp4" appended, e.g. "a/b/clip_01.jpg" becomes
                // "clip.mp4". Names without "_" are sent unchanged.
                if (eventName.contains("_")) {
                    int index = eventName.lastIndexOf("/");
                    fileName = eventName.substring(index + 1).split("_", 2)[0] + ".mp4";
                }
                // The command carries the file name; a command is built on every pass but sent
                // only when the fragment has a camera.
                byte[] b = CameraCommands.buildCommand((byte) 10, fileName, (byte) 0, (byte) 1, (byte) 1);
                if (fragment.camera != null) {
                    CameraCommands.sendCommand(fragment.camera, b);
                }
                fragment.sendDeleteNotification(eventName, count, false);


            } else if (msg.what == 4) {
                setTickCount(getTickCount() + 1);
                // Polling stops once both the session and channel 0 report connected.
                if (fragment.camera.TK_isSessionConnected() && fragment.camera.TK_isChannelConnected(0)) {
                    stopTimers();
                }
                if (fragment.visitorsRecyclerView != null) {
                    fragment.visitorsRecyclerView.setSwipeItemMenuEnabled(fragment.permissionStatus == 0);
                }

                // Without a connection, polling stops after 400 one-second ticks.
                if (getTickCount() >= 400) {
                    stopTimers();
                }
            } else if (msg.what == 5) {
                // Restores the long-click listener that the touch listener removed during a
                // leftward swipe.
                fragment.eventAdapter.setCommonOnLongItemClickListener(fragment);
            }
        }
    }

    /**
     * Set in the constructor and attached to the refresh layout in initRefresh; every pull and
     * every autoRefresh calls onRefreshRequested.
     */
    public final OnRefreshListener refreshListener;

}
