/*
 * Reads and writes per-device, per-camera playback databases. saveFile merges downloaded chunks
 * and writes them as the database file on a background thread. The query methods open that file,
 * read the video_1min or video_event rows newest id first inside a transaction, and return
 * entities in ascending id order; deleteEvent removes events by timestamp. The synchronized static
 * methods share the class lock. Errors are printed and swallowed, so callers receive an empty or
 * partial list instead of an exception.
 */
package com.landador.obvera.database.playback;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.AppConstants;

/**
 * Reads and writes PlaybackFile.db, one file per device and camera folder under
 * AppConstants.FILE_ROOT.
 */
public class PlaybackDBHelper {
    public static final String TAG = "PlaybackDBHelper";


    /**
     * Every database file has this name; getDBFolder supplies its directory.
     */
    public static final String BABY_PLAYBACK_DB_NAME = "PlaybackFile.db";


    /**
     * Deletes every video_event row whose timestamp equals the given string. It opens through the
     * shared DBContext, so the finally block ends the transaction and releases that open count.
     * Failures are printed and ignored.
     */
    public static synchronized void deleteEvent(Context ctx,  String devName, String camName, String timestamp ) {
        try  {
            DBContext dbContext = DBContext.getInstance(ctx);
            SQLiteDatabase db = dbContext.openOrCreateDatabase(PlaybackDBHelper.getDBFolder(devName, camName) + PlaybackDBHelper.BABY_PLAYBACK_DB_NAME, null);
            db.beginTransaction();
            try {
                db.delete("video_event", "timestamp=?",new String[]{timestamp});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                dbContext.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces FILE_ROOT/devName/camName/ with a trailing separator so a file name can be appended
     * directly; e.g. root /r, device d1, camera c2 give /r/d1/c2/.
     */
    public static String getDBFolder(String devName, String camName) {
        String prefix = AppConstants.FILE_ROOT;
        return prefix + File.separator + devName+File.separator + camName + File.separator;
    }

    /**
     * Reads every video_1min row newest id first and reverses the list at the end; e.g. ids 1,2,3
     * are read as 3,2,1 and returned as 1,2,3.
     */
    public static synchronized List<VideoDataEntity> getVideoData(Context ctx,  String devName, String camName) {
        List<VideoDataEntity> recordlist = new ArrayList<>();
        try {

            DBContext dbContext = DBContext.getInstance(ctx);
            SQLiteDatabase db = dbContext.openOrCreateDatabase(PlaybackDBHelper.getDBFolder(devName, camName) + PlaybackDBHelper.BABY_PLAYBACK_DB_NAME, null);
            db.beginTransaction();
            Cursor cursor = null;
            try {


            int id = 0;
            long timestamp = 0;
            int event_num = 0;
            int save_flag = 0;
            float gm_zone = 0;
            boolean first_query = true;

            cursor = db.rawQuery("SELECT * FROM video_1min ORDER BY id DESC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndex("id"));
                    timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    event_num = cursor.getInt(cursor.getColumnIndex("event_num"));
                    save_flag = cursor.getInt(cursor.getColumnIndex("save_flag"));
                    // gm_zone is read only from the first row, the one with the highest id, and
                    // that value is copied into every entity.
                    if (first_query) {
                        first_query = false;
                        gm_zone = cursor.getFloat(cursor.getColumnIndex("gm_zone"));
                    }
                    StringBuilder debugMessage = new StringBuilder();
                    debugMessage.append("query: ").append("id=").append(id).append(";").append("timestamp=")
                            .append(timestamp).append(";").append("event_num=")
                            .append(event_num).append(";").append("save_flag=")
                            .append(save_flag).append(";").append("gm_zone=")
                            .append(gm_zone);

                    VideoDataEntity vdata = new VideoDataEntity();
                    vdata.setTimestamp(timestamp);
                    vdata.setEvent_num(event_num);
                    vdata.setSave_flag(save_flag);
                    vdata.setGm_zone(gm_zone);
                    recordlist.add(vdata);
                }
                // The finally block closes the cursor again, covering the path where the loop
                // throws.
                cursor.close();
            }
            // Marks the read transaction successful so endTransaction commits instead of rolling
            // back.
            db.setTransactionSuccessful();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                // getInstance returns the same object as dbContext, so this releases the count
                // taken by the open above.
                DBContext.getInstance(ctx).close();
            }
            // Skipped if an exception was thrown, in which case any rows already gathered are
            // returned in descending id order.
            Collections.reverse(recordlist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordlist;
    }

    /**
     * Follows the same pattern as getVideoData for video_event, except every entity gets the
     * gmzone argument. The database is opened through a fresh DBContext whose counter is separate
     * from the shared instance's.
     */
    public static synchronized List<VideoEventEntity> getVideoEvent(Context ctx,  String devName, String camName, float gmzone) {
        List<VideoEventEntity> recordlist = new ArrayList<>();
        try {

            // A new wrapper starts its count at zero, so this open always creates a new handle.
            DBContext dbContext = new DBContext(ctx);
            SQLiteDatabase db = dbContext.openOrCreateDatabase(PlaybackDBHelper.getDBFolder(devName, camName) + PlaybackDBHelper.BABY_PLAYBACK_DB_NAME, null);
            db.beginTransaction();
            Cursor cursor = null;
            try {


            int id = 0;
            long timestamp = 0;
            String event_type = "";
            String details = "";

            cursor = db.rawQuery("SELECT * FROM video_event ORDER BY id DESC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndex("id"));
                    timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    // A NULL column gives null here; the entity setters turn it into an empty
                    // string.
                    event_type = cursor.getString(cursor.getColumnIndex("event_type"));
                    details = cursor.getString(cursor.getColumnIndex("details"));
                    StringBuilder debugMessage = new StringBuilder();
                    debugMessage.append("query: ").append("id=").append(id).append(";").append("timestamp=")
                            .append(timestamp).append(";").append("event_type=")
                            .append(event_type).append(";").append("detail=")
                            .append(details).append(";").append("gm_zone=")
                            .append(gmzone);

                    VideoEventEntity vdata = new VideoEventEntity();
                    vdata.setTimestamp(timestamp);
                    vdata.setEvent_type(event_type);
                    vdata.setDetail(details);
                    vdata.setGm_zone(gmzone);
                    recordlist.add(vdata);
                }
                cursor.close();
            }

            db.setTransactionSuccessful();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                // The handle is closed directly, not through dbContext.close(), so the throwaway
                // wrapper's count is left at one.
                db.close();
            }
            Collections.reverse(recordlist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordlist;
    }

    /**
     * Joins the chunks in list order into one array sized by a first pass over their lengths; e.g.
     * chunks of 3 and 2 bytes give 5 bytes, with the second chunk at offset 3. An empty list gives
     * an empty array. If the total passes Integer.MAX_VALUE, the int sum overflows and the
     * allocation throws.
     */
    public static byte[] mergeResult(List<byte[]> byteList) {
        int len = 0;
        for (int i = 0; i < byteList.size(); i++) {
            len += byteList.get(i).length;
        }
        byte[] result = new byte[len];
        int pos = 0;
        for (int i = 0; i < byteList.size(); i++) {
            System.arraycopy(byteList.get(i), 0, result, pos, byteList.get(i).length);
            pos += byteList.get(i).length;
        }
        return result;
    }

    /**
     * Replaces the database file in the device and camera folder with the merged bytes. The write
     * runs on a new thread, so the file may be incomplete when this returns.
     */
    public static void saveFile(List<byte[]> downLoadByteList, String devName, String camName) {
        byte[] resultBytes = mergeResult(downLoadByteList);
        StringBuilder debugMessage = new StringBuilder();
        debugMessage.append("receiveFile: resultLength = ").append(resultBytes.length);
        writeFileToSDCard(resultBytes, getDBFolder(devName, camName), BABY_PLAYBACK_DB_NAME, false, false);
    }


    /**
     * Starts a thread that creates the folder and file, then either appends the bytes or
     * overwrites the file. Appending, with an optional newline, is chosen by isSaveLastBlockData.
     * The class lock is held only while the thread is started, not during the write. A null or
     * empty fileName ends the thread after the folder is made.
     */
    public static synchronized void writeFileToSDCard(final byte[] resultBytes, final String dirPath, final String fileName, final boolean isSaveLastBlockData, final boolean isAddNewLine) {
        new Thread(new Runnable() {
            // Kept as fields of the Runnable so the finally block can close whichever stream was
            // opened.
            FileOutputStream fos = null;
            RandomAccessFile rfos = null;
            @Override
            public void run() {
                FileUtils.createOrExistsDir(dirPath);
                if (TextUtils.isEmpty(fileName)) {
                    return;
                }
                FileUtils.createOrExistsFile(dirPath + fileName);
                File videoFile = new File(dirPath + fileName);
                try {
                    if (isSaveLastBlockData) {
                        rfos = new RandomAccessFile(videoFile, "rw");
                        long fileLeth = videoFile.length();
                        // Seeking to the current length turns the write into an append; e.g. a
                        // 100-byte file gets the new bytes at offset 100.
                        rfos.seek(fileLeth);
                        rfos.write(resultBytes);
                        if (isAddNewLine) {
                            rfos.write("\n".getBytes());//每次写完数据后换行
                        }
                    } else {
                        // Without the append flag this stream truncates the file, so it ends up
                        // holding only resultBytes.
                        fos = new FileOutputStream(videoFile);
                        fos.write(resultBytes);
                        fos.flush();
                    }
                } catch (IOException e) {
                    // Only printed; the caller has already returned and gets no signal.
                    e.printStackTrace();
                } finally {
                    try {
                        if (rfos != null) {
                            rfos.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
