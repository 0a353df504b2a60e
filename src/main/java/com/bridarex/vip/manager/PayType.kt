package com.bridarex.vip.manager

/**
 * The two ways PayUtils.pay can pay.
 */
enum class PayType {
    WECHAT,
    ALIPAY
}
