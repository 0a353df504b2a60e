/*
 * Wraps an optional list of visitor records with an integer success flag.
 */
package com.bridarex.cloud.data

data class Visitor(
    val `data`: List<VisitorData>?,
    val is_success: Int
)
