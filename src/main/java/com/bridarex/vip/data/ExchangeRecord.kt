/*
 * Pairs a list of ExchangeRecordData entries with an integer is_success flag.
 */
package com.bridarex.vip.data

data class ExchangeRecord(
    val data: List<ExchangeRecordData>,
    val is_success: Int
)
