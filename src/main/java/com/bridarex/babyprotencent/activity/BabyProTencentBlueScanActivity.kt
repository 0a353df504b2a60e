/*
 * Runs the shared Bluetooth scan with this product's parameters. When loading ends, it opens the
 * Wi-Fi setup screen with a route flag.
 */
package com.bridarex.babyprotencent.activity

import android.os.Bundle
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.BlueScanActivity

class BabyProTencentBlueScanActivity : BlueScanActivity() {

    override fun getScanParams(): Pair<String?, Boolean> {
        return Pair("Baby1Pro_SC-AI08", true)
    }

    /**
     * Each time loading is hidden, the Wi-Fi configuration screen starts with FLAG_AROUT set to
     * BABYPRO_TENCENT.
     */
    override fun hideLoading() {
        super.hideLoading()
        val bundle = Bundle()
        bundle.putString("FLAG_AROUT", "BABYPRO_TENCENT")
        ActivityNavigator.startActivity(
            this@BabyProTencentBlueScanActivity,
            BabyProTencentConfigWifiActivity::class.java,
            bundle
        )
    }

}
