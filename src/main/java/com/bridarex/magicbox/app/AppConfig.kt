package com.bridarex.magicbox.app

import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.SpUtils

/** The signed-in user as the app keeps it (SpUtils, written at login). */
object AppConfig {
    fun getUserId(): String? = SpUtils.getString(Utils.getApp(), "USERUID").ifEmpty { null }

    fun currentUserId(): String? = getUserId()

    fun getAccount(): String? = SpUtils.getString(Utils.getApp(), "PHONE").ifEmpty { null }

    /** The app's own key, for keys kept on this phone. */
    fun appKey(): String = Utils.getApp().packageName

    val instance: AppConfig get() = this
}
