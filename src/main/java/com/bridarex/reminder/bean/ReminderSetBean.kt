/*
 * Immutable request data class with device type, seting string and command; toString mirrors the
 * generated format.
 */
package com.bridarex.reminder.bean

data class ReminderSetBean(
    val deviceType: Int,
    val seting: String,
    val cmd: String,
) {
    override fun toString(): String {
        return "ReminderSetBean(deviceType=$deviceType, seting=$seting, cmd=$cmd)"
    }
}
