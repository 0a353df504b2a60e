/*
 * Generic response wrapper: an untyped data payload, a message and an is_success integer.
 */
package com.bridarex.cloud.data

data class Base(
    val data: Any,
    val msg: String,
    val is_success: Int

)
