/*
 * Moves a per-device playback SQLite database to and from disk. writeReceivedFile joins received
 * byte chunks and writes them on a new thread into the device's playback directory, reporting
 * through WriteCallback. queryEvents opens that file, reads every video_event row newest first and
 * returns them oldest first. openDatabase begins a transaction that closeDatabase commits before
 * closing, so the two must be paired; the instance methods lock on the singleton.
 */
package videoevent;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.bridarex.baselib.util.PlaybackPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoEventStore {

    public static VideoEventStore instance;

    public interface WriteCallback {
        void success();
        void onError();
    }

    public static VideoEventStore getInstance() {
        if (instance == null) {
            synchronized (VideoEventStore.class) {
                if (instance == null) {
                    instance = new VideoEventStore();
                }
            }
        }
        return instance;
    }

    /**
     * Sums every chunk length first, then copies chunks in list order at a running offset: chunks
     * of 3 and 2 bytes give a 5-byte array with the second starting at index 3. An empty list
     * yields an empty array.
     */
    public static byte[] concatChunks(List<byte[]> chunks) {
        byte[] result;
        int length = 0;

        for (int i = 0; i < chunks.size(); ++i) {
            length += (chunks.get(i)).length;
        }

        result = new byte[length];
        int index = 0;

        for (int i = 0; i < chunks.size(); ++i) {
            byte[] chunk = chunks.get(i);
            System.arraycopy(chunk, 0, result, index, chunk.length);
            index += chunk.length;
        }

        return result;
    }

    /**
     * The joined bytes replace any existing file rather than being appended, and the callback runs
     * on the writer thread, not the caller's.
     */
    public static void writeReceivedFile(List<byte[]> chunks, String cacheDir, String deviceId, WriteCallback callback) {
        byte[] result = concatChunks(chunks);
        // the log message built here is never used
        new StringBuilder().append("receiveFile: resultLength = ").append(result.length);
        writeFileAsync(result, getDatabasePath(cacheDir, deviceId), PlaybackPathUtil.getPlaybackDbFileName(), false, false, callback);
    }

    /**
     * Writing and opening both build the path here, so the file written is the one queryEvents
     * later reads.
     */
    public static String getDatabasePath(String cacheDir, String deviceId) {
        return PlaybackPathUtil.buildPlaybackDirectory(cacheDir, 22, deviceId);
    }

    @Deprecated
    public synchronized static void writeFileAsync(final byte[] content,
                                                   final String fileFolder, final String fileName,
                                                   final boolean append, final boolean newLine, final WriteCallback callback) {
        // The class lock is held only while the thread is started; the write itself runs unlocked
        // on the new thread.
        new Thread(() -> writeFile(fileFolder, fileName, append, content, newLine, callback)).start();
    }

    public static void writeFile(String fileFolder, String fileName, boolean append,
                                 byte[] content, boolean newLine, WriteCallback callback) {
        // The folder is created before the name is checked; an empty name returns without calling
        // either callback method.
        FileUtils.createOrExistsDir(fileFolder);
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        File retFile;
        // A separator is inserted only when the folder lacks a trailing one, so "a/" and "a" both
        // give "a/name".
        if (fileFolder.endsWith(File.separator)) {
            FileUtils.createOrExistsFile(fileFolder + fileName);
            retFile = new File(fileFolder + fileName);
        } else {
            FileUtils.createOrExistsFile(fileFolder + File.separator + fileName);
            retFile = new File(fileFolder + File.separator + fileName);
        }

        FileOutputStream stream = null;
        RandomAccessFile randomFile = null;
        boolean failed = false;

        try {
            // Append mode seeks to the current end and can add a newline; otherwise
            // FileOutputStream truncates the file before writing.
            if (append) {
                randomFile = new RandomAccessFile(retFile, "rw");
                long fileLength = retFile.length();
                randomFile.seek(fileLength);
                randomFile.write(content);

                if (newLine) {
                    randomFile.write("\n".getBytes());
                }
            } else {
                stream = new FileOutputStream(retFile);
                stream.write(content);
                stream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            callback.onError();
        } finally {
            try {
                if (randomFile != null) {
                    randomFile.close();
                }

                if (stream != null) {
                    stream.close();
                }

                // success is reported only when the write and every close finish without
                // IOException; a close failure reports onError instead.
                if (!failed) {
                    callback.success();
                }
            } catch (IOException e) {
                e.printStackTrace();
                callback.onError();
            }
        }
    }

    public final synchronized void closeDatabase(SQLiteDatabase database) {
        // Acts only on an open database inside a transaction: it marks the transaction successful,
        // ends it and closes, so a repeat call on the same database does nothing.
        if (database != null && database.isOpen() && database.inTransaction()) {
            database.setTransactionSuccessful();
            database.endTransaction();
            database.close();
        }
    }

    public synchronized List<VideoEvent2> queryEvents(String cacheDir, String deviceId) {
        List<VideoEvent2> events = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            database = openDatabase(cacheDir, deviceId);
            String sql = "SELECT * FROM video_event ORDER BY id DESC";
            cursor = database.rawQuery(sql, null);

            if (cursor == null) {
                return events;
            }

            // gm_zone is read from the first row only; with ORDER BY id DESC that is the highest
            // id, and its value goes into every event.
            float gm = 0.0f;

            while (cursor.moveToNext()) {
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                // These three columns are read as int and widened to long, unlike timestamp.
                long recordLength = cursor.getInt(cursor.getColumnIndex("record_length"));
                long eatStart = cursor.getInt(cursor.getColumnIndex("eat_start"));
                long eatEnd = cursor.getInt(cursor.getColumnIndex("eat_end"));

                if (cursor.isFirst()) {
                    gm = cursor.getFloat(cursor.getColumnIndex("gm_zone"));
                }

                VideoEvent2 event = new VideoEvent2();
                event.setTimestamp(timestamp);
                event.setRecordLength(recordLength);
                event.setEatStart(eatStart);
                event.setEatEnd(eatEnd);
                event.setGmZone(gm);
                events.add(event);
            }

            cursor.close();

            // 关闭数据库，释放锁
            closeDatabase(database);

            //  顺序逆转
            Collections.reverse(events);

        } catch (Exception e) {
            // On any failure the events read so far are returned unreversed, and the finally block
            // still closes the cursor and database.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // After a normal pass this call does nothing because the database is already closed.
            closeDatabase(database);
        }

        return events;
    }

    /**
     * Opens the file with NO_LOCALIZED_COLLATORS and starts a transaction at once, so the result
     * must go to closeDatabase; a missing file makes SQLiteDatabase.openDatabase throw.
     */
    public final synchronized SQLiteDatabase openDatabase(String cacheDir, String deviceId) {
        String filePath = getDatabasePath(cacheDir, deviceId);
        String fileName = PlaybackPathUtil.getPlaybackDbFileName();

        SQLiteDatabase database = SQLiteDatabase.openDatabase(filePath + fileName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        database.beginTransaction();

        return database;
    }
}
