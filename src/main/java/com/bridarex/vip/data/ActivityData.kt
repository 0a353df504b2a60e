/*
 * Describes a promotional activity returned by the activity query.
 */
package com.bridarex.vip.data

data class ActivityData(
    val createTime: String,
    val deadlineDay: Int,
    val id: String?,
    val img: String?,
    val imgDetail: String?,
    val isDel: String?,
) {
    /**
     * Builds a JSON-shaped string from a template, so a null id prints as "null" inside quotes.
     */
    override fun toString(): String {
        return "{\"createTime\":\"$createTime\",\"deadlineDay\":$deadlineDay,\"id\":\"$id\",\"img\":\"$img\",\"imgDetail\":\"$imgDetail\",\"isDel\":\"$isDel\"}"
    }
}
