package com.bridarex.cn.aiothd.bean

/**
 * A page of announcements, newest first (admin/filter/announcement/getAnnouncement).
 */
class AnnouncementListBean(val is_success: Int, val msg: String?, val data: List<DataBean?>?) {

    class DataBean(
        val announcementId: String?,
        val title: String?,
        val announcementInfo: String?,
        val imgPath: String?,
        val link: String?,
        val createTime: String?
    )
}
