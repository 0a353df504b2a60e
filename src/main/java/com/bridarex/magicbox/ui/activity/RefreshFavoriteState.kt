/*
 * Asks the server whether the current print is favorited, and applies a successful answer on the
 * main thread.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.withMainContext
import response.ResponseChecker

private suspend fun refreshFavoriteState(activity: MagicBoxPrintDetailActivity) {
    val printId = activity.currentPrintData?.id ?: 0L
    val data = MagicBoxHttpUtils.printRecordIsFavorite(printId)
    // A null or unsuccessful response leaves the favorite state unchanged.
    if (data == null || !ResponseChecker.isSuccess(data)) return
    withMainContext { applyFavoriteState(activity, data) }
}
