/*
 * Starts the add-favorite request by running favoriteAddRequest inside withIoContext for this
 * activity.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.withIoContext

/** 发起收藏请求 */
internal suspend fun MagicBoxPrintDetailActivity.favoriteAddLauncher(printRecordId: Long) {
    withIoContext { this@favoriteAddLauncher.favoriteAddRequest(printRecordId) }
}
