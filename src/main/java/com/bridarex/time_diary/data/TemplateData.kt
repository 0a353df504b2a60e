/*
 * Pairs a read-only list of TemplateDataInfo entries with an integer is_success value.
 */
package com.bridarex.time_diary.data

data class TemplateData(
    val data: List<TemplateDataInfo>,
    val is_success: Int
)
