/*
 * One record with a Long id; every other field is kept as a String.
 */
package com.bridarex.vip.data

data class ExchangeRecordData(
    val cardNum: String,
    val createTime: String,
    val id: Long,
    val mcName: String,
    val phone: String,
    val userId: String
)
