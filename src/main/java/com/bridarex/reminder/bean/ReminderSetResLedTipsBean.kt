/*
 * Write-only holder: the fields are private and have setters but no getters, so only reflection
 * can read them.
 */
package com.bridarex.reminder.bean

class ReminderSetResLedTipsBean {
    private var eventType: String? = null
    private var everBright = 0

    fun setEventType(eventType: String?) {
        this.eventType = eventType
    }

    fun setEverBright(everBright: Int) {
        this.everBright = everBright
    }
}
