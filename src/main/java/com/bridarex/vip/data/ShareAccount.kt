/*
 * Wraps a list of ShareAccountData together with an integer is_success code.
 */
package com.bridarex.vip.data

data class ShareAccount(
    val data: List<ShareAccountData>,
    val is_success: Int
)
