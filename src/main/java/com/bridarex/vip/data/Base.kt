/*
 * Generic reply holding untyped Any data, a message and an integer success flag.
 */
package com.bridarex.vip.data

data class Base(
    val data: Any,
    val msg: String,
    val is_success: Int
)
