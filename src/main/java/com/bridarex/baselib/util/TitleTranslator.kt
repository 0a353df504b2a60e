/*
 * Maps a fixed set of simplified Chinese device group titles and room names to traditional forms
 * when ScreenUtils.isTraditionalChinese reports true for the application context, and otherwise
 * returns the input.
 */
package com.bridarex.baselib.util

import com.bridarex.baselib.base.BaseApplication

object TitleTranslator {

    /**
     * 将设备组标题转换为繁体中文
     */
    fun translateGroupTitle(deviceGroupTitle: String): String {
        // Some entries change the wording, not only the characters, as with the camera group
        // title.
        return if (ScreenUtils.isTraditionalChinese(BaseApplication.getContext())) {
            // Unlisted titles come back unchanged.
            when (deviceGroupTitle) {
                "体重秤" -> "體重秤"
                "智能餐椅" -> "智慧餐椅"
                "身高仪" -> "身高儀"
                "看护机" -> "寶寶攝影機"
                else -> deviceGroupTitle
            }
        } else {
            deviceGroupTitle
        }
    }

    /**
     * 将房间名称转换为繁体中文
     */
    fun translateRoomName(roomName: String?): String {
        // Same rule as translateGroupTitle: unlisted names, such as a user's own room, come back
        // unchanged.
        return if (ScreenUtils.isTraditionalChinese(BaseApplication.getContext())) {
            // A null room name becomes "" in both branches, so callers always get a non-null
            // String.
            when (roomName) {
                null -> ""
                "卧室" -> "臥室"
                "厨房" -> "廚房"
                "客厅" -> "客廳"
                "门口" -> "門口"
                "餐厅" -> "餐廳"
                "默认" -> "預設"
                "休闲室" -> "休閒室"
                else -> roomName
            }
        } else {
            roomName ?: ""
        }
    }
}
