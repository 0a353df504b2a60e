/*
 * Builds an immutable video-file span from a VideoEvent2. The file timestamp names the file and,
 * shifted by the zone hours, gives the start in milliseconds. The recorded length then sets the
 * end. Unlike VideoEvent, it keeps no start offset and no meal type.
 */
package com.bridarex.chair.widget.videoline;

import videoevent.VideoEvent2;

public class VideoInfo {

    /** 文件名 (文件时间戳的字符串形式) */
    private final String fileName;
    /** 文件时间戳 xxxx秒 */
    private final long timestamp;
    /** 相对文件时间戳的差值, 视频信息恒为0 */
    private final long timeOffset;
    /** 时区 */
    private final float timeZoneNumber;
    /** 开始时间 (含时区偏移) 单位:毫秒 */
    private final long startTimeMillis;
    private final long endTimeMillis;  // 结束时间

    public VideoInfo(VideoEvent2 videoEvent2) {

        /////////////////////////////////// 文件类 ///////////////////////////////////
        fileName = String.valueOf(videoEvent2.getTimestamp());
        timestamp = videoEvent2.getTimestamp();

        timeOffset = 0;
        timeZoneNumber = videoEvent2.getGmZone();

        /////////////////////////////////// 时间类 ///////////////////////////////////
        // 时区时间 Timezone long time
        startTimeMillis = videoEvent2.getTimestamp() * 1000L + (long) (timeZoneNumber * 60 * 60 * 1000);
        // The end is the zone-shifted start plus the record length in milliseconds: a length of 60
        // adds 60,000 ms, so both ends carry the same zone shift.
        endTimeMillis = startTimeMillis + videoEvent2.getRecordLength() * 1000L;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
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
