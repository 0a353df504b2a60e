/*
 * Pairs a nullable Xp2pInfoBean with a nullable RequestId string, using capitalized property
 * names.
 */
package com.bridarex.baselib.bean

data class P2PData(
    val Data: Xp2pInfoBean?,
    val RequestId: String?
)
