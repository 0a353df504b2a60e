/*
 * Provides one process-wide Room database, stored as media_file_database, that exposes
 * getMediaFileDao. getInstance builds it lazily, drops and recreates its tables when no migration
 * exists, and allows queries on the main thread.
 */
package com.bridarex.baselib.database.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import data.media.MediaFileDao

abstract class MediaFileDatabase : RoomDatabase() {
    
    abstract fun getMediaFileDao(): MediaFileDao
    
    companion object {
        @Volatile
        private var INSTANCE: MediaFileDatabase? = null
        
        fun getInstance(context: Context): MediaFileDatabase {
            return INSTANCE ?: synchronized(MediaFileDatabase::class.java) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two databases. applicationContext keeps the singleton from holding an
                // Activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    MediaFileDatabase::class.java,
                    "media_file_database"
                )
                .addCallback(MediaFileDatabaseCallback())
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build()
                .also { INSTANCE = it }
            }
        }
        
        /**
         * 数据库回调
         */
        private class MediaFileDatabaseCallback : RoomDatabase.Callback()
    }
}
