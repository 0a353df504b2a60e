package com.bridarex.baselib.database.db

import androidx.room.RoomDatabase
import data.media.DeviceInfoDao

/**
 * Room database of the device_info table; DeviceInfoDatabase_Impl is its Room implementation.
 */
abstract class DeviceInfoDatabase : RoomDatabase() {

    abstract fun getDeviceInfoDao(): DeviceInfoDao
}
