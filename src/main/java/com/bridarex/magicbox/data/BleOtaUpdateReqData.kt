/*
 * Serializable holder of version, url and hw strings, all private.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class BleOtaUpdateReqData(
    private var version: String,
    private var url: String,
    private var hw: String,
    ) : Serializable
