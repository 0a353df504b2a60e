/*
 * Wraps a Context so that database opens go through one shared instance that keeps at most one
 * open SQLiteDatabase, with write-ahead logging turned off. getDatabasePath lets an existing file
 * path be opened where it is. close releases the handle so that the next open call opens a file
 * again.
 */
package com.bridarex.device.database

import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import java.io.File

class DatabaseContext(context: Context?) : ContextWrapper(context) {

    /**
     * Handle returned by every open call while isOpened is true; the name passed to later calls is
     * ignored until close is called.
     */
    private var db: SQLiteDatabase? = null
    private var isOpened = false

    companion object {
        private var instance: DatabaseContext? = null
        const val TAG = "DBContext"
        /**
         * Double-checked lazy creation: only the context passed on the first call is wrapped, and
         * contexts passed later are ignored.
         */
        fun getInstance(context: Context?): DatabaseContext? {
            if (null == instance) {
                synchronized(DatabaseContext::class.java) {
                    if (null == instance) {
                        instance = DatabaseContext(context)
                    }
                }
            }
            return instance
        }
    }

    /**
     * Resets isOpened so the next openOrCreateDatabase call opens a database again; a second close
     * in a row does nothing.
     */
    fun close() {
        if (isOpened) {
            db?.close()
            isOpened = false
        }
    }


    /**
     * Example: an existing absolute path is returned unchanged, while a bare name with no file at
     * that relative path resolves to the app's default database directory.
     */
    override fun getDatabasePath(filePath: String): File {
        var filepath = File(filePath)
        // Use the given path when the file exists there, otherwise fall back to the default location
        if (!filepath.exists()) {
            filepath = super.getDatabasePath(filePath)
        }
        return filepath
    }

    override fun openOrCreateDatabase(
            name: String, mode: Int, factory: SQLiteDatabase.CursorFactory?,
            handler: DatabaseErrorHandler?
    ): SQLiteDatabase? {
        if (!isOpened) {
            // The name goes through getDatabasePath, so an existing full path is opened in place.
            db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).path, factory, handler)
            if (db != null) {
                db!!.disableWriteAheadLogging()
            }
            isOpened = true
        }
        return db
    }

    fun openOrCreateDatabase(name: String): SQLiteDatabase? {
        return openOrCreateDatabase(name, MODE_PRIVATE, null,
                DatabaseErrorHandler { })
    }
}
