/*
 * Turns a VideoEvent2 record into an immutable meal event. The file timestamp gives the name and
 * timestamp, and the start and end become milliseconds shifted by the zone hours. A meal type is
 * then picked from the clock times of those shifted values. All work happens once in the
 * constructor, and the getters only return stored values.
 */
package com.bridarex.chair.widget.videoline;

import com.blankj.utilcode.util.TimeUtils;

import videoevent.VideoEvent2;

public class VideoEvent {

    /** 文件名 (文件时间戳的字符串形式) */
    private final String fileName;
    /** 文件时间戳 xxxx秒 */
    private final long timestamp;
    /**
     * 开始时间戳相对文件时间戳的差值
     * (start_timestamp - timestamp)
     */
    private final long timeOffset;
    /** 时区 */
    private final float timeZoneNumber;
    /** 开始时间 (含时区偏移) 单位:毫秒 */
    private final long startTimeMillis;
    private final long endTimeMillis;  // 结束时间
    /** 事件类型 */
    private final EventType eventType;

    public VideoEvent(VideoEvent2 videoEvent2) {
        /////////////////////////////////// 文件类 ///////////////////////////////////
        fileName = String.valueOf(videoEvent2.getTimestamp());
        timestamp = videoEvent2.getTimestamp();

        // Seconds from the file timestamp to the event start: eatStart 1000 and timestamp 940 give
        // 60.
        timeOffset = videoEvent2.getEatStart() - videoEvent2.getTimestamp();
        timeZoneNumber = videoEvent2.getGmZone();

        /////////////////////////////////// 时间类 ///////////////////////////////////
        // 时区时间 Timezone long time
        startTimeMillis = videoEvent2.getEatStart() * 1000L + (long) (timeZoneNumber * 60 * 60 * 1000);
        // Like the start, the end seconds become milliseconds shifted by timeZoneNumber hours, and
        // fractions count: a zone of 5.5 adds 19,800,000 ms.
        endTimeMillis = videoEvent2.getEatEnd() * 1000L + (long) (timeZoneNumber * 60 * 60 * 1000);

        //////////////////////////////////// 事件类 ////////////////////////////////////

        String timeStr1 = VideoLineDateUtils.long2StringTime(startTimeMillis, "HH:mm");
        String timeStr2 = VideoLineDateUtils.long2StringTime(endTimeMillis, "HH:mm");
        // 事件将会被归类为以下几种：早餐 6:00-9:00
        long valueStart = TimeUtils.string2Millis(timeStr1, "HH:mm");
        // Round-tripping through an "HH:mm" string keeps only hour and minute, so these values and
        // the meal bounds below, parsed the same way, compare clock times whatever the date.
        long valueEnd = TimeUtils.string2Millis(timeStr2, "HH:mm");
        long breakfastStart = TimeUtils.string2Millis("06:00", "HH:mm");
        long breakfastEnd = TimeUtils.string2Millis("09:00", "HH:mm");
        // 中餐 11:00-13:00
        long cnStart = TimeUtils.string2Millis("11:00", "HH:mm");
        long cnEnd = TimeUtils.string2Millis("13:00", "HH:mm");
        // 晚餐 17:00-20:00
        long dnStart = TimeUtils.string2Millis("17:00", "HH:mm");
        long dnEnd = TimeUtils.string2Millis("20:00", "HH:mm");

        // An event takes a meal when its start or its end lies strictly inside that meal's window,
        // and breakfast is tested before lunch and dinner. So 08:30–11:30 is breakfast, while
        // 10:00–14:00 covers all of lunch with neither end inside it and falls through.
        if (valueStart > breakfastStart && valueStart < breakfastEnd || valueEnd > breakfastStart && valueEnd < breakfastEnd) {
            eventType = EventType.convertType("breakfast");
        } else if (valueStart > cnStart && valueStart < cnEnd || valueEnd > cnStart && valueEnd < cnEnd) {
            eventType = EventType.convertType("lunch");
        } else if (valueStart > dnStart && valueStart < dnEnd || valueEnd > dnStart && valueEnd < dnEnd) {
            eventType = EventType.convertType("dinner");
        } else {
            // Fallback for everything else, including times exactly on a bound such as a 09:00
            // start and end.
            eventType = EventType.convertType("dessert");
        }
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getFileName() {
        if (fileName == null) {
            return "";
        }
        return fileName;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public float getTimeZoneNumber() {
        return timeZoneNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
