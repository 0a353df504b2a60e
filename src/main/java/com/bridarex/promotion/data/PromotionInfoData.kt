/*
 * Holds seven strings: separate Android and iOS URLs, a code, a name and three time values, none
 * of them parsed here.
 */
package com.bridarex.promotion.data

data class PromotionInfoData(
    val activityAndroidUrl: String,
    val activityCode: String,
    val activityIosUrl: String,
    val activityName: String,
    val endTime: String,
    val startTime: String,
    val dailyStartTime: String
)
