package com.bridarex.baselib.base

/**
 * The names of the picture-edit filters, by the position the previews pass to
 * SimFileUtils.applyCgeConfig (CGE_CONFIG holds the effects in the same order); "无" (none) first.
 */
object FilterNames {
    @JvmField
    val NAMES = arrayOf("无", "明亮", "对比", "鲜艳", "增强")
}
