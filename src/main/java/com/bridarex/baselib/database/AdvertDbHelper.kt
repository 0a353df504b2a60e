/*
 * Keeps launch adverts in a single SQLite table. A lazily opened helper hands every method the
 * same writable database. saveAdvert inserts or replaces by advertId, and read turns query rows
 * into AdvertEntity objects. getAdvert scans all rows in _id order and picks the first one that is
 * due now and whose picture file exists. Every public method accepts a null context and then
 * returns an empty result or does nothing.
 */
package com.bridarex.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bridarex.baselib.database.entity.AdvertEntity
import java.io.File

/**
 * The launch adverts the server last sent, with their downloaded pictures, in the advert table.
 */
object AdvertDbHelper {

    private const val TABLE = "advert"

    private class OpenHelper(context: Context) : SQLiteOpenHelper(context, "advert.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // advertId is UNIQUE, which is what lets saveAdvert's CONFLICT_REPLACE swap out the
            // row of the same id.
            db.execSQL(
                "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, advertId TEXT UNIQUE, showType INTEGER, " +
                    "startTime INTEGER, endTime INTEGER, showTime INTEGER, picPath TEXT, picLink TEXT, pageLink TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * Volatile, with the synchronized re-check in db, so concurrent first calls create only one
     * helper.
     */
    @Volatile
    private var helper: OpenHelper? = null

    /**
     * The helper is built from the application context, so no activity is held. Each call asks it
     * for the writable database.
     */
    private fun db(context: Context): SQLiteDatabase {
        val h = helper ?: synchronized(this) {
            helper ?: OpenHelper(context.applicationContext).also { helper = it }
        }
        return h.writableDatabase
    }

    @JvmStatic
    fun queryAllAdverts(context: Context?): MutableList<AdvertEntity> {
        if (context == null) return ArrayList()
        // Rows come in _id order, which is insertion order; use closes the cursor even if read
        // throws.
        db(context).query(TABLE, null, null, null, null, null, "_id").use { return read(it) }
    }

    @JvmStatic
    fun queryAdvert(context: Context?, advertId: String?): AdvertEntity? {
        if (context == null || advertId == null) return null
        // advertId is unique, so there is at most one match.
        db(context).query(TABLE, null, "advertId = ?", arrayOf(advertId), null, null, null).use {
            return read(it).firstOrNull()
        }
    }

    /** The advert to show now: one whose time has come and not passed, with its picture at hand. */
    @JvmStatic
    fun getAdvert(context: Context?): AdvertEntity? {
        // Compared with startTime and endTime as epoch milliseconds. The range includes both ends:
        // start 1000, end 2000 matches now 1000, 1500 or 2000 but not 2001. An end before the
        // start never matches.
        val now = System.currentTimeMillis()
        return queryAllAdverts(context).firstOrNull {
            // The picture must exist as a file on disk. When several adverts qualify, the one with
            // the lowest _id wins.
            now in it.startTime..it.endTime && it.picPath != null && File(it.picPath).isFile
        }
    }

    /** Stores the advert, replacing the stored one of the same advertId. */
    @JvmStatic
    fun saveAdvert(context: Context?, entity: AdvertEntity) {
        if (context == null) return
        val values = ContentValues().apply {
            put("advertId", entity.advertId)
            put("showType", entity.showType)
            put("startTime", entity.startTime)
            put("endTime", entity.endTime)
            put("showTime", entity.showTime)
            put("picPath", entity.picPath)
            put("picLink", entity.picLink)
            put("pageLink", entity.pageLink)
        }
        // SQLite's REPLACE deletes the old row and inserts a new one, so a re-saved advert gets a
        // new _id. It then comes after the others in getAdvert's scan.
        db(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @JvmStatic
    fun deleteAdvert(context: Context?, entity: AdvertEntity) {
        if (context == null) return
        // Removes by advertId alone; the entity's _id and other fields are ignored.
        db(context).delete(TABLE, "advertId = ?", arrayOf(entity.advertId))
    }

    @JvmStatic
    fun deleteAllAdverts(context: Context?) {
        if (context == null) return
        db(context).delete(TABLE, null, null)
    }

    /**
     * Reads every remaining row of the cursor; getColumnIndexOrThrow throws if a column is
     * missing.
     */
    private fun read(cursor: Cursor): MutableList<AdvertEntity> {
        val list = ArrayList<AdvertEntity>()
        while (cursor.moveToNext()) {
            list.add(AdvertEntity().apply {
                _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                advertId = cursor.getString(cursor.getColumnIndexOrThrow("advertId"))
                showType = cursor.getLong(cursor.getColumnIndexOrThrow("showType"))
                startTime = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"))
                endTime = cursor.getLong(cursor.getColumnIndexOrThrow("endTime"))
                showTime = cursor.getLong(cursor.getColumnIndexOrThrow("showTime"))
                picPath = cursor.getString(cursor.getColumnIndexOrThrow("picPath"))
                picLink = cursor.getString(cursor.getColumnIndexOrThrow("picLink"))
                pageLink = cursor.getString(cursor.getColumnIndexOrThrow("pageLink"))
            })
        }
        return list
    }
}
