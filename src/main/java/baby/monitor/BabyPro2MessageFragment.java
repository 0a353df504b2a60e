/*
 * Shows a monitor's event messages for one selected day as two side-by-side lists, a timeline
 * column with checkboxes and a swipeable event list, both fed from the same filteredEvents list.
 * Server pages are collected into allEvents by requestEvents, filtered by the chosen type into
 * filteredEvents, then pushed to both adapters by refreshEventList. Deletion runs through server
 * calls that prune both lists in place. A camera session arrives through the sticky receive
 * methods; the main-thread handler then drives review-button updates, repeated video-delete
 * commands, connection polling and a 15 second heartbeat. onPause and onHiddenChanged clear that
 * handler.
 */
package baby.monitor;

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
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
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
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.CenterTextView;
import com.bridarex.baselib.widget.calendar.CalendarConstraintLayout;
import com.bridarex.device.bean.MessageEventsBean;
import com.bridarex.device.bean.MessageEventsDateBean;
import com.bridarex.device.data.MessageType;
import com.bridarex.device.widget.popupwindow.DevicePopupHelper;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import adapter.MessageEventAdapter;
import adapter.TimeLineAdapter;

import decoration.SpaceItemDecoration;

import tutk.AvCallback;
import tutk.IotcSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import command.CameraStatsUtils;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import event.CameraObjectEvent;
import event.CameraStatusEvent;
import event.MessageEvent;
import event.PushCameraEvent;

import net.UrlBuilder;

/**
 * desc : 消息列表页面
 */
