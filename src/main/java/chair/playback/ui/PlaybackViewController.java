/*
 * Drives the playback screen's overlay views for an activity: the date picker bar with its
 * calendar popup, the loading ring, the status panel and two record summary rows that open a
 * record list popup. Views are handed in through the three init methods, which must run before the
 * setters that touch them: initDatePicker before setDateString, initLoadingViews before setStatus,
 * and initItemViews plus setRecords before showItem. setStatus maps playback states onto the ring
 * and the status panel. A java.util.Timer ticks on its own thread and posts messages to a
 * main-looper Handler, so every view change happens on the main thread. Date picks and reconnect
 * taps go back through PlaybackCallback, and list picks go to the activity's selectPage.
 */
package chair.playback.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.calendar.CalendarPopupManager;
import playback.popup.CalendarSelectListener;
import app.chair.PlaybackTimeUtils;

import popup.PopupConfig;

import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.haibin.calendarview.Calendar;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.chair.R;
import com.bridarex.chair.activity.ChairPlaybackActivityV2;
import com.bridarex.chair.bean.ChairPlaybackVideoBean;
import com.bridarex.chair.widget.playback.PlaybackStatus;
import com.bridarex.chair.widget.videoline.EventType;
import com.bridarex.chair.widget.videoline.VideoLineDateUtils;
import com.bridarex.chair.widget.xpopup.ChairPlaybackPlayerListPopupView;

import com.lxj.xpopup.interfaces.SimpleCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import listener.OnItemClickListener;

public class PlaybackViewController {
    private final String tag = getClass().getSimpleName();
    private final Context context;
    private final ChairPlaybackActivityV2 activity;
    private PlaybackCallback callback;

    private RelativeLayout itemContainer;

    private ConstraintLayout firstItemLayout;
    private TextView firstItemNo;
    private ImageView firstItemCover;
    private TextView firstItemName;
    private TextView firstItemTime;
    private ImageView firstItemArrow;

    private ConstraintLayout secondItemLayout;
    private TextView secondItemNo;
    private ImageView secondItemCover;
    private TextView secondItemName;
    private TextView secondItemTime;
    private ImageView secondItemArrow;

    private RelativeLayout loadingLayout;
    private CricleProgressBarTextView loadingProgress;
    private ConstraintLayout statusLayout;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView reconnectText;
    /**
     * Timer and task live only while the ring runs; both are discarded on stop and rebuilt on each
     * start.
     */
    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * Ring value from 0 upward, reset to 0 whenever the timer stops.
     */
    private int progress;
    /**
     * True between a start in setLoading and the next stop. A further setLoading(true) call while
     * this is set restarts the ring.
     */
    private boolean loading;

    /**
     * Last status passed to setStatus; a repeat of the same value is ignored there.
     */
    private PlaybackStatus status;

    private RelativeLayout popupBackgroundLayout;
    private LinearLayout dateLayout;
    private ImageView dateArrow;
    private TextView dateText;
    private List<ChairPlaybackVideoBean.RecordsBean> records;
    /**
     * Year, month and day as three ints, the form setSelectedDate and the calendar popup use.
     */
    private int[] selectedDate;
    private String dateString = "";
    /**
     * Passed unchanged to the calendar popup on each loadRecords call.
     */
    private List<String> filterList = new ArrayList<>();
    /**
     * Record index shown in the item rows; the list popup opens with this entry selected.
     */
    private int selectedIndex = 0;
    /**
     * Only the most recent list popup is kept, so onArrowClick can tell whether one is showing.
     */
    private BasePopupView playerListPopup;

