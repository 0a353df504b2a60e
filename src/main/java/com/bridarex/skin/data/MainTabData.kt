/*
 * Style values for the checked and unchecked state of four main tabs, plus their text colors, a
 * font and an optional bottom drawable that defaults to null.
 */
package com.bridarex.skin.data

data class MainTabData(
    val homeTabUnChecked: Int, // 首页未选中样式
    val homeTabChecked: Int, // 首页选中样式
    val discoverUnChecked: Int, // 社区未选中样式
    val discoverChecked: Int, // 社区选中样式
    val feedUnChecked: Int,
    val feedChecked: Int,
    val myUnChecked: Int, // 我的未选中样式
    val myChecked: Int, // 我的选中样式
    val textColor: MainTabTextColorData, // 未选中、已选中字体
    val textFont: Int, //字体
    val bottomDrawable: Int? = null
)
