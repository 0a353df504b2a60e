/*
 * Describes one device by its id, an integer type code and a name.
 */
package com.bridarex.vip.data

data class DeviceData(
    val deviceId: String,
    val deviceType: Int,
    val deviceName : String
)
