/*
 * One access event row with its time, action and account text.
 */
package com.bridarex.device.data

data class DeviceAccessData(
    val time: String,
    val action: String,
    val account: String
)
