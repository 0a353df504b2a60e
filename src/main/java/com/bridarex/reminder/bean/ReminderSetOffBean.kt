/*
 * Mutable data class for an off request. workTime may be null, and changing any property alters
 * equals and hashCode.
 */
package com.bridarex.reminder.bean

data class ReminderSetOffBean(
    var deviceType: Int,
    var cmd: String,
    var state: Int,
    var workTime: String?
) {
    override fun toString(): String {
        return "ReminderSetOffBean(deviceType=$deviceType, cmd=$cmd, state=$state, workTime=$workTime)"
    }
}