public class BabyPro2MessageFragment extends BaseDialogFragment implements View.OnClickListener,
        TimeLineAdapter.OnCheckChangedListener, MessageEventAdapter.OnLongItemClickListener {

    View rootView;
    View emptyView;
    LinearLayout itemLayout;
    LinearLayout recyclerViewLayout;

    CenterTextView msgTypeView;
    CenterTextView dateTextView;
    TextView reviewView;

    SmartRefreshLayout refreshLayout;
    CalendarLayout calendarLayout;
    CalendarView calendarView;
    SwipeRecyclerView swipeRecyclerView;
    RecyclerView timeLineRecyclerView;

    MessageEventAdapter eventAdapter;
    TimeLineAdapter timeLineAdapter;
    BasePopupView popupView;

    /**
     * Events after type filtering. The same list is handed to both adapters, so index i refers to
     * the same event in the timeline and in the swipe list; every removal must notify both
     * adapters at the same position.
     */
    private final List<MessageEventsBean.DataBean.DataBean1> filteredEvents = new ArrayList<>();
    /**
     * Every event loaded for selectedDate across all pages so far; it is cleared only when page 1
     * is requested.
     */
    private final List<MessageEventsBean.DataBean.DataBean1> allEvents = new ArrayList<>();
    /**
     * Popup labels in display order; an index chosen in the popup indexes this array in
     * onTypeSelected.
     */
    private String[] typeNames = new String[]{};

    private String deviceId = "";
    String userUid;

    MyCamera camera;
    IotcSession tutkSession;

    RelativeLayout menuLayout;
    TextView selectAllView, cancelView, deleteView;
    RadioGroup bottomRadioGroup;
    /**
     * Event ids chosen for batch delete; rebuilt on each delete click and read again in the
     * deleteEvents success callback.
     */
    List<String> selectedEventIds;
    boolean isEditMode;
    private String selectedDate = "";
    private MessageType messageType = MessageType.ALL;

    int itemWidth, dividerWidth;
    int permissionStatus;
    /**
     * 0 means events inside the watch-time windows are hidden from the list; starts at 1, so
     * nothing is hidden until a watch-time callback sets it.
     */
    int openPrivatePermission = 1;
    String settingsString, watchTimes;
    boolean editModeActive;
    int selectedYear, selectedMonth, selectedDay;
    int babyVoicePermission;
    BabyPro2MainActivity mainActivity;

    /**
     * Next page to request; reset to 1 on refresh and advanced only while the server reports more
     * events than are already held.
     */
    private int pageNum = 1;

    /**
     * X coordinate of the last ACTION_DOWN on the swipe list; swipeDelta is measured from it to
     * spot a leftward swipe.
     */
    int touchStartX = 0;
    int swipeDelta = 0;

    private final q7.c_2 onRefreshListener = this::onRefreshEvents;

    private final q7.b_2 onLoadMoreListener = this::onLoadMoreEvents;

    /**
     * pollTimer and pollTimerTask are both non-null only while polling runs; startPolling refuses
     * to start while either is set, and stopPolling clears both.
     */
    Timer pollTimer;
    TimerTask pollTimerTask;
    /**
     * Ticks since polling began; polling stops after 400 ticks, about 400 seconds at one tick per
     * second.
     */
    int pollCount;

    /**
     * Lets the host activity check touches before dispatching them. It returns true for
     * multi-finger touches, and when one list is still moving and the touch lands on the other
     * list it stops both, so the pair never scroll against each other.
     */
    BabyPro2MainActivity.TouchListener touchListener = new BabyPro2MainActivity.TouchListener() {

        @Override
        public boolean handleTouch(MotionEvent ev) {
            // Any touch with two or more pointers returns true at once, before the scroll checks.
            if (ev.getPointerCount() >= 2) {
                return true;
            }

            if (timeLineRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                if (isTouchInView(swipeRecyclerView, ev.getX(), ev.getY())) {
                    timeLineRecyclerView.stopScroll();
                    swipeRecyclerView.stopScroll();
                    return true;
                }
            }
            if (swipeRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                if (isTouchInView(timeLineRecyclerView, ev.getX(), ev.getY())) {
                    swipeRecyclerView.stopScroll();
                    timeLineRecyclerView.stopScroll();
                    return true;
                }
            }
            return false;
        }
    };

    Handler.Callback handlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Message codes: 0 updates the review button, 1 and 2 cancel pending video-delete
            // retries, 3 sends one video-delete command, 4 is a polling tick, 5 restores
            // long-click, 6 is the heartbeat.
            switch (msg.what) {
                case 0: {
                    if (reviewView != null && camera != null) {
                        // The review button is shown when the camera's playback flag is 0 or its
                        // playback state is the string "0"; otherwise it is hidden.
                        boolean showReview = camera.getPlaybackFlag() == 0 ||
                                TextUtils.equals(camera.getPlaybackState(), "0");
                        reviewView.setVisibility(showReview ? View.VISIBLE : View.GONE);
                    }
                    refreshLayout.w();
                    break;
                }
                case 1: {
                    // A device reply of type "6" or "7" arrives as code 1 or 2 and drops every
                    // queued code 3 message, which ends the retry chain started by
                    // scheduleDeleteVideo.
                    handler.removeMessages(3);
                    break;
                }
                case 2: {
                    handler.removeMessages(3);
                    break;
                }
                case 3: {
                    String eventName = (String) msg.obj;
                    // arg1 counts the sends still owed, including this one; the decremented value
                    // is what gets rescheduled, so arg1 of 3 gives sends at roughly 0, 10 and 20
                    // seconds, and the chain stops when the count reaches 0.
                    int delete_count = msg.arg1 - 1;
                    // For names containing an underscore, the file name is the text after the
                    // last slash, up to its first underscore, plus ".mp4": "a/b/123_x" becomes
                    // "123.mp4". Names without an underscore are sent unchanged.
                    byte[] data = CameraStatsUtils.buildCommand(
                            (byte) 10, eventName.contains("_") ?
                                    eventName.substring(eventName.lastIndexOf("/") + 1)
                                            .split("_", 2)[0] + ".mp4" :
                                    eventName, (byte)0, (byte)1, (byte)1);
                    sendIoctrlBytes(data);
                    scheduleDeleteVideo(eventName, delete_count, false);
                    break;
                }
                case 4: {
                    // Each tick ends polling as soon as the session and channel 0 are both
                    // connected, and refreshes whether swiping is allowed, which depends on
                    // permissionStatus being 0.
                    pollCount++;
                    if (tutkSession.isSessionConnected() && tutkSession.isChannelConnected(0)) {
                        stopPolling();
                    }

                    if (swipeRecyclerView != null) {
                        swipeRecyclerView.setSwipeItemMenuEnabled(permissionStatus==0);
                    }

                    if (pollCount >= 400) {
                        stopPolling();
                    }
                    break;
                }
                case 5: {
                    // Restores the long-click listener that a leftward swipe removed, so
                    // long-pressing can enter edit mode again after the finger lifts.
                    eventAdapter.setCommonOnLongItemClickListener(BabyPro2MessageFragment.this);
                    break;
                }
                case 6: {
                    // Sends one heartbeat, then queues the next one 15 seconds later; the loop
                    // runs until the handler's queue is cleared in onPause or when the fragment is
                    // hidden.
                    sendTutkHeartbeat();
                    handler.sendEmptyMessageDelayed(6, 15 * 1000L);
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Bound to the main looper, so callbacks from the timer thread and the session listener all
     * run their UI work on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    AvCallback ioctrlListener = new AvCallback() {
        @Override
        public void receiveIOCtrlData(IotcSession session, int channel, int avIOCTRLMsgType, byte[] data) {
            // Device replies are decoded as UTF-8 and trimmed; invalid bytes decode to U+FFFD,
            // which is stripped before JSON parsing.
            String ioCtrlDataStr = new String(data, StandardCharsets.UTF_8).trim();

            //去掉乱码的时候
            if (ioCtrlDataStr.contains("\uFFFD")) {
                ioCtrlDataStr = ioCtrlDataStr.replace("\uFFFD", "");
            }

            // Only non-empty payloads that contain "type" are parsed; a payload that is not valid
            // JSON is logged and ignored.
            if (!TextUtils.equals("", ioCtrlDataStr)
            && ioCtrlDataStr.contains("type")) {
                try {
                    JSONObject jsonObject = new JSONObject(ioCtrlDataStr);
                    String value = (String) jsonObject.get("type");
                    if ("6".equals(value)) {
                        handler.sendEmptyMessage(1);
                    } else if ("7".equals(value)) {
                        handler.sendEmptyMessage(2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onCheckChanged(int position, boolean isChecked) {
        updateSelectAllState();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Undoes the addTouchListener from onViewCreated so the host activity stops passing
        // touches to this fragment once it is detached.
        mainActivity.removeTouchListener(touchListener);

        stopPolling();
    }

    /**
     * Deletes a comma-separated list of event ids on the server, then removes the matching events
     * from filteredEvents and allEvents. On success it also reloads the calendar's green points
     * and leaves edit mode.
     */
    private void deleteEvents(String deviceId, String eventIds) {
        showLoading();
        String body = DeviceRequestParams.signEventQuery(deviceId, eventIds);
        String url = UrlBuilder.getUrl("event/event/delEventByEventIds",0);
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(body), new JsonCallback<BaseBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean response) {
                hideLoading();
                // A 500713 result sends the user to login; 1 is success; any other code is shown
                // as an error toast.
                if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == response.getIs_success()) {
                    // 当前类型的事件列表，先循环删除
                    ListIterator<MessageEventsBean.DataBean.DataBean1> iterator = filteredEvents.listIterator();
                    while (iterator.hasNext()) {
                        MessageEventsBean.DataBean.DataBean1 dataBean1 = iterator.next();
                        // The position is looked up before removal so both adapters can be
                        // notified at the index the event held.
                        int position = filteredEvents.indexOf(dataBean1);
                        if (selectedEventIds.contains(dataBean1.getEventId())) {
                            iterator.remove();
                            // 数据列表也删除
                            allEvents.remove(dataBean1);
                            eventAdapter.u(position);
                            timeLineAdapter.u(position);
                        }
                    }
                    // 重新请求小绿点
                    requestGreenPoints(BabyPro2MessageFragment.this.deviceId);

                    setEditMode(false);
                } else {
                    ToastUtil.showError(mActivity, response.getIs_success());
                }
            }
        });
    }
    /**
     * Loads one page of events for the device and date. A refresh restarts at page 1 and replaces
     * allEvents; a load-more appends the next page. The account id is sent as an empty string when
     * no camera is known yet.
     */
    private void requestEvents(String deviceId, String date, boolean isRefresh) {
        if (isRefresh) {
            pageNum = 1;
        }
        String url = UrlBuilder.getUrl("event/event/v2/getBabyEventsByDeviceId",0);
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(
                DeviceRequestParams.signFindDate(deviceId, date, camera == null ? "" : String.valueOf(camera.getAccountId()), String.valueOf(pageNum))),
                new JsonCallback<MessageEventsBean>() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On a network failure the empty view is shown and both refresh-layout
                        // calls are made, the same pair of calls the success path makes.
                        showEmptyView();
                        refreshLayout.B();
                        refreshLayout.a();
                    }

                    @Override
                    public void onSuccess(MessageEventsBean response) {
                        if (500713 == response.getIs_success()) {
                            Router.jumpToLogin(mActivity, true, true);
                        } else if (1 == response.getIs_success()) {
                            if (pageNum == 1) {
                                allEvents.clear();
                            }
                            // The page counter moves on only while fewer events are held than the
                            // server's total and the page was not empty; an empty page leaves
                            // pageNum unchanged.
                            if (allEvents.size() < response.getData().getTotal() && !response.getData().getData().isEmpty()) {
                                pageNum++;
                            }
                            allEvents.addAll(response.getData().getData());
                            // 未开通隐私权限时，去掉观看时段内的事件
                            if (!allEvents.isEmpty() && openPrivatePermission == 0) {
                                for (int i=0;i<allEvents.size();i++) {
                                    if(WatchTimeUtils.INSTANCE.isInWatchTimeAt(allEvents.get(i).getEventTime(),watchTimes)) {
                                        allEvents.remove(i);
                                        i--;
                                    }
                                }
                            }
                            refreshEventList(isRefresh);
                        } else {
                            showEmptyView();
                        }
                        refreshLayout.B();
                        refreshLayout.a();
                        postDeviceRefreshEvent();
                    }
            });
    }

    private void postDeviceRefreshEvent() {
        // Posts a MessageEvent carrying true, this deviceId and the code 6 after every successful
        // response.
        MessageEvent message = new MessageEvent(true, deviceId, 6);
        yf.c_2.c().l(message);
    }

    /**
     * Fetches the days that have events and marks them on the calendar. Each returned string is
     * split on "-" into year, month and day; a string without three numeric parts would throw
     * while parsing. The scheme map is keyed by each Calendar's own toString.
     */
    private void requestGreenPoints(String deviceId) {
        String body = DeviceRequestParams.signDeviceTypeOne(deviceId);
        String url = UrlBuilder.getUrl("event/event/getBabyGreenPionts",0);
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(body), new JsonCallback<MessageEventsDateBean>() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(MessageEventsDateBean response) {
                if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == response.getIs_success()) {
                    List<String> list = response.getData();
                    Map<String, Calendar> map = new HashMap<>();
                    for (int i = 0; i < list.size(); i++) {
                        String[] date = list.get(i).split("-");
                        int y = Integer.parseInt(date[0]);
                        int m = Integer.parseInt(date[1]);
                        int d = Integer.parseInt(date[2]);
                        String key = getSchemeCalendar(y, m, d, mActivity.getResources().getColor(R.color.app_color, null)).toString();
                        map.put(key, getSchemeCalendar(y, m, d, mActivity.getResources().getColor(R.color.app_color, null)));
                    }
                    calendarView.setSchemeDate(map);
                }
            }
        });
    }

    /**
     * Maps a popup label back to its MessageType by comparing it with each type's localized label;
     * any unknown label falls back to ALL.
     */
    private MessageType findMessageType(String eventName) {
        String all = MessageType.ALL.getEventType(mActivity);
        if (all.equals(eventName)) {
            return MessageType.ALL;
        }
        String eventType1 = MessageType.BABY_CRYING.getEventType(mActivity);
        if (eventType1.equals(eventName)) {
            return MessageType.BABY_CRYING;
        }
        String eventType2 = MessageType.FACE_BOLCK.getEventType(mActivity);
        if (eventType2.equals(eventName)) {
            return MessageType.FACE_BOLCK;
        }
        String eventType3 = MessageType.OUT_OF_FENCE.getEventType(mActivity);
        if (eventType3.equals(eventName)) {
            return MessageType.OUT_OF_FENCE;
        }
        String eventType4 = MessageType.IN_DANGER.getEventType(mActivity);
        if (eventType4.equals(eventName)) {
            return MessageType.IN_DANGER;
        }
        String eventType5 = MessageType.SLEEP_TRACKING.getEventType(mActivity);
        if (eventType5.equals(eventName)) {
            return MessageType.SLEEP_TRACKING;
        }
        String eventType6 = MessageType.BABY_APPEARS.getEventType(mActivity);
        if (eventType6.equals(eventName)) {
            return MessageType.BABY_APPEARS;
        }
        return MessageType.ALL;
    }

    /**
     * Queues a code 3 message that sends the video-delete command for eventName. A count of 0 or
     * less queues nothing, which ends the chain. isDelay true sends at once, and false waits 10
     * seconds; onItemMenuClick uses true for the first send, and the handler uses false for each
     * retry.
     */
    private void scheduleDeleteVideo(String eventName, int delete_count, boolean isDelay) {
        if (delete_count > 0) {
            Message message = new Message();
            message.what = 3;
            message.arg1 = delete_count;
            message.obj = eventName;

            if (isDelay) {
                handler.sendMessage(message);
            } else {
                handler.sendMessageDelayed(message, 10000);
            }
        }
    }

    /**
     * Deletes one event on the server by id, then removes the event at position from both lists
     * and both adapters and reloads the green points. The position is read only after the response
     * arrives, so it must still match filteredEvents at that point.
     */
    private void deleteBabyEvent(String deviceId, String eventId, int position) {
        showLoading();
        String body = DeviceRequestParams.signEventIds(deviceId, eventId);
        String url = UrlBuilder.getUrl("event/app/baby/delBabyEventByEventIds",0);
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(body), new JsonCallback<BaseBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean response) {
                hideLoading();
                if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == response.getIs_success()) {
                    MessageEventsBean.DataBean.DataBean1 removed = filteredEvents.get(position);
                    filteredEvents.remove(removed);
                    allEvents.remove(removed);
                    eventAdapter.u(position);
                    timeLineAdapter.u(position);
                    requestGreenPoints(BabyPro2MessageFragment.this.deviceId);
                } else {
                    ToastUtil.showError(mActivity, response.getIs_success());
                }
            }
        });
    }

    /**
     * Makes two lists scroll together. Each listener copies the scroll to the other list only
     * while its own list is dragging or settling. A scrollBy on the partner leaves the partner
     * idle, so the copied scroll does not bounce back.
     */
    private void linkScrollSync(final RecyclerView view1, final RecyclerView view2) {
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
     * Rebuilds filteredEvents from allEvents. ALL copies everything, SLEEP_TRACKING collects the
     * deep-sleep, awake and light-sleep types together, and any other type keeps only exact
     * matches.
     */
    private void filterEventsByType(String eventType) {
        filteredEvents.clear();
        if (MessageType.ALL.getEventTypeValue().equals(eventType)) {
            // 全部
            filteredEvents.addAll(allEvents);
        } else if (MessageType.SLEEP_TRACKING.getEventTypeValue().equals(eventType)) {
            // 睡眠追踪
            for (int i = 0; i < allEvents.size(); i++) {
                if (allEvents.get(i).getEventType().equals(MessageType.DEEP_SLEEP.getEventTypeValue())
                        || allEvents.get(i).getEventType().equals(MessageType.BABYAWAKEN.getEventTypeValue())
                        || allEvents.get(i).getEventType().equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
                    filteredEvents.add(allEvents.get(i));
                }
            }
        } else {
            // 其他
            for (int i = 0; i < allEvents.size(); i++) {
                if (allEvents.get(i).getEventType().equals(eventType)) {
                    filteredEvents.add(allEvents.get(i));
                }
            }
        }
    }

    /**
     * Builds a calendar day marked in the given colour with an empty scheme text;
     * requestGreenPoints uses it for both the map key and the value.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme("");
        return calendar;
    }

    /**
     * Re-filters by the current messageType and pushes the list to both adapters. A refresh
     * scrolls both lists to the top, a load-more scrolls both to the last item, and an empty list
     * shows the empty view.
     */
    private void refreshEventList(boolean isRefresh) {
        filterEventsByType(messageType.getEventTypeValue());
        timeLineAdapter.setData(filteredEvents);
        eventAdapter.setData(filteredEvents);

        if (isRefresh) {
            timeLineRecyclerView.smoothScrollToPosition(0);
            swipeRecyclerView.smoothScrollToPosition(0);
        } else {
            timeLineRecyclerView.smoothScrollToPosition(filteredEvents.isEmpty() ? 0 : filteredEvents.size() - 1);
            swipeRecyclerView.smoothScrollToPosition(filteredEvents.isEmpty() ? 0 : filteredEvents.size() - 1);
        }
        if (filteredEvents.isEmpty()) {
            showEmptyView();
        } else {
            showEventList();
        }
    }

    private void showEventList() {
        recyclerViewLayout.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The empty layout is a ViewStub that is inflated on first use and then kept in emptyView,
     * because a stub can be inflated only once; later calls just toggle its visibility.
     */
    private void showEmptyView() {
        recyclerViewLayout.setVisibility(View.GONE);
        if (emptyView == null) {
            ViewStub stub = rootView.findViewById(R.id.messageEmptyLayout);
            emptyView = stub.inflate();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setItemLongClick(View view) {
        if (!editModeActive) {
            setEditMode(permissionStatus==0);
        }
    }

    @Override
    public void onHiddenChanged(boolean isSupportHidden) {
        // When hidden, the session listener is removed, the camera is passed on in a
        // CameraObjectEvent, and every queued handler message is dropped, including the heartbeat
        // and pending video-delete retries. When shown again only the listener and swipe state
        // come back; the heartbeat restarts in onResume.
        if (isSupportHidden) {
            if (tutkSession != null) {
                tutkSession.unregisterCallback(ioctrlListener);
            }
            if (camera != null) {
                yf.c_2.c().o(new CameraObjectEvent("camera", camera));
            }
            handler.removeCallbacksAndMessages(null);
        } else {
            if (tutkSession != null) {
                tutkSession.registerCallback(ioctrlListener);
            }
            if (swipeRecyclerView != null) {
                swipeRecyclerView.setSwipeItemMenuEnabled(permissionStatus==0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the queue here stops the heartbeat loop and any pending delete retries while
        // the fragment is paused.
        handler.removeCallbacksAndMessages(null);
        if (tutkSession!=null) {
            tutkSession.unregisterCallback(ioctrlListener);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.msgCancel) {
            // 退出编辑
            setEditMode(false);
        } else if (v.getId() == R.id.msgDelete) {
            // 获取选中的事件ID列表
            selectedEventIds = new ArrayList<>();
            for (int i = 0; i < filteredEvents.size(); i++) {
                if (timeLineAdapter.getCheckedMap().get(i)) {
                    selectedEventIds.add(filteredEvents.get(i).getEventId());
                }
            }
            // 删除事件
            if (!selectedEventIds.isEmpty()) {
                // 调用删除接口
                deleteEvents(deviceId, ScreenUtils.joinWithComma(selectedEventIds));
            }
        } else if (v.getId() == R.id.msgAllTv) {
            // 全选
            if (timeLineAdapter != null && !filteredEvents.isEmpty()) {
                // When the number of checked entries equals the number of events, the button
                // unchecks everything; otherwise it checks every row.
                if (timeLineAdapter.getCheckedMap().size() == filteredEvents.size()) {
                    deleteView.setTextColor(q0().getColor(R.color.pic_delete_red, null));
                    timeLineAdapter.setAllChecked(false);
                    selectAllView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            q0().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked
                                    , 0, null), null, null, null);
                } else  {
                    deleteView.setTextColor(q0().getColor(R.color.pic_delete_shadow_red, null));
                    timeLineAdapter.setAllChecked(true);
                    selectAllView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            q0().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked
                                    , 0, null), null, null, null);
                }
            }
        }
    }

    /**
     * Sends raw bytes as IO control 61441 on channel 0; nothing is sent before a session exists.
     */
    private void sendIoctrlBytes(byte[] data) {
        if (tutkSession != null) {
            tutkSession.sendIOCtrl(0, 61441, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tutkSession != null) {
            tutkSession.registerCallback(ioctrlListener);
        }
        // Starts the heartbeat loop that handler code 6 keeps going every 15 seconds.
        handler.sendEmptyMessage(6);

        if (getActivity() != null) {
            WatchTimeUtils.INSTANCE.fetchPermission(getActivity(),
                    deviceId,
                    userUid,
                    this::onWatchTimesChanged);
        }
    }

    /**
     * Watch-time callback: it stores the raw settings, the summary later used to filter events,
     * and the private-permission flag that turns that filtering on when it is 0.
     */
    private we.j_2 onWatchTimesChanged(
            String watchTimesSetting,
            String watchSummary,
            Integer enableFlag) {

        settingsString = watchTimesSetting;
        watchTimes = watchSummary;
        openPrivatePermission = enableFlag;

        return we.j_2.a;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void initData() {
        super.initData();
        // Events are first requested for today, formatted as yyyy-MM-dd, the same shape the
        // calendar selection builds.
        selectedDate = TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd"));
        userUid = String.valueOf(SpUtils.get(mActivity, "USERUID"));

        // Parses the stored settings string into the permission flag and the watch-time summary
        // via onPermissionLoaded.
        WatchTimeUtils.INSTANCE.parseWatchInfo(
                settingsString,
                this::onPermissionLoaded);
    }

    private we.j_2 onPermissionLoaded(Integer enableFlag, String summary) {
        openPrivatePermission = enableFlag;
        watchTimes = summary;
        return we.j_2.a;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getContentView() {
        // The host must be BabyPro2MainActivity; the cast fails for any other activity.
        mainActivity = (BabyPro2MainActivity) mActivity;
        typeNames = new String[]{MessageType.ALL.getEventType(mActivity), MessageType.BABY_CRYING.getEventType(mActivity),
                MessageType.OUT_OF_FENCE.getEventType(mActivity), MessageType.SLEEP_TRACKING.getEventType(mActivity),
                MessageType.FACE_BOLCK.getEventType(mActivity), MessageType.BABY_APPEARS.getEventType(mActivity)};
        // The inflated layout is kept and reused, so a second call finds the same views again
        // instead of inflating a new tree.
        if (rootView == null) {
            rootView = LayoutInflater.from(mActivity).inflate(R.layout.babypro2_fragment_message, null);
        }

        itemLayout = rootView.findViewById(R.id.itemLayout);
        msgTypeView = rootView.findViewById(R.id.msgType);
        msgTypeView.setText(typeNames[0]);
        dateTextView = rootView.findViewById(R.id.dateTxt);
        reviewView = rootView.findViewById(R.id.reviewTxt);

        bindMenuViews();

        msgTypeView.setOnClickListener(this::showTypePopup);
        dateTextView.setOnClickListener(this::toggleCalendar);
        reviewView.setOnClickListener(this::openPlayback);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerViewLayout = rootView.findViewById(R.id.recyclerViewLayout);
        timeLineRecyclerView = rootView.findViewById(R.id.timeLineRecyclerView);
        swipeRecyclerView = rootView.findViewById(R.id.visitorsRecyclerView);
        calendarView = rootView.findViewById(R.id.calendarView);
        calendarLayout = rootView.findViewById(R.id.calendarLayout);
        CalendarConstraintLayout view = rootView.findViewById(R.id.visitor_content);
        ConstraintLayout view1 = rootView.findViewById(R.id.cl_content);
        view.setBackgroundColor(mActivity.getResources().getColor(R.color.color_F7, null));
        view1.setBackgroundColor(mActivity.getResources().getColor(R.color.color_F7, null));
        // Permission values and the settings string come from the arguments set up by
        // createInstance; without arguments they keep their defaults.
        Bundle arguments = T();
        if (arguments != null) {
            permissionStatus = arguments.getInt("permissionStatus");
            babyVoicePermission = arguments.getInt("babyVoicePermission");
            settingsString = arguments.getString("settings");
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: setupRecyclerView computes itemWidth and dividerWidth, which
        // setupTimeLine then uses for its row size. linkScrollSync needs both lists configured.
        mainActivity.addTouchListener(touchListener);
        setupCalendar();
        setupRefreshLayout();
        setupRecyclerView();
        setupTimeLine();
        linkScrollSync(timeLineRecyclerView, swipeRecyclerView);
    }

    /**
     * The edit menu and the bottom radio group belong to the host activity's layout, not to this
     * fragment's view; they stay null if no activity is attached.
     */
    private void bindMenuViews() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            menuLayout = activity.findViewById(R.id.msgMenuLayout);
            selectAllView = activity.findViewById(R.id.msgAllTv);
            cancelView = activity.findViewById(R.id.msgCancel);
            deleteView = activity.findViewById(R.id.msgDelete);
            bottomRadioGroup = activity.findViewById(R.id.main_bottom_rg);
        }
    }

    /**
     * Applies a type chosen from the popup: it shows the label, turns it back into a MessageType
     * and re-filters from the top. If edit mode is on, it is re-applied so the timeline checkboxes
     * and select-all icon match the new list.
     */
    private we.j_2 onTypeSelected(Integer eventIndex) {
        msgTypeView.setText(typeNames[eventIndex]);
        popupView.v();
        messageType = findMessageType(msgTypeView.getText().toString().trim());

        refreshEventList(true);
        if (isEditMode) {
            setEditMode(true);
            updateSelectAllState();
        }
        return we.j_2.a;
    }

    private void showTypePopup(View v) {
        // The popup opens with the current label's index selected, or 0 when no label matches.
        int checkedPosition = 0;
        for (int i = 0; i < typeNames.length; i++) {
            if (msgTypeView.getText().toString().equals(typeNames[i])) {
                checkedPosition = i;
            }
        }
        if (popupView != null && popupView.H()) {
            popupView.v();
        } else {
            popupView = DevicePopupHelper.show(
                    mActivity,
                    itemLayout,
                    typeNames,
                    checkedPosition,
                    i -> onTypeSelected(i));
        }
    }

    private void toggleCalendar(View v) {
        if (calendarLayout.o()) {
            calendarLayout.u();
        } else {
            calendarLayout.i();
        }
    }

    /**
     * Playback opens only after these checks pass in order: the camera is online, the device is
     * not flagged as sleeping, the session and channel 0 are connected, and the SD state is "0".
     * When no basis info exists, only the online check applies.
     */
    private void openPlayback(View v) {
        if (camera != null &&
                camera.getOnlineStatus() != 1) {
            ToastUtil.show(mActivity, w0(R.string.baby_offline));
            return;
        }

        Baby2BasisInfoBean baseDeviceBean = BabyPro2Application.getBasisInfo();

        if (baseDeviceBean != null) {
            if (baseDeviceBean.getYSGN().equals("1")) {
                ToastUtil.show(mActivity, w0(R.string.baby_sleeping));
                return;
            }

            //摄像头是否在线
            boolean cameraOnline = tutkSession != null && tutkSession.isSessionConnected() && tutkSession.isChannelConnected(0);

            if (!cameraOnline) {
                ToastUtil.showDefault(mActivity, w0(R.string.camera_connet));
                return;
            }

            if (!"0".equals(baseDeviceBean.getSD_STATE())) {
                ToastUtil.showLong(mActivity, mActivity.getResources().getString(R.string.playback_no_sdcard));
                return;
            }
        }
        // The session listener is removed before the playback screen opens; onResume registers it
        // again.
        if (tutkSession != null) {
            tutkSession.unregisterCallback(ioctrlListener);
        }
        ActivityNavigator.startActivity(mainActivity, BabyPro2PlayBackActivity.class, null);
    }

    /**
     * Pull-to-refresh and load-more both reload the calendar marks; they differ only in whether
     * the event list restarts at page 1.
     */
    private void onRefreshEvents(m7.i_2 refreshLayout) {
        requestGreenPoints(deviceId);
        requestEvents(deviceId, selectedDate, true);
    }

    private void onLoadMoreEvents(m7.i_2 refreshLayout) {
        requestGreenPoints(deviceId);
        requestEvents(deviceId, selectedDate, false);
    }

    private void setupCalendar() {
        calendarView.setSelectSingleMode();
        calendarView.setOnMonthChangeListener((year, month) -> onMonthChanged(year, month));
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // Only user taps reload data. The month and day are zero-padded, so month 3 and
                // day 7 give "03" and "07" and the date becomes year-"03"-"07", matching the
                // yyyy-MM-dd form used in initData.
                if (isClick) {
                    selectedYear = calendar.getYear();
                    selectedMonth = calendar.getMonth();
                    selectedDay = calendar.getDay();
                    String newM = String.valueOf(selectedMonth);
                    newM = newM.length() == 1 ? "0" + newM : newM;
                    String newD = String.valueOf(selectedDay);
                    newD = newD.length() == 1 ? "0" + newD : newD;
                    dateTextView.setText(BabyPro2MessageFragment.this.getString(R.string.message_calendar_year_month,
                            String.valueOf(selectedYear), newM));
                    selectedDate = calendar.getYear() + "-" + newM + "-" + newD;

                    requestEvents(deviceId, selectedDate, true);
                    requestGreenPoints(deviceId);
                    // Edit mode is re-applied after a date change so the menu and checkbox state
                    // carry over to the new day's list.
                    if (isEditMode) {
                        setEditMode(true);
                        updateSelectAllState();
                    }
                }
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });

        // The header starts on the calendar's current month, padded the same way as a selected
        // month.
        selectedYear = calendarView.getCurYear();
        selectedMonth = calendarView.getCurMonth();
        selectedDay = calendarView.getCurDay();
        String newM = String.valueOf(selectedMonth);
        newM = newM.length() == 1 ? "0" + newM : newM;
        dateTextView.setText(getString(R.string.message_calendar_year_month,
                String.valueOf(selectedYear), newM));
        calendarView.m(selectedYear, selectedMonth, selectedDay);
    }

    private void setupRecyclerView() {
        // The swipe row width (80 dp) plus the gap (13 dp) gives the timeline row height, which
        // keeps the rows of the two lists aligned.
        itemWidth = q0().getDimensionPixelSize(R.dimen.dp_80);
        dividerWidth = q0().getDimensionPixelSize(R.dimen.dp_13);

        swipeRecyclerView.setSwipeItemMenuEnabled(permissionStatus==0);

        re.h_2 swipeMenuCreator = (leftMenu, rightMenu, position) -> createSwipeMenu(leftMenu, rightMenu, position);

        // Both adapters receive the same filteredEvents list, so a position means the same event
        // in either list.
        eventAdapter = new MessageEventAdapter(mActivity, filteredEvents, itemWidth);

        eventAdapter.setCommonOnItemClickListener((v, position, type) -> onEventItemClick(v, position, type));
        eventAdapter.setCommonOnLongItemClickListener(BabyPro2MessageFragment.this);

        swipeRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        swipeRecyclerView.setOnItemMenuClickListener((menu, adapterPosition) -> onItemMenuClick(menu, adapterPosition));
        swipeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ((SwipeRecyclerView) recyclerView).h();
            }
        });

        swipeRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int x = (int) e.getX();
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartX = x;
                }
                else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    // A move more than 10 pixels left of the touch-down point counts as a swipe
                    // toward the delete menu; long-click is switched off so the swipe cannot also
                    // start edit mode. The listener never intercepts, because it always returns
                    // false.
                    swipeDelta = x - touchStartX;
                    if (swipeDelta < -10) {
                        ((SwipeRecyclerView) rv).h();

                        eventAdapter.setCommonOnLongItemClickListener(null);
                    }
                }
                else if (e.getAction() == MotionEvent.ACTION_UP) {
                    // Long-click is restored through the handler after the finger lifts rather
                    // than inside this touch callback.
                    handler.sendEmptyMessage(5);
                }
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }
        });

        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(mActivity);
        recyclerLayoutManager.G2(RecyclerView.VERTICAL);
        swipeRecyclerView.setLayoutManager(recyclerLayoutManager);
        swipeRecyclerView.setItemAnimator(new DefaultItemAnimator());
        swipeRecyclerView.addItemDecoration(new SpaceItemDecoration(0, dividerWidth));
        swipeRecyclerView.setAdapter(eventAdapter);

        cancelView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
    }

    private void onEventItemClick(View view, int position, Object type) {
        // 防暴力点击
        if (ClickUtils.isFastClickSlow(view, true)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("eventTypeFilter", messageType.getEventTypeValue());
        // Event-specific extras are added only when the position is still inside the list; the
        // other extras are always sent.
        if (position < filteredEvents.size()) {
            bundle.putString("eventType", filteredEvents.get(position).getEventType());
            bundle.putString("eventName", filteredEvents.get(position).getEventName());
        }
        bundle.putString("eventTime", selectedDate);
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putInt("babyVoicePermission", babyVoicePermission);
        // The detail page number is derived from the position in groups of ten: position 23 gives
        // floor(2.3) + 1 = 3, and position 9 gives 1.
        bundle.putInt("pageNum", (int) Math.floor(position / 10f) + 1);
        bundle.putString("watchTimes", watchTimes);
        bundle.putInt("isOpenPrivatePermission", openPrivatePermission);
        ActivityNavigator.startActivity(mActivity, BabyPro2MessageDetailActivity.class, bundle);
        setEditMode(false);
    }

    private void onItemMenuClick(re.g_2 menuBridge, int adapterPosition) {
        // 先关闭菜单
        menuBridge.a();

        // The event's fields are read before deleteBabyEvent, whose success callback removes the
        // event from the list at this position.
        String deviceId = String.valueOf(filteredEvents.get(adapterPosition).getDeviceId());
        String eventIdStr = String.valueOf(filteredEvents.get(adapterPosition).getEventId());
        String eventName = String.valueOf(filteredEvents.get(adapterPosition).getEventName());
        deleteBabyEvent(deviceId, eventIdStr, adapterPosition);

        // Starts a chain of three video-delete commands: the first is sent at once, and each retry
        // follows 10 seconds after the previous one unless a type 6 or 7 device reply cancels it.
        scheduleDeleteVideo(eventName, 3, true);
    }

    /**
     * Every row gets one right-side menu item with the delete icon, sized from 60 dp converted to
     * pixels; the row's view type is ignored.
     */
    private void createSwipeMenu(re.f_2 leftMenu, re.f_2 rightMenu, int viewType) {
        rightMenu.a(new re.i_2(mActivity).o(
                q0().getDrawableForDensity(R.drawable.delete_device, 0, null)
        ).t(ScreenUtils.dpToPx(mActivity, 60F)));
    }

    private void setupRefreshLayout() {
        refreshLayout.S(onRefreshListener);
        refreshLayout.M(true);
        refreshLayout.R(onLoadMoreListener);
    }

    private void setupTimeLine() {
        timeLineAdapter = new TimeLineAdapter(mActivity, filteredEvents, itemWidth + dividerWidth);
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(mActivity);
        recyclerLayoutManager.G2(RecyclerView.VERTICAL);
        timeLineRecyclerView.setLayoutManager(recyclerLayoutManager);
        timeLineRecyclerView.setItemAnimator(new DefaultItemAnimator());
        timeLineRecyclerView.setAdapter(timeLineAdapter);
        timeLineAdapter.setOnCheckChangedListener(BabyPro2MessageFragment.this);
    }

    /**
     * Changing the shown month only updates the header text; no events are loaded until a day is
     * tapped.
     */
    private void onMonthChanged(int year, int month) {
        selectedYear = year;
        selectedMonth = month;

        String newM = String.valueOf(selectedMonth);
        newM = newM.length() == 1 ? "0" + newM : newM;
        dateTextView.setText(mActivity.getString(R.string.message_calendar_year_month,
                String.valueOf(selectedYear), newM));
    }

    /**
     * Resets the tick count and releases both timer objects; startPolling can start again only
     * once both are null.
     */
    private void stopPolling() {
        pollCount = 0;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (pollTimerTask != null) {
            pollTimerTask.cancel();
            pollTimerTask = null;
        }
    }

    /**
     * Hit-tests a point against the view's on-screen rectangle, edges included. A view at (0, 200)
     * measuring 100 by 300 accepts x from 0 to 100 and y from 200 to 500. A null view never
     * matches.
     */
    private boolean isTouchInView(View view, float touchX, float touchY) {
        if (view == null) {
            return false;
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int viewStartX = location[0];
        int viewStartY = location[1];
        int viewEndX = viewStartX + view.getMeasuredWidth();
        int viewEndY = viewStartY + view.getMeasuredHeight();

        return touchX >= viewStartX && touchX <= viewEndX &&
                touchY >= viewStartY && touchY <= viewEndY;
    }

    @Override
    public void v1() {
        super.v1();

        if (!yf.c_2.c().j(this)) {
            yf.c_2.c().q(this);
        }
    }

    @Override
    public void w1() {
        super.w1();
        yf.c_2.c().r();

        if (yf.c_2.c().j(this)) {
            yf.c_2.c().u(this);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateSelectAllState() {
        if (timeLineAdapter.getCheckedMap().size() > 0) {
            if (timeLineAdapter.getCheckedMap().size() == filteredEvents.size()) {
                selectAllView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        q0().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked
                                , 0, null), null, null, null);
            } else {
                selectAllView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        q0().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked
                                , 0, null), null, null, null);
            }
            deleteView.setTextColor(q0().getColor(R.color.pic_delete_red, null));
        } else {
            selectAllView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    q0().getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked
                            , 0, null), null, null, null);
            deleteView.setTextColor(q0().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    /**
     * Switches edit mode on or off. Turning it on shows the host's edit menu, hides the bottom
     * tabs, shows the timeline checkboxes and disables swiping. Turning it off reverses these, and
     * swiping comes back only when permissionStatus is 0. editModeActive and isEditMode are always
     * set together.
     */
    private void setEditMode(boolean isEdit) {
        if (isEdit) {
            editModeActive = true;
            isEditMode = true;
            menuLayout.setVisibility(View.VISIBLE);
            bottomRadioGroup.setVisibility(View.GONE);
            timeLineAdapter.setEditMode(true);
            swipeRecyclerView.setSwipeItemMenuEnabled(false);
            refreshLayout.P(false);
        } else {
            editModeActive = false;
            isEditMode = false;
            menuLayout.setVisibility(View.GONE);
            bottomRadioGroup.setVisibility(View.VISIBLE);
            timeLineAdapter.setEditMode(false);
            refreshLayout.P(true);
            swipeRecyclerView.setSwipeItemMenuEnabled(permissionStatus==0);
        }

        swipeRecyclerView.h();

        // The delete colour follows the current selection whichever mode was chosen.
        if (timeLineAdapter.getCheckedMap().size() > 0) {
            deleteView.setTextColor(q0().getColor(R.color.pic_delete_red, null));
        } else {
            deleteView.setTextColor(q0().getColor(R.color.pic_delete_shadow_red, null));
        }
    }

    /**
     * Starts a one-second tick that posts code 4 to the main handler from the timer's own thread;
     * a call while a timer already exists does nothing.
     */
    private void startPolling() {
        if (pollTimer != null || pollTimerTask != null) {
            return;
        }
        pollTimer = new Timer();
        pollTimerTask = new TimerTask() {

            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 4;
                handler.sendMessage(msg);
            }
        };
        pollTimer.scheduleAtFixedRate(pollTimerTask, 1000L, 1000L);
    }

    @yf.l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivePushMsgCameraObject(PushCameraEvent deviceObjectEvent) {
        // An existing application-wide session and camera are reused; only when none exists is a
        // new session created and stored for the whole app.
        if (deviceObjectEvent.getObject() instanceof MyCamera) {
            if (BabyPro2Application.getIotcSession() == null) {
                camera = (MyCamera) deviceObjectEvent.getObject();
                tutkSession = new IotcSession();
                BabyPro2Application.setIotcSession(tutkSession, camera);
            } else {
                camera = BabyPro2Application.getCamera();
                tutkSession = BabyPro2Application.getIotcSession();
            }
            deviceId = camera.getDeviceId();
            // A new connection is tried only when the session or channel 0 is down and the stored
            // "registTutk" preference is true. It connects, starts channel 0 and the stream, sends
            // request 810, and sends a check-online message one second later.
            if (!tutkSession.isSessionConnected() || !tutkSession.isChannelConnected(0)) {
                if (SpUtils.getBoolean(mActivity, "registTutk")) {
                    IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                    tutkSession.registerCallback(ioctrlListener);
                    tutkSession.connect(camera.getUid(), camera.getAccount(), camera.getPassword());
                    tutkSession.start(0);
                    tutkSession.startStream(0, false, false,
                            false);
                    tutkSession.sendIOCtrl(0, 810,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
                    handler.postDelayed(() -> sendCheckOnlineRequest(), 1000L);
                }
            }
        }
        yf.c_2.c().s(deviceObjectEvent);
        // After a push camera object arrives, the review button state is refreshed half a second
        // later.
        handler.sendEmptyMessageDelayed(0, 500L);
    }

    /**
     * Sends the text "CHECK_ONLINE" as IO control 800, passed through encryptIfEnabled with the
     * camera's IP address.
     */
    private void sendCheckOnlineRequest() {
        String message = EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true);
        byte[] data = message.getBytes();
        tutkSession.sendIOCtrl(0, 800, data);
    }

    @yf.l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveCameraObject(CameraStatusEvent deviceObjectEvent) {
        if (deviceObjectEvent.getObject() instanceof MyCamera) {
            // Only the first camera object is adopted, together with the application's session.
            // Later events only restart polling when the connection is down; each path ends by
            // refreshing the review button.
            if (camera == null && deviceObjectEvent.getObject() != null) {
                camera = (MyCamera) deviceObjectEvent.getObject();
                tutkSession = BabyPro2Application.getIotcSession();
                tutkSession.registerCallback(ioctrlListener);
                deviceId = camera.getDeviceId();
                swipeRecyclerView.setSwipeItemMenuEnabled(permissionStatus==0);
                if (!tutkSession.isSessionConnected() || !tutkSession.isChannelConnected(0)) {
                    startPolling();
                }
                handler.sendEmptyMessageDelayed(0, 200L);
            } else {
                if (!tutkSession.isSessionConnected() || !tutkSession.isChannelConnected(0)) {
                    startPolling();
                }
            }
        }
        handler.sendEmptyMessageDelayed(0, 200L);
        yf.c_2.c().s(deviceObjectEvent);
    }

    /**
     * Builds the fragment with the arguments that getContentView reads back into permissionStatus,
     * babyVoicePermission and settingsString.
     */
    public static BabyPro2MessageFragment createInstance(int permissionStatus, int babyVoicePermission, String settings) {
        BabyPro2MessageFragment fragment = new BabyPro2MessageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putInt("babyVoicePermission", babyVoicePermission);
        bundle.putString("settings", settings);
        fragment.g2(bundle);
        return fragment;
    }

    /**
     * Sends the text "HEART_TUTK" as IO control 800 after encryptIfEnabled; it is skipped while no
     * session exists.
     */
    private void sendTutkHeartbeat() {
        if (tutkSession != null) {
            String message = EncryptUtils.INSTANCE.encryptIfEnabled("HEART_TUTK", camera.getIpAddress(), true);
            byte[] data = message.getBytes();
            tutkSession.sendIOCtrl(0, 800, data);
        }
    }
}
