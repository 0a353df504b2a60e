/*
 * Immutable record pairing a number and a type label with an integer value.
 */
package com.bridarex.feed_diary.data

data class StatisticsData(val number: Int, val type: String, val value: Int)
