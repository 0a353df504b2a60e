/*
 * Groups per-month YearData lists under a date string, with an untyped title.
 */
package com.bridarex.cloud.data

data class Year(
    val date: String,
    val info: List<YearData>,
    val title: Any
)
