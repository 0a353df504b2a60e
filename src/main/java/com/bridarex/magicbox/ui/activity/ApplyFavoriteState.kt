/*
 * Stores the response's favorite flag on the activity, then mirrors that stored value onto the
 * favorite icon when present.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.data.PrintFavoriteRespData

internal fun applyFavoriteState(activity: MagicBoxPrintDetailActivity, data: PrintFavoriteRespData) {
    activity.isFavoritedState = data.data.isFavorited
    activity.favoriteIcon?.isSelected = activity.isFavoritedState
}
