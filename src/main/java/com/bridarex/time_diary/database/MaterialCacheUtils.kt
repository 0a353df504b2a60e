/*
 * Synchronous wrappers that fetch the shared database on each call and run DAO queries on the
 * caller's thread.
 */
package com.bridarex.time_diary.database

import android.content.Context

object MaterialCacheUtils {
    fun getAll(context: Context): List<MaterialCacheEntity> {
        return MaterialCacheDatabase.getDatabase(context).materialCacheDao.queryAll()
    }

    fun insert(context: Context, entity: MaterialCacheEntity) {
        MaterialCacheDatabase.getDatabase(context).materialCacheDao.insert(entity)
    }

    fun deleteAll(context: Context) {
        // Clears by reading all rows, then deleting that list by key.
        val deletes: List<MaterialCacheEntity> = this.getAll(context)
        MaterialCacheDatabase.getDatabase(context).materialCacheDao.deleteAll(deletes)
    }
}
