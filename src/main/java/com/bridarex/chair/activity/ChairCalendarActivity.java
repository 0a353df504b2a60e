/*
 * Single-date picker screen. initView finds the views, and initCalendar puts the CalendarView in
 * single-select mode, fills the year-month header and scrolls to today. Listeners keep
 * selectedYear, selectedMonth and selectedDay in step with month scrolls and tapped dates, and a
 * tap also writes currentDate as a padded year-month-day string. Leaving through the title's left
 * button or Back returns the selection as string extras with RESULT_OK. initCalendar relies on the
 * fields found in initView, so it runs last there.
 */
package com.bridarex.chair.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;

/**
 * Registered with ARouter under this path, so other modules can open the screen by its path
 * string.
 */
@Route(path = "/chair/ChairCalendarActivity")
public class ChairCalendarActivity extends BaseActivity2 {

    public TitleLayout titleLayout;

    //显示当前年月的文本控件
    public TextView yearMonthText;
    //用来切换到上一月的小图标
    public ImageView toLastMonthView;
    //用来切换到下一月的小图标
    public ImageView toNextMonthView;

    //日历控件
    public CalendarView calendarView;

    //被选择的年份
    public int selectedYear;
    //被选择的月份
    public int selectedMonth;
    //被选择的日期
    public int selectedDay;

    /**
     * Starts empty. initData sets it from ScreenUtils.getCurrentDate(), and each tapped date
     * replaces it with a padded year-month-day string.
     */
    public String currentDate = "";

    @Override
    public int getLayoutId() {
        return R.layout.chair_activity_calendar;
    }

    @Override
    public void initData() {
        super.initData();
        currentDate = ScreenUtils.getCurrentDate();
    }

    @Override
    public void onLayoutInit() {
        super.onLayoutInit();
    }


    @Override
    public void initView() {
        super.initView();

        //获取相关的控件
        titleLayout = (TitleLayout) findViewById(R.id.titleLayout);
        yearMonthText = (TextView) findViewById(R.id.textYearMonth);
        toLastMonthView = (ImageView) findViewById(R.id.toLastMonth);
        toNextMonthView = (ImageView) findViewById(R.id.toNextMonth);

        calendarView = (CalendarView) findViewById(R.id.calendarView);

        // Both calls use the views found just above, so they must come after the findViewById
        // lines.
        bindClickListeners();
        initCalendar();
    }

    /**
     * 绑定点击事件
     */
    private void bindClickListeners() {
        titleLayout.setOnLeftViewClickListener(this::onTitleLeftClick);
        toLastMonthView.setOnClickListener(this);
        toNextMonthView.setOnClickListener(this);
    }

    /**
     * 初始化日历
     */
    public final void initCalendar() {
        toLastMonthView.setOnClickListener(this::onPrevMonthClick);
        toNextMonthView.setOnClickListener(this::onNextMonthClick);

        //设置日历的模式
        calendarView.setSelectSingleMode();

        //日历控件相关的监听
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {

                // A month scroll updates only the year and month; selectedDay keeps its old value.
                // If day 20 was selected and the user scrolls one month on and backs out, the
                // result pairs day 20 with the new month.
                selectedYear = year;
                selectedMonth = month;

                String monthStr = String.valueOf(selectedMonth);

                // Pads single-digit months for the header: 3 becomes "03", while 11 stays "11".
                if (monthStr.length() == 1) {

                    monthStr = "0" + selectedMonth;
                }

                yearMonthText.setText(getString(R.string.message_calendar_year_month, String.valueOf(selectedYear), monthStr));
            }
        });

        //设置日历选择监听事件
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {

                //只有在点击的情况下才有效
                if (isClick) {

                    selectedYear = calendar.getYear();
                    selectedMonth = calendar.getMonth();
                    selectedDay = calendar.getDay();

                    String monthStr = String.valueOf(selectedMonth);
                    String dayStr = String.valueOf(selectedDay);

                    if (monthStr.length() == 1) {

                        monthStr = "0" + monthStr;
                    }

                    if (dayStr.length() == 1) {

                        dayStr = "0" + dayStr;
                    }

                    yearMonthText.setText(getString(R.string.message_calendar_year_month, String.valueOf(selectedYear), monthStr));
                    // Both parts are padded here, so a tap on month 3, day 7 gives the year
                    // followed by "-03-07".
                    currentDate = calendar.getYear() + "-" + monthStr + "-" + dayStr;
                }
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }


        });

        //刚进入的时候获得默认的时间
        selectedYear = calendarView.getCurYear();
        selectedMonth = calendarView.getCurMonth();
        selectedDay = calendarView.getCurDay();

        String monthStr = String.valueOf(selectedMonth);

        if (monthStr.length() == 1) {

            monthStr = "0" + selectedMonth;
        }

        // Uses the same header formatting as the listeners, so the title shows the current year
        // and month before any scroll or tap.
        yearMonthText.setText(getString(R.string.message_calendar_year_month, String.valueOf(selectedYear), monthStr));

        //初始化选中今日
        calendarView.scrollToCalendar(selectedYear, selectedMonth, selectedDay);
    }

    private void onPrevMonthClick(View view) {

        calendarView.scrollToPre(true);
    }

    private void onNextMonthClick(View view) {

        calendarView.scrollToNext(true);
    }

    private void onTitleLeftClick(View view) {

        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();

        intent.putExtra("year", String.valueOf(selectedYear));
        intent.putExtra("month", String.valueOf(selectedMonth));

        // Only the day is zero-padded. Year and month are sent as plain numbers, so month 3 and
        // day 7 arrive as "3" and "07".
        if (selectedDay < 10) {

            intent.putExtra("day", "0" + selectedDay);
        } else {

            intent.putExtra("day", String.valueOf(selectedDay));
        }


        // The result has to be set before the activity finishes; otherwise the caller would not
        // receive these extras.
        ChairCalendarActivity.this.setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Dispatches by view id to the same animated month scrolls that the arrow handlers use.
        if (v.getId() == R.id.toLastMonth) {

            calendarView.scrollToPre(true);
        } else if (v.getId() == R.id.toNextMonth) {

            calendarView.scrollToNext(true);
        }
    }
}
