/*
 * Shows a device's meal report: a month calendar marking days that have data, weekly duration and
 * count charts, today's longest and average meal durations, and a list of meal times. initData
 * reads the camera, device id and permission settings from the launch bundle written by start,
 * then requests the meal report and the calendar's marked dates. The same two requests run again
 * on pull-to-refresh and as the calendar moves. clickTime, mealDayTime and reqTimeYearMonth hold
 * the request values between these calls. Replies come back through JsonCallback, where code 1
 * means success and 500713 sends the user to login.
 */
package com.bridarex.chair.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairVisitorEventsDateBean;
import com.bridarex.chair.bean.ChairMealReportBean;
import com.bridarex.chair.widget.ChairAverageMealBar;
import com.bridarex.chair.widget.ChairBarChart;
import com.bridarex.chair.widget.ChairLineChart;
import com.bridarex.chair.widget.calendar2.ChairCalendar;
import com.bridarex.chair.widget.calendar2.ChairCalendarView;

import app.chair.adapter.MealTimeAdapter;
import app.chart.ChartDataHelper;
import app.config.ServerConfig;
import ui.common.SpacingItemDecoration;
import app.reminder.KeyValueSlot;
import org.greenrobot.eventbus.EventBus;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Views are bound in initView, and the data come from two signed POST requests; the title's left
 * button and the system back key both end in onBackPressed.
 */
public class ChairReportActivity extends BaseActivity2 implements TitleLayout.OnLeftViewClickListener {

    /**
     * Permission flags parsed from the settings JSON in parsePermission; they stay 0 when
     * permissionStatus is 0 or settings is empty.
     */
    public int realVideo;
    public int marvellous;
    public RelativeLayout timeShrinkLayout;
    public RelativeLayout timeExpansionLayout;
    public ImageView expansionIcon;

    public RecyclerView mealTimeList;
    public MealTimeAdapter mealTimeAdapter;
    /**
     * Meal times after the first one; initMealTimeList gives this list to the adapter, and
     * updateMealTimeView replaces it with a sub-list view of the server's list.
     */
    public List<ChairMealReportBean.DataBean.MealTimeBean> mealTimeBeans = new ArrayList<>();
    public String settings;
    public int permissionStatus;
    public ImageView lookBabyIcon;
    public ImageView playbackIcon;
    public TextView startHourView;
    public TextView startMinuteView;
    public TextView endHourView;
    public TextView endMinuteView;
    public TextView todayMealCountView;
    public TextView todayMealTimeView;

    public ChairCalendarView calendarView;
    public TextView monthView;
    public TextView yearView;

    public ChairBarChart barChart;
    public ChairLineChart lineChart;
    public ChairAverageMealBar averageMealBar;
    public SmartRefreshLayout refreshLayout;

    /**
     * Request state shared by the calendar listener, onRefresh and initData: clickTime is the last
     * tapped day (yyyy-MM-dd), mealDayTime the day of the calendar's current page, and
     * reqTimeYearMonth one yyyy-MM or two joined by a comma. All start empty.
     */
    public String clickTime = "";
    public String mealDayTime = "";
    public String reqTimeYearMonth = "";
    public String deviceId = "";
    public MyCamera camera;
    /**
     * Last known calendar position; onCalendarSelected builds clickTime from year, month and day,
     * and onMonthChanged writes year and month into the labels.
     */
    public int year;
    public int month;
    public int day;

    @Override
    public int getLayoutId() {
        return R.layout.chair_activity_report;
    }

    @Override
    public void initData() {
        super.initData();

        // These keys match the ones written by start.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            camera = bundle.getParcelable("camera");
            deviceId = bundle.getString("deviceId");
            permissionStatus = bundle.getInt("permissionStatus");
            settings = bundle.getString("settings");
            parsePermission(permissionStatus, settings, camera.getDeviceVersion());
        }

        // Uses the stored day pair only when both are set; otherwise it sends today's date from
        // ScreenUtils and today formatted as yyyy-MM-dd.
        if (!TextUtils.isEmpty(clickTime) && !TextUtils.isEmpty(mealDayTime)) {
            loadMealReport(clickTime, mealDayTime);
        } else {
            loadMealReport(ScreenUtils.getTodayDate(), TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy-MM-dd")));
        }

        // Same fallback for the month range: the current year-month when none has been chosen yet.
        if (!TextUtils.isEmpty(reqTimeYearMonth)) {
            loadDatePoints(reqTimeYearMonth);
        } else {
            loadDatePoints(ScreenUtils.getCurrentYearMonth());
        }
    }

