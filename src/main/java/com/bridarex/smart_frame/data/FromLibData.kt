/*
 * Links a device id to an item id and a sort value, all kept as strings.
 */
package com.bridarex.smart_frame.data

data class FromLibData(
    val deviceId: String,
    val id: String,
    val sort: String
)
