/*
 * Response wrapper that pairs a list of AccountData with an is_success flag.
 */
package com.bridarex.cloud.data

data class Account(
    val `data`: List<AccountData>,
    val is_success: Int
)
