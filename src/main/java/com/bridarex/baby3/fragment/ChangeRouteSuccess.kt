/*
 * After a one-second suspend, sets signal level and stream mode, shows a centered success toast,
 * retries the connection, then calls controlPanel2.
 */
package com.bridarex.baby3.fragment

import com.bridarex.baby3.R
import com.bridarex.baselib.util.ToastUtil
import kotlinx.coroutines.delay

suspend fun Baby3DeviceFragment.showChangeRouteSuccess() {
    delay(1000L)
    // The level is resolutionIndex offset by 7, so index 1 gives 8.
    setSignalLevel(resolutionIndex + 7)
    setStreamMode(0)
    ToastUtil.showCenter(mContext, resources.getString(R.string.change_route_success))
    retryConnectAction()
    controlPanel2()
}
