package com.bridarex.feed_diary.data

import android.graphics.drawable.Drawable

//事件记录的数据
data class EventRecordData(
    val type: String,//事件的类型
    val drawable: Drawable?,
    val detail: String) {//详情
}
