/*
 * Hands straight off to the fragment's reloadStatus and does nothing else.
 */
package com.bridarex.babyprotencent.fragment

internal fun reloadAfterStatus(fragment: BabyProTencentDeviceFragment) {
    BabyProTencentDeviceFragment.reloadStatus(fragment)
}
