package com.bridarex.cn.aiothd.bean

/**
 * Whether an announcement is new to the user (admin/filter/announcement/queryNewAnnouncement):
 * the newest one's id, or none.
 */
class AnnouncementBean(val is_success: Int, val msg: String?, val data: Data) {

    class Data(val announcementId: String?)
}
