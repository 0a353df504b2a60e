/*
 * Holds a left and right text with their indexes, plus a selected-days string.
 */
package com.bridarex.device_share.data

data class WheelData(
    var leftText: String,
    var rightText: String,
    var leftIndex: Int,
    var rightIndex: Int,
    var selectDays: String //选择的天数
)
