/*
 * Holds one event's time span, shifted by a time zone offset in hours, with the raw type string
 * converted to an EventType when constructed.
 */
package com.bridarex.device.database

class VideoEvent(
    startTimeMillis: Long,
    endTimeMillis: Long,
    val timeZoneNumber: Float,
    eventType: String?,
    private val details: String?,
    val isPrivateEvent: Boolean
) {

    /**
     * Hours become milliseconds: 8.0 adds 28,800,000 and 5.5 adds 19,800,000.
     */
    val startTimeMillis: Long =
        startTimeMillis + (timeZoneNumber * 60 * 60 * 1000).toLong()
    val endTimeMillis: Long = endTimeMillis + (timeZoneNumber * 60 * 60 * 1000).toLong()
    val eventType: EventType = EventType.convertType(eventType)
}
