/*
 * Wraps a nullable string payload alongside an is_success integer.
 */
package com.bridarex.smart_frame.data

data class SmartFrameBase(
    val data: String?,
    val is_success: Int
)
