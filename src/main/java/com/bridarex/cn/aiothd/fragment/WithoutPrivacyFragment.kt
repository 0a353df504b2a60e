/*
 * Shows a page whose only action is a button leading to login. On a tap, LoginInterceptor decides
 * first and may stop the action; otherwise the host activity is finished and LoginActivity is
 * started. The immersive bar styling is applied again each time the fragment is shown.
 */
package com.bridarex.cn.aiothd.fragment

import android.widget.TextView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.LoginActivity
import com.bridarex.cn.aiothd.activity.MainActivity
import core.LoginInterceptor

class WithoutPrivacyFragment : BaseFragment<MainActivity>() {
    override fun initView() {
        super.initView()
        val gotoLogin = findViewById(R.id.gotoLogin) as TextView
        gotoLogin.setOnClickListener {
            // When the interceptor returns true, it has taken over the tap and neither the finish
            // nor the login launch happens.
            if (LoginInterceptor.intercept(mActivity)) {
                return@setOnClickListener
            }
            // The host is finished before LoginActivity is started, and the launch still uses the
            // finishing host as its context.
            ActivityNavigator.finishActivity(mActivity)
            ActivityNavigator.startActivity(mActivity, LoginActivity::class.java, null)
        }
    }

    override fun onHiddenChanged(visible: Boolean) {
        super.onHiddenChanged(visible)
        // The framework passes false to this callback when the fragment becomes shown again, so
        // the bar styling is reapplied on every reappearance.
        if (!visible) {
            initImmersionBar()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.home_without_privacy
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // Makes the bars transparent, uses dark status bar text, sets a white navigation bar with
        // dark icons, and hides the navigation bar.
        ImmersionBar.with(this).transparentBar().statusBarDarkFont(true).navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()

    }
}
