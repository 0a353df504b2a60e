/*
 * Mutable volume request model with public properties; cmd is nullable and the numbers default to
 * 0.
 */
package com.bridarex.reminder.bean

class ReminderSetVolumeBean {
    var deviceType = 0
    var cmd: String? = null
    var volume = 0
}
