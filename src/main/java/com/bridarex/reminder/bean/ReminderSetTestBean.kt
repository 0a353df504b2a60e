/*
 * Write-only holder for device type, command, music number and LED colour; each field is private
 * and has only a setter.
 */
package com.bridarex.reminder.bean

class ReminderSetTestBean {
    private var deviceType = 0
    private var cmd: String? = null
    private var musicNum = 0
    private var ledColour = 0

    fun setDeviceType(deviceType: Int) {
        this.deviceType = deviceType
    }

    fun setCmd(cmd: String?) {
        this.cmd = cmd
    }

    fun setMusicNum(musicNum: Int) {
        this.musicNum = musicNum
    }

    /**
     * This takes an Int colour, so values beyond Int range cannot be stored here.
     */
    fun setLedColour(ledColour: Int) {
        this.ledColour = ledColour
    }
}
