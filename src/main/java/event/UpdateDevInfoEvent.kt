package event

import com.bridarex.magicbox.data.DeviceData

/** A magic box's name or print style changed: the pages that show it update; consume marks it handled. */
class UpdateDevInfoEvent(val device: DeviceData) {
    var consumed = false
        private set

    fun device(): DeviceData = device

    fun consume() {
        consumed = true
    }

    fun markHandled() = consume()
}
