/*
 * Declares the Room queries over material_cache: inserts replace any row with a clashing primary
 * key, deletion removes the given rows by key, and reading returns every row.
 */
package com.bridarex.time_diary.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Room DAO for cached material rows in material_cache.
 */
@Dao
interface MaterialCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(materialCacheEntity: MaterialCacheEntity?): Long?

    @Delete
    fun deleteAll(beans: List<MaterialCacheEntity>): Int

    @Query("SELECT * FROM material_cache")
    fun queryAll(): List<MaterialCacheEntity>
}
