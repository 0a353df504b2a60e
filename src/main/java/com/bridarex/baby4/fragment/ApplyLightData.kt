/*
 * Passes received light data straight to the fragment's change handler.
 */
package com.bridarex.baby4.fragment

import com.bridarex.baby4.data.LightData

fun Baby4DeviceFragment.applyLightData(lightData: LightData) {
    onLightDataChanged(lightData)
}
