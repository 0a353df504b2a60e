package com.bridarex.smart_frame.utils

/**
 * The frames' Bluetooth addresses by device id, as Home's frame card learns them from the
 * attributes the frame reported to the server (bt_mac); the frame's pages link to the address
 * kept here (MacAddressHelper).
 */
object DeviceUtils {
    private val addresses = HashMap<String, String>()

    /** Keeps btMac as the address of deviceId; an empty one keeps what was known. */
    fun bindDevice(deviceId: String, btMac: String) {
        if (btMac.isNotEmpty()) addresses[deviceId] = btMac
    }

    fun getAddress(deviceId: String): String? = addresses[deviceId]
}
