/*
 * Wraps the like list and its total with an integer success flag.
 */
package com.bridarex.smart_frame.data

data class LikeData(
    val data: LikeAllData,
    val is_success: Int
)
