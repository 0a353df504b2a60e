package com.bridarex.feed_diary.data

/***
 * 事件点击查看获取的详情
 * **/
data class EventDetailData(
    val babyFood: String?,//辅食
    val babyId: String,
    val createTime: String,
    val diapersState: String,//尿布状态
    val leftDuration: String?,//"吸奶时间-左",
    val mid: String,//事件的Id
    val remarks: String?,//"备注",
    val rightDuration: String?,//"吸奶时间-右",
    val shape: String,//形态
    val shitColor: String,//"颜色",
    val shitSize: String,//尺寸
    val startTime: String,//"开始时间",
    val endTime: String,//"结束时间",
    val time: String,
    val title: String,
    val type: String,
    val urinationColor: String,//尿液颜色
    val userId: String,
    val value: String,//量
    val height: String,//身高
    val weight: String,
    val temperature: String, //温度
    val number: String?  //数量
)
