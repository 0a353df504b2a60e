/*
 * Serializable, mutable styleId and textStyleId pair, kept as strings unlike DeviceData's Ints.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class DeviceParamsSettingsData(
    var styleId: String,
    var textStyleId: String,
) : Serializable
