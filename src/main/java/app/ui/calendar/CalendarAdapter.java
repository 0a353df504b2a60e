/*
 * Renders a row of day cells from ChairCalendar items and marks both the selected day and the days
 * that have records. convert fills in the weekday label, the day number and the current-day
 * colour. The three-argument onBindViewHolder then restyles on every bind, based on selectedDay
 * and dayMap. Both setters notify every item with a payload, so the highlight and dots are
 * reapplied after each change.
 */
package app.ui.calendar;

import android.graphics.Color;

import com.blankj.utilcode.util.ScreenUtils;
import com.bridarex.chair.R;
import com.bridarex.chair.widget.calendar2.ChairCalendar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Each item is one day. Item width is ScreenUtils.getScreenWidth() divided by 7.
 */
public class CalendarAdapter extends BaseQuickAdapter<ChairCalendar, BaseViewHolder>{
    public ChairCalendar selectedDay;
    /**
     * Keys are zero-padded year-month-day strings in the form built in onBindViewHolder; a present
     * key gives that day a dot. A null map is allowed and means no day has a record.
     */
    public Map<String, ChairCalendar> dayMap =new HashMap<>();

    public CalendarAdapter(List<ChairCalendar> dataList) {
        super(R.layout.chair_calendar_view_item, dataList);
    }

    //设置有记录的日期
    public void setDayMap(Map<String, ChairCalendar> dayMap) {
        // Replacing the map does not redraw anything by itself, so each item is notified with a
        // payload.
        this.dayMap = dayMap;
        for (int i = 0; i < mData.size(); i++) {
            notifyItemChanged(i, "payload");
        }
    }
    //选择日期
    public void setSelectedDay(ChairCalendar day){
        selectedDay = day;
        for (int i = 0; i < mData.size(); i++) {
            notifyItemChanged(i, "payload");
        }
    }

    @Override
    public void convert(BaseViewHolder helper, ChairCalendar item) {
        helper.itemView.getLayoutParams().width = ScreenUtils.getScreenWidth()/7;
        String weekStr;
        // 1周一 2周二 3周三 4周四 5周五 6周六 7周天
        switch (item.getWeek()){
            case 1:
                weekStr = mContext.getString(R.string.calendar_monday);
                break;
            case 2:
                weekStr = mContext.getString(R.string.calendar_tuesday);
                break;
            case 3:
                weekStr = mContext.getString(R.string.calendar_wednesday);
                break;
            case 4:
                weekStr = mContext.getString(R.string.calendar_thursday);
                break;
            case 5:
                weekStr = mContext.getString(R.string.calendar_friday);
                break;
            case 6:
                weekStr = mContext.getString(R.string.calendar_saturday);
                break;
            // Any week value outside 1 to 6 falls through to Sunday.
            case 7:
            default:
                weekStr = mContext.getString(R.string.calendar_sunday);
                break;
        }
        helper.setText(R.id.tv_week, weekStr);
        helper.setText(R.id.tv_day, String.valueOf(item.getDay()));
        helper.setTextColor(R.id.tv_day, Color.parseColor(item.isCurrentDay()?"#FF9E73":"#333333"));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder helper, int position, List<Object> payloads) {
        super.onBindViewHolder(helper, position, payloads);
        ChairCalendar calendar = mData.get(position);
        // A month or day below 10 gets a leading zero, so month 3, day 7 gives year-03-07; dayMap
        // keys must use exactly this form.
        String time = calendar.getYear() + "-" + (calendar.getMonth()>=10?calendar.getMonth(): ("0" + calendar.getMonth())) + "-" + (calendar.getDay()>=10?calendar.getDay(): ("0" + calendar.getDay()));
        ChairCalendar selectDay = dayMap != null ? dayMap.get(time) : null;
        // Matched by year, month and day rather than by reference, so a new ChairCalendar object
        // for the same date still counts as selected. The selected day gets white text and the
        // selected background; other days follow the same current-day colour rule as convert.
        if(selectedDay!=null && selectedDay.getYear() == calendar.getYear() && selectedDay.getMonth() == calendar.getMonth() && selectedDay.getDay() == calendar.getDay()){
            helper.setTextColor(R.id.tv_day, Color.WHITE);
            // The dot uses the selected or default style only when dayMap has this date; otherwise
            // it gets the empty dot drawable.
            helper.setBackgroundRes(R.id.view_point, selectDay!=null? R.drawable.chair_calendar_day_point_sel: R.drawable.chair_calendar_day_point_null);
            helper.setBackgroundRes(R.id.rl_day, R.drawable.chair_calendar_day_sel);
        }else{
            helper.setTextColor(R.id.tv_day, Color.parseColor(calendar.isCurrentDay()?"#FF9E73":"#333333"));
            helper.setBackgroundRes(R.id.view_point, selectDay!=null? R.drawable.chair_calendar_day_point_def:R.drawable.chair_calendar_day_point_null);
            helper.setBackgroundRes(R.id.rl_day, R.drawable.chair_calendar_day_def);
        }
    }
}
