/*
 * Clears the favorite flag, then shows that state on the favorite view.
 */
package com.bridarex.magicbox.ui.activity

/** 取消收藏成功后刷新 UI */
internal fun MagicBoxPrintDetailActivity.favoriteRemoveUiUpdate() {
    isFavorite = false
    favoriteView?.isSelected = isFavorite
}