    // Advances the loading progress by one step on each timer tick (message 8)
    @SuppressLint("HandlerLeak")
    private final Handler progressHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 8)  {
                int newProgress = progress + 1;
                progress = newProgress;
                // The displayed value stops at 99 even though the counter keeps rising, so the
                // ring never reads full before loading ends; at one tick per 50 ms it reaches 99
                // after about 4.95 seconds.
                if (newProgress < 100) {
                    loadingProgress.setProgressNum(progress);
                }
            }
            return true;
        }
    });

    public PlaybackViewController(Context context, ChairPlaybackActivityV2 activity, PlaybackCallback callback) {
        this.context = context;
        this.activity = activity;
        this.callback = callback;
    }

    public void setFilterList(List<String> filterList) {
        this.filterList = filterList;
    }

    /**
     * The string must split on "-" into three numeric parts; it is parsed and then reformatted, so
     * unpadded parts come back zero-padded in dateString.
     */
    public void setDateString(String dateString) {
        this.dateString = dateString;
        setSelectedDate(parseDateString(dateString));
    }

    /**
     * dateText must already be set by initDatePicker, or the setText call fails.
     */
    private void setSelectedDate(int[] date) {
        selectedDate = date;
        dateString = formatDate(date);
        dateText.setText(dateString);
    }

    public void setRecords(List<ChairPlaybackVideoBean.RecordsBean> records) {
        this.records = records;
    }

    /**
     * Hands the current selection, filter list and both listeners to the shared calendar manager,
     * then calls dismissPopup on the instance showCalendar returns.
     */
    public void loadRecords() {
        CalendarPopupManager.getInstance(context)
                .showCalendar(dateLayout, selectedDate, filterList, calendarListener, popupListener)
                .dismissPopup();
    }

    private final CalendarSelectListener calendarListener = new CalendarSelectListener() {
        @Override
        public void onCalendarSelected(Calendar date, boolean isClick) {
            // Only a click counts as a choice; other selection events leave the date and callback
            // alone. The manager is reset before the new date is stored and the owner is notified
            // with the same array.
            if (isClick) {
                CalendarPopupManager.getInstance(context).reset();
                new StringBuilder().append("已选择日期：").append(dateString);
                int[] nextDate = new int[]{date.getYear(), date.getMonth(), date.getDay()};
                setSelectedDate(nextDate);
                PlaybackCallback currentCallback = callback;
                if (currentCallback != null) {
                    currentCallback.onDateSelected(nextDate);
                }
            }
        }

        // Month paging changes nothing here.
        @Override
        public void onMonthChanged(int[] date) {
        }
    };

    /**
     * Keeps the date bar in step with the calendar popup: dark background and up arrow while it is
     * open, and the bar made unclickable so it cannot be opened a second time.
     */
    private final SimpleCallback popupListener = new SimpleCallback() {
        @Override
        public void onShow(BasePopupView popupView) {
            super.onShow(popupView);
            popupBackgroundLayout.setBackgroundColor(context.getResources().getColor(R.color.basis_black));
            dateArrow.setImageResource(R.drawable.arrow_up);
            dateLayout.setClickable(false);
        }

        @Override
        public void onDismiss(BasePopupView popupView) {
            super.onDismiss(popupView);
            popupBackgroundLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            dateArrow.setImageResource(R.drawable.arrow_down);
            dateLayout.setClickable(true);
        }

        @Override
        public void beforeShow(BasePopupView popupView) {
            // Darkening here as well as in onShow sets the background before the popup appears.
            super.beforeShow(popupView);
            popupBackgroundLayout.setBackgroundColor(context.getResources().getColor(R.color.basis_black));
        }
    };

    /**
     * A record with an empty thumbnail leaves the previous cover in place. The counter shows a
     * 1-based position with the number larger than the total: index 2 of 5 records reads "3/5",
     * with "3" at 14 sp and "/5" at 10 sp.
     */
    private void bindFirstItem(int index, int size, ChairPlaybackVideoBean.RecordsBean record) {
        if (!TextUtils.isEmpty(record.getThumbnail())) {
            String thumbnail = OssUtils.getPresignedUrl(record.getThumbnail());
            GlideImageLoader.loadImageSafely(activity, thumbnail, firstItemCover, R.drawable.bg_big_chair_square);
        }
        SpanUtils.with(firstItemNo)
                .append(String.valueOf(index + 1))
                .setFontSize(14, true)
                .setForegroundColor(context.getResources().getColor(R.color.white))
                .append("/" + size)
                .setFontSize(10, true)
                .setForegroundColor(context.getResources().getColor(R.color.white))
                .create();
        firstItemName.setText(EventType.convertType(record.getTitle()).getEventTypeStr(context));
        String timeText = PlaybackTimeUtils.formatRecordRange(record);
        firstItemTime.setText(timeText);
        firstItemArrow.setImageResource(R.drawable.chair_playback_list_arrow_up);
        firstItemArrow.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the second row from the same record as the first; it differs only in forcing white
     * time text and using the small up arrow.
     */
    private void bindSecondItem(int index, int size, ChairPlaybackVideoBean.RecordsBean record) {
        if (!TextUtils.isEmpty(record.getThumbnail())) {
            String thumbnail = OssUtils.getPresignedUrl(record.getThumbnail());
            GlideImageLoader.loadImageSafely(activity, thumbnail, secondItemCover, R.drawable.bg_big_chair_square);
        }
        SpanUtils.with(secondItemNo)
                .append(String.valueOf(index + 1))
                .setFontSize(14, true)
                .setForegroundColor(context.getResources().getColor(R.color.white))
                .append("/" + size)
                .setFontSize(10, true)
                .setForegroundColor(context.getResources().getColor(R.color.white))
                .create();
        secondItemName.setText(EventType.convertType(record.getTitle()).getEventTypeStr(context));
        String timeText = PlaybackTimeUtils.formatRecordRange(record);
        secondItemTime.setText(timeText);
        secondItemTime.setTextColor(context.getResources().getColor(R.color.white));
        secondItemArrow.setImageResource(R.drawable.chair_playback_list_arrow_up_small);
        secondItemArrow.setVisibility(View.VISIBLE);
    }

    private void setLoading(boolean isLoading) {
        // A call with false stops the ring; a call with true while already loading restarts it.
        // Both Timer and TimerTask are dropped, because a cancelled Timer cannot be reused and a
        // TimerTask can be scheduled only once.
        if (!isLoading) {
            loading = false;
            loadingLayout.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (progressTask != null) {
                progressTask.cancel();
                progressTask = null;
            }
            progress = 0;
            return;
        }

        // stopProgressTimer resets progress to 0 and nulls the timer and task, so the checks below
        // always build fresh ones.
        loading = true;
        stopProgressTimer();
        loadingLayout.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        loadingProgress.setMaxNum(100);
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 8;
                    progressHandler.sendMessage(message);
                }
            };
        }
        if (progressTimer != null) {
            // First tick fires at once and then every 50 ms on the timer thread; each tick only
            // posts message 8, and the handler on the main looper updates the ring.
            progressTimer.schedule(progressTask, 0, 50);
        }
    }

    /**
     * Toggles the record list: a showing popup is closed, and any other state builds a new popup
     * opened at selectedIndex.
     */
    private void onArrowClick() {
        BasePopupView popupView = playerListPopup;
        // If a popup exists and is showing, it is dismissed and no new one is built.
        // Otherwise a new popup opens with the current selectedIndex.
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
            return;
        }

        playerListPopup = createPlayerListPopup(
                context,
                records,
                selectedIndex,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, int position, Object item) {
                        // A list pick closes the popup before the activity switches to the chosen
                        // record.
                        playerListPopup.dismiss();
                        activity.selectPage(position);
                    }
                },
                new SimpleCallback() {
                    @Override
                    public void onShow(BasePopupView popupView) {
                        super.onShow(popupView);
                        updateStatusBar(false);
                    }

                    @Override
                    public void onDismiss(BasePopupView popupView) {
                        super.onDismiss(popupView);
                        updateStatusBar(true);
                    }

                    @Override
                    public void beforeShow(BasePopupView popupView) {
                        super.beforeShow(popupView);
                        updateStatusBar(false);
                    }
                });
    }

    /**
     * Because the popup is destroyed on dismiss, each opening builds a fresh view from the current
     * records. Its height is capped at 60% of the app screen height, e.g. 2000 px gives at most
     * 1200 px, and drag to close is off.
     */
    private BasePopupView createPlayerListPopup(Context context,
            List<ChairPlaybackVideoBean.RecordsBean> records,
            int selectedIndex,
            OnItemClickListener listener,
            SimpleCallback popupStateListener) {
        ChairPlaybackPlayerListPopupView view = new ChairPlaybackPlayerListPopupView(context, records, selectedIndex, listener);
        // Popup height is limited to 60% of the screen
        return new PopupConfig.PopupBuilder(context)
                .destroyOnDismiss(true)
                .shadowBackground(true)
                .enableDrag(false)
                .maxHeight((int)(ScreenUtils.getAppScreenHeight() * 0.6))
                .setPopupCallback(popupStateListener)
                .asCustom(view)
                .show();
    }

    /**
     * Stops ticking without touching visibility or the loading flag; messages already queued can
     * still arrive afterwards.
     */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        progress = 0;
    }

    /**
     * Both branches keep a black status bar with light text and light navigation icons; only the
     * navigation bar colour differs between the open and closed states.
     */
    private void updateStatusBar(boolean isOpen) {
        if (isOpen) {
            ImmersionBar.with(activity)
                    .statusBarColor(R.color.basis_black)
                    .statusBarDarkFont(false)
                    .navigationBarColor(R.color.chair_playback_seekbar_bg)
                    .navigationBarDarkIcon(false)
                    .init();
            return;
        }
        ImmersionBar.with(activity)
                .statusBarColor(R.color.basis_black)
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.basis_black)
                .navigationBarDarkIcon(false)
                .init();
    }

    /**
     * Messages are removed after the timer stops, so no tick posted earlier can reach the ring
     * once this returns.
     */
    public void release() {
        CalendarPopupManager.getInstance(context).reset();
        stopProgressTimer();
        progressHandler.removeMessages(8);
    }

    public PlaybackStatus getStatus() {
        return status;
    }

    /**
     * Reads the first three "-" separated parts as year, month and day and ignores any extras.
     * Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException.
     */
    private int[] parseDateString(String date) {
        String[] dateInfo = date.split("-");
        return new int[]{
                Integer.parseInt(dateInfo[0]),
                Integer.parseInt(dateInfo[1]),
                Integer.parseInt(dateInfo[2])
        };
    }

    /**
     * Returns an empty string unless given exactly three values. Month and day get one leading
     * zero when single-digit: month 3 and day 12 give "03" and "12".
     */
    private String formatDate(int[] date) {
        if (date == null || date.length != 3) {
            return "";
        }

        int year = date[0];
        int month = date[1];
        int day = date[2];

        String monthStr = String.valueOf(month);
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }

        String dayStr = String.valueOf(day);
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }

        return year + "-" + monthStr + "-" + dayStr;
    }

    /**
     * Stores the date bar views and selects the current date from VideoLineDateUtils, whose string
     * has to match the form parseDateString expects.
     */
    public void initDatePicker(RelativeLayout popupBgLayout,
                                LinearLayout popupDateLayout,
                                ImageView popupDateArrow,
                                TextView popupDateText) {
        popupBackgroundLayout = popupBgLayout;
        dateLayout = popupDateLayout;
        dateArrow = popupDateArrow;
        dateText = popupDateText;
        dateString = VideoLineDateUtils.getNowTimePhone();
        setSelectedDate(parseDateString(dateString));
    }

    /**
     * The loading ring and the status icon, text and reconnect link are looked up by id inside the
     * two given layouts.
     */
    public void initLoadingViews(RelativeLayout loadingLayoutView, ConstraintLayout statusLayoutView) {
        loadingLayout = loadingLayoutView;
        loadingProgress = (CricleProgressBarTextView) loadingLayout.findViewById(R.id.proLoadingView);
        statusLayout = statusLayoutView;
        statusIcon = (ImageView) statusLayout.findViewById(R.id.viewStatusIv);
        statusText = (TextView) statusLayout.findViewById(R.id.viewStatusTv);
        reconnectText = (TextView) statusLayout.findViewById(R.id.reconnectTv);
        // The underline bit is ORed into the existing paint flags so the link keeps its other
        // flags.
        reconnectText.getPaint().setFlags(reconnectText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        reconnectText.getPaint().setAntiAlias(true);
        reconnectText.setOnClickListener(this::onReconnectClick);
    }

    /**
     * Both rows are bound from one layout id set, and the arrow on either row toggles the same
     * list popup.
     */
    public void initItemViews(RelativeLayout itemContainerView,
                              ConstraintLayout firstLayout,
                              ConstraintLayout secondLayout) {
        itemContainer = itemContainerView;
        firstItemLayout = firstLayout;
        firstItemNo = (TextView) firstItemLayout.findViewById(R.id.video_no);
        firstItemCover = (ImageView) firstItemLayout.findViewById(R.id.video_cover);
        firstItemName = (TextView) firstItemLayout.findViewById(R.id.video_name);
        firstItemTime = (TextView) firstItemLayout.findViewById(R.id.video_time);
        firstItemArrow = (ImageView) firstItemLayout.findViewById(R.id.video_arrow);
        firstItemArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onArrowClick();
            }
        });

        firstItemLayout.setBackgroundColor(context.getResources().getColor(R.color.chair_playback_seekbar_bg));
        secondItemLayout = secondLayout;
        secondItemNo = (TextView) secondItemLayout.findViewById(R.id.video_no);
        secondItemCover = (ImageView) secondItemLayout.findViewById(R.id.video_cover);
        secondItemName = (TextView) secondItemLayout.findViewById(R.id.video_name);
        secondItemTime = (TextView) secondItemLayout.findViewById(R.id.video_time);
        secondItemArrow = (ImageView) secondItemLayout.findViewById(R.id.video_arrow);
        secondItemArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onArrowClick();
            }
        });

        secondItemLayout.setBackgroundResource(R.drawable.chair_playback_seekbar_bg_shape);
    }

    /**
     * Taps that come too close together on the reconnect link are dropped before the owner hears
     * of them.
     */
    private void onReconnectClick(View view) {
        if (ClickUtils.isFastClick(reconnectText)) {
            return;
        }
        PlaybackCallback currentCallback = callback;
        if (currentCallback != null) {
            currentCallback.onReconnectClick();
        }
    }

    public void setStatus(PlaybackStatus playbackStatus) {
        // Because equal statuses return here, a second FLAG_LOADING in a row does not restart the
        // ring.
        if (status == playbackStatus) {
            return;
        }
        status = playbackStatus;
        // Both loading states start the ring, success and pause hide it, and first success leaves
        // it unchanged.
        if (PlaybackStatus.FLAG_LOADING == playbackStatus) {
            setLoading(true);
        } else if (PlaybackStatus.FLAG_LOADING_BY_DRAG == playbackStatus) {
            setLoading(true);
        } else if (PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS == playbackStatus) {
            // Loading indicator is left unchanged
        } else if (PlaybackStatus.FLAG_SUCCESSFUL == playbackStatus) {
            setLoading(false);
        } else if (PlaybackStatus.FLAG_PAUSE == playbackStatus) {
            setLoading(false);
        }

        // Each state below hides the ring and shows the status panel with its own icon and text,
        // then returns. Only FLAG_DISCONNECTED shows the reconnect link.
        if (PlaybackStatus.FLAG_NO_RECORDS == playbackStatus) {
            setLoading(false);
            statusIcon.setImageResource(R.drawable.device_no_records);
            statusText.setText(context.getResources().getString(R.string.playback_no_records));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.GONE);
            return;
        }
        if (PlaybackStatus.FLAG_NO_SD_CARD == playbackStatus) {
            setLoading(false);
            statusIcon.setImageResource(R.drawable.device_no_sdcard);
            statusText.setText(context.getResources().getString(R.string.playback_no_sdcard));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.GONE);
            return;
        }
        if (PlaybackStatus.FLAG_OFFLINE == playbackStatus) {
            setLoading(false);
            statusIcon.setImageResource(R.drawable.device_offline);
            statusText.setText(context.getResources().getString(R.string.baby_offline));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.GONE);
            return;
        }
        if (PlaybackStatus.FLAG_DISCONNECTED == playbackStatus) {
            setLoading(false);
            statusIcon.setImageResource(R.drawable.device_disconnect);
            statusText.setText(context.getResources().getString(R.string.playback_device_disconnect));
            reconnectText.setText(context.getResources().getString(R.string.playback_device_reconnect));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.VISIBLE);
            return;
        }
        if (PlaybackStatus.FLAG_RECORDING == playbackStatus) {
            setLoading(false);
            statusIcon.setImageResource(R.drawable.camera_video_processing);
            statusText.setText(context.getResources().getString(R.string.baby_video_processing));
            reconnectText.setText(context.getResources().getString(R.string.playback_device_reconnect));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * records must already be set and index within range, or get throws. selectedIndex is stored
     * first so a list popup opened later starts at this record.
     */
    public void showItem(int index) {
        itemContainer.setVisibility(View.VISIBLE);
        selectedIndex = index;
        int size = records.size();
        ChairPlaybackVideoBean.RecordsBean record = records.get(index);
        bindFirstItem(index, size, record);
        bindSecondItem(index, size, record);
    }
}
