package com.bridarex.cloud.activity

import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.cloud.R
import com.bridarex.cloud.fragment.CloudMainFragment

/**
 * The cloud drive as a screen of its own (the Parenting page's album entry opens it): it holds
 * CloudMainFragment, the same page as the Cloud tab of the main screen, with this screen's extras
 * as the fragment's arguments.
 */
class CloudMainActivity : BaseActivity2() {

    override fun getLayoutId(): Int = R.layout.cloud_activity_main_host

    override fun onPostInit() {
        super.onPostInit()
        if (supportFragmentManager.findFragmentById(R.id.cloudContainer) == null) {
            val fragment = CloudMainFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(R.id.cloudContainer, fragment).commitNow()
        }
    }
}
