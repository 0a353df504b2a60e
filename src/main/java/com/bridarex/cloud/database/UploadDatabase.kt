/*
 * Provides one process-wide Room database for the upload_index table, reached through getDatabase
 * and its DAO. The first call builds it from the application context, and every later call returns
 * that same instance.
 */
package com.bridarex.cloud.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [UploadRecord::class], version = 1, exportSchema = false)
abstract class UploadDatabase : RoomDatabase() {

    abstract fun getUploadFileDao(): UploadFileDao

    companion object {

        @Volatile
        private var INSTANCE: UploadDatabase? = null

        fun getDatabase(context: Context): UploadDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        /**
         * If the version is raised without a migration, the table is dropped and recreated. DAO
         * calls made on the main thread are also allowed instead of throwing.
         */
        private fun buildDatabase(context: Context): UploadDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                UploadDatabase::class.java,
                "cloud_upload_database"
            )
                .addCallback(UploadDatabaseCallback())
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build()
        }

        private class UploadDatabaseCallback : RoomDatabase.Callback()
    }
}
