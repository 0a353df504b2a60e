/*
 * After suspending for one second, sets the quality index to the current quality mode plus 7 and
 * resets the scale mode to 0. It then shows a success toast, reconnects through retryConnect2 and
 * closes the dialog.
 */
package com.bridarex.babyprotencent.fragment

import com.bridarex.babyprotencent.R
import com.bridarex.baselib.util.ToastUtil

import kotlinx.coroutines.delay

import kotlin.time.Duration.Companion.seconds

internal suspend fun changeRouteAfterDelay(fragment: BabyProTencentDeviceFragment) {
    delay(1.seconds)
    BabyProTencentDeviceFragment.setQualityIndex(
        fragment,
        BabyProTencentDeviceFragment.getQualityMode(fragment) + 7,
    )
    BabyProTencentDeviceFragment.setVideoScaleMode(fragment, 0)
    ToastUtil.showCenter(fragment.activity, fragment.resources.getString(R.string.change_route_success))
    BabyProTencentDeviceFragment.retryConnect2(fragment)
    fragment.cancelDialog()
}
