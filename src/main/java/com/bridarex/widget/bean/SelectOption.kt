/*
 * Describes one selectable entry: display text, optional icon resource and any attached payload.
 */
package com.bridarex.widget.bean

data class SelectOption(
    val text: String,
    val iconRes: Int? = null,
    val extraData: Any? = null
)
