/*
 * Pairs a typed CollectData payload with an Int success flag.
 */
package com.bridarex.happy_music.data

data class Collect(
	val data: CollectData,
	val is_success: Int
)
