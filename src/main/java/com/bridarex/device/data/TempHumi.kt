/*
 * One temperature and humidity reading with a Long timestamp and a time zone string.
 */
package com.bridarex.device.data

data class TempHumi(
    val humi: Double,
    val temp: Double,
    val ts: Long,
    val tz: String
) {

}
