package com.bridarex.cn.aiothd.bean

/**
 * The account's logins, newest first (user/api/auth/v1/appFindLoginHistory).
 */
class LoginHistoryBean(val is_success: Int, val msg: String?, val data: MutableList<DataBean>?) {

    /** One login: the phone's model string and when it signed in. */
    class DataBean(val model: String, val loginTime: String?)
}
