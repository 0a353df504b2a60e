package com.bridarex.baselib.database.entity

/**
 * 媒体文件数据库实体类
 * 用于存储视频和图片文件的元数据
 */
class MediaFileEntity {
    /**
     * Defaults to 0, as does timestamp; every String field starts null.
     */
    var _id: Long = 0

    /** 是否已下载 */
    var isDownload: Boolean = false

    /** 文件名 */
    var fileName: String? = null

    /** 设备ID */
    var deviceId: String? = null

    /** 时间戳 */
    var timestamp: Long = 0

    /** 创建时间天 */
    var createTimeDay: String? = null


    /** 图片URL */
    var imgUrl: String? = null

    /** 视频总时长 */
    var videoTotalTime: String? = null
}
