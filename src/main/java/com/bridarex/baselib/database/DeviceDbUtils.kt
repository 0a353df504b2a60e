/*
 * Stores the user's devices in a Room database that is built once on first use and shared by every
 * method. Each method goes through dao. The type filters load all rows and filter in memory.
 * saveOrUpdate, update and delete first find the stored row by deviceId, and saveDevices replaces
 * the whole table. Several methods are plain aliases of others.
 */
package com.bridarex.baselib.database

import android.content.Context
import androidx.room.Room
import com.bridarex.baselib.database.db.DeviceInfoDatabase
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import data.media.DeviceInfoDao

/**
 * The user's devices as last loaded from the server, in the device_info table (DeviceInfoDatabase).
 */
object DeviceDbUtils {

    @Volatile
    private var database: DeviceInfoDatabase? = null

    /**
     * fallbackToDestructiveMigration drops the stored rows on a schema version change that has no
     * migration. allowMainThreadQueries lets callers run these calls from the main thread.
     */
    private fun dao(context: Context): DeviceInfoDao {
        val db = database ?: synchronized(this) {
            database ?: Room.databaseBuilder(context.applicationContext, DeviceInfoDatabase::class.java, "device_info")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build()
                .also { database = it }
        }
        return db.getDeviceInfoDao()
    }

    @JvmStatic
    fun queryAll(context: Context): MutableList<DeviceInfoEntity> = dao(context).queryAll().toMutableList()

    @JvmStatic
    fun getAll(context: Context): MutableList<DeviceInfoEntity?> = queryAll(context).toMutableList()

    @JvmStatic
    fun queryByTypes(context: Context, types: Collection<Int>): MutableList<DeviceInfoEntity> =
        queryAll(context).filter { it.deviceType in types }.toMutableList()

    @JvmStatic
    fun queryByType(context: Context, type: Int): MutableList<DeviceInfoEntity> = queryByTypes(context, listOf(type))

    @JvmStatic
    fun getDevices(context: Context, type: Int): MutableList<DeviceInfoEntity> = queryByType(context, type)

    @JvmStatic
    fun getDevicesByType(context: Context, vararg types: Int): MutableList<DeviceInfoEntity> =
        queryByTypes(context, types.toList())

    /** The stored device of that id, or null. */
    @JvmStatic
    fun getDevice(context: Context, deviceId: String?): DeviceInfoEntity? =
        if (deviceId == null) null else dao(context).findByDeviceId(deviceId)

    /** Updates the stored row of the device's id, or stores the device when it has none. */
    @JvmStatic
    fun saveOrUpdate(context: Context, device: DeviceInfoEntity) {
        // The stored row's _id is copied into the passed device so update hits that row; the
        // caller's object is changed by this.
        val stored = dao(context).findByDeviceId(device.deviceId)
        if (stored == null) {
            dao(context).insertAndReturnId(device)
        } else {
            device._id = stored._id
            dao(context).update(device)
        }
    }

    /** Replaces the stored devices by the given ones. */
    @JvmStatic
    fun saveDevices(context: Context, devices: List<DeviceInfoEntity>) {
        // The old rows go first, then each device is inserted in list order. An empty list leaves
        // the table empty.
        clearAll(context)
        devices.forEach { dao(context).insertAndReturnId(it) }
    }

    /** Updates the stored row of the device's id. */
    @JvmStatic
    fun update(context: Context, device: DeviceInfoEntity) {
        // A device with no stored row is left unsaved.
        val stored = dao(context).findByDeviceId(device.deviceId) ?: return
        device._id = stored._id
        dao(context).update(device)
    }

    @JvmStatic
    fun updateDevice(context: Context, device: DeviceInfoEntity) = update(context, device)

    @JvmStatic
    fun delete(context: Context, device: DeviceInfoEntity) {
        // Deletes the stored row found by deviceId, so the passed object's _id does not matter.
        val stored = dao(context).findByDeviceId(device.deviceId) ?: return
        dao(context).delete(stored)
    }

    @JvmStatic
    fun deleteDevice(context: Context, device: DeviceInfoEntity) = delete(context, device)

    @JvmStatic
    fun clearAll(context: Context) {
        // Loads every row, then deletes them.
        dao(context).deleteAll(dao(context).queryAll())
    }
}
