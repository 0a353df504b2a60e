package com.bridarex.cn.aiothd.bean

/**
 * The newest app version the server offers (admin/filter/appversion/queryVersionInfo).
 */
class AppUpdateInfoBean(val is_success: Int, val msg: String?, val data: Info) {

    /** topVersionNo: the newest version name; des: what it brings, lines split by "\n". */
    class Info(val topVersionNo: String?, val des: String?)
}
