/*
 * Each constant keeps one path in type. Those under bind/share serve the share history and the
 * account list, and the others sit under bind/bind.
 */
package com.bridarex.device_share.http

/**
 * Paths of the device-sharing endpoints, relative to ServerConfig's base URL.
 */
enum class ShareUrl(val type: String) {
    CHECK_SHARE_ACCOUNT("bind/bind/checkShareAccount"),
    DEL_SHARE("bind/bind/delShareDevice"),
    GET_DEVICE_INFO("bind/bind/getDeviceInfo"),
    GET_SHARE_INFO("bind/bind/getShareInfo"),
    SAVE_HISTORY("bind/share/saveShareHistory"),
    SET_SHARE_DEVICE("bind/bind/setShareDevice"),
    SET_SHARE_DEVICE_PERMISSION("bind/bind/setSharePermission"),
    SHARE_ACCOUNT_LIST("bind/share/getShareAccountList"),
    SHARE_HISTORY("bind/share/getShareHistory"),
    SHARE_MANAGE("bind/bind/getShareManage")
}
