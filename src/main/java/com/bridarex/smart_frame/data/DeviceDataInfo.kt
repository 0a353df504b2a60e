/*
 * Carries device status values as strings; every field is nullable except images_auto.
 */
package com.bridarex.smart_frame.data

data class DeviceDataInfo(
    val battery: String?,
    val charging: String?,
    val ip: String?,
    var led: String?,
    val mac: String?,
    val bt_mac: String?,
    val model: String?,
    var speaker_volume: String?,
    val ssid: String?,
    var tips: String?,
    val version: String?,
    var wakeup_interval: String?,
    val wakeup_type: String?,
    val wifi_signal: String?,
    var images_auto: String,
    var voice_validity: String?,
)
