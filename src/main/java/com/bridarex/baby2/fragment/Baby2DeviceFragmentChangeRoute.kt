package com.bridarex.baby2.fragment

import com.bridarex.baby2.R
import com.bridarex.baselib.util.ToastUtil

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay

/**
 * 切换线路
 *  */
internal suspend fun changeRouteAfterDelay(fragment: Baby2DeviceFragment) {
    // Waits one second before switching quality and resetting state.
    delay(1.seconds)
    // Offset by 7, e.g. cameraQuality 4 gives 11.
    fragment.cameraQuality = fragment.cameraQuality + 7

    fragment.deviceState = 0
    ToastUtil.showCenter(
        fragment.activity,
        fragment.resources.getString(R.string.change_route_success)
    )

    // Refresh runs before the timer is restarted.
    fragment.onResumeRefresh()
    fragment.startPolling()
}
