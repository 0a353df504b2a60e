/*
 * Delegates directly to retryConnect2, the same call retryConnectAfterStatus makes.
 */
package com.bridarex.babyprotencent.fragment

internal fun retryConnectAfterTimer(fragment: BabyProTencentDeviceFragment) {
    BabyProTencentDeviceFragment.retryConnect2(fragment)
}
