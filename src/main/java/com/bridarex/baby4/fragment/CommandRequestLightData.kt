/*
 * Passes the received LightData unchanged to the fragment's updateLight.
 */
package com.bridarex.baby4.fragment

import com.bridarex.baby4.data.LightData

fun commandRequestLightData(fragment: Baby4DeviceFragment, data: LightData) {
    fragment.updateLight(data)
}
