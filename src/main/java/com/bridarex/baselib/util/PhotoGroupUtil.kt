/*
 * Groups photos by their createTimeDay string into expanded GroupEntity sections, newest photo
 * first within a section and sections in descending header order.
 */
package com.bridarex.baselib.util

import com.bridarex.baselib.bean.LocalPhotoBean

import group.GroupEntity

/**
 * 相册分组工具类
 */
object PhotoGroupUtil {

    /**
     * 按天分组并降序排序
     * @param dataList 原始相册数据列表
     * @return 排序后的分组列表
     */
    fun groupPhotosByDay(
        dataList: List<LocalPhotoBean>
    ): List<GroupEntity<String, LocalPhotoBean>> {
        // 1. 按天分组（hashmap 按 key 分组）
        val groupMap = LinkedHashMap<String, MutableList<LocalPhotoBean>>()
        dataList.forEach { item ->
            val dayKey = item.createTimeDay
            // Photos with the same day key share one list; an empty input yields an empty result.
            groupMap.getOrPut(dayKey) { mutableListOf() }.add(item)
        }

        // 2. 转为相册分组集合
        val groupList =  mutableListOf<GroupEntity<String, LocalPhotoBean>>()
        // LinkedHashMap keeps first-seen day order, but the final sort replaces it: headers
        // compare as strings, so section order is chronological only when createTimeDay sorts that
        // way, as a zero-padded year-first form does.
        groupMap.forEach { (timeDay, photoList) ->
            // 分组内排序：按时间降序（最新数据在前）
            val sortedPhotoList = photoList.sortedByDescending { it.timestamp }

            val imgeGroup = GroupEntity<String, LocalPhotoBean>()
            imgeGroup.setHeader(timeDay)
            imgeGroup.setChildren(sortedPhotoList.toMutableList())
            imgeGroup.setExpanded(true)
            groupList.add(imgeGroup)
        }



        // 3. 分组之间根据时间降序排序
        return groupList.sortedByDescending {it.getHeader()}
    }
}
