/*
 * Shows a fixed web page of tips in a titled screen, with a progress bar handed to the web view
 * and a back button that closes the screen.
 */
package com.bridarex.device.tencent

import android.widget.ProgressBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.ProgressWebView
import com.bridarex.device.R
import com.bridarex.baselib.util.ActivityNavigator

class BabyTencentAiSettingTipsActivity : BaseActivity2() {
    override fun getLayoutId(): Int {
        return R.layout.baby_tencent_ai_setting_activity
    }

    override fun initView() {
        super.initView()
        // The title bar's left button leaves the page
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            ActivityNavigator.finishActivity(this)
        }
        // The bar is looked up first because setProgressBar needs it, and it is set before loadUrl
        // so the web view already has it when the first load starts.
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        findViewById<ProgressWebView>(R.id.baseWebView).run {
            setProgressBar(progressBar)
            loadUrl("https://www.app-vendor.example/app-sleep/ai-set.html")
        }
    }
}
