/*
 * Holds an account with its uid and a mutable list of devices.
 */
package com.bridarex.vip.data

data class AccountData(
    val account: String,
    val uid: String,
    val devices: MutableList<DeviceData>
)
