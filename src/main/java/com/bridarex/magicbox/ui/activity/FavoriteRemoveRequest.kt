/*
 * Removes a print record from favorites. Only a non-null, successful response triggers the UI
 * update, which runs in withMainContext; no message is shown either way.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.withMainContext
import response.ResponseChecker

/** 取消收藏请求 */
internal suspend fun MagicBoxPrintDetailActivity.favoriteRemoveRequest(printRecordId: Long) {
    val response = MagicBoxHttpUtils.removePrintRecordFavorite(null, printRecordId, null)
    if (response != null && ResponseChecker.isSuccess(response)) {
        withMainContext { favoriteRemoveUiUpdate() }
    }
}
