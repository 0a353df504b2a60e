/*
 * Keeps the signed-in account's state in two stores: an adjust-permission flag in the default MMKV
 * instance, and avatar, username, phone and user id read through SpUtils with the app context from
 * Utils.getApp(). isCurrentUser and getAccountData are built only from those getters, so they
 * return whatever was last written under the same keys.
 */
package com.bridarex.cloud.manager

import android.content.Context
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.cloud.data.AccountData
import com.tencent.mmkv.MMKV

object AccountHelper {

    fun setAccountPermission(canAdjust: Boolean) {
        MMKV.defaultMMKV().encode("ACCOUNT_PERMISSION", canAdjust)
    }

    fun getAccountPermission(): Boolean {
        // Defaults to true, so an account with no stored flag is treated as allowed to adjust.
        return MMKV.defaultMMKV().decodeBool("ACCOUNT_PERMISSION", true)
    }

    fun isCurrentUser(userId: String): Boolean {
        return userId == getUserUid(Utils.getApp())
    }

    fun getAccountData(): AccountData {
        val avatar = getAvatar(Utils.getApp())
        val username = getUsername(Utils.getApp())
        val phone = getPhone(Utils.getApp())
        val userUid = getUserUid(Utils.getApp())

        return AccountData(
            avatar,
            avatar,
            "",
            0L,
            phone,
            phone,
            username,
            1,
            userUid
        )
    }

    fun getAvatar(context: Context): String = SpUtils.getString(context, "HEAD")
    fun getUsername(context: Context): String = SpUtils.getString(context, "USERNAME")
    fun getPhone(context: Context): String = SpUtils.getString(context, "PHONE")
    fun getUserUid(context: Context): String = SpUtils.getString(context, "USERUID")
}
