package com.bridarex.baselib.util;

import java.util.TimeZone;

/**
 * 时区格式化工具
 * 将 Java ID 风格的时区（如 GMT+08:00）转换为数值提示，供业务显示参考。
 *
 */
public class TimeZoneFormatter {

    /**
     * 根据指定 ID 获取 UTC 偏移量（负数带减号，整数或小数）。
     *
     * @param zoneId 时区 ID，例如 Asia/Shanghai
     * @return 类似 8.5、-5 之类的文本
     */
    public static String formatUtcOffset(String zoneId) {
        // getRawOffset leaves out daylight saving. An unknown ID resolves to GMT, which gives "0".
        int offsetMinutes = TimeZone.getTimeZone(zoneId).getRawOffset() / 60 / 1000;
        StringBuilder forStr = new StringBuilder(4);
        if (offsetMinutes < 0) {
            offsetMinutes = -offsetMinutes;
            forStr.append('-');
        }
        int hourPart = offsetMinutes / 60;    // 可能为 2 位或 1 位
        // Example: +330 minutes gives 5 + 0.5 = "5.5", and −210 gives "-3.5".
        float minutePart = (float) (offsetMinutes % 60) / (float) 60;
        if (minutePart == 0F) { // 没有分钟部分
            forStr.append(hourPart);
        } else {
            forStr.append(hourPart + minutePart);
        }
        return forStr.toString();
    }
}
