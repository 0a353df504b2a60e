/*
 * Write-only holder for event type and music number; the private fields have setters but no
 * getters.
 */
package com.bridarex.reminder.bean

class ReminderSetResRingNumberBean {
    private var eventType: String? = null
    private var musicNum = 0

    fun setEventType(eventType: String?) {
        this.eventType = eventType
    }

    fun setMusicNum(musicNum: Int) {
        this.musicNum = musicNum
    }
}
