/*
 * Pairs a list of MarvellousDateData entries with a separate integer total.
 */
package com.bridarex.cloud.data

data class MarvellousData(
    val data: List<MarvellousDateData>,
    val total: Int
)
