/*
 * Template record with data-class equality and copy; only localPagPath and localFontPath can be
 * reassigned, and only localFontPath may be null.
 */
package com.bridarex.time_diary.data

data class TemplateDataInfo(
    val audioName: String,
    val cover: String,
    val createTime: String,
    val deviceType: Any,
    val editableImageIndex: String,
    val editableTextIndex: String,
    val fontName: String,
    val id: Int,
    val name: String,
    val pagName: String,
    val startPlay: Int,
    val tempDetailRef: String,
    val tempType: Int,
    var localPagPath: String,
    var localFontPath: String?
)
