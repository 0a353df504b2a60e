/*
 * Holds one playback event filter and whether it is selected. equals and hashCode use both fields,
 * so toggling checked changes how an instance compares and hashes, for example as a HashSet key.
 */
package com.bridarex.device.adapter

class PlaybackFilterData(
    val event: String,
    var checked: Boolean
) {

    fun isChecked(): Boolean {
        return checked
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlaybackFilterData) return false
        if (event != other.event) return false
        return checked == other.checked
    }

    override fun hashCode(): Int {
        var result = event.hashCode()
        result = 31 * result + checked.hashCode()
        return result
    }

    override fun toString(): String {
        return "PlaybackFilterData(event=$event, isChecked=$checked)"
    }
}
