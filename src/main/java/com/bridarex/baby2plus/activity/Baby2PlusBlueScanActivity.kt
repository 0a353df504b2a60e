/*
 * Scan screen that chooses its scan parameters from the "deviceType" intent extra and, once
 * loading is hidden, opens the Wi-Fi configuration screen with that same device type.
 */
package com.bridarex.baby2plus.activity

import android.os.Bundle
import com.bridarex.baby2plus.R
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.activity.BlueScanActivity

class Baby2PlusBlueScanActivity : BlueScanActivity() {

    var deviceType: Int = 31

    override fun getScanParams(): Pair<String?, Boolean> {
        deviceType = intent.getIntExtra("deviceType", 31)
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        // Only 31, which is also the default when the extra is missing, yields the first name with
        // true; any other value yields "hmbb-2" with false.
        return if (deviceType == 31) {
            "Baby2Plus_SC-AI18" to true
        } else {
            "hmbb-2" to false
        }
    }

    override fun hideLoading() {
        super.hideLoading()
        val bundle = Bundle()
        bundle.putInt("deviceType", deviceType)
        ActivityNavigator.startActivity(this, Baby2PlusConfigWifiActivity::class.java, bundle)
    }
}
