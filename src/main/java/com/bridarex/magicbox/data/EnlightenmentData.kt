/*
 * Immutable Serializable record of one node, linked to others through id and parentId, with child
 * and image counts; only coverUrl may be null.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class EnlightenmentData(
    val id: Int,
    val parentId: Int,
    val level: Int,
    val name: String,
    val sort: Int,
    val isEnabled: Int,
    val childCount: Int,
    val imageCount: Int,
    val coverUrl: String?,
    val createTime: String,
    val updateTime: String
) : Serializable
