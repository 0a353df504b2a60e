/*
 * Room access to happy_music_user: the row for a userId (null if none), an insert returning the
 * row id, and an update returning the count of rows changed.
 */
package store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface VipDao {
    @Query("SELECT * FROM happy_music_user WHERE userId = :userId")
    fun getByUserId(userId: String): VipInfoEntity?

    @Insert
    fun insert(entity: VipInfoEntity): Long

    @Update
    fun update(entity: VipInfoEntity): Int
}
