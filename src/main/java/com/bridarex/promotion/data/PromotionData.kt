/*
 * Carries three values: a string payload, an integer status and a message string.
 */
package com.bridarex.promotion.data

data class PromotionData(
    val data: String,
    val is_success: Int,
    val msg: String
)
