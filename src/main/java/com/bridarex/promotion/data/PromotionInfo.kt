/*
 * Pairs a PromotionInfoData payload with an integer status code.
 */
package com.bridarex.promotion.data

data class PromotionInfo(
    val data: PromotionInfoData,
    val is_success: Int
)
