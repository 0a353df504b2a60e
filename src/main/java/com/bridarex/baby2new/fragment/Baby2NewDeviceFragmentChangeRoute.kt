/*
 * After a one-second wait, sets the signal level and video scale, shows a success toast, stops the
 * stream and cancels the dialog.
 */
package com.bridarex.baby2new.fragment

import com.bridarex.baby2new.R
import com.bridarex.baselib.util.ToastUtil

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay

internal suspend fun Baby2NewDeviceFragment.changeRouteDelayed() {
    // Suspends the coroutine instead of blocking its thread.
    delay(1.toDuration(DurationUnit.SECONDS))
    setSignalLevel(maxRetryCount + 7)
    setVideoScale(0)
    ToastUtil.showCenter(mContext, q0().getString(R.string.change_route_success))
    onStreamStopped()
    cancelDialog()
}
