package com.bridarex.baselib.util

import android.content.Context
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Glide `RequestManager` lookup. Wraps [Glide.with] in a try/catch and
 * returns null when Glide cannot provide a manager; a null [context]
 * falls back to the application context.
 */
class GlideProvider {

    companion object {

        @JvmStatic
        fun getRequestManager(context: Context?): RequestManager? =
            try {
                // Glide.with throws for a destroyed Activity, so callers must handle a null
                // manager.
                Glide.with(context ?: Utils.getApp())
            } catch (e: Exception) {
                null
            }
    }
}
