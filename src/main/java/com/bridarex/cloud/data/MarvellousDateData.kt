/*
 * Groups a mutable list of MarvellousInfoData entries under a date string; title accepts any type,
 * and select is the only var, defaulting to false.
 */
package com.bridarex.cloud.data

data class MarvellousDateData(
    val date: String,
    val info: ArrayList<MarvellousInfoData>,
    val title: Any,
    var select: Boolean = false
)
