/*
 * Holds one device's name, key, state flags, three integer time fields and a request identifier,
 * all non-null.
 */
package com.bridarex.tencent_iot.data

data class DeviceData(
    val DeviceName: String,
    val DevicePsk: String,
    val EnableState: Int,
    val ExpireTime: Int,
    val LoginTime: Int,
    val Online: Int,
    val RequestId: String
)
