/*
 * Shows the Wi-Fi signal strength and quality received as the "wifi_strength" and "wifi_quality"
 * string extras. initData keeps the part of each value before its first "_" and passes both to
 * updateSignal. updateSignal writes them into the text views bound in initView and picks a low or
 * medium label and icon from the strength. Every view access uses a safe call, so text appears
 * only if initView has already bound the views.
 */
package com.bridarex.device.activity

import com.blankj.utilcode.util.StringUtils

import android.widget.ImageView
import android.widget.TextView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.R
import com.bridarex.baselib.util.ActivityNavigator

class WiFiStatusActivity : BaseActivity2() {
    private var statusText: TextView? = null
    private var signalStrengthText: TextView? = null
    private var signalQualityText: TextView? = null
    private var statusIcon: ImageView? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_wifistatus
    }

    override fun initData() {
        val bundle = intent.extras
        if (bundle != null) {
            val wifiStrengthValue = bundle.getString("wifi_strength")
            val wifiQualityValue = bundle.getString("wifi_quality")
            // substringBefore returns the whole string when there is no "_", so "65_good" becomes
            // "65" and "65" stays "65".
            updateSignal(
                wifiStrengthValue?.substringBefore("_"),
                wifiQualityValue?.substringBefore("_")
            )
        }
    }

    override fun initView() {
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { ActivityNavigator.finishActivity(this) }
        statusText = findViewById<TextView?>(R.id.tv_wifi_status)
        statusIcon = findViewById<ImageView?>(R.id.iv_status)
        signalStrengthText = findViewById<TextView?>(R.id.tv_signal_strength)
        signalQualityText = findViewById<TextView?>(R.id.tv_signal_quality)
    }

    /**
     * Strength is accepted with or without "%": "45%" is shown as is, "45" is shown as "45%", and
     * both compare as 45, which is 30 or more and so counts as medium; 29 would count as low.
     * There is no higher tier. The digits must parse as an integer. Empty or null values leave
     * their views unchanged.
     */
    private fun updateSignal(wifiStrengthValue: String?, wifiQualityValue: String?) {
        if (!wifiStrengthValue.isNullOrEmpty()) {
            if (wifiStrengthValue.contains("%")) {
                signalStrengthText?.text = wifiStrengthValue
                if (wifiStrengthValue.replace("%", "").toInt() < 30) {
                    statusText?.text = StringUtils.getString(R.string.wifi_signal_quality_low)
                    statusIcon?.setImageResource(R.drawable.wifi_signal_low)
                } else {
                    statusText?.text = StringUtils.getString(R.string.wifi_signal_quality_medium)
                    statusIcon?.setImageResource(R.drawable.wifi_signal_medium)
                }
            } else {
                signalStrengthText?.text = StringBuilder(wifiStrengthValue).append("%")
                if (wifiStrengthValue.toInt() < 30) {
                    statusText?.text = StringUtils.getString(R.string.wifi_signal_quality_low)
                    statusIcon?.setImageResource(R.drawable.wifi_signal_low)
                } else {
                    statusText?.text = StringUtils.getString(R.string.wifi_signal_quality_medium)
                    statusIcon?.setImageResource(R.drawable.wifi_signal_medium)
                }
            }
        }
        if (!wifiQualityValue.isNullOrEmpty()) {
            // "%" is appended to quality only when quality does not already contain one.
            if (wifiQualityValue.contains("%")) {
                signalQualityText?.text = wifiQualityValue
            } else {
                signalQualityText?.text = wifiQualityValue + "%"
            }
        }
    }
}
