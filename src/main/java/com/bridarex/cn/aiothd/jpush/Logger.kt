package com.bridarex.cn.aiothd.jpush

import android.util.Log

/**
 * The push receiver's log.
 */
object Logger {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
