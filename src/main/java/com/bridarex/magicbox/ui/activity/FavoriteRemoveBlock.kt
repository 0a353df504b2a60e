/*
 * Asks the server to remove the current record from favorites, then marks it unfavorited and
 * switches the icon on the main thread.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.withMain
import response.ResponseChecker

/** @brief 取消收藏当前记录，成功后刷新收藏图标。 */
internal suspend fun MagicBoxVoiceToImageActivity.favoriteRemoveBlock() {
        val response = MagicBoxHttpUtils.removePrintRecordFavorite(null, null, printRecordId)
        // Hidden before the result is checked, so loading closes on every outcome.
        hideLoading()
        // A failed response leaves the favorite state unchanged.
        if (response != null) {
            if (ResponseChecker.isSuccess(response)) {
                setFavorited(false)
                withMain {
                    favoriteCollectIconBlock()
                }
            }
        }
    }
