/*
 * Suspending fragment extension that simply delegates to retryStartLoading on the fragment.
 */
package com.bridarex.baby2new.fragment

internal suspend fun Baby2NewDeviceFragment.autoTimerRetry() {
    retryStartLoading()
}
