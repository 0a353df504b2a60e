/*
 * Receives push SDK callbacks and keeps no state of its own. Most callbacks only log the message.
 * An opened notification is handed to JumpPushUtils with its id and extras. Tag, alias and
 * check-tag results are forwarded to TagAliasOperatorHelper before the base implementation runs.
 * Command results may carry a push token, which is written to MMKV's default instance under
 * PUSH_TOKEN so it persists across launches.
 */
package com.bridarex.cn.aiothd.jpush

import android.content.Context
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.tencent.mmkv.MMKV

class MyJPushMessageReceiver : JPushMessageReceiver() {
    override fun onMessage(context: Context?, customMessage: CustomMessage) {
        Logger.e("JIGUANG", "onMessage " + customMessage)
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        Logger.e("JIGUANG", "onNotifyMessageOpened " + message)
        // A null message still reaches JumpPushUtils, with notification id 0 and null extras.
        JumpPushUtils.handleMsgPush(context, message?.notificationId ?: 0, message?.notificationExtras)
    }

    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {
        Logger.e("JIGUANG", "onNotifyMessageArrived " + message)
    }

    override fun onNotifyMessageDismiss(context: Context?, message: NotificationMessage?) {
        Logger.e("JIGUANG", "onNotifyMessageDismiss " + message)
    }

    override fun onInAppMessageShow(context: Context?, message: NotificationMessage?) {
        Logger.e("JIGUANG", "onInAppMessageShow " + message)
    }

    override fun onInAppMessageClick(context: Context?, message: NotificationMessage?) {
        Logger.e("JIGUANG", "onInAppMessageClick " + message)
    }

    //for tag operator callback
    override fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage) {
        Logger.e("JIGUANG", "onTagOperatorResult " + jPushMessage)
        // The helper sees the result first, then the base receiver handles it as usual.
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context, jPushMessage)
        super.onTagOperatorResult(context, jPushMessage)
    }


    //for alias operator callback
    override fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage) {
        Logger.e("JIGUANG", "onAliasOperatorResult " + jPushMessage)
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, jPushMessage)
        super.onAliasOperatorResult(context, jPushMessage)
    }


    //for check tag operator callback
    override fun onCheckTagOperatorResult(context: Context?, jPushMessage: JPushMessage) {
        Logger.e("JIGUANG", "onCheckTagOperatorResult " + jPushMessage)
        TagAliasOperatorHelper.getInstance().onCheckTagOperatorResult(context, jPushMessage)
        super.onCheckTagOperatorResult(context, jPushMessage)
    }

    override fun onNotifyMessageUnShow(context: Context?, message: NotificationMessage?) {
        Logger.e("JIGUANG", "onNotifyMessageUnShow " + message)
    }

    //stores the push token delivered with the command result
    override fun onCommandResult(context: Context?, message: CmdMessage?) {
        super.onCommandResult(context, message)
        Logger.e("JIGUANG", "onCommandResult " + message)
        // The token comes from the "token" key of the command's extra bundle. A null message, a
        // null bundle or an empty string returns early, so any previously stored token is kept.
        val pushToken = message?.extra?.getString("token")
        if (pushToken.isNullOrEmpty()) {
            return
        }
        val mmkv = MMKV.defaultMMKV()
        // The token is read from the bundle a second time rather than reusing pushToken; both
        // reads give the same value here.
        mmkv.encode(PUSH_TOKEN, message?.extra?.getString("token"))
    }

    companion object {
        /**
         * MMKV key under which onCommandResult stores the token.
         */
        const val PUSH_TOKEN: String = "JIGUANG-PUSH-TOKEN"
        const val HAS_PUSH_TOKEN: String = "HAS-JIGUANG-PUSH-TOKEN"
    }
}
