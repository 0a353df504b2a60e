/*
 * Wraps an Android Context so that one SQLiteDatabase handle is shared by callers through a
 * reference count. Each openOrCreateDatabase call increments the count, and only the first call
 * actually opens the file. Each close() decrements the count, and the handle is closed when the
 * count reaches zero. Callers must pair every open with one close, or the handle stays open or is
 * closed while still in use.
 */
package com.bridarex.babypro.database.playback;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class DBContext extends ContextWrapper {

    public static final String TAG = "DBContext";
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile DBContext dbContext;
    private SQLiteDatabase db;
    /**
     * Number of opens that have not yet been matched by a close(); 0 means db is closed or was
     * never opened.
     */
    private final AtomicInteger mOpenCounter = new AtomicInteger();

    public DBContext(Context context) {
        super(context);
    }

    /**
     * Only the Context passed on the first call is wrapped; later arguments are ignored.
     */
    public static DBContext getInstance(Context context) {
        if (dbContext == null) {
            synchronized (DBContext.class) {
                if (dbContext == null) {
                    dbContext = new DBContext(context);
                }
            }
        }
        return dbContext;
    }

    /**
     * When the count drops to zero the shared handle is closed, and the next open creates a fresh
     * one.
     */
    public synchronized void close() {
        if (mOpenCounter.decrementAndGet() == 0) {
            db.close();
        }
    }

    // Absolute paths that already exist are used as they are
    @Override
    public File getDatabasePath(String name) {
        File file = new File(name);
        if (file.exists()) {
            return file;
        }
        return super.getDatabasePath(name);
    }

    /**
     * Uses mode 0 and an error handler that does nothing.
     */
    public SQLiteDatabase openOrCreateDatabase(String name, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabase(name, 0, factory, (db) -> {
        });
    }

    // The database is opened once and shared until every opener has called close()
    @Override
    public synchronized SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // Only the opener that moves the count from 0 to 1 creates the handle; later openers get
        // the same instance. The mode argument is not passed on.
        if (mOpenCounter.incrementAndGet() == 1) {
            db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
            // Runs only on a freshly opened handle, so the connection uses a rollback journal
            // instead of write-ahead logging.
            db.disableWriteAheadLogging();
        }
        return db;
    }
}
