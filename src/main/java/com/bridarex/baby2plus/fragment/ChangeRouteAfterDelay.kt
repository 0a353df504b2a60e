/*
 * Finishes a route change inside a coroutine after a short pause.
 */
package com.bridarex.baby2plus.fragment

import com.bridarex.baby2plus.R
import com.bridarex.baselib.util.ToastUtil
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

// Waits a second, then advances the route and refreshes the panel.
internal suspend fun changeRouteAfterDelay(fragment: Baby2PlusDeviceFragment) {
    // Suspends without blocking the thread, so callers need a coroutine, and cancelling during the
    // wait skips every later step.
    delay(1.toDuration(DurationUnit.SECONDS))
    // Progress rises by 7 per call, e.g. 14 becomes 21.
    fragment.routeProgress = fragment.routeProgress + 7
    fragment.routeStatus = 0
    ToastUtil.showDefault(fragment.mContext, fragment.resources.getString(R.string.change_route_success))
    fragment.refreshPanel()
    fragment.hideLoading()
}
