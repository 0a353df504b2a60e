/*
 * Pairs an untyped Any payload with an Int success flag.
 */
package com.bridarex.happy_music.data

data class ClearHistory(
	val data: Any,
	val is_success: Int
)
