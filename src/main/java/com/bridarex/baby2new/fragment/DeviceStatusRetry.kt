/*
 * Suspending extension that forwards straight to the fragment's retryStartLoading call.
 */
package com.bridarex.baby2new.fragment

internal suspend fun Baby2NewDeviceFragment.deviceStatusRetry() {
    retryStartLoading()
}
