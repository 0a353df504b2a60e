/*
 * Keeps one process-wide Room database for material_cache behind double-checked locking and hands
 * its DAO to callers; onDestroy closes it so that the next getDatabase call builds a new one.
 */
package com.bridarex.time_diary.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [(MaterialCacheEntity::class)], version = 1, exportSchema = false)
abstract class MaterialCacheDatabase : RoomDatabase() {
    abstract val materialCacheDao: MaterialCacheDao

    companion object {
        /**
         * Volatile so that a thread skipping the lock still sees an instance another thread has
         * fully published.
         */
        @Volatile
        private var instance: MaterialCacheDatabase? = null

        fun getDatabase(context: Context): MaterialCacheDatabase {
            if (instance == null) {
                synchronized(MaterialCacheDatabase::class.java) {
                    // The second null check inside the lock stops two threads that both passed the
                    // first check from each building a database.
                    if (instance == null) {
                        instance = Room.databaseBuilder(
                            context.applicationContext,
                            MaterialCacheDatabase::class.java, "capsule_material_database"
                        )
                            .addCallback(object : RoomDatabase.Callback() {
                            })
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build()
                    }
                }
            }
            return instance!!
        }

        /**
         * Closes and drops the cached reference. The next getDatabase call builds a fresh instance.
         */
        fun onDestroy() {
            instance?.close()
            instance = null
        }
    }
}
