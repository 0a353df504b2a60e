/*
 * Keeps one Room database of VipInfoEntity rows and converts those rows to and from the generic
 * Record type. getDatabase builds the instance once, and VipRepository goes through it for every
 * query and save. queryRecord and saveRecord call VipRepository in turn, so callers deal only with
 * Record objects and a Context.
 */
package com.bridarex.vip.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import share.data.Record
import store.VipDao
import store.VipInfoEntity

@Database(
    entities = [VipInfoEntity::class],
    version = 1,
    exportSchema = false
)
abstract class VipDatabase : RoomDatabase() {
    abstract fun getVipDao(): VipDao

    companion object {
        /**
         * Volatile, so a thread that reads INSTANCE outside the lock sees a database that another
         * thread has fully built.
         */
        @Volatile
        private var INSTANCE: VipDatabase? = null

        /**
         * 获取数据库实例
         */
        fun getDatabase(context: Context): VipDatabase {
            // Double-checked: the fast path returns without locking. The second null check inside
            // the lock stops two threads that both saw null from each building a database. The
            // application context is passed so that the singleton never holds on to an Activity.
            return INSTANCE ?: synchronized(VipDatabase::class.java) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        VipDatabase::class.java,
                        "happy_music_database"
                    )
                        .addCallback(DatabaseCallback())
                        .fallbackToDestructiveMigration() // 数据库版本升级时重建表
                        .allowMainThreadQueries() // 允许主线程操作，
                        .build()
                    INSTANCE = instance
                    instance
                }
            }
        }

        /**
         * The membership stored for userId, in the fields VipApp.saveVipToDb fills: userId in
         * name, phone in code, end date in account, isMemberExpiration in enabled, server time in
         * remark.
         */
        fun queryRecord(context: Context, userId: String): Record? {
            val entity = VipRepository.queryByUserId(context, userId) ?: return null
            return Record().apply {
                recordId = entity.id
                name = entity.userId
                code = entity.phone
                account = entity.memberExpirationTime
                enabled = entity.isMemberExpiration
                remark = entity.systemTimestamp
            }
        }

        /**
         * recordId is not copied. VipRepository.save finds any existing row by userId and reuses
         * that row's id instead.
         */
        fun saveRecord(context: Context, record: Record) {
            VipRepository.save(context, VipInfoEntity().apply {
                userId = record.name
                phone = record.code
                memberExpirationTime = record.account
                isMemberExpiration = record.enabled
                systemTimestamp = record.remark
            })
        }

        /**
         * 数据库回调
         */
        private class DatabaseCallback : Callback()
    }
}
