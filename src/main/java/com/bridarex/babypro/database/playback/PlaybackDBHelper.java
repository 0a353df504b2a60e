/*
 * Reads recorded-video and event rows from a per-user, per-device SQLite file, and writes that
 * file from received byte arrays. setPlaybackInfo must run first, because it fills the static
 * fields that the readers and deleteEvent use to find the file, time rows and mark private
 * periods. Writes run on a new thread while holding a static ReentrantLock. Reads start a thread
 * that polls tryLock every 50 ms, so they never read while a write holds the lock. Each read opens
 * the database through the shared DBContext counter and closes it afterwards. Listeners are called
 * on the background thread with lists in ascending id order.
 */
package com.bridarex.babypro.database.playback;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.blankj.utilcode.util.TimeUtils;
import com.bridarex.baselib.base.BaseApplication;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.device.database.VideoEvent;
import com.bridarex.device.database.VideoInfo;
import com.bridarex.device_share.manager.WatchTimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.config.AppConstants;

import com.blankj.utilcode.util.FileUtils;
public class PlaybackDBHelper {

    public static final String TAG = "PlaybackDBHelper";
    /**
     * Appended to getDBFolder's result to form the full database path.
     */
    public static final String BABY_PLAYBACK_DB_NAME = "PlaybackFile" + ".db";
    /**
     * Held by the writer for the whole write; readers take it with tryLock, and deleteEvent waits
     * until it is free.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    private static boolean isPrivate = false;
    /**
     * Length in seconds of one video_1min row, added to its start time to get its end.
     */
    private static int videoInterval = 61;
    /**
     * Length in seconds of one video_event row.
     */
    private static int eventInterval = 30;
    /**
     * Static and null until setPlaybackInfo runs; string concatenation would then put "null" into
     * the folder path.
     */
    private static String userId;
    private static String deviceId;
    private static String watchTimes;

