/*
 * Text colors for a tab's checked and unchecked states.
 */
package com.bridarex.skin.data

data class MainTabTextColorData(
    val checkColor: Int, // 已选中字体颜色
    val uncheckColor: Int // 未选中字体颜色
)
