/*
 * Describes one VIP card offer with per-platform images and prices, label, sort order and status
 * flags.
 */
package com.bridarex.vip.data

data class VipCardInfo(
    val androidImg: String?,
    val createTime: String?,
    val deadlineDay: Int,
    val id: Int,
    val iosImg: String,
    val iosOriginalPrice: Double,
    val iosPrice: Double,
    val isDelete: Boolean,
    val label: String,
    val name: String,
    val originalPrice: Double,
    val productIdentifier: String,
    val sort: Int,
    val status: Boolean,
    val type: Int,
    val updateTime: String?
) {
    /**
     * Reads iosPrice directly, so price and iosPrice always return the same value.
     */
    val price: Double
        get() = iosPrice
}
