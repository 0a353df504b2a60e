/*
 * Wraps an optional SmartDeviceInfoData payload with an integer is_success flag.
 */
package com.bridarex.smart_frame.data

data class SmartDeviceInfo(
    val `data`: SmartDeviceInfoData?,
    val is_success: Int
)
