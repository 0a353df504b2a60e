/*
 * A single shared instance whose three callbacks all go through log, so tag, alias and tag-check
 * results are reported alike under the JIGUANG tag with each operation's sequence number.
 */
package com.bridarex.cn.aiothd.jpush

import android.content.Context
import cn.jpush.android.api.JPushMessage

/**
 * Receives the results of the push tag and alias operations and logs whether each succeeded.
 */
class TagAliasOperatorHelper private constructor() {

    fun onTagOperatorResult(context: Context?, message: JPushMessage) {
        log("tag", message)
    }

    fun onAliasOperatorResult(context: Context?, message: JPushMessage) {
        log("alias", message)
    }

    fun onCheckTagOperatorResult(context: Context?, message: JPushMessage) {
        log("check tag", message)
    }

    private fun log(what: String, message: JPushMessage) {
        // Error code 0 counts as success; for example, alias sequence 3 failing with code 5 logs
        // "alias operation 3 failed, error 5".
        val result = if (message.errorCode == 0) "done" else "failed, error ${message.errorCode}"
        Logger.e("JIGUANG", "$what operation ${message.sequence} $result")
    }

    companion object {
        /**
         * Created eagerly with the class, so getInstance never returns null.
         */
        private val instance = TagAliasOperatorHelper()

        @JvmStatic
        fun getInstance(): TagAliasOperatorHelper = instance
    }
}
