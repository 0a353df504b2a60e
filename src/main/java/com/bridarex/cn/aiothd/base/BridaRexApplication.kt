package com.bridarex.cn.aiothd.base

import com.alibaba.android.arouter.launcher.ARouter
import com.bridarex.baselib.base.BaseApplication

/**
 * The app's Application (the manifest names it): the shared BaseApplication, plus the router that
 * every screen of the app navigates with, set up with the route tables of all the modules.
 */
class BridaRexApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        ARouter.init(this)
    }

    companion object {
        /** The device cards' thumbnails: this build never turns them off. */
        @JvmStatic
        fun isThumbnailDisabled(): Boolean = false
    }
}
