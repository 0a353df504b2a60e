/*
 * Starts the remove-favorite request by running favoriteRemoveRequest inside withIoContext for
 * this activity.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.withIoContext

/** 发起取消收藏请求 */
internal suspend fun MagicBoxPrintDetailActivity.favoriteRemoveLauncher(printRecordId: Long) {
    withIoContext { this@favoriteRemoveLauncher.favoriteRemoveRequest(printRecordId) }
}
