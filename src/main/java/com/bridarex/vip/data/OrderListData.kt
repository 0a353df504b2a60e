/*
 * Holds one order record with its buyer, payment and amount fields.
 */
package com.bridarex.vip.data

/**
 * Both mcExpirationTime and payTime are typed Any, so they take any non-null value, while
 * totalAmount is a Double.
 */
data class OrderListData(
    val body: String,
    val buyerUid: String,
    val createTime: String,
    val mcExpirationTime: Any,
    val mcId: Int,
    val mcName: String,
    val orderId: String,
    val outTradeNo: String,
    val payTime: Any,
    val payTradeStatus: Int,
    val paymentChannel: String,
    val subjects: String,
    val totalAmount: Double,
    val vipPhone: String,
    val vipUid: String
)
