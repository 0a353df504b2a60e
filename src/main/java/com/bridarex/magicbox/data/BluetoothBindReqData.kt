/*
 * Serializable holder of five private strings, from deviceType to area; no field is exposed for
 * reading.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class BluetoothBindReqData(
    private var deviceType: String,
    private var bindkey: String,
    private var ssid: String,
    private var password: String,
    private var area: String,
) : Serializable
