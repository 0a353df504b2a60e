/*
 * Copies isFavorite onto the favorite view's selected state, if the view exists.
 */
package com.bridarex.magicbox.ui.activity

/** 收藏成功后刷新 UI */
internal fun MagicBoxPrintDetailActivity.favoriteAddUiUpdate() {
    favoriteView?.isSelected = isFavorite
}
