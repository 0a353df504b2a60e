package com.bridarex.cloud.http

import android.content.Context

/**
 * Delegates to HttpUtils.showNoNetToast and returns nothing, so callers get no callback.
 */
internal suspend fun handlerFailureRequest(context: Context) {
    /**
     * 处理请求结果是失败
     */
    HttpUtils.showNoNetToast(context)
}
