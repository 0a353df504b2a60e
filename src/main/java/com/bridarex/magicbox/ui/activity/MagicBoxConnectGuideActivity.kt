/*
 * Shows the magic box pairing guide. The next-step button opens the Bluetooth search page, and the
 * title's left button closes this page through ActivityNavigator.
 */
package com.bridarex.magicbox.ui.activity

import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.magicbox.R

/**
 * Pairing guide of the magic box, opened from the add-device list. Its next step is the Bluetooth
 * search page, MagicBoxConnectSearchBluetoothActivity.
 */
class MagicBoxConnectGuideActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener {

    companion object {
        fun start() {
            ActivityUtils.startActivity(MagicBoxConnectGuideActivity::class.java)
        }
    }

    override fun getLayoutId(): Int = R.layout.babyprotencent_activity_connect_guide

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_link_guide).setOnLeftViewClickListener(this)
        // The activity itself is the click listener, so onClick has to filter by view id.
        findViewById<TextView>(R.id.tv_next_wifi).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_next_wifi) {
            // This guide is not finished here; the search page opens on top of it.
            MagicBoxConnectSearchBluetoothActivity.launch()
        }
    }

    override fun onLeftViewClick(v: View) {
        ActivityNavigator.finishActivity(this)
    }
}
