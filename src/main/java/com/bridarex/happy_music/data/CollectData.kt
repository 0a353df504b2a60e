/*
 * Holds a list of CollectDetail entries alongside a separately stored total count.
 */
package com.bridarex.happy_music.data

data class CollectData(
	val `data`: List<CollectDetail>,
	val total: Int
)
