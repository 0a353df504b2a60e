/*
 * Serializable holder exposing a read-only version string and an integer hw.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class BleOtaVersionRespData(
    val version: String,
    val hw: Int,
) : Serializable
