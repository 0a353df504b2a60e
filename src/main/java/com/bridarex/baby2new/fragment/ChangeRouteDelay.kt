/*
 * After a one-second pause, updates route state, shows a success toast and restarts loading.
 */
package com.bridarex.baby2new.fragment

import com.bridarex.baby2new.R
import com.bridarex.baselib.util.ToastUtil
import kotlinx.coroutines.delay

internal suspend fun Baby2NewDeviceFragment.changeRouteDelay() {
    // Suspends the coroutine without blocking the calling thread.
    delay(1000L)
    setSignalLevel(getMarvellousCount() + 7)
    setRouteChanging(0)

    ToastUtil.showCenter(mContext, resources.getString(R.string.change_route_success))
    retryStartLoading()
    controlHelper()
}
