/*
 * Loads the given URL into the view with Glide, scaled by fitCenter, and sets an error drawable
 * for failed loads.
 */
package com.bridarex.magicbox.ui.activity

import android.widget.ImageView
import com.bridarex.magicbox.R
import com.bridarex.magicbox.utils.GlideHelper

internal suspend fun loadErrorImage(view: ImageView, url: String?) {
    GlideHelper.glideWithView(view).load(url).error(R.drawable.img_print_photo_get_error).fitCenter()
        .into(view)
}
