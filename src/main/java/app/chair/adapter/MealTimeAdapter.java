/*
 * Shows each meal-time entry as a start-end range formatted "HH:mm-HH:mm".
 */
package app.chair.adapter;

import com.blankj.utilcode.util.TimeUtils;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairMealReportBean;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class MealTimeAdapter extends BaseQuickAdapter<ChairMealReportBean.DataBean.MealTimeBean, BaseViewHolder> {


    public MealTimeAdapter(List<ChairMealReportBean.DataBean.MealTimeBean> list) {
        super(R.layout.chair_item_meal_time, list);
    }

    @Override
    public void convert(BaseViewHolder holder, ChairMealReportBean.DataBean.MealTimeBean item) {
        // The times are treated as seconds, and multiplying by 1000L gives milliseconds as a long.
        // For example, 3600 becomes 3600000 ms.
        String startTime = TimeUtils.millis2String(item.getStartTime() * 1000L, "HH:mm");
        String endTime = TimeUtils.millis2String(item.getEndTime() * 1000L, "HH:mm");
        holder.setText(R.id.timeTv, startTime + "-" + endTime);
    }
}
