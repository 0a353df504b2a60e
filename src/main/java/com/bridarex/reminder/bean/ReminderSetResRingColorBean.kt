/*
 * Write-only holder for event type and LED colour. The colour is a Long here, unlike the Int in
 * ReminderSetTestBean.
 */
package com.bridarex.reminder.bean

class ReminderSetResRingColorBean {
    private var eventType: String? = null
    private var ledColour: Long = 0

    fun setEventType(eventType: String?) {
        this.eventType = eventType
    }

    fun setLedColour(ledColour: Long) {
        this.ledColour = ledColour
    }
}
