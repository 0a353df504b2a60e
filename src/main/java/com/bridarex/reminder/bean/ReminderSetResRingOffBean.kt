/*
 * Write-only holder for an event type and an integer state, which can be read only through
 * reflection.
 */
package com.bridarex.reminder.bean

class ReminderSetResRingOffBean {
    private var eventType: String? = null
    private var state = 0

    fun setEventType(eventType: String?) {
        this.eventType = eventType
    }

    fun setState(state: Int) {
        this.state = state
    }
}
