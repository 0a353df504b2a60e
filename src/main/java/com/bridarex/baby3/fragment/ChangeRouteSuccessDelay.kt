/*
 * Suspends one second, then marks the route change finished: adjusts timerTicks, resets
 * routeState, toasts success, and refreshes status and views.
 */
package com.bridarex.baby3.fragment

import com.bridarex.baby3.R
import com.bridarex.baselib.util.ToastUtil
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

suspend fun Baby3DeviceFragment.finishChangeRoute() {
    delay(1.seconds)
    timerTicks += 7
    routeState = 0
    ToastUtil.showCenter(mContext, resources.getString(R.string.change_route_success))
    refreshStatus()
    refreshViews()
}
