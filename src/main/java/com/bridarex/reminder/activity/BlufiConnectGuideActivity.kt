/*
 * Shows a guide screen whose next button opens BlufiScanActivity, but only once location
 * permission is granted. initData copies the FLAG_AROUT string extra into flag, and the button
 * forwards that same value under the same key, so the scan screen receives the flag unchanged. The
 * title bar's left view closes the screen.
 */
package com.bridarex.reminder.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.permission.PermissionHelper
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.reminder.R

class BlufiConnectGuideActivity : BaseActivity2() {
    /**
     * Null when the launching intent has no FLAG_AROUT extra; in that case it is forwarded as
     * null.
     */
    var flag: String? = null
    override fun getLayoutId(): Int {
        return R.layout.reminder_activity_selsaria_connect_guide
    }

    override fun initData() {
        super.initData()
        val intent = intent
        flag = intent.getStringExtra("FLAG_AROUT")

    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun initViews() {
        super.initViews()
        val titleLayout: TitleLayout = findViewById(R.id.titleLayout)
        val tvNextWifi = findViewById<TextView>(R.id.tv_next_wifi)
        titleLayout.setOnLeftViewClickListener { _: View? ->
            finish()
        }
        tvNextWifi.setOnClickListener {
            // BlufiScanActivity opens only after location permission is granted. A denial leaves
            // the user on this screen.
            PermissionHelper.requestLocation(this@BlufiConnectGuideActivity) { agree: Boolean ->
                if (agree) {
                    // flag is read when permission comes back, not when the views are built, so it
                    // holds whatever initData stored.
                    val bundle = Bundle()
                    bundle.putString("FLAG_AROUT", flag)
                    ActivityNavigator.start(this@BlufiConnectGuideActivity, BlufiScanActivity::class.java, bundle)
                }
            }

        }

    }
}
