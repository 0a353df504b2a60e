/*
 * Shows a static home screen with one button that leads to login, and keeps the system bars styled
 * while the screen is visible. A click first runs a root check, which can cancel it. Otherwise
 * every tracked activity is finished before LoginActivity starts, so login becomes the only
 * screen. Bar styling is applied on first resume and again each time the fragment is un-hidden.
 */
package com.bridarex.cn.aiothd.fragment

import android.view.View
import android.widget.TextView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.LoginActivity
import com.bridarex.cn.aiothd.activity.MainActivity
import app.shared.RootChecker

class HomeWithoutPrivacyFragment : BaseFragment<MainActivity>() {

    override fun getLayoutId(): Int {
        return R.layout.home_without_privacy
    }

    override fun initData() {
        super.initData()
        findViewById<TextView>(R.id.gotoLogin).setOnClickListener { view: View? ->
            val baseActivity = mActivity
            // When checkRootAndWarn returns true, the click is dropped and the current screen
            // stays in place.
            if (RootChecker.checkRootAndWarn(baseActivity)) {
                return@setOnClickListener
            }
            ActivityNavigator.finishAll(mActivity)
            ActivityNavigator.startActivity(mActivity, LoginActivity::class.java, null)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            onFirstResumeInit()
        }
    }

    override fun onFirstResumeInit() {
        super.onFirstResumeInit()
        ImmersionBar.with(this).transparentBar().statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()
    }
}
