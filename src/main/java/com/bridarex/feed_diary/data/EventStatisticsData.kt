package com.bridarex.feed_diary.data

//事件的数量统计
data class EventStatisticsData( val data:List<StatisticsData>, val is_success: Int)
