/*
 * Mutable data class pairing a command with a play duration; all three properties take part in
 * equality.
 */
package com.bridarex.reminder.bean

data class ReminderSetPlayTimeBean(
    var deviceType: Int,
    var cmd: String,
    var playDuration: Int
) {
    override fun toString(): String {
        return "ReminderSetPlayTimeBean(deviceType=$deviceType, cmd=$cmd, playDuration=$playDuration)"
    }
}
