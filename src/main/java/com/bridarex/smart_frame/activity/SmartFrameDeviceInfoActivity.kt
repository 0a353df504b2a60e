/*
 * Shows read-only details of the device held in SmartFrameApp.deviceDataInfo: model, Wi-Fi name,
 * signal percentage and a colon-separated MAC. initData binds the current value at once, then
 * observes the same live data so that later updates pass through refreshInfo into bindInfo.
 * bindInfo writes to the text views through safe calls, so a view that has not been found yet is
 * skipped without error.
 */
package com.bridarex.smart_frame.activity

import androidx.appcompat.widget.AppCompatTextView
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.DeviceDataInfo

class SmartFrameDeviceInfoActivity : BaseActivity2() {
    
    private var modelView: AppCompatTextView? = null
    private var macView: AppCompatTextView? = null
    private var wifiView: AppCompatTextView? = null
    private var signalView: AppCompatTextView? = null
    private var deviceInfo: DeviceDataInfo? = null

    override fun getLayoutResId(): Int = R.layout.smart_frame_activity_device_info

    override fun initData() {
        super.initData()
        SmartFrameApp.deviceDataInfo.value?.let {
            bindInfo(it)
        }
        SmartFrameApp.deviceDataInfo.observe(this) { refreshInfo(it) }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F6)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F6)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            finish()
        }
        modelView = findViewById(R.id.deviceModel)
        wifiView = findViewById(R.id.deviceWifi)
        signalView = findViewById(R.id.deviceSignal)
        macView = findViewById(R.id.deviceMac)
            
    }

    fun isNeedLogin(): Boolean {
        return false;
    }
    
    private fun refreshInfo(info: DeviceDataInfo?) {
        if (info == null) return
        bindInfo(info)
    }
    
    private fun bindInfo(info: DeviceDataInfo) {
        deviceInfo = info
        modelView?.text = info.model
        wifiView?.text = info.ssid
        // Only the part of the signal before the first underscore is shown, so "72_x" becomes
        // "72%". A string with no underscore is shown whole, and a null signal shows "0%".
        signalView?.text = "${info.wifi_signal?.substringBefore("_") ?: "0"}%"
        // If formatMacAddress throws, getOrDefault shows the raw MAC unchanged. A null MAC shows
        // an empty string.
        macView?.text = info.mac?.let { runCatching { formatMacAddress(it) }.getOrDefault(it) } ?: ""

    }

    /**
     * The input is uppercased and every character that is not a letter or digit is dropped, then
     * the rest is split into pairs. For example, "a4-cf-12:34.56.78" becomes "A4:CF:12:34:56:78".
     * Any cleaned length other than 12 throws.
     */
    fun formatMacAddress(s: String, c: Char = ':'): String {
        // 1. 移除非字母数字字符并转为大写
        val cleaned = s.uppercase().filter { it.isLetterOrDigit() }

        // 2. 验证长度（必须为12个字符）
        if (cleaned.length != 12) {
            throw IllegalArgumentException("MAC地址需要12个十六进制字符")
        }

        // 3. 每2字符分割后拼接
        return cleaned.chunked(2).joinToString(c.toString())
    }

}
