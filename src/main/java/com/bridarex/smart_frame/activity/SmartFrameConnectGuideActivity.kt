package com.bridarex.smart_frame.activity

import com.alibaba.android.arouter.launcher.ARouter
import com.bridarex.device.activity.BlueScanActivity

/**
 * The frame's connect guide: the Bluetooth search for a frame whose pairing button was pressed (it
 * advertises as its model, "SF-202" or "SF-203"). Once the frame picked is linked, the Wi-Fi page
 * follows with the extras this page was opened with (smallImg, FLAG_AROUT "FLAG_SMART_FRAME"), as
 * babypro's guide hands them on; the name page then opens the binding page on that frame.
 */
class SmartFrameConnectGuideActivity : BlueScanActivity() {

    override fun getScanParams(): Pair<String?, Boolean> = Pair("SF-20", false)

    override fun hideLoading() {
        super.hideLoading()
        ARouter.getInstance().build("/app/ConfigWifiNewActivity")
            .withString("smallImg", intent.getStringExtra("smallImg"))
            .withString("FLAG_AROUT", intent.getStringExtra("FLAG_AROUT")).navigation()
    }
}
