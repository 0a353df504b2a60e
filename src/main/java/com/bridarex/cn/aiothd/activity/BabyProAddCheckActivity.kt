/*
 * Shows the instructions for adding a device and sends the user on to a connection guide. The
 * "FLAG_AROUT" extra is matched against three fixed id strings. For two of them, initData rewrites
 * the screen's texts and icon. The tips area and the supplement text each open a guide activity,
 * and the bundle they pass depends on the same flag. Both listeners read flagAround when tapped,
 * so the extra must be read before the user taps.
 */
package com.bridarex.cn.aiothd.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baby2plus.activity.Baby2PlusConnectGuideActivity
import com.bridarex.babypro.activity.BabyProConnectGuideActivity
import com.bridarex.babyprotencent.activity.BabyProTencentConnectGuideActivity
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R

class BabyProAddCheckActivity : BaseActivity2() {

    /**
     * Stays null when there are no extras. No branch then matches, so both tap targets do nothing.
     */
    private var flagAround: String? = null
    /**
     * Filled by initView. initData writes to these with safe calls, so any view not yet found is
     * skipped silently.
     */
    private var qrImageView: AppCompatImageView? = null
    private var mainTextView: TextView? = null
    private var mainTipsView: TextView? = null
    private var bindTipsView: TextView? = null
    private var supplementTextView: TextView? = null
    private var supplementTipsView: TextView? = null


    override fun getLayoutId(): Int {
        return R.layout.activity_babypro_add_check
    }

    override fun initData() {
        super.initData()
        val extras = intent.extras ?: return
        flagAround = extras.getString("FLAG_AROUT")
        // TextUtils.equals accepts null, so a missing extra falls through every branch.
        if (TextUtils.equals(flagAround, "5d9da380dabbcf81130925")) {
            // Replaces every case-sensitive "pro" in the loaded strings with "2plus".
            bindTipsView?.text = resources.getString(R.string.blue_wifi_tips).replace("pro", "2plus")
            supplementTipsView?.text = resources.getString(R.string.blue_scan_limit).replace("pro", "2plus")
        } else if (TextUtils.equals(flagAround, "5d9da380dabbcf8ea34343")) {
            mainTextView?.text = resources.getString(R.string.blue_wifi_add)
            mainTipsView?.text = resources.getString(R.string.blue_wifi_operation)
            bindTipsView?.text = resources.getString(R.string.qr_wifi_tips)
            // Appends " >" to the string resource to make the supplement label.
            supplementTextView?.text = StringBuilder().append(resources.getString(R.string.scan_wifi)).append(" >")
            supplementTipsView?.text = resources.getString(R.string.qr_scan_limit)
            // A density of 0 makes the drawable load at the resources' own display density.
            qrImageView?.background = resources.getDrawableForDensity(R.drawable.icon_add_blue, 0, null)
        }
    }

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            finish()
        }

        qrImageView = findViewById<AppCompatImageView>(R.id.qrIv)
        mainTipsView = findViewById<TextView>(R.id.mainTipsView)
        mainTextView = findViewById<TextView>(R.id.mainTextView)
        bindTipsView = findViewById<TextView>(R.id.bindTips)
        supplementTextView = findViewById<TextView>(R.id.supplementTextView)
        supplementTipsView = findViewById<TextView>(R.id.supplementTipsView)

        findViewById<RelativeLayout>(R.id.tipsLayout).setOnClickListener {
            // Here the bundle's "FLAG_AROUT" value is the literal "BABYPRO", not the incoming id.
            if (TextUtils.equals(flagAround, "5d9da380dabbcf2ea451111")) {
                val bundle = Bundle().also {
                    it.putString("smallImg", "smallImg")
                    it.putString("FLAG_AROUT", "BABYPRO")
                }
                ActivityNavigator.startActivity(this@BabyProAddCheckActivity, BabyProConnectGuideActivity::class.java, bundle)
            } else if (TextUtils.equals(flagAround, "5d9da380dabbcf81130925")) {
                val bundle = Bundle().also {
                    it.putString("smallImg", "smallImg")
                    it.putString("FLAG_AROUT", "5d9da380dabbcf81130925")
                    it.putBoolean("BLUETOOTH_TYPE", false)
                }
                ActivityNavigator.startActivity(this@BabyProAddCheckActivity, Baby2PlusConnectGuideActivity::class.java, bundle)
            } else if (TextUtils.equals(flagAround, "5d9da380dabbcf8ea34343")) {
                val bundle = Bundle().also {
                    it.putString("smallImg", "smallImg")
                    it.putString("FLAG_AROUT", "5d9da380dabbcf81130925")
                    it.putBoolean("BLUETOOTH_TYPE", true)
                    it.putInt("deviceType", 34)
                }
                ActivityNavigator.startActivity(this@BabyProAddCheckActivity, Baby2PlusConnectGuideActivity::class.java, bundle)
            }
        }

        // Second way in from the same flags: each id opens a different guide than the tips area
        // does, and all pass BLUETOOTH_TYPE true when they set it at all.
        findViewById<TextView>(R.id.supplementTextView).setOnClickListener {
            if (TextUtils.equals(flagAround, "5d9da380dabbcf2ea451111")) {
                val bundle = Bundle().also {
                    it.putString("smallImg", "smallImg")
                    it.putString("FLAG_AROUT", "BABYPRO_TENCENT")
                }
                ActivityNavigator.startActivity(this@BabyProAddCheckActivity, BabyProTencentConnectGuideActivity::class.java, bundle)
            } else if (TextUtils.equals(flagAround, "5d9da380dabbcf81130925")) {
                val bundle = Bundle().also {
                    it.putString("smallImg", "smallImg")
                    it.putString("FLAG_AROUT", "5d9da380dabbcf81130925")
                    it.putBoolean("BLUETOOTH_TYPE", true)
                }
                ActivityNavigator.startActivity(this@BabyProAddCheckActivity, Baby2PlusConnectGuideActivity::class.java, bundle)
            } else if (TextUtils.equals(flagAround, "5d9da380dabbcf8ea34343")) {
                val bundle = Bundle().also {
                    it.putString("smallImg", "smallImg")
                    it.putString("FLAG_AROUT", "5d9da380dabbcf8ea34343")
                    it.putBoolean("BLUETOOTH_TYPE", true)
                }
                ActivityNavigator.startActivity(this@BabyProAddCheckActivity, Baby2PlusConnectGuideActivity::class.java, bundle)
            }
        }
    }
}
