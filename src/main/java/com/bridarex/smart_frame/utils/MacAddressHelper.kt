package com.bridarex.smart_frame.utils

/**
 * The frame's Bluetooth address: the one Home's card learnt for its device id (DeviceUtils), else
 * from the id, which then ends in the 12 hex digits of that address: "SF-A1B2C3D4E5F6" gives
 * "A1:B2:C3:D4:E5:F6". An id without them gives "".
 */
object MacAddressHelper {
    fun toAddress(deviceId: String): String {
        DeviceUtils.getAddress(deviceId)?.let { return it }
        val digits = deviceId.uppercase().filter { it.isLetterOrDigit() }
        if (digits.length < 12) return ""
        val tail = digits.takeLast(12)
        if (!tail.all { it in '0'..'9' || it in 'A'..'F' }) return ""
        return tail.chunked(2).joinToString(":")
    }
}
