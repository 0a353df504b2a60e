/*
 * Builds a three-wheel year, month and day picker in a plain Dialog. It is configured through
 * chained setters and opened with show, which inflates the layout and applies the button texts.
 * setupWheels then fills the wheels and registers listeners that keep selectedYear, selectedMonth
 * and selectedDay in step with them. Those listeners rebuild the day list when the year or month
 * changes and, in the current year, move a wheel back to today's month or day when a later one is
 * chosen. Confirm passes labels and indices, read at the wheel positions, to the callback, and
 * every close runs dismiss, which also drops the shared instance.
 */
package app.dialog2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.view.WheelView;

import java.util.Calendar;
import java.util.List;

import androidx.core.content.ContextCompat;

public class DatePickerDialog {
    /**
     * Shared by getInstance and cleared in dismiss, so after each close the next getInstance
     * builds a fresh object with default settings.
     */
    private static DatePickerDialog instance;
    private Context context;
    private Dialog dialog;
    /**
     * Defaults to the bottom edge; show applies it to the window.
     */
    private int gravity = Gravity.BOTTOM;
    /**
     * While this is false, show also makes the dialog non-cancelable, so neither an outside touch
     * nor back closes it.
     */
    private boolean cancelOnTouchOutside;
    private int initialYearIndex;
    private int initialMonthIndex;

    private int initialDayIndex;

    /**
     * Labels must be digits followed by the 年, 月 or 日 suffix, because setupWheels strips the
     * suffix and parses the rest with Integer.parseInt. days is replaced whenever the year or
     * month wheel changes.
     */
    private List<String> years, months, days;
    private int dialogWidth;
    /**
     * Today's date, refreshed each time setupWheels runs; currentMonth is 1-based.
     */
    private int currentYear, currentMonth, currentDay;
    /**
     * The numeric text of each wheel's selection without its suffix, e.g. "5月" becomes "5".
     */
    private String selectedYear, selectedMonth, selectedDay;
    private DatePickerCallback callback;

    private String confirmText, cancelText;
    private int confirmColor, cancelColor;

    public DatePickerDialog(Context context) {
        this.context = context;
        // Fixed at construction to 85% of the screen width, e.g. 918 pixels on a screen 1080 wide;
        // show applies it on each call.
        this.dialogWidth = (int) (ScreenUtils.getScreenWidth(context) * 0.85);
    }

