/*
 * Groups temperature and humidity readings under one device ID.
 */
package com.bridarex.device.data

data class CurveData(
    val deviceId: String,
    val temp_humi: List<TempHumi>
) {

}
