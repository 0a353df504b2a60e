/*
 * Restarts the stream, then shows the loading indicator, in that order.
 */
package com.bridarex.baby4.activity

internal suspend fun Baby4PlayBackActivity.reportDeviceStatus() {
    restartStream()
    showLoadingFromControl()
}
