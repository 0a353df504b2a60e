/*
 * Mutable holder pairing a command and work time string with a device type.
 */
package com.bridarex.reminder.bean

class ReminderWorkTimeBean {

    var cmd: String? = null

    var workTime: String? = null

    var deviceType = 0
}
