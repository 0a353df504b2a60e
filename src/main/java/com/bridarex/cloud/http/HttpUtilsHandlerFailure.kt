package com.bridarex.cloud.http

import android.content.Context

/**
 * Runs the failure notice for [context].
 */
suspend fun handlerFailure(context: Context) {
    // Shows the no-network toast whatever the cause, since no error or callback is taken.
    HttpUtils.showNoNetToast(context)

}
