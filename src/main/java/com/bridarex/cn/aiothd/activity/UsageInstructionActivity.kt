/*
 * Lists help entries (user agreement, privacy policy, common problems, system permissions) and a
 * recommendation switch whose state is stored through SpUtils under the key open_advert. initView
 * sets the switch from the stored value and then binds clicks. onClick sends each view id to a web
 * page, to the permission screen, or to a save of the switch state.
 */
package com.bridarex.cn.aiothd.activity

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R
import com.bridarex.device.x5web.X5WebLauncher

/**
 * 使用说明
 */
class UsageInstructionActivity : BaseActivity2(), View.OnClickListener {

    var recommendationSwitch: SwitchCompat? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_usage_instruction
    }

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.tl_usage_instruction).setOnLeftViewClickListener {
            finish()
        }
        recommendationSwitch = findViewById(R.id.switch_button_recommendation)
        // The default of true means the switch starts checked before any value has been saved.
        val openAdvert = SpUtils.getBoolean(this, "open_advert", true)
        recommendationSwitch?.setChecked(openAdvert)
        bindClickListeners()
    }

    private fun bindClickListeners() {

        findViewById<View>(R.id.tv_common_problems).setOnClickListener(this)
        findViewById<View>(R.id.tv_private).setOnClickListener(this)
        findViewById<View>(R.id.tv_Agreement).setOnClickListener(this)
        findViewById<View>(R.id.tv_permission).setOnClickListener(this)
        // A click listener is used instead of a checked-change listener, so the setChecked call in
        // initView does not cause a save.
        recommendationSwitch?.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_Agreement -> X5WebLauncher.openUserAgreement(mActivity)
            R.id.tv_private -> X5WebLauncher.openPrivacyPolicy(mActivity)
            R.id.tv_common_problems -> X5WebLauncher.openCommonProblems(mActivity)
            R.id.tv_permission -> ActivityNavigator.startActivity(this, SystemPermissionActivity::class.java, null)
            // The switch has already toggled when its click listener runs, so isChecked gives the
            // new state that gets stored.
            R.id.switch_button_recommendation -> SpUtils.put(this, "open_advert", recommendationSwitch?.isChecked)
        }
    }

}
