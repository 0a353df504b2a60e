/*
 * Carries the app, partner, prepay, nonce, timestamp and signature fields of an order; package is
 * backtick-escaped because it is a Kotlin keyword.
 */
package com.bridarex.vip.data

data class WXOrderData(
    val appid: String,
    val noncestr: String,
    val `package`: String,
    val partnerid: String,
    val prepayid: String,
    val sign: String,
    val timestamp: String,
    val trade_type: String
)
