/*
 * Pairs rights text with a background drawable that may be null.
 */
package com.bridarex.vip.data

import android.graphics.drawable.Drawable

data class RightsContent(
    val title: String,
    val secondTitle: String,
    val content: String,
    val background: Drawable?
)
