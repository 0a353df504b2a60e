/*
 * Replaces the shared Bluetooth scan screen's search parameters and opens the Wi-Fi setup screen,
 * passing a flag bundle, when loading ends.
 */
package com.bridarex.baby3.activity

import android.os.Bundle
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.BlueScanActivity

class Baby3BlueScanActivity : BlueScanActivity() {

    /**
     * Each call, after the base handling, starts a new Baby3ConfigWifiActivity.
     */
    override fun hideLoading() {
        super.hideLoading()
        val bundle = Bundle()
        bundle.putString("FLAG_AROUT", "BABY3_TENCENT")
        ActivityNavigator.startActivity(
            this,
            Baby3ConfigWifiActivity::class.java, bundle
        )
    }

    override fun getScanParams(): Pair<String?, Boolean> {
        return Pair("hmbb-3", false)
    }
}
