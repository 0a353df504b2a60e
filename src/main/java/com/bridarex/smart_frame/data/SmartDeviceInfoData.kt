/*
 * Holds a device id plus its optional last-bind time and attributes.
 */
package com.bridarex.smart_frame.data

data class SmartDeviceInfoData(
    val deviceId: String,
    val bindTimeLast: String?,
    val deviceAttributes: String?,
)
