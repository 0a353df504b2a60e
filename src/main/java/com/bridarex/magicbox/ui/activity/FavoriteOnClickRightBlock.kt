/*
 * Runs the favorite removal on the IO context, suspending until it finishes.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.withIo

/** @brief 执行取消收藏请求。 */
internal suspend fun MagicBoxVoiceToImageActivity.favoriteOnClickRightBlock() {
            withIo {
                favoriteRemoveBlock()
            }
        }
