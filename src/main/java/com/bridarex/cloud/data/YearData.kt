/*
 * Pairs one month's YearItem list with separate image and video counts.
 */
package com.bridarex.cloud.data

data class YearData(
    val imgCount: Int,
    val items: List<YearItem>,
    val videoCount: Int,
    val yearMonth: String
)
