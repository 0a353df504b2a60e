/*
 * Pairs a command name, status code and message id with one set of device details.
 */
package com.bridarex.smart_frame.data

data class DeviceData(
    val cmd: String,
    val code: Int,
    val data: DeviceDataInfo,
    val msg_id: String
)
