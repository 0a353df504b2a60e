package com.bridarex.time_diary.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Room DAO for cached material rows in capsule_material_table.
 */
@Dao
interface MaterialCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(materialCacheEntity: MaterialCacheEntity?): Long?

    @Delete
    fun deleteAll(beans: List<MaterialCacheEntity>): Int

    @Query("SELECT * FROM capsule_material_table")
    fun queryAll(): List<MaterialCacheEntity>
}
