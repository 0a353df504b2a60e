/*
 * Supplies the base Bluetooth scan screen with a fixed name-and-flag pair of scan parameters, and
 * opens the Wi-Fi configuration screen each time its loading indicator is hidden.
 */
package com.bridarex.baby4.activity

import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.BlueScanActivity

/**
 * Baby4 蓝牙扫描页面
 */
class Baby4BlueScanActivity : BlueScanActivity() {

    // region 蓝牙配置
    override fun getScanParams(): Pair<String, Boolean> {
        return Pair("HMBB SC-AI28", true)
    }

    override fun hideLoading() {
        super.hideLoading()
        ActivityNavigator.startActivity(this, Baby4ConfigWifiActivity::class.java, null)
    }
    // endregion
}
