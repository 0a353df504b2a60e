/*
 * Holds the fields of a device record, each named as received.
 */
package com.bridarex.baselib.bean

data class TencentDeviceData(
    val DeviceName: String,
    val DevicePsk: String,
    val EnableState: Int,
    val ExpireTime: Int,
    val LoginTime: Int,
    val Online: Int,
    val RequestId: String
)
