/*
 * Holds a DirInfo list alongside non-null overall, image and video totals.
 */
package com.bridarex.cloud.data

data class DirList(
val `data`: List<DirInfo>,
val imgTotal: Int,
val total: Int,
val videoTotal: Int
)
