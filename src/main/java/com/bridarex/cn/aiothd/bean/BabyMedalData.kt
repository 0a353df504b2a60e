package com.bridarex.cn.aiothd.bean

/**
 * One baby medal: the age milestone it marks (month count as text: "3.5" for a hundred days,
 * "1.0" to "12.0"), its name and the OSS key of its picture.
 */
class BabyMedalData {
    var month: String? = null
    var name: String? = null
    var coverImg: String? = null
}
