/*
 * Suspends one second, then stores a quality of retry count plus seven (retry count 2 gives 9) and
 * resets the action state to 0. After that it shows a success toast, refreshes the status and
 * closes the dialog.
 */
package com.bridarex.baby4.fragment

import com.bridarex.baby4.R
import com.bridarex.baselib.util.ToastUtil
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

suspend fun Baby4DeviceFragment.changeRouteAfterDelay() {
    delay(1.seconds)
    assignQuality(getRetryCount() + 7)
    setActionState(0)
    ToastUtil.showCenter(activity, resources.getString(R.string.change_route_success))
    refreshStatus()
    cancelDialog()
}
