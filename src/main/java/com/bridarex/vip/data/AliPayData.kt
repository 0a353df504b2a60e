/*
 * Maps an Alipay app-pay reply: the trade response plus its signature and sign type.
 */
package com.bridarex.vip.data

data class AliPayData(
    val alipay_trade_app_pay_response: AlipayTradeAppPayResponse,
    val sign: String,
    val sign_type: String
)
