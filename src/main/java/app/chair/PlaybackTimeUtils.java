/*
 * Turns a recording item's second-based start, end and duration strings into an "HH:mm-HH:mm /
 * total" label, with the duration split into units by splitDuration and worded by formatDuration.
 */
package app.chair;

import com.blankj.utilcode.util.TimeUtils;
import com.bridarex.chair.bean.ChairPlaybackVideoBean;

/**
 * 摇椅回放时间和时长格式化工具。
 *
 * <p>录像片段的时间戳和耗时字段以秒为单位，这里转换为毫秒后格式化为起止时间和 x 时 y 分 z 秒文本。</p>
 */
public class PlaybackTimeUtils {

    /**
     * 把毫秒拆成天、时、分、秒四组数值。
     */
    public static long[] splitDuration(long ms) {
        // Each smaller unit subtracts the larger ones already counted; for example 3,725,000 ms
        // gives 0 days, 1 hour, 2 minutes and 5 seconds.
        long day = ms / 1000 / 60 / 60 / 24;
        long hour = ms / 1000 / 60 / 60 - day * 24;
        long minute = ms / 1000 / 60 - day * 24 * 60 - hour * 60;
        long second = ms / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - minute * 60;
        return new long[]{day, hour, minute, second};
    }

    /**
     * 格式化片段耗时。
     *
     * <p>小于 1 小时但存在秒时输出“m分s秒”，没有秒时只输出大于 0 的分钟；
     * 达到或超过 1 小时时输出 h时，再输出大于 0 的分和秒。天数不参与输出。</p>
     */
    public static String formatDuration(long ms) {
        long[] duration = splitDuration(ms);
        StringBuilder durationBuilder = new StringBuilder();
        // Days are dropped, so 90,000,000 ms, which splits into 1 day and 1 hour, prints only
        // "1时".
        if (duration[1] > 0) {
            durationBuilder.append(duration[1]).append("时");
            if (duration[2] > 0) {
                durationBuilder.append(duration[2]).append("分");
            }
            if (duration[3] > 0) {
                durationBuilder.append(duration[3]).append("秒");
            }
        } else if (duration[3] > 0) {
            // The minute is written even when zero, so 5,000 ms prints "0分5秒" and 65,000 ms prints
            // "1分5秒".
            durationBuilder.append(duration[2]).append("分")
                    .append(duration[3]).append("秒");
        } else if (duration[2] > 0) {
            durationBuilder.append(duration[2]).append("分");
        }
        // Under one second, or an exact number of whole days, leaves the builder empty and returns
        // an empty string.
        return durationBuilder.toString();
    }

    /**
     * 将一条录像片段格式化为“开始-结束 / 共计时长”文案。
     */
    public static String formatRecordRange(ChairPlaybackVideoBean.RecordsBean item) {
        // Long.parseLong throws NumberFormatException on null or non-numeric strings; multiplying
        // by 1000 turns seconds into the milliseconds millis2String expects.
        long start = Long.parseLong(item.getStartTime()) * 1000;
        long end = Long.parseLong(item.getEndTime()) * 1000;
        return String.format("%1$s-%2$s / 共计%3$s",
                TimeUtils.millis2String(start, "HH:mm"), TimeUtils.millis2String(end, "HH:mm"),
                formatDuration(Long.parseLong(item.getDuration()) * 1000));
    }

}
