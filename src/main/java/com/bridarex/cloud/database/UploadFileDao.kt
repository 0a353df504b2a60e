/*
 * Declares the SQL that UploadUtils uses on upload_index. Inserts, updates and deletes are matched
 * by rowId, listings are ordered by updateTime, and lookups use userId together with babyId or
 * with img.
 */
package com.bridarex.cloud.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface UploadFileDao {
    /**
     * ABORT makes a conflicting insert throw, but a record whose rowId is still 0 gets a fresh
     * key.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(info: UploadRecord): Long?

    @Update
    fun update(info: UploadRecord): Int

    @Delete
    fun delete(info: UploadRecord): Int

    /**
     * With ABORT, one conflicting row fails the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertAll(infoList: List<UploadRecord>)

    @Delete
    fun deleteAll(list: List<UploadRecord>): Int

    @Query("SELECT * from upload_index order by updateTime")
    fun queryAll(): List<UploadRecord>

    /**
     * Only status 2 means finished, so waiting, running and failed rows are all returned, oldest
     * first.
     */
    @Query("SELECT * from upload_index where uploadStatus != 2 order by updateTime")
    fun queryUnfinished(): List<UploadRecord>

    @Query("SELECT * from upload_index order by updateTime desc")
    fun observeAll(): LiveData<List<UploadRecord>>

    /**
     * If several rows match, only the first row read is returned.
     */
    @Query("SELECT * from upload_index where userId = :userId and babyId = :babyId")
    fun findByBabyAndRemote(userId: String, babyId: String): UploadRecord?

    @Query("SELECT * from upload_index where userId = :userId and img = :img")
    fun findByBabyAndImage(userId: String, img: String): UploadRecord?

}
