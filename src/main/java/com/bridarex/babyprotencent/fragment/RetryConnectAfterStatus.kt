/*
 * Delegates directly to retryConnect2 for the given fragment.
 */
package com.bridarex.babyprotencent.fragment

internal fun retryConnectAfterStatus(fragment: BabyProTencentDeviceFragment) {
    BabyProTencentDeviceFragment.retryConnect2(fragment)
}
