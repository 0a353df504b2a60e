/*
 * Holds a recording time span whose start and end are shifted by timeZoneNumber hours, converted
 * to milliseconds, when constructed.
 */
package com.bridarex.device.database

class VideoInfo(
    startTimeMillis: Long,
    endTimeMillis: Long,
    val timeZoneNumber: Float,
    val isPrivateTime: Boolean
) {
    val startTimeMillis: Long = startTimeMillis + (timeZoneNumber * 60 * 60 * 1000).toLong()
    val endTimeMillis: Long = endTimeMillis + (timeZoneNumber * 60 * 60 * 1000).toLong()

}
