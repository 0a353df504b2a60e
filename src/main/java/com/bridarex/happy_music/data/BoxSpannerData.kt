/*
 * Holds one record whose nine fields are all nullable strings, including count and orderNum.
 */
package com.bridarex.happy_music.data

data class BoxSpannerData(
	val count: String?,
	val createTime: String?,
	val id: String?,
	val img: String?,
	val iosUrl: String?,
	val orderNum: String?,
	val status: String?,
	val type: String?,
	val url: String?
)