    /**
     * Removes every video_event row whose timestamp column equals the given string, inside one
     * transaction. Any failure is printed and swallowed.
     */
    private static void delete(Context context, String userId, String deviceId, String timestamp) {
        try {
            SQLiteDatabase db = DBContext.getInstance(context).openOrCreateDatabase(getDBFolder(userId, deviceId) + BABY_PLAYBACK_DB_NAME, null);
            db.beginTransaction();
            try {
                String where = "timestamp=?";
                db.delete("video_event", where, new String[]{timestamp});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                // Sits in finally so the DBContext counter is decremented even when the delete
                // throws.
                DBContext.getInstance(context).close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; the deletion runs on a new thread and reads userId and deviceId when that
     * thread runs. synchronized covers only starting the thread.
     */
    public static synchronized void deleteEvent(Context context, String timestamp) {
        new Thread(() -> {
            // Wait until no file write is in progress
            while (lock.isLocked()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            delete(context, userId, deviceId, timestamp);
        }).start();
    }

    /**
     * For example, userId "u1" and deviceId "d1" give defaultPath/u1/d1/. The trailing separator
     * lets the file name be appended directly.
     */
    public static String getDBFolder(String userId, String deviceId) {
        return AppConstants.defaultPath + File.separator + userId + File.separator + deviceId + File.separator;
    }

    /**
     * The file path is fixed on the calling thread from the current static ids, before the worker
     * starts.
     */
    public static synchronized void getVideoData(Context context, OnVideoDataListener listener) {
        File file = new File(getDBFolder(userId, deviceId) + BABY_PLAYBACK_DB_NAME);
        new Thread(() -> {
            long time = System.currentTimeMillis();
            while (true) {
                // During the first 30 s this check is skipped. After that, the loop only moves on
                // to the lock while the file is readable.
                if (System.currentTimeMillis() - time > 30 * 1000 && !file.canRead()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // tryLock lets the thread poll every 50 ms instead of blocking. The loop ends
                // after one successful read.
                if (lock.tryLock()) {
                    try {
                        getVideoDataList(context, file, listener);
                    } finally {
                        lock.unlock();
                    }
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * For each row, start = timestamp × 1000 ms and end = start + videoInterval s. For example,
     * timestamp 100 with an interval of 61 gives 100000 to 161000.
     */
    private static synchronized void getVideoDataList(Context context, File file, OnVideoDataListener listener) {
        List<VideoInfo> videoInfoList = new ArrayList<>();
        List<String> dateList = new ArrayList<>();
        try {
            SQLiteDatabase db = DBContext.getInstance(context).openOrCreateDatabase(file.getAbsolutePath(), null);
            db.beginTransaction();
            Cursor cursor = null;
            try {
                String sql = "SELECT * FROM video_1min ORDER BY id DESC";
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    // Taken from the first row only (highest id) and applied to every VideoInfo in
                    // the list.
                    float timeZone = 0;
                    // Stays false when isPrivate is false; otherwise it is recomputed from
                    // watchTimes for each row.
                    boolean isPrivateTime = false;
                    while (cursor.moveToNext()) {
                        long startTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
                        if (cursor.isFirst()) {
                            timeZone = cursor.getFloat(cursor.getColumnIndex("gm_zone"));
                        }
                        long endTime = startTime * 1000 + videoInterval * 1000L;
                        String dateStr = TimeUtils.millis2String(startTime * 1000, "yyyy-MM-dd");
                        if (isPrivate) {
                            isPrivateTime = WatchTimeUtils.INSTANCE.isInWatchTime(startTime * 1000, watchTimes);
                        }
                        // A date is added only for rows outside the private watch times, without
                        // duplicates, in descending id order.
                        if (!isPrivateTime) {
                            if (!dateList.contains(dateStr)) {
                                dateList.add(dateStr);
                            }
                        }
                        VideoInfo videoInfo = new VideoInfo(startTime * 1000, endTime, timeZone, isPrivateTime);
                        videoInfoList.add(videoInfo);
                    }
                    cursor.close();
                }
                db.setTransactionSuccessful();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                DBContext.getInstance(context).close();
            }
            // Reverses the entries into ascending id order; dateList is not reversed.
            Collections.reverse(videoInfoList);
            // Called after the database is released. An exception thrown by the listener is caught
            // and printed below.
            listener.onResult(videoInfoList, dateList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void getVideoEvent(Context context, float timeZone, OnVideoEventListener listener) {
        File file = new File(getDBFolder(userId, deviceId) + BABY_PLAYBACK_DB_NAME);
        new Thread(() -> {
            long time = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() - time > 30 * 1000 && !file.canRead()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (lock.tryLock()) {
                    try {
                        getVideoEventList(context, file, timeZone, listener);
                    } finally {
                        lock.unlock();
                    }
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Every event gets the caller's timeZone. Its end is start + eventInterval s; for example,
     * timestamp 100 with an interval of 30 gives 100000 to 130000.
     */
    private static synchronized void getVideoEventList(Context context, File file, float timeZone, OnVideoEventListener listener) {
        List<VideoEvent> videoEventList = new ArrayList<>();
        try {
            SQLiteDatabase db = DBContext.getInstance(context).openOrCreateDatabase(file.getAbsolutePath(), null);
            db.beginTransaction();
            Cursor cursor = null;
            try {
                String sql = "SELECT * FROM video_event ORDER BY id DESC";
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    boolean isPrivateTime = false;
                    while (cursor.moveToNext()) {
                        long startTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
                        String eventType = cursor.getString(cursor.getColumnIndex("event_type"));
                        String details = cursor.getString(cursor.getColumnIndex("details"));
                        long endTime = startTime * 1000 + eventInterval * 1000L;
                        if (isPrivate) {
                            isPrivateTime = WatchTimeUtils.INSTANCE.isInWatchTime(startTime * 1000, watchTimes);
                        }
                        videoEventList.add(new VideoEvent(startTime * 1000, endTime, timeZone, eventType, details, isPrivateTime));
                    }
                    cursor.close();
                }
                db.setTransactionSuccessful();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                DBContext.getInstance(context).close();
            }
            Collections.reverse(videoEventList);
            listener.onResult(videoEventList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts time to minutes of the day and checks it against "HH:mm" bounds, both ends
     * inclusive. For example, "22:00" (1320) to "06:00" (360) wraps: 23:30 (1410) and 05:00 (300)
     * match, while 12:00 (720) does not. Malformed strings throw, and the method then returns
     * false.
     */
    private static boolean isInPrivate(long time, String startTime, String endTime) {
        try {
            boolean isPrivateTime = false;
            String[] recordArr = TimeUtils.millis2String(time, "HH:mm").split(":");
            int hour = Integer.parseInt(recordArr[0]);
            int minute = Integer.parseInt(recordArr[1]);
            int wholeTime = hour * 60 + minute;
            String[] startTimeArr = startTime.split(":");
            int startHour = Integer.parseInt(startTimeArr[0]);
            int startMinute = Integer.parseInt(startTimeArr[1]);
            int wholeStartTime = startHour * 60 + startMinute;
            String[] endTimeArr = endTime.split(":");
            int endHour = Integer.parseInt(endTimeArr[0]);
            int endMinute = Integer.parseInt(endTimeArr[1]);
            int wholeEndTime = endHour * 60 + endMinute;
            if (wholeStartTime > wholeEndTime) {
                // Range wraps past midnight
                if ((wholeTime >= wholeStartTime && wholeTime <= 24 * 60)
                        || (wholeTime >= 0 && wholeTime <= wholeEndTime)) {
                    isPrivateTime = true;
                }
            } else if (wholeStartTime <= wholeEndTime) {
                if (wholeTime >= wholeStartTime && wholeTime <= wholeEndTime) {
                    isPrivateTime = true;
                }
            }
            return isPrivateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Concatenates the arrays in list order. For example, lengths 3 and 5 give 8 bytes, with the
     * second array starting at offset 3. An empty list gives an empty array.
     */
    public static byte[] mergeResult(List<byte[]> dataList) {
        int result_length = 0;
        for (int i = 0; i < dataList.size(); i++) {
            result_length += dataList.get(i).length;
        }
        byte[] result = new byte[result_length];
        int src_pos = 0;
        for (int i = 0; i < dataList.size(); i++) {
            byte[] src_data = dataList.get(i);
            System.arraycopy(src_data, 0, result, src_pos, src_data.length);
            src_pos += src_data.length;
        }
        return result;
    }

    /**
     * Replaces the database file with the merged bytes. It returns before the write finishes,
     * because the writer runs on its own thread.
     */
    public static void saveFile(List<byte[]> dataList, String userId, String deviceId) {
        byte[] send_data = mergeResult(dataList);
        new StringBuilder().append("RDT receiveFile: resultLength = ").append(send_data.length);
        writeFileToSDCard(send_data, getDBFolder(userId, deviceId), BABY_PLAYBACK_DB_NAME, false, false);
    }

    /**
     * Must be called before any read or deleteEvent. Both intervals are in seconds.
     */
    public static void setPlaybackInfo(String userId, String deviceId, boolean isPrivate,
                                       int videoInterval, int eventInterval, String watchTimes) {
        PlaybackDBHelper.userId = userId;
        PlaybackDBHelper.deviceId = deviceId;
        PlaybackDBHelper.isPrivate = isPrivate;
        PlaybackDBHelper.videoInterval = videoInterval;
        PlaybackDBHelper.eventInterval = eventInterval;
        PlaybackDBHelper.watchTimes = watchTimes;
    }

    /**
     * When isAppend is false, FileOutputStream truncates the file and rewrites it. When it is
     * true, RandomAccessFile seeks to the end and appends, adding "\n" if break_line is set.
     * break_line has no effect when isAppend is false.
     */
    public static synchronized void writeFileToSDCard(byte[] content, String filePath, String fileName, boolean isAppend, boolean break_line) {
        new Thread(() -> {
            // Blocking lock: waiting readers keep failing tryLock until the unlock below, which
            // comes after the media scan notice.
            lock.lock();
            FileOutputStream fos = null;
            RandomAccessFile raf = null;
            FileUtils.createOrExistsDir(filePath);
            if (TextUtils.isEmpty(fileName)) {
                return;
            }
            FileUtils.createOrExistsFile(filePath + fileName);
            File file = new File(filePath + fileName);
            try {
                if (!isAppend) {
                    fos = new FileOutputStream(file);
                    fos.write(content);
                    fos.flush();
                } else {
                    raf = new RandomAccessFile(file, "rw");
                    raf.seek(file.length());
                    raf.write(content);
                    if (break_line)
                        raf.write("\n".getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (raf != null)
                        raf.close();
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs after both streams are closed, so the scanner sees the finished file.
            ScreenUtils.notifyMediaScanner(BaseApplication.getContext(), file.getAbsolutePath());
            lock.unlock();
        }).start();
    }

    /**
     * Same as the list version but for a single array, so no merge step is needed.
     */
    public static void saveFile(byte[] data, String userId, String deviceId) {
        new StringBuilder().append("RDT receiveFile: resultLength = ").append(data.length);
        writeFileToSDCard(data, getDBFolder(userId, deviceId), BABY_PLAYBACK_DB_NAME, false, false);
    }

    /**
     * Called on the worker thread, not the caller's thread.
     */
    public interface OnVideoDataListener {
        void onResult(List<VideoInfo> infoList, List<String> dateList);
    }

    /**
     * Called on the worker thread with events in ascending id order.
     */
    public interface OnVideoEventListener {
        void onResult(List<VideoEvent> infoList);
    }
}