    /**
     * The first caller's context is kept. Later calls with another context get the same object
     * until dismiss clears it.
     */
    public static DatePickerDialog getInstance(Context context) {
        if (instance == null) {
            synchronized (DatePickerDialog.class) {
                if (instance == null) {
                    instance = new DatePickerDialog(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sets the confirm button's text and colour. An empty text makes show use the default string
     * and colour instead, ignoring color.
     */
    public DatePickerDialog setTitle(String title, int color) {
        this.confirmText = title;
        this.confirmColor = color;
        return this;
    }

    public DatePickerDialog setCallback(DatePickerCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Same rule for the cancel button: an empty text falls back to the default string and colour.
     */
    public DatePickerDialog setCancelText(String cancelText, int color) {
        this.cancelText = cancelText;
        this.cancelColor = color;
        return this;
    }

    /**
     * Each index must be valid for its list, because setupWheels reads every list at its index and
     * parses the labels it finds there.
     */
    public DatePickerDialog setOptions(List<String> yearList, List<String> monthList, List<String> dayList, int yearIndex, int monthIndex, int dayIndex) {
        this.years = yearList;
        this.months = monthList;
        this.days = dayList;
        this.initialYearIndex = yearIndex;
        this.initialMonthIndex = monthIndex;
        this.initialDayIndex = dayIndex;
        return this;
    }

    public void show(Activity activity) {
        // A second show while the dialog is up does nothing, so the wheels and click handlers are
        // not rebuilt.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // A new Dialog is made on each show, using the context held by this object; the activity
        // argument is only checked for being alive.
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);

        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.dialog_common_birthday_choice, null);
        dialog.setContentView(view);
        if (cancelOnTouchOutside) {
            dialog.setCanceledOnTouchOutside(true);
        } else {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        window.setGravity(gravity);
        lp.width = dialogWidth;

        window.setAttributes(lp);
        WheelView leftWheelView = view.findViewById(R.id.dialogLeftWheelView);
        WheelView centerWheelView = view.findViewById(R.id.dialogCenterWheelView);
        WheelView rightWheelView = view.findViewById(R.id.dialogRightWheelView);

        TextView dialogSureTv = view.findViewById(R.id.dialogSureTv);
        TextView dialogCancelTv = view.findViewById(R.id.dialogCancelTv);

        // Relies on setOptions having run first, since it reads years, months and days at the
        // stored indices.
        setupWheels(context, leftWheelView, years, initialYearIndex, centerWheelView, months, initialMonthIndex, rightWheelView, days, initialDayIndex);

        if (TextUtils.isEmpty(cancelText)) {
            dialogCancelTv.setText(context.getResources().getString(R.string.common_dialog_cancel));
            dialogCancelTv.setTextColor(context.getResources().getColor(R.color.dialog_cancel_color));
        } else {
            dialogCancelTv.setText(cancelText);
            dialogCancelTv.setTextColor(cancelColor);
        }
        if (TextUtils.isEmpty(confirmText)) {
            dialogSureTv.setText(context.getResources().getString(R.string.common_dialog_confirm));
            dialogSureTv.setTextColor(context.getResources().getColor(R.color.dialog_confirm_color));
        } else {
            dialogSureTv.setText(confirmText);
            dialogSureTv.setTextColor(confirmColor);
        }

        dialogCancelTv.setOnClickListener(v -> onCancelClicked(v));

        dialogSureTv.setOnClickListener(v -> onConfirmClicked(leftWheelView, centerWheelView, rightWheelView, v));

        // The dialog is shown only for a live activity. For a finishing or destroyed one, dismiss
        // clears the instance at once.
        dialog.setOnDismissListener(dialog -> onDismiss(dialog));
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        } else {
            dismiss();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            // Both dismiss and cancel are called on a showing dialog. When this runs from the
            // dismiss listener the dialog is no longer showing, so only the fields are cleared.
            dialog.dismiss();
            dialog.cancel();
        }
        dialog = null;
        instance = null;
    }

    /**
     * Finds where the chosen day sits in a rebuilt day list. With selectedDay "31" and a 30-entry
     * list nothing matches, so defaultIndex is returned. With selectedDay "20" in the current
     * year, a month not before this one and today being day 10, it returns the index of "10日"
     * instead of the match.
     */
    private int findDayIndex(List<String> dataList, int defaultIndex) {
        for (int j = 0; j < dataList.size(); j++) {
            if ((selectedDay + "日").equals(dataList.get(j))) {
                // 如果选择的年份是当前年份
                if (!TextUtils.isEmpty(selectedYear) && currentYear == Integer.parseInt(selectedYear)) {
                    // 如果选择的月份不小于当前月份
                    if (!TextUtils.isEmpty(selectedMonth) && currentMonth <= Integer.parseInt(selectedMonth)) {
                        // 如果选择的日期大于当前日期
                        if (!TextUtils.isEmpty(selectedDay) && currentDay < Integer.parseInt(selectedDay)) {
                            return dataList.indexOf(currentDay + "日");
                        }
                    }
                }
                return j;
            }
        }
        return defaultIndex;
    }

    public void setupWheels(Context context, WheelView yearWheel, List<String> yearList, int initialYearIndex, WheelView monthWheel, List<String> monthList, int initialMonthIndex, WheelView dayWheel, List<String> dayList, int initialDayIndex) {
        // Calendar.MONTH counts from 0, so adding 1 turns January into 1 to match the month
        // labels.
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        configureYearWheel(context, yearWheel, yearList, initialYearIndex);
        configureMonthWheel(context, monthWheel, monthList, initialMonthIndex);
        configureDayWheel(context, dayWheel, dayList, initialDayIndex);

        // Read from the years field rather than yearList; show passes the same list as both.
        selectedYear = years.get(initialYearIndex).replace("年", "");

        yearWheel.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                selectedYear = years.get(index).replace("年", "");

                // 如果选择的是当前年份
                if (!TextUtils.isEmpty(selectedYear) && currentYear == Integer.parseInt(selectedYear)) {
                    // 如果选择的月份不小于当前月份
                    if (!TextUtils.isEmpty(selectedMonth) && currentMonth <= Integer.parseInt(selectedMonth)) {
                        // Moves the month wheel back to the current month; selectedMonth is not
                        // assigned in this block.
                        monthWheel.setSelectedIndex(months.indexOf(currentMonth + "月"));

                        // 如果选择的日期大于当前日期
                        if (!TextUtils.isEmpty(selectedDay) && currentDay < Integer.parseInt(selectedDay)) {
                            dayWheel.setSelectedIndex(dayList.indexOf(currentDay + "日"));
                        }
                    }
                }

                // The day count comes from ScreenUtils.getDaysInMonth for the new year and month,
                // so moving to a shorter month drops the extra days; both selections must parse as
                // integers here.
                List<String> dataList = DateTimeHelper.getDayList(ScreenUtils.getDaysInMonth(Integer.parseInt(selectedYear), Integer.parseInt(selectedMonth)));
                //切换年月后保持所选日，找不到时使用初始索引
                int i = findDayIndex(dataList, initialDayIndex);

                // days is replaced before the wheel is refilled, so the day listener and the
                // confirm handler index into the same list the wheel shows.
                days = dataList;
                configureDayWheel(context, dayWheel, dataList, i);
            }
        });

        // Assigned only after the year listener is registered; that listener reads it, but it runs
        // only on later wheel events, by which time the value is set.
        selectedMonth = monthList.get(initialMonthIndex).replace("月", "");
        // 如果选择的年份是当前年份
        if (!TextUtils.isEmpty(selectedYear) && currentYear == Integer.parseInt(selectedYear)) {
            // 如果选择的月份大于当前月份
            if (!TextUtils.isEmpty(selectedMonth) && currentMonth < Integer.parseInt(selectedMonth)) {
                // This runs before the month listener is registered, so the initial move does not
                // reach it.
                monthWheel.setSelectedIndex(months.indexOf(currentMonth + "月"));
            }
        }
        monthWheel.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // Reads monthList captured from the parameters, while the year listener reads the
                // months field; show passes the same list as both.
                selectedMonth = monthList.get(index).replace("月", "");
                // 如果选择的年份是当前年份
                if (!TextUtils.isEmpty(selectedYear) && currentYear == Integer.parseInt(selectedYear)) {
                    // 如果选择的月份大于当前月份
                    if (!TextUtils.isEmpty(selectedMonth) && currentMonth < Integer.parseInt(selectedMonth)) {
                        monthWheel.setSelectedIndex(monthList.indexOf(currentMonth + "月"));
                    }
                }
                List<String> dataList = DateTimeHelper.getDayList(ScreenUtils.getDaysInMonth(Integer.parseInt(selectedYear), Integer.parseInt(selectedMonth)));
                //切换年月后保持所选日，找不到时使用初始索引
                int i = findDayIndex(dataList, initialDayIndex);

                days = dataList;
                configureDayWheel(context, dayWheel, dataList, i);
            }
        });

        // Uses dayList, the initial list, because no year or month change has replaced days yet.
        selectedDay = dayList.get(initialDayIndex).replace("日", "");
        // 如果选择的年份是当前年份
        if (!TextUtils.isEmpty(selectedYear) && currentYear == Integer.parseInt(selectedYear)) {
            // 如果选择的月份不小于当前月份
            if (!TextUtils.isEmpty(selectedMonth) && currentMonth <= Integer.parseInt(selectedMonth)) {
                // 如果选择的日期大于当前日期
                if (!TextUtils.isEmpty(selectedDay) && currentDay < Integer.parseInt(selectedDay)) {
                    dayWheel.setSelectedIndex(dayList.indexOf(currentDay + "日"));
                }
            }
        }
        dayWheel.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // Reads days rather than dayList, because the year and month listeners replace the
                // list while the dialog is up.
                selectedDay = days.get(index).replace("日", "");

                // 如果选择的年份是当前年份
                if (!TextUtils.isEmpty(selectedYear) && currentYear == Integer.parseInt(selectedYear)) {
                    // 如果选择的月份不小于当前月份
                    if (!TextUtils.isEmpty(selectedMonth) && currentMonth <= Integer.parseInt(selectedMonth)) {
                        // 如果选择的日期大于当前日期
                        if (!TextUtils.isEmpty(selectedDay) && currentDay < Integer.parseInt(selectedDay)) {
                            dayWheel.setSelectedIndex(days.indexOf(currentDay + "日"));
                        }
                    }
                }
            }
        });


    }

    /**
     * The three configure methods are identical. setItems runs before setSelectedIndex, so the
     * index applies to the new items.
     */
    public void configureYearWheel(Context context, WheelView wheelView, List<String> items, int defaultIndex) {
        // 设置可见数量
        wheelView.setVisibleItemCount(5);
        wheelView.setItems(items);
        // 设置字体大小
        wheelView.setCenterTextSize(17.0F);
        wheelView.setOuterTextSize(15.0F);
        // 设置默认选中的条目索引
        wheelView.setSelectedIndex(defaultIndex);
        wheelView.setTypeface(context.getResources().getFont(R.font.alibabapupuiti_medium));
        wheelView.setTextColor(ContextCompat.getColor(context, R.color.color_d3), ContextCompat.getColor(context, R.color.basis_black));
        wheelView.setDividerConfig(null);
    }

    public void configureMonthWheel(Context context, WheelView wheelView, List<String> items, int defaultIndex) {
        wheelView.setVisibleItemCount(5);
        wheelView.setItems(items);
        wheelView.setCenterTextSize(17.0F);
        wheelView.setOuterTextSize(15.0F);
        wheelView.setSelectedIndex(defaultIndex);
        wheelView.setTypeface(context.getResources().getFont(R.font.alibabapupuiti_medium));
        wheelView.setTextColor(ContextCompat.getColor(context, R.color.color_d3), ContextCompat.getColor(context, R.color.basis_black));
        wheelView.setDividerConfig(null);
    }

    public void configureDayWheel(Context context, WheelView wheelView, List<String> items, int defaultIndex) {
        wheelView.setVisibleItemCount(5);
        wheelView.setItems(items);
        wheelView.setCenterTextSize(17.0F);
        wheelView.setOuterTextSize(15.0F);
        wheelView.setSelectedIndex(defaultIndex);
        wheelView.setTypeface(context.getResources().getFont(R.font.alibabapupuiti_medium));
        wheelView.setTextColor(ContextCompat.getColor(context, R.color.color_d3), ContextCompat.getColor(context, R.color.basis_black));
        wheelView.setDividerConfig(null);
    }

    /**
     * The callback gets the dialog before dismiss sets the field to null.
     */
    private void onCancelClicked(View v) {
        if (callback != null) {
            callback.onCancel(dialog);
        }
        dismiss();
    }

    private void onConfirmClicked(WheelView leftWheelView, WheelView centerWheelView, WheelView rightWheelView, View v) {
        if (callback != null) {
            // Indices come from the wheels rather than the selected fields, so the labels passed
            // on keep their suffixes.
            int leftIndex = leftWheelView.getSelectedIndex();
            int centerIndex = centerWheelView.getSelectedIndex();
            int rightIndex = rightWheelView.getSelectedIndex();
            // Labels are read from the current year, month and day lists, at the wheels' current
            // positions.
            callback.onConfirm(dialog, this.years.get(leftIndex), months.get(centerIndex), days.get(rightIndex), leftIndex, centerIndex, rightIndex);
        }
        dismiss();
    }

    /**
     * Any close goes through here, including a back press or an outside touch where allowed, and
     * it resets the singleton.
     */
    private void onDismiss(DialogInterface dialog) {
        dismiss();
    }

    /**
     * year, month and day are the raw list labels with their suffixes. The indices are positions
     * in the lists at the moment of confirmation, and the day index refers to the rebuilt list.
     */
    public interface DatePickerCallback {
        void onCancel(Dialog dialog);

        void onConfirm(Dialog dialog, String year, String month, String day, int yearIndex, int monthIndex, int dayIndex);
    }
}
