/*
 * Holds a list of like entries together with a separate total count.
 */
package com.bridarex.smart_frame.data

data class LikeAllData(
    val data: List<LikeDataInfo>,
    val total: Int
)
