/*
 * Shows the collected drawable on the collect view, skipping it when findCollectView returns null.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.R

/** @brief 将收藏图标切换为已收藏状态。 */
internal suspend fun MagicBoxVoiceToImageActivity.favoriteCollectedIconBlock() {
            findCollectView()?.setImageResource(R.drawable.ic_printer_image_collected)
    }
