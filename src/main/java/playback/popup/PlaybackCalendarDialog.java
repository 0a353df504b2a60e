/*
 * Shows a month calendar in a full-height dialog on the right edge, where days missing from the
 * marked list are blocked; picks and month changes update a date label and go to
 * CalendarSelectListener. Callers chain setSelectedDate, setMarkedDates and setListener on the
 * shared static instance before show(). show() reads markedDates once while building the views,
 * while the calendar callbacks read selectedDate and listener later. The callbacks rewrite
 * selectedDate, so it tracks the last picked or paged-to date. dismiss() or closing the dialog
 * clears the static instance, so the next getInstance builds a fresh object.
 */
package playback.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.RomUtils;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.landador.obvera.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackCalendarDialog {
    public String TAG = PlaybackCalendarDialog.class.getSimpleName();
    /**
     * Shared object handed out by getInstance; dismiss() and the dismiss listener clear it so a
     * later getInstance can bind a new Context.
     */
    public static PlaybackCalendarDialog instance;
    public Context context;
    public Dialog dialog;
    /**
     * Picked date as {year, month, day}; formatDate, the month listener and the final scroll in
     * show() treat any other length as no selection.
     */
    public int[] selectedDate;
    public CalendarSelectListener listener;
    /**
     * Dates with records as year-month-day strings with two-digit month and day. They are parsed
     * into scheme marks and also compared verbatim with formatDate output by the interceptor, so
     * an entry without zero padding is still marked but never matches and stays blocked.
     */
    public List<String> markedDates;


    public PlaybackCalendarDialog(Context context) {
        this.context = context;
        // dialog is still null here, so this only clears the static instance; getInstance assigns
        // the new object right after the constructor returns.
        dismiss();
    }

    /**
     * 获取该类的实例
     */
    public static PlaybackCalendarDialog getInstance(Context context) {
        if (instance == null) {
            synchronized (PlaybackCalendarDialog.class) {
                if (instance == null) {
                    instance = new PlaybackCalendarDialog(context);
                }
            }
        }
        return instance;
    }

    /**
     * 弹窗销毁
     */
    public void dismiss() {
        // Dismissing a shown dialog also runs the listener set in show(), which clears instance
        // and hides the navigation bar; the fields are cleared afterwards even when nothing was
        // showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        instance = null;
    }


    /**
     * 隐藏全屏设备的虚拟按键
     */
    public final void hideSystemUi(View decorView) {
        // IMMERSIVE_STICKY lets a swipe bring the bars back briefly before they hide again; the
        // LAYOUT_* flags lay content out as if the bars were absent so it does not jump.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * 弹窗是否正在显示
     * @return true-正在显示
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }


    /**
     * Builds one marked day for setSchemeDate; color and text become the scheme drawn on that day.
     */
    public final Calendar createScheme(int y, int m, int d, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(y);
        calendar.setMonth(m);
        calendar.setDay(d);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * Zero-pads month and day by string length, e.g. {Y, 7, 9} gives "Y-07-09" while 12 stays
     * "12"; a null array or one whose length is not three yields an empty string. The interceptor
     * looks this exact string up in markedDates.
     */
    public final String formatDate(int[] arr) {
        String dateStr = "";
        if (arr != null && arr.length == 3) {
            int year = arr[0];
            int month = arr[1];
            int day = arr[2];

            String monthStr = String.valueOf(month);
            if (monthStr.length() == 1) {
                monthStr = "0" + monthStr;
            }

            String dayStr = String.valueOf(day);
            if (dayStr.length() == 1) {
                dayStr = "0" + dayStr;
            }

            dateStr = year + "-" + monthStr + "-" + dayStr;
        }
        return dateStr;
    }


    public PlaybackCalendarDialog setSelectedDate(int[] selectedDate) {
        this.selectedDate = selectedDate;
        return this;
    }


    public PlaybackCalendarDialog setListener(CalendarSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public PlaybackCalendarDialog setMarkedDates(List<String> markedDates) {
        this.markedDates = markedDates;
        return this;
    }

    public void show() {
         /*
          先加载一个带主题风格的Dialog
         */
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);
        /*
          根据布局给dialog赋值
         */
        View view = LayoutInflater.from(context).inflate(R.layout.baby_playback_calendar_popup_full, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();


        /*
         设置window的动画、位置、大小
         */
        WindowManager.LayoutParams params = window.getAttributes();
        // Anchored to the right edge; on Huawei devices above Android 10 a slide-up animation
        // replaces the slide-from-right one.
        window.setGravity(Gravity.END);
        if (RomUtils.isHuawei() && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            window.setWindowAnimations(R.style.DialogUpAnimationStyle);
        } else {
            window.setWindowAnimations(R.style.DialogRightAnimationStyle);
        }
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Overrides the earlier setLayout width: 40% of the screen with the fraction truncated,
        // e.g. 1080 px gives 432, at full height.
        params.width = (int) (com.blankj.utilcode.util.ScreenUtils.getScreenWidth() * 0.4);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(params);


        LinearLayout calendarLayout = dialog.findViewById(R.id.calendarLayout);
        TextView yearMonthDayTv = dialog.findViewById(R.id.yearMonthDayTv);
        CalendarView calendarView = dialog.findViewById(R.id.calendarView);


        yearMonthDayTv.setVisibility(View.VISIBLE);
        calendarView.setSelectSingleMode();

        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                // The day is carried over from the previous selection. Without a full
                // selectedDate, today's day number is used.
                int[] date = {year, month, (selectedDate != null && selectedDate.length == 3) ? selectedDate[2] : calendarView.getCurDay()};
                // Paging replaces the selection even without a tap, so the label and listener
                // follow the visible month.
                selectedDate = date;
                yearMonthDayTv.setText(formatDate(selectedDate));
                if (listener != null) {
                    listener.onMonthChanged(selectedDate);
                }
            }
        });

        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // A new array is stored rather than writing into the old one, so an array passed
                // to setSelectedDate is left unchanged.
                selectedDate = new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()};
                yearMonthDayTv.setText(formatDate(selectedDate));

                if (listener != null) {
                    listener.onCalendarSelected(calendar, isClick);
                }
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });


        calendarView.setOnCalendarInterceptListener(new CalendarView.OnCalendarInterceptListener() {
            @Override
            public boolean onCalendarIntercept(Calendar calendar) {
                String dateStr = formatDate(new int[] {calendar.getYear(), calendar.getMonth(), calendar.getDay()});
                // Returning true blocks the day, so only days whose padded string is in
                // markedDates can be picked; markedDates must be non-null once the calendar checks
                // any day.
                return !(markedDates.contains(dateStr));
            }

            @Override
            public void onCalendarInterceptClick(Calendar calendar, boolean overLength) {
                // The no-records toast appears only when the library passes true for this flag.
                if (overLength) {
                    ToastUtil.showCenter(context, context.getResources().getString(R.string.playback_no_records));
                }
            }
        });

        // Shows the preset selection, or an empty label when none was set.
        yearMonthDayTv.setText(formatDate(selectedDate));

        if (markedDates != null && markedDates.size() > 0) {
            Map<String, Calendar> calendarMap = new HashMap<>();
            for (int i = 0; i < markedDates.size(); i++) {
                String dateStr = markedDates.get(i);
                // Each entry must split on "-" into at least three integer parts; otherwise the
                // index or parseInt throws and show() stops before the dialog appears.
                String[] ds = dateStr.split("-");
                int year = Integer.parseInt(ds[0]);
                int month = Integer.parseInt(ds[1]);
                int day = Integer.parseInt(ds[2]);

                // Keyed by the scheme Calendar's toString(), so repeated dates collapse into one
                // entry; the value is a second, equal Calendar.
                calendarMap.put(createScheme(year, month, day, context.getResources().getColor(R.color.app_color), "").toString(), createScheme(year, month, day, context.getResources().getColor(R.color.app_color), ""));
            }
            calendarView.setSchemeDate(calendarMap);
        }

        // Runs after the listeners are attached, so any callbacks the scroll triggers already
        // update selectedDate and the label.
        if (selectedDate != null && selectedDate.length == 3) {
            calendarView.scrollToCalendar(selectedDate[0],
                    selectedDate[1],selectedDate[2]);
        }


        // The window appears unfocusable so that gaining focus does not undo the immersive flags
        // set on the decor view; the flag is cleared after show() so the calendar can take input
        // focus.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        hideSystemUi(dialog.getWindow().getDecorView());

        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Runs for every close, including outside taps and dismiss(); it clears instance only
        // while it still points here, so a newer instance is kept.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (instance == PlaybackCalendarDialog.this) {
                    instance = null;
                }
                ScreenUtils.hideNavigationBar(context);
            }
        });

    }
}
