package com.bridarex.cn.aiothd.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A page of announcements, newest first (admin/filter/announcement/getAnnouncement).
 */
class AnnouncementListBean(val is_success: Int, val msg: String?, val data: List<DataBean>) {

    class DataBean(
        val announcementId: Int,
        val title: String?,
        val announcementInfo: String?,
        val imgPath: String,
        val link: String,
        val createTime: String?
    ) : MultiItemEntity {
        /** 1 for a text announcement, 2 for one with a picture (set by the list screen). */
        @Transient
        override var itemType: Int = 0
    }
}