    /**
     * Reads realVideo and marvellous only when permissionStatus is non-zero and settings is
     * non-empty; a null parse result leaves both fields unchanged.
     */
    private void parsePermission(int permissionStatus, String settings, String deviceVersion) {
        if (permissionStatus != 0 && !TextUtils.isEmpty(settings)) {
            Gson gson = new Gson();
            SetPermissionBean setPermissionBean = gson.fromJson(this.settings, SetPermissionBean.class);
            if (setPermissionBean != null) {
                realVideo = setPermissionBean.getRealVideo();
                marvellous = setPermissionBean.getMarvellous();
            }
        }
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        // Transparent status bar with dark icons over a white navigation bar with dark icons.
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true)
                .init();
    }


    @Override
    public void initView() {
        super.initView();

        TitleLayout titleLayout = findViewById(R.id.titleLayout);
        titleLayout.setOnLeftViewClickListener(this);

        refreshLayout = findViewById(R.id.refreshLayout);

        monthView = findViewById(R.id.report_month);
        yearView = findViewById(R.id.report_year);
        timeShrinkLayout = findViewById(R.id.time_shrink_layout);
        timeExpansionLayout = findViewById(R.id.time_expansion_layout);
        expansionIcon = findViewById(R.id.expansionIv);
        mealTimeList = findViewById(R.id.rv_meal_time);
        barChart = findViewById(R.id.chairBarChart);
        lineChart = findViewById(R.id.chairLineChart);
        averageMealBar = findViewById(R.id.progressbar);
        todayMealTimeView = findViewById(R.id.todayMealTimeTv);
        todayMealCountView = findViewById(R.id.todayMealCountTv);
        calendarView = findViewById(R.id.calendarView);
        startHourView = findViewById(R.id.startHou);
        startMinuteView = findViewById(R.id.startMin);
        endHourView = findViewById(R.id.endHou);
        endMinuteView = findViewById(R.id.endMin);
        lookBabyIcon = findViewById(R.id.chairLookBaby);
        playbackIcon = findViewById(R.id.chairPlayback);

        // getDatePart's second argument picks the part of today's date: 1 for the year label and 2
        // for the month label, suffixed with 年 (year) and 月 (month).
        yearView.setText(ScreenUtils.getDatePart(ScreenUtils.getTodayDate(), 1) + "年");
        monthView.setText(ScreenUtils.getDatePart(ScreenUtils.getTodayDate(), 2) + "月");

        // Starts collapsed: the single-entry row shows and the expanded list is hidden.
        timeShrinkLayout.setVisibility(View.VISIBLE);
        timeExpansionLayout.setVisibility(View.GONE);

        // These ids are handed to the base class; onClick below branches on four of them after
        // calling the base onClick.
        setClickViews(R.id.report_year, R.id.report_month, R.id.time_shrink_layout,
                R.id.time_expansion_layout, R.id.chairPlayback,  R.id.chairLookBaby,
                R.id.chairFm);

        initCalendar();

        initMealTimeList();

        // Pull-to-refresh only, with load-more off; both request methods call finishRefresh on
        // success and on error, so the spinner stops either way.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    /**
     * Resends both requests with the stored fields as they stand, without initData's fallback to
     * today.
     */
    private void onRefresh(RefreshLayout refreshEvent) {

        loadMealReport(clickTime,mealDayTime);
        loadDatePoints(reqTimeYearMonth);

    }

    private void initCalendar() {

        // Seeds year, month and day from the calendar's current day before any listener event
        // arrives.
        year = calendarView.getCurYear();
        month = calendarView.getCurMonth();
        day = calendarView.getCurDay();

        calendarView.setOnCalendarListener(new ChairCalendarView.CalendarListener() {
            @Override
            public void onRangeChanged(List<ChairCalendar> calendars, ChairCalendar preCalendar, ChairCalendar curCalendar) {
                // Months below 10 get a leading zero: month 3 gives "03" and month 11 stays "11",
                // so each part reads year-MM.
                String startTime = preCalendar.getYear() + "-" +
                        (preCalendar.getMonth() >= 10 ? preCalendar.getMonth() : ("0" + preCalendar.getMonth()));
                String endTime = curCalendar.getYear() + "-" +
                        (curCalendar.getMonth() >= 10 ? curCalendar.getMonth() : ("0" + curCalendar.getMonth()));

                // When the previous and current pages fall in different months, both months are
                // sent, joined by a comma; otherwise only one is sent.
                if (!startTime.equals(endTime)) {
                    startTime = startTime + "," + endTime;
                }

                reqTimeYearMonth = startTime;
                loadDatePoints(reqTimeYearMonth);

                // mealDayTime takes the current page's day, padded the same way; for example, day
                // 7 becomes "07".
                mealDayTime = curCalendar.getYear() + "-" +
                        (curCalendar.getMonth() >= 10 ? curCalendar.getMonth() : ("0" + curCalendar.getMonth())) + "-" +
                        (curCalendar.getDay() >= 10 ? curCalendar.getDay() : ("0" + curCalendar.getDay()));

                // clickTime is filled only while it is empty, so a day the user tapped earlier is
                // kept across page changes and sent with the new mealDayTime.
                if (TextUtils.isEmpty(clickTime)) {
                    clickTime = mealDayTime;
                }

                String text = "onCalendarScrollFinish /// mClickTime = " + clickTime +
                        " , mMealDayTime = " + mealDayTime +
                        " , mReqTimeYearMonth = " + reqTimeYearMonth;
                // Each range change issues two separate requests: the date marks above and the
                // meal report here.
                loadMealReport(clickTime, mealDayTime);

            }

            @Override
            public void onCalendarSelected(ChairCalendar calendar, boolean isClick) {
                // Only user taps change clickTime, and non-click selections are ignored;
                // mealDayTime stays as the last range change set it.
                if (isClick) {
                    year = calendar.getYear();
                    month = calendar.getMonth();
                    day = calendar.getDay();

                    clickTime = year + "-" +
                            (month >= 10 ? month : ("0" + month)) + "-" +
                            (day >= 10 ? day : ("0" + day));

                    String text = "onCalendarSelect /// mClickTime = " + clickTime +
                            " , mMealDayTime = " + mealDayTime;

                    loadMealReport(clickTime, mealDayTime);
                }
            }

            @Override
            public void onMonthChanged(int curYear, int curMonth) {
                // Updates the year and month fields and labels only; no request is made here.
                year = curYear;
                month = curMonth;

                monthView.setText(month + "月");
                yearView.setText(year + "年");
            }
        });
    }


    /**
     * Asks the server which dates have data for requestTime, which is one yyyy-MM or two joined by
     * a comma, and marks them on the calendar. Returns at once when there is no device id.
     */
    public final void loadDatePoints(String requestTime) {

        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        String requestUrl = ServerConfig.getServerPath("bind/bind/getIfHaveMessage", 0);
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("reqTime", requestTime);

        OkHttp3Utils.getInstance().postSigned(requestUrl, params, new JsonCallback<ChairVisitorEventsDateBean>() {
            @Override
            public void onSuccess(ChairVisitorEventsDateBean chairDatePointBean) {


                // Stops the refresh spinner before the result code is checked, so it ends for
                // every server reply.
                refreshLayout.finishRefresh();

                // 500713 is checked before the success code and leads to Router.jumpToLogin instead
                // of an error toast; loadMealReport handles it the same way.
                if (500713 == chairDatePointBean.getIs_success()) {

                    Router.jumpToLogin(ChairReportActivity.this.activity, true, true);

                } else if (chairDatePointBean.getIs_success() == 1) {

                    // Each returned date string is put into the calendar one at a time, and
                    // refreshMarks redraws once after the loop; an empty list adds nothing but
                    // still redraws.
                    List<String> list = chairDatePointBean.getData();
                    for (int i = 0; i < list.size(); i++) {
                        calendarView.putCalendar(list.get(i));
                    }

                    calendarView.refreshMarks();

                } else {

                    ToastUtil.showErrorCode(ChairReportActivity.this.activity, chairDatePointBean.getIs_success());
                }
            }

            @Override
            public void onError(Call call, IOException e) {
                // A network failure only stops the spinner; the calendar marks stay as they were.
                refreshLayout.finishRefresh();
            }
        });
    }



    /**
     * date is sent as clickTime and reportTime as mealDayTime; reportTime is also the query time
     * the charts receive.
     */
    public final void loadMealReport(String date, String reportTime) {
        // Same early return as loadDatePoints when there is no device id, so no loading dialog is
        // shown in that case.
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        // The loading dialog shown here is dismissed in both onSuccess and onError.
        showLoading();

        String requestUrl = ServerConfig.getServerPath("bind/bind/getMealReport", 0);
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("clickTime", date);
        params.put("mealDayTime", reportTime);

        OkHttp3Utils.getInstance().postSigned(requestUrl, params, new JsonCallback<ChairMealReportBean>() {
            @Override
            public void onSuccess(ChairMealReportBean chairMealReportBean) {

                // The dialog and spinner end before the result code is read, so every reply stops
                // both.
                dismissLoading();

                refreshLayout.finishRefresh();

                if (500713 == chairMealReportBean.getIs_success()) {

                    Router.jumpToLogin(ChairReportActivity.this.activity, true, true);

                } else if (chairMealReportBean.getIs_success() == 1) {

                    // On success, all four parts of the screen are filled from the same data
                    // object: the duration line chart, the count bar chart, the stat texts and the
                    // meal times.
                    updateWeekDurationChart(chairMealReportBean.getData().getWeekDuration(), reportTime);

                    updateWeekNumChart(chairMealReportBean.getData().getWeekNum(), reportTime);

                    updateDurationStats(chairMealReportBean.getData().getMaxDuration(),
                            chairMealReportBean.getData().getToDayNum(),
                            chairMealReportBean.getData().getAvgDuration());

                    List<ChairMealReportBean.DataBean.MealTimeBean> times = chairMealReportBean.getData().getMealTime();

                    updateMealTimeView(times);

                } else {

                    // For any other code, the charts get null data with reportTime, while the stat
                    // texts and meal times keep their previous values.
                    updateWeekDurationChart(null, reportTime);

                    updateWeekNumChart(null, reportTime);

                    ToastUtil.showErrorCode(ChairReportActivity.this.activity, chairMealReportBean.getIs_success());
                }

            }

            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();

                refreshLayout.finishRefresh();

                // A network failure clears the charts the same way as a server error, but shows no
                // toast.
                updateWeekDurationChart(null, reportTime);
                updateWeekNumChart(null, reportTime);
            }
        });

    }

    /**
     * Splits the day's meal times: the first entry fills the start and end hour and minute texts,
     * and the rest go to the horizontal list. Times are seconds, multiplied by 1000L so the
     * conversion to milliseconds runs in long arithmetic.
     */
    private void updateMealTimeView(List<ChairMealReportBean.DataBean.MealTimeBean> times) {
        if (times.size() > 0) {
            ChairMealReportBean.DataBean.MealTimeBean mealTimeBean = times.get(0);
            // A start time of 0 or less counts as unknown and shows "- -" in all four fields; a
            // known start with an unknown end shows dashes only for the end.
            if (mealTimeBean.getStartTime() > 0) {
                startHourView.setText(TimeUtils.millis2String(mealTimeBean.getStartTime() * 1000L, "HH"));
                startMinuteView.setText(TimeUtils.millis2String(mealTimeBean.getStartTime() * 1000L, "mm"));
                if (mealTimeBean.getEndTime() > 0) {
                    endHourView.setText(TimeUtils.millis2String(mealTimeBean.getEndTime() * 1000L, "HH"));
                    endMinuteView.setText(TimeUtils.millis2String(mealTimeBean.getEndTime() * 1000L, "mm"));
                } else {
                    endHourView.setText("- -");
                    endMinuteView.setText("- -");
                }
            } else {
                startHourView.setText("- -");
                startMinuteView.setText("- -");
                endHourView.setText("- -");
                endMinuteView.setText("- -");
            }

            // The first entry is shown above; the rest go into the expandable list
            mealTimeBeans = times.subList(1, times.size());
            mealTimeAdapter.setNewData(mealTimeBeans);

            // Example: three entries leave two in the list, so the collapsed row becomes clickable
            // and shows the expand icon; one entry leaves an empty sub-list, and the row cannot be
            // tapped.
            if (mealTimeBeans.size() > 0) {
                timeShrinkLayout.setClickable(true);
                expansionIcon.setVisibility(View.VISIBLE);
            } else {
                timeShrinkLayout.setClickable(false);
                expansionIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            // With no entries, every time field shows dashes and the row cannot be expanded; the
            // adapter keeps whatever data it had before.
            startHourView.setText("- -");
            startMinuteView.setText("- -");
            endHourView.setText("- -");
            endMinuteView.setText("- -");
            timeShrinkLayout.setClickable(false);
            expansionIcon.setVisibility(View.INVISIBLE);
        }

        // Whichever branch ran, the view returns to the collapsed state after new data.
        timeShrinkLayout.setVisibility(View.VISIBLE);
        timeExpansionLayout.setVisibility(View.GONE);
    }

    /**
     * Delegates to ChartDataHelper with the flag true and the query date; on failure, null data is
     * passed through unchanged.
     */
    public final void updateWeekNumChart(List<ChairMealReportBean.DataBean.WeekNumBean> weekNumBeans, String queryTime) {
        ChartDataHelper.populateBarChart(barChart, weekNumBeans, true, queryTime);
    }

    public final void updateWeekDurationChart(List<ChairMealReportBean.DataBean.WeekDurationBean> weekDurationBeans, String queryTime) {
        ChartDataHelper.populateLineChart(lineChart, weekDurationBeans, true, queryTime);
    }


    /**
     * Renders maxDuration as large bold numbers with small grey units. 45 gives "45 分"; 120 gives
     * 120/60 = 2 with remainder 0, so "2 时"; 135 gives 2 and 15, so "2 时 15 分".
     */
    public final void updateDurationStats(int maxDuration, int mealsToday, int avgDuration) {
        if (maxDuration < 60) {
            SpanUtils.with(todayMealTimeView)
                    .append("" + maxDuration)
                    .setFontSize(22, true)
                    .setForegroundColor(getResources().getColor(R.color.basis_black))
                    .setBold().append(" 分")
                    .setFontSize(12, true)
                    .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                    .create();
        } else {
            int min = maxDuration % 60;
            if (min==0){

                SpanUtils.with(todayMealTimeView)
                        .append("" + maxDuration / 60)
                        .setFontSize(22, true)
                        .setForegroundColor(getResources().getColor(R.color.basis_black))
                        .setBold().append(" 时")
                        .setFontSize(12, true)
                        .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                        .create();


            }else {
                SpanUtils.with(todayMealTimeView)
                        .append("" + maxDuration / 60)
                        .setFontSize(22, true)
                        .setForegroundColor(getResources().getColor(R.color.basis_black))
                        .setBold().append(" 时 ")
                        .setFontSize(12, true)
                        .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                        .append("" + min)
                        .setFontSize(22, true)
                        .setForegroundColor(getResources().getColor(R.color.basis_black))
                        .setBold().append(" 分")
                        .setFontSize(12, true)
                        .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                        .create();


            }
        }
        // Today's meal count uses the same style; for example, 3 shows as "3 次".
        SpanUtils.with(todayMealCountView)
                .append("" + mealsToday)
                .setFontSize(22, true)
                .setForegroundColor(getResources().getColor(R.color.basis_black))
                .setBold().append(" 次")
                .setFontSize(12, true)
                .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                .create();

        // avgDuration is used both as the bar's text and as its progress value.
        averageMealBar.setTimes(String.valueOf(avgDuration));
        averageMealBar.setProgress(avgDuration);

    }

    @Override
    public void onLeftViewClick(View leftView) {
        // Routes the title's back button through onBackPressed, so both ways of leaving post the
        // refresh event.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // After the superclass handling, posts a NeedRefresh key with a null value on the default
        // EventBus, then closes the activity through ActivityNavigator.
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));

        ActivityNavigator.finishActivity(this);
    }

    public final void initMealTimeList() {
        // The adapter starts with the empty mealTimeBeans list, and later data arrive through
        // setNewData. Items scroll horizontally, and 10 dp converted to pixels is passed for each
        // spacing argument.
        mealTimeAdapter = new MealTimeAdapter(mealTimeBeans);
        mealTimeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        int spaceSize = ScreenUtils.dpToPx(this, 10.0F);
        mealTimeList.addItemDecoration(new SpacingItemDecoration(spaceSize, spaceSize, spaceSize, false));
        mealTimeList.setAdapter(mealTimeAdapter);
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.chairLookBaby) {
            // This button has no action on this screen
        } else if (id == R.id.chairPlayback) {

            // Opens playback for the same camera object this screen was started with.
            ChairPlaybackActivity.launch(this, camera);

        } else if (id == R.id.time_shrink_layout) {
            // Expanding hides the collapsed row with INVISIBLE, so it keeps its space, and brings
            // the expanded layout to the front; collapsing removes the expanded layout with GONE.
            timeExpansionLayout.setVisibility(View.VISIBLE);
            timeShrinkLayout.setVisibility(View.INVISIBLE);
            timeExpansionLayout.bringToFront();
        } else if (id == R.id.time_expansion_layout) {
            timeShrinkLayout.setVisibility(View.VISIBLE);
            timeExpansionLayout.setVisibility(View.GONE);

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK reply to request code 0xa with a non-null intent changes the year and
        // month labels; no data is reloaded here.
        if (resultCode == RESULT_OK && requestCode == 0xa && intent != null) {
            String textYear = intent.getStringExtra("year");
            String textMonth = intent.getStringExtra("month");
            yearView.setText(textYear + "年");
            monthView.setText(textMonth + "月");
        }

    }

    /**
     * deviceId is taken from camera.getDeviceNickname(), as on the chair's home page, so camera must be non-null both here and in
     * initData.
     */
    public static void start(Context context, MyCamera camera, int permissionStatus, String settings) {
        // The keys written here must match the ones initData reads.
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("deviceId", camera.getDeviceNickname());
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putString("settings", settings);
        ActivityNavigator.startActivity(context, ChairReportActivity.class, bundle);
    }

}
