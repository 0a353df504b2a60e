/*
 * When mp3_state is 1, refreshes the device state if the baby age differs from mp3_name or the
 * float layout is not visible. For any other state, including when there is no data, it calls
 * retryConnect instead.
 */
package com.bridarex.babyprotencent.fragment

import android.view.View

import com.bridarex.babyprotencent.base.BabyProTencentApp

internal fun checkMp3State(fragment: BabyProTencentDeviceFragment) {
    val mp3Name = BabyProTencentApp.data?.mp3_name ?: ""
    if (BabyProTencentApp.data?.mp3_state == 1) {
        if (BabyProTencentDeviceFragment.getBabyAge(fragment) != mp3Name) {
            BabyProTencentDeviceFragment.refreshDeviceState(fragment)
        } else if (BabyProTencentDeviceFragment.getFloatLayout(fragment)?.visibility != View.VISIBLE) {
            BabyProTencentDeviceFragment.refreshDeviceState(fragment)
        }
    } else {
        BabyProTencentDeviceFragment.retryConnect(fragment)
    }
}
