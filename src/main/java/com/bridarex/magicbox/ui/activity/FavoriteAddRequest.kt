/*
 * Adds a print record to favorites. On success, it marks the record as a favorite, shows a toast
 * and refreshes the favorite view through withMainContext.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.withMainContext
import resource.ResourceUtils
import response.ResponseChecker

/** 收藏请求 */
internal suspend fun MagicBoxPrintDetailActivity.favoriteAddRequest(printRecordId: Long) {
    val response = MagicBoxHttpUtils.addPrintRecordFavorite(printRecordId, null)
    // A null or failed response leaves the state and UI unchanged and shows no message.
    if (response != null && ResponseChecker.isSuccess(response)) {
        this.isFavorite = true
        ToastUtil.showCenter(
            context,
            ResourceUtils.getString(R.string.voice_to_image_favorite_added)
        )
        withMainContext { favoriteAddUiUpdate() }
    }
}
