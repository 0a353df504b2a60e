/*
 * Turns a week of meal report entries into chart points, counts for a bar chart and maximum and
 * average durations for a line chart. When the report has no entries, it builds seven zero-valued
 * placeholder points ending at a given day instead. Each populate method sorts the points
 * descending to find the largest value, sorting a copy for real data, and passes that peak with
 * the points in day order to the chart. The bar chart is updated at once, and the line chart 200
 * ms later through a Handler on the calling thread.
 */
package app.chart;

import android.os.Handler;

import com.bridarex.chair.bean.ChairChartData;
import com.bridarex.chair.bean.ChairLineChartData;
import com.bridarex.chair.bean.ChairMealReportBean;
import com.bridarex.chair.widget.ChairBarChart;
import com.bridarex.chair.widget.ChairLineChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ChartDataHelper {

    /**
     * Labels drop leading zeros: a month part of 09 becomes 9, while a day part of 10 stays 10.
     */
    public static List<ChairChartData> createBarData(String today) {
        List<ChairChartData> data = new ArrayList<>();
        // Relies on buildRecentDates giving exactly seven yyyy-MM-dd entries, oldest first.
        String[] dateArr = buildRecentDates(today).split(",");
        for (String date : dateArr) {
            String[] parts = date.split("-");
            String month = parts[1].charAt(0) == '0' ? parts[1].substring(1) : parts[1];
            String day = parts[2].charAt(0) == '0' ? parts[2].substring(1) : parts[2];
            String x = month + "/" + day;

            ChairChartData item = new ChairChartData();
            item.setX(x);
            item.setY(0);
            data.add(item);
        }
        return data;
    }

    public static List<ChairLineChartData> createLineData(String today) {
        List<ChairLineChartData> data = new ArrayList<>();
        String[] dateArr = buildRecentDates(today).split(",");
        for (String date : dateArr) {
            String[] parts = date.split("-");
            String month = parts[1].charAt(0) == '0' ? parts[1].substring(1) : parts[1];
            String day = parts[2].charAt(0) == '0' ? parts[2].substring(1) : parts[2];
            String x = month + "/" + day;

            ChairLineChartData item = new ChairLineChartData();
            item.setX(x);
            item.setY_max(0);
            item.setY_average(0);
            data.add(item);
        }
        return data;
    }

    /**
     * Expects today as yyyy-MM-dd with numeric parts, or split indexing or parseInt throws.
     * Returns the seven days ending with today, oldest first, zero-padded and separated by commas.
     */
    public static String buildRecentDates(String today) {
        String[] parts = today.split("-");
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);

        StringBuilder dates = new StringBuilder();
        for (int i = 6; i >= 0; i--) {
            Calendar calendar = Calendar.getInstance();
            // Calendar is lenient by default, so a zero or negative day rolls back into the
            // previous month or year: day 3 with i = 5 sets day -2, the third-to-last day of the
            // prior month.
            calendar.set(year, month - 1, day - i);

            String monthStr = calendar.get(Calendar.MONTH) + 1 < 10
                    ? "0" + (calendar.get(Calendar.MONTH) + 1)
                    : "" + (calendar.get(Calendar.MONTH) + 1);
            String dayStr = calendar.get(Calendar.DAY_OF_MONTH) < 10
                    ? "0" + calendar.get(Calendar.DAY_OF_MONTH)
                    : "" + calendar.get(Calendar.DAY_OF_MONTH);

            dates.append(calendar.get(Calendar.YEAR) + "-" + monthStr + "-" + dayStr);
            if (i > 0) {
                dates.append(",");
            }
        }
        return dates.toString();
    }

    /**
     * Puts larger Y first, so after sorting the first element holds the maximum; the difference is
     * cast to int, so Y values less than 1 apart compare equal.
     */
    public static int compareBarByY(ChairChartData left, ChairChartData right) {
        return (int) (right.getY() - left.getY());
    }

    public static int compareBarByYDesc(ChairChartData left, ChairChartData right) {
        return (int) (right.getY() - left.getY());
    }

    /**
     * Orders points by the larger of max and average, largest first.
     */
    public static int compareLineByPeak(ChairLineChartData left, ChairLineChartData right) {
        return (int) (Math.max(right.getY_max(), right.getY_average()) - Math.max(left.getY_max(), left.getY_average()));
    }

    public static void applyLineChartData(ChairLineChart lineChart, int peak, List data, boolean animate) {
        lineChart.setChartData(peak, data, animate);
    }

    public static int compareLineByPeakDesc(ChairLineChartData left, ChairLineChartData right) {
        return (int) (Math.max(right.getY_max(), right.getY_average()) - Math.max(left.getY_max(), left.getY_average()));
    }

    public static void applyLineChartDataDelayed(ChairLineChart lineChart, int peak, List data, boolean animate) {
        lineChart.setChartData(peak, data, animate);
    }

    public static void populateBarChart(ChairBarChart barChart, List<ChairMealReportBean.DataBean.WeekNumBean> weekNumList, boolean animate, String today) {
        List data = new ArrayList();
        if (weekNumList != null && weekNumList.size() > 0) {
            for (int i = 0; i < weekNumList.size(); i++) {
                ChairMealReportBean.DataBean.WeekNumBean bean = weekNumList.get(i);
                ChairChartData item = new ChairChartData();
                // Real labels keep their zeros: a day in yyyy-MM-dd form becomes MM/dd, unlike the
                // labels from createBarData.
                item.setX(bean.getDay().substring(bean.getDay().indexOf("-") + 1).replace("-", "/"));
                item.setY(bean.getNum());
                data.add(item);
            }

            List sorted = new ArrayList(data);
            Collections.sort(sorted, (left, right) -> compareBarByY((ChairChartData) left, (ChairChartData) right));
            // The peak is the largest count, cast to int; the chart gets data in the original day
            // order, not the sorted copy.
            barChart.setChartData((int) ((ChairChartData) sorted.get(0)).getY(), data, animate);
        } else {
            // A null or empty report gives seven zero points, so the peak passed on is 0.
            data = createBarData(today);
            List sorted = new ArrayList(data);
            Collections.sort(sorted, (left, right) -> compareBarByYDesc((ChairChartData) left, (ChairChartData) right));
            barChart.setChartData((int) ((ChairChartData) sorted.get(0)).getY(), data, animate);
        }
    }

    public static void populateLineChart(ChairLineChart lineChart, List<ChairMealReportBean.DataBean.WeekDurationBean> weekDurationList, boolean animate, String today) {
        List data = new ArrayList();
        if (weekDurationList != null && weekDurationList.size() > 0) {
            for (int i = 0; i < weekDurationList.size(); i++) {
                ChairMealReportBean.DataBean.WeekDurationBean bean = weekDurationList.get(i);
                ChairLineChartData item = new ChairLineChartData();
                item.setX(bean.getDay().substring(bean.getDay().indexOf("-") + 1).replace("-", "/"));
                item.setY_max(bean.getMaxDuration());
                item.setY_average(bean.getAvgDuration());
                data.add(item);
            }

            List sorted = new ArrayList(data);
            Collections.sort(sorted, (left, right) -> compareLineByPeak((ChairLineChartData) left, (ChairLineChartData) right));

            int peak = (int) Math.max(((ChairLineChartData) sorted.get(0)).getY_max(), ((ChairLineChartData) sorted.get(0)).getY_average());
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, normally the main thread. The lambda may capture data and peak because
            // neither is reassigned after this point.
            new Handler().postDelayed(() -> applyLineChartData(lineChart, peak, data, animate), 200);
        } else {
            List emptyData = createLineData(today);
            // Sorts the placeholder list in place; Collections.sort is stable and every value is
            // zero, so the day order is kept.
            Collections.sort(emptyData, (left, right) -> compareLineByPeakDesc((ChairLineChartData) left, (ChairLineChartData) right));

            int peak = (int) Math.max(((ChairLineChartData) emptyData.get(0)).getY_max(), ((ChairLineChartData) emptyData.get(0)).getY_average());
            new Handler().postDelayed(() -> applyLineChartDataDelayed(lineChart, peak, emptyData, animate), 200);
        }
    }
}
