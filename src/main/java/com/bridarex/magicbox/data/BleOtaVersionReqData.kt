/*
 * Serializable holder of a single private ota flag.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class BleOtaVersionReqData(
    private var ota: Boolean,

    ) : Serializable
