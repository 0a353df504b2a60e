/*
 * Serializable device record; printBleDevice is @Transient, so Java serialization skips the
 * ScanResult, and a deserialized copy holds null there.
 */
package com.bridarex.magicbox.data

import android.bluetooth.le.ScanResult

import java.io.Serializable

data class DeviceData(
    val id: Long,
    val userId: String,
    val deviceId: String,
    val deviceType: Int,
    var deviceName: String?,
    var styleId: Int,
    var textStyleId: Int,
    var language: String?,
    val createTime: String,
    val updateTime: String,
    var printMethodFlag: Int = 0,
    @Transient var printBleDevice: ScanResult?,//蓝牙扫描到的打印设备
) : Serializable
