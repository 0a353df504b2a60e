/*
 * Writes bitmaps to JPEG files and builds file names from the current local time in the form
 * PREFIX_yyyyMMdd_HHmmss plus an extension. The image and media name builders read the same
 * Calendar fields and zero-pad each one to two digits. Names carry no milliseconds, so two calls
 * within one second give the same name.
 */
package com.bridarex.baselib.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * 媒体文件命名辅助类
 * 根据当前日期时间生成标准化的图片/视频文件名。
 *
 */
public class MediaFileNameHelper {


    public static void saveBitmap(Bitmap bitmap, String bitName) {
        try {

            // bitName is a full path; the utilcode FileUtils helper creates the file, with its
            // parent directory, if it is absent, so the stream can open.
            File file = new File(bitName);

            com.blankj.utilcode.util.FileUtils.createOrExistsFile(file);


            FileOutputStream fOut;
            fOut = new FileOutputStream(file);
            // JPEG at quality 100 replaces any earlier contents; an IOException is printed and not
            // rethrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String createImageFileName() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1; e.g. month 3 and day 7 become "0307".
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int ms = cal.get(Calendar.MILLISECOND);
        StringBuilder fileNameBuilder = new StringBuilder();
        fileNameBuilder.append("IMG_");
        fileNameBuilder.append(year);
        if (month < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(month);
        if (day < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(day);
        fileNameBuilder.append('_');
        if (hour < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(hour);
        if (minute < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(minute);
        if (second < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(second);
        fileNameBuilder.append(".jpg");
        return fileNameBuilder.toString();
    }

    public static String createVideoFileName() {
        return createMediaFileName(true);
    }

    public static String createMediaFileName( boolean isVideo) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int ms = cal.get(Calendar.MILLISECOND);
        StringBuilder fileNameBuilder = new StringBuilder();
        // true gives the "MP4_" prefix and ".mp4"; false gives "MOV_" and ".mov".
        // createVideoFileName always passes true.
        if (isVideo) {
            fileNameBuilder.append("MP4_");
        } else {
            fileNameBuilder.append("MOV_");
        }
        fileNameBuilder.append(year);
        if (month < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(month);
        if (day < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(day);
        fileNameBuilder.append('_');
        if (hour < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(hour);
        if (minute < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(minute);
        if (second < 10)
            fileNameBuilder.append('0');
        fileNameBuilder.append(second);
        fileNameBuilder.append((isVideo ? ".mp4" : ".mov"));
        return fileNameBuilder.toString();
    }
}
