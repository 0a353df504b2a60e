/*
 * Pairs an optional Data payload with an optional request identifier; either may be null.
 */
package com.bridarex.tencent_iot.data

data class P2PData(
    val Data: Data?,
    val RequestId: String?
)
