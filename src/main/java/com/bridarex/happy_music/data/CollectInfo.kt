/*
 * Pairs an untyped Any payload with an Int success flag, like ClearHistory.
 */
package com.bridarex.happy_music.data

data class CollectInfo(
	val `data`: Any,
	val is_success: Int
)
