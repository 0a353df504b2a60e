package com.bridarex.tencent_iot.stream

import android.util.Log
import com.bridarex.tencent_iot.TencentIOT

/** Logs this text at info level under the given tag. */
internal fun String.logI(tag: String = TencentIOT.TAG) {
    Log.i(tag, this)
}
