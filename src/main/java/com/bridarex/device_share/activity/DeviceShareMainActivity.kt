package com.bridarex.device_share.activity

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device_share.R
import device.share.ui.DeviceShareFragment
import device.share.ui.DeviceShareListFragment

/**
 * Me > device share: the user's own devices that can be shared (a tap opens that device's share
 * management) and, on the second tab, the devices others share with the user.
 */
class DeviceShareMainActivity : BaseActivity2() {
    private val pages: List<Fragment> = listOf(DeviceShareListFragment(), DeviceShareFragment())
    private var tabs: List<TextView> = emptyList()

    override fun getLayoutId(): Int = R.layout.activity_device_share_main

    override fun initViews() {
        super.initViews()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { finish() }
        tabs = listOf(findViewById(R.id.tabMine), findViewById(R.id.tabReceived))
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { selectTab(index) } }
        selectTab(0)
    }

    private fun selectTab(index: Int) {
        tabs.forEachIndexed { i, tab -> tab.isSelected = i == index }
        supportFragmentManager.beginTransaction()
            .replace(R.id.shareContainer, pages[index])
            .commitAllowingStateLoss()
    }
}
