/*
 * Shares one SQLiteDatabase between callers by counting opens. openOrCreateDatabase opens the file
 * only when the count goes from 0 to 1, and later calls get that same handle. close() closes it
 * only when the count drops back to 0, so each open must be matched by one close on the same
 * instance. Names that are already an existing file are used as paths directly.
 */
package com.landador.obvera.database.playback;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class DBContext extends ContextWrapper {
    public static final String TAG = "DBContext";
    /**
     * Built lazily by getInstance; volatile so the double-checked lock publishes a fully built
     * object.
     */
    private static volatile DBContext dbContext;

    /**
     * Opens not yet matched by close.
     */
    private final AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * The one open handle; while the count is above zero every caller gets this object.
     */
    private SQLiteDatabase db = null;

    public DBContext(Context base) {
        super(base);
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner one stops two threads from both creating it. The Context given on later calls is
     * ignored.
     */
    public static DBContext getInstance(Context base) {
        if (dbContext == null) {
            synchronized (DBContext.class) {
                if (dbContext == null) {
                    dbContext = new DBContext(base);
                }
            }
        }
        return dbContext;
    }

    public synchronized void close() {
        // Earlier closes only decrement the count; the close that brings it back to zero closes
        // the handle.
        if (mOpenCounter.decrementAndGet() == 0) {
            db.close();
        }
    }

    @Override
    public File getDatabasePath(String name) {
        // an existing absolute path is used as is
        File dbfile = new File(name);
        if (dbfile.exists()){
            return dbfile;
        }else{
            // A name that is not an existing file resolves through the wrapped Context's usual
            // database location.
            return super.getDatabasePath(name);
        }
    }


    @Override
    public synchronized SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler)
    {
        // mode and errorHandler are not used. While the count is above zero, a call with a
        // different name still returns the database already open.
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            db =  SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
            db.disableWriteAheadLogging();
        }
        return db;
    }

    /**
     * Opens with MODE_PRIVATE and no error handler, sharing the same counter.
     */
    public SQLiteDatabase openOrCreateDatabase(String name, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabase(name, MODE_PRIVATE, factory, null);
    }


}
