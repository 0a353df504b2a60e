package com.bridarex.cn.aiothd.jpush

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.bridarex.baselib.util.SpUtils
import com.google.gson.Gson
import event.MessagePushEvent
import org.greenrobot.eventbus.EventBus

/**
 * Opens what a push is about: the device page of its deviceId, through the home page (which
 * receives the sticky MessagePushEvent and opens the device), or the login page when no user is
 * signed in.
 */
object JumpPushUtils {

    @JvmStatic
    fun jumpPush(context: Context?, deviceId: String?, eventType: String?, title: String?) {
        if (context == null || TextUtils.isEmpty(deviceId)) return
        val signedIn = !SpUtils.getString(context, "USERUID").isNullOrEmpty()
        if (signedIn) {
            EventBus.getDefault().postSticky(MessagePushEvent(deviceId, eventType))
        }
        ARouter.getInstance().build(if (signedIn) "/app/MainActivity" else "/app/LoginActivity")
            .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .navigation(context)
    }

    /** A push opened from a phone maker's channel: its custom extras. */
    @JvmStatic
    fun jumpPush(context: Context?, extras: Map<String, String>?) {
        jumpPush(context, extras?.get("deviceId"), extras?.get("eventType"), "")
    }

    /** A JPush notification opened: its extras JSON. */
    @JvmStatic
    fun handleMsgPush(context: Context?, notificationId: Int, extras: String?) {
        if (extras.isNullOrEmpty()) return
        @Suppress("UNCHECKED_CAST")
        val map = Gson().fromJson(extras, Map::class.java) as Map<String, Any?>
        jumpPush(context, map["deviceId"]?.toString(), map["eventType"]?.toString(), "")
    }
}
