/*
 * One selectable skin: its display title, its preview drawable and the index handed to
 * SkinManager.
 */
package com.bridarex.skin.data

data class SkinData(
    val title: String,
    val mainBg: Int, // 主背景
    val index: Int,
)
