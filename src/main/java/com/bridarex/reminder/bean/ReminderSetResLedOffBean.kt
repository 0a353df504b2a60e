/*
 * Mutable data class holding an event type and an LED state integer.
 */
package com.bridarex.reminder.bean

data class ReminderSetResLedOffBean(
    var eventType: String,
    var ledState: Int
) {
    override fun toString(): String {
        return "ReminderSetResLedOffBean(eventType=$eventType, ledState=$ledState)"
    }
}
