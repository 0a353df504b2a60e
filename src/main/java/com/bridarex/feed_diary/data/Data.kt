/*
 * Groups an image string, an integer guardTime and an Info list with one untyped value.
 */
package com.bridarex.feed_diary.data

data class Data(
    val alertImg: String,
    val guardTime: Int,
    val list: List<Info>,
    val parentingPopupModel: Any
)
