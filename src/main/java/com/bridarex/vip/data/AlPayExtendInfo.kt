/*
 * Carries extra Alipay result flags and the trade number.
 */
package com.bridarex.vip.data

data class AlPayExtendInfo(
    val doNotExit: Boolean,
    val isDisplayResult: Boolean,
    val tradeNo: String
)
