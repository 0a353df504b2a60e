/*
 * Names eight skins, each built with a string code from "0" to "7".
 */
package com.bridarex.skin.data

enum class SkinType(value: String) {
    Default("0"),
    SixYear("1"),
    TianGuang("2"),
    ChunXi("3"),
    MiTang("4"),
    MoYun("5"),
    ZhuYing("6"),
    JinXiu("7"),
}
