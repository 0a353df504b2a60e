/*
 * Collects a payment result's status, memo, order reply and extra info, all of which stay null
 * until set.
 */
package com.bridarex.vip.data

class AliPayResult {
    var resultStatus: String? = null
    var memo: String? = null
    var result: AliOrderData? = null
    var extendInfo: AlPayExtendInfo? = null
}
