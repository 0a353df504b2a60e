/*
 * Holds one entry's identifiers, thumbnail and dates plus integer type codes, all non-nullable.
 */
package com.bridarex.cloud.data

data class YearItem(
    val dataType: Int,
    val deviceId: String,
    val secretName: String,
    val sourceType: Int,
    val thumbnail: String,
    val type: Int,
    val userId: String,
    val yearMonth: String,
    val yearMonthDay: String
)
