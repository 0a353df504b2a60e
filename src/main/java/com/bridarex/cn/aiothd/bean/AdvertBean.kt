package com.bridarex.cn.aiothd.bean

/**
 * The launch adverts to show (admin/filter/advert/getAdvertLists); times in milliseconds.
 */
class AdvertBean(val is_success: Int, val msg: String?, val data: List<Advert>?) {

    class Advert(
        val advertId: String,
        val startTime: Long,
        val endTime: Long,
        val showTime: Long,
        val showType: Long,
        val picLink: String,
        val pageLink: String?
    )
}
