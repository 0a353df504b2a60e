/*
 * Immutable data class holding a device's type, id and version string.
 */
package com.bridarex.reminder.bean

data class ReceiveCustomData(
    val deviceType: Int,
    val deviceId: String,
    val version: String
) {
}
