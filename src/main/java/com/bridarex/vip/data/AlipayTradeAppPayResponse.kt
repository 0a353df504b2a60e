/*
 * Holds one Alipay app-pay trade response, with every field, including total_amount, kept as a
 * String.
 */
package com.bridarex.vip.data

data class AlipayTradeAppPayResponse(
    val app_id: String,
    val auth_app_id: String,
    val charset: String,
    val code: String,
    val msg: String,
    val out_trade_no: String,
    val seller_id: String,
    val timestamp: String,
    val total_amount: String,
    val trade_no: String
)
