/*
 * Room data access for upload records in table cloudUploadFile: inserts skip conflicting rows, and
 * reads return lists with the most recently updated first, either once or as observable LiveData.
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
interface UploadDao {
    /**
     * On a conflict the stored row is kept and Room returns -1 instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(record: UploadRecord): Long?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(records: List<UploadRecord>)

    /**
     * Matches rows by primary key and returns how many changed, zero if none.
     */
    @Update
    fun update(record: UploadRecord): Int

    @Delete
    fun delete(record: UploadRecord): Int

    @Delete
    fun deleteAll(records: List<UploadRecord>): Int

    @Query("SELECT * FROM cloudUploadFile ORDER BY update_time DESC")
    fun queryAll(): List<UploadRecord>

    @Query("SELECT * FROM cloudUploadFile ORDER BY update_time DESC")
    fun observeAll(): LiveData<List<UploadRecord>>

    /**
     * Compares thumb_path with fileName and returns null when nothing matches.
     */
    @Query("SELECT * FROM cloudUploadFile WHERE user_id = :userId AND thumb_path = :fileName")
    fun findByImage(userId: String, fileName: String): UploadRecord?

    @Query("SELECT * FROM cloudUploadFile WHERE status IN (-1, 0, 1) ORDER BY update_time ASC")
    fun queryPending(): List<UploadRecord>

    @Query("SELECT * FROM cloudUploadFile WHERE user_id = :userId AND baby_id = :babyId")
    fun findByUserAndBabyId(userId: String, babyId: String): UploadRecord?
}
